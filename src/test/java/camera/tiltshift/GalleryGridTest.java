/*
 * Robolectric tests for the gallery grid activity, working on rows created with GalleryTest.seed.
 * Rows are seeded before start(), and the first test starts a second time after seeding to see
 * them. setUp sets two pieces of static state, AppUtils.testing and GalleryActivity.savedPosition,
 * and tearDown clears the testing flag. Helpers reach a cell by its child index in the recycler
 * view and read its visibility. Taps, long presses, popup menu items and delete dialogs drive the
 * grid, and the tests check the selection text, check marks, buttons, started activities and the
 * rows and files left in the database.
 */
package camera.tiltshift;

import static camera.tiltshift.GalleryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.*;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryGridTest {
    GalleryGridActivity a;
    GalleryDatabase db;

    @Before
    public void setUp() {
        // This flag is static, so tearDown resets it to keep it from affecting other test classes.
        AppUtils.testing = true;
        // This static value is set before every test so each one begins from the same pager
        // position.
        GalleryActivity.savedPosition = 1;
        db = GalleryDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppUtils.testing = false;
    }

    void start() {
        a = Host.start(GalleryGridActivity.class);
    }

    ViewGroup grid() {
        return a.findViewById(R.id.recyclerView);
    }

    View cell(int position, int id) {
        // A position is the laid-out child index, which follows the grid's newest-first order.
        return grid().getChildAt(position).findViewById(id);
    }

    void tap(int position) {
        // Taps go to the cell's buttonOverlay view, and pending work is run after each one.
        cell(position, R.id.buttonOverlay).performClick();
        Host.idle();
    }

    int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    int shown(int position, int id) {
        return cell(position, id).getVisibility();
    }

    String selected() {
        return ((TextView) a.findViewById(R.id.textView)).getText().toString();
    }

    Menu menu() {
        a.findViewById(R.id.menuButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    void choose(Menu menu, int item) {
        ((MenuBuilder) menu).performItemAction(menu.findItem(item), 0);
        Host.idle();
    }

    String next() {
        // The shadow removes the intent it returns, and with no started activity the call chain
        // throws.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    void deleteSelected() {
        a.findViewById(R.id.deleteButton).performClick();
        // The delete is confirmed through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void thumbnailsNewestFirstAndATapOpensThePagerAtThatItem() throws Exception {
        start();
        assertEquals(View.VISIBLE, shown(R.id.emptyView));

        seed(false, Color.RED);
        seed(true, Color.BLUE);
        start();
        assertEquals(2, grid().getChildCount());
        // The blue video was seeded last and must appear first, which shows newest-first order.
        assertTrue(blue(grid().getChildAt(0)));
        assertFalse(blue(grid().getChildAt(1)));
        assertEquals(View.VISIBLE, shown(0, R.id.videoMarker));
        assertEquals(View.GONE, shown(1, R.id.videoMarker));

        // Tapping the red photo at position 1 opens the pager on that item, and a photo page shows
        // the edit button.
        tap(1);
        assertEquals(GalleryActivity.class.getName(), next());
        GalleryActivity pager = Host.start(GalleryActivity.class);
        assertFalse(blue(page(pager)));
        assertEquals(View.VISIBLE, pager.findViewById(R.id.editButton).getVisibility());
    }

    @Test
    public void longPressSelectsTapsToggleAndDeleteRemovesTheSelectedRowsAndFiles() throws Exception {
        JSONObject keep = seed(false, Color.RED), video = seed(true, Color.RED), photo = seed(false, Color.BLUE);
        start();
        // A long press on cell 0 selects the newest photo: check1 marks the selected cell and
        // check0 the others. The taps then add cell 1 and toggle cell 2 on and off, leaving 2
        // selected.
        assertTrue(cell(0, R.id.buttonOverlay).performLongClick());
        Host.idle();
        assertEquals("1 selected", selected());
        assertEquals(View.VISIBLE, shown(R.id.deleteButton));
        assertEquals(View.VISIBLE, shown(0, R.id.check1));
        assertEquals(View.VISIBLE, shown(1, R.id.check0));
        tap(1);
        tap(2);
        tap(2);
        assertEquals("2 selected", selected());
        assertEquals(View.VISIBLE, shown(2, R.id.check0));

        deleteSelected();
        assertEquals(0, db.getEntry(photo.getLong("id")).length());
        assertEquals(0, db.getEntry(video.getLong("id")).length());
        // For each deleted row, files at index 0, 1 and 3 must be gone. The kept row's files must
        // still exist.
        for (JSONObject m : new JSONObject[] {photo, video}) {
            File[] f = files(m);
            assertFalse(f[0].exists() || f[1].exists() || f[3].exists());
        }
        assertFiles(keep, true);
        assertEquals(1, grid().getChildCount());
        assertEquals(View.VISIBLE, shown(R.id.deleteMultipleButton));
    }

    @Test
    public void menuItemsFollowTheModeAndDeselectingTheLastLeavesIt() throws Exception {
        seed(false, Color.RED);
        seed(false, Color.BLUE);
        start();
        Menu menu = menu();
        assertFalse(menu.findItem(R.id.action_delete_cancel).isVisible());
        // Multiple-delete mode shows the cancel button and check marks before anything is
        // selected, and the menu hides the item that entered the mode.
        choose(menu, R.id.action_delete_multiple);
        assertEquals(View.VISIBLE, shown(R.id.deleteMultipleCancelButton));
        assertEquals(View.INVISIBLE, shown(R.id.deleteButton));
        assertEquals(View.VISIBLE, shown(1, R.id.check0));

        menu = menu();
        assertFalse(menu.findItem(R.id.action_delete_multiple).isVisible());
        choose(menu, R.id.action_delete_cancel);
        assertEquals(View.VISIBLE, shown(R.id.deleteMultipleButton));
        assertEquals(View.GONE, shown(1, R.id.check0));

        // Deselecting the only selected cell leaves selection mode, so the next tap opens the
        // pager instead of selecting.
        cell(1, R.id.buttonOverlay).performLongClick();
        Host.idle();
        tap(1);
        assertEquals(View.INVISIBLE, shown(R.id.textView));
        assertEquals(View.VISIBLE, shown(R.id.deleteMultipleButton));
        assertEquals(View.GONE, shown(1, R.id.check0));
        tap(1);
        assertEquals(GalleryActivity.class.getName(), next());

        // The rate item starts an activity with the store details URI for this package.
        choose(menu(), R.id.action_rate);
        assertEquals("market://details?id=camera.tiltshift", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
