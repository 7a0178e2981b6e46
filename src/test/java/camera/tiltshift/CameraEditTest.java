/*
 * Robolectric tests that drive MainActivity2 on a landscape 800 x 480dp mdpi screen through its
 * buttons, sliders, popup menus, edge swipes and intents. They check CameraView state, files
 * written beside a source or into DCIM, started intents and gallery database rows. Each test
 * launches a fresh activity; the helpers click and then call Host.idle, write small JPEGs to open,
 * answer the picker's request, and list saved names with their millisecond timestamps masked so
 * the names compare exactly.
 */
package camera.tiltshift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The camera screen's edit jobs: open, share, hold, resolutions, the ways to the gallery, edit from the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraEditTest {
    ActivityController<MainActivity2> ctl;
    MainActivity2 main;
    CameraView camera;
    /**
     * The shared public folder may already hold files, so tests compare its listing before and
     * after a step rather than expecting it empty.
     */
    File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Source images sit under the app's cache, so saves written beside them stay apart from DCIM.
     */
    File pics;

    @Before
    public void start() {
        // The activity is launched anew for each test; camera is read once after launch, so every
        // step works on that same CameraView.
        ctl = Host.launch(MainActivity2.class);
        main = ctl.get();
        camera = main.cameraView;
        pics = new File(main.getCacheDir(), "pics");
    }

    void click(int id) {
        main.findViewById(id).performClick();
        Host.idle();
    }

    boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    SeekBar slider(int id) {
        return (SeekBar) main.findViewById(id);
    }

    /**
     * A blank 64 x 48 bitmap; the width 64 is what shareSendsTheSavedFile later finds on the
     * shared copy.
     */
    File jpeg(String name) throws Exception {
        File file = new File(pics, name);
        pics.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Opens the picker with the open button and returns uri as its result. */
    void open(Uri uri) {
        click(R.id.open);
        // The open button must have started a GET_CONTENT request for images; that same intent is
        // then answered with RESULT_OK and the uri as data, as a picker would.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Host.idle();
    }

    void save() {
        click(R.id.save);
        Host.frame(camera);
    }

    String saved(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        // Names are sorted because list() gives no fixed order, and a run of 13 or more digits,
        // the length of a millisecond clock value, becomes <ms>, so IMG.1-Tilt-Shift- plus a
        // timestamp compares as IMG.1-Tilt-Shift-<ms>.jpg.
        return String.join(",", names).replaceAll("\\d{13,}", "<ms>");
    }

    String started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Each call takes the next started intent: an explicit one gives its short class name such
        // as .GalleryActivity, an implicit one its action such as the chooser, and null means
        // nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    void swipe(float from, float to) {
        View drawer = main.findViewById(R.id.drawerLayout);
        float x = from;
        // Six events at y = 200: DOWN, four of action 2, which is ACTION_MOVE, then UP.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, 2, 2, 2, 2, MotionEvent.ACTION_UP}) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
            // x moves a quarter of the distance per event and stops at to; swipe(795, 600) sends
            // 795, 746.25, 697.5, 648.75, 600, 600.
            x = Math.max(to, x - (from - to) / 4);
        }
        Host.idle();
    }

    Intent edit(String text, boolean flag) {
        // Metadata JSON goes in EXTRA_TEXT with a boolean flag; a false flag or unparseable text
        // must leave the screen unchanged, as editIntentWithoutFlagOrJsonIsIgnored checks.
        return new Intent(main, MainActivity2.class).putExtra(Intent.EXTRA_TEXT, text)
                .putExtra("TiltShiftCameraEditTiltShiftPhoto", flag);
    }

    boolean tab(String tag) {
        // A tab counts as active when the toolbar child carrying that tag is selected.
        return main.findViewById(R.id.toolbar).findViewWithTag(tag).isSelected();
    }

    @Test
    public void openedImageSavesBesideItsSourceAndCloseReturnsToCamera() throws Exception {
        open(Uri.fromFile(jpeg("IMG.1.jpg")));
        assertTrue(camera.isEditing());
        assertTrue(shown(R.id.editbar));
        assertFalse(shown(R.id.photobar));

        save();
        // The save takes the source's name plus -Tilt-Shift- and a timestamp, lands in the
        // source's own folder, and adds one gallery row.
        assertEquals("IMG.1-Tilt-Shift-<ms>.jpg,IMG.1.jpg", saved(pics));
        assertEquals(1, GalleryDatabase.getInstance(main).queryAll().getCount());

        click(R.id.close);
        assertTrue(camera.isPreviewing());
        assertTrue(shown(R.id.photobar));
        assertFalse(shown(R.id.editbar));
    }

    @Test
    public void imageWithoutWritableSourceFolderSavesToDcimUnprefixedAsPhoto() throws Exception {
        open(Uri.fromFile(jpeg("IMG.jpg")));
        camera.setRecordModeEnabled(true);
        // A content Uri with no file path behind it, as a cloud picker gives.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The registered stream makes the Uri readable, serving the same JPEG bytes, while it
        // still names no folder to save beside.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new FileInputStream(new File(pics, "IMG.jpg")));
        open(uri);
        assertTrue(camera.isEditing());
        // Opening an image leaves record mode even though it was just switched on.
        assertFalse(camera.isRecordMode());

        save();
        // With no source name the save is just Tilt-Shift-<ms>.jpg in DCIM, and pics keeps only
        // its source.
        assertEquals("Tilt-Shift-<ms>.jpg", saved(dcim));
        assertEquals("IMG.jpg", saved(pics));
    }

    @Test
    public void shareSendsTheSavedFile() throws Exception {
        open(Uri.fromFile(jpeg("IMG.jpg")));
        click(R.id.share);
        Host.frame(camera);
        // Share saves first: the chooser wraps an ACTION_SEND whose stream is the new file beside
        // the source, and it keeps the source's width of 64.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/jpeg", send.getAction() + " " + send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(pics, file.getParentFile());
        assertEquals("IMG-Tilt-Shift-<ms>.jpg,IMG.jpg", saved(pics));
        assertEquals(64, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void sharePortraitUntilFocusReturnsAndNothingSavedWithoutPermissionOrCamera() {
        click(R.id.hold);
        Host.frame(camera);
        click(R.id.share);
        Host.frame(camera);
        assertEquals(Intent.ACTION_CHOOSER, started());
        // While the share sheet is up the activity requests portrait and shows the big shield;
        // getting window focus back restores landscape and hides the shield.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertTrue(shown(R.id.bigshield));
        main.onWindowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertFalse(shown(R.id.bigshield));

        String before = saved(dcim);
        // With storage writes denied, share starts nothing and raises an alert dialog, and save
        // adds nothing to DCIM.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.share);
        Host.frame(camera);
        assertNull(started());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        save();
        assertEquals(before, saved(dcim));

        Host.grant();
        click(R.id.close);
        camera.releaseCamera();
        click(R.id.photo);
        Host.frame(camera);
        // Once the camera is released, takePicture returns false; DCIM is unchanged and the count
        // of 0 shows that no step in this test added a gallery row.
        assertFalse(camera.takePicture(null));
        assertEquals(before, saved(dcim));
        assertEquals(0, GalleryDatabase.getInstance(main).queryAll().getCount());
    }

    @Test
    public void holdMakesThePreviewFrameTheEditedImage() {
        Camera.Size preview = camera.parameters().getPreviewSize();
        click(R.id.hold);
        Host.frame(camera);
        assertTrue(camera.isEditing());
        // Hold freezes the preview frame: the edited bitmap has exactly the preview size and the
        // camera field is cleared.
        assertEquals(preview.width + "x" + preview.height, camera.originalBitmap.getWidth() + "x" + camera.originalBitmap.getHeight());
        assertNull(camera.camera);
        assertTrue(shown(R.id.editbar));
    }

    @Test
    public void holdLeavesRecordModeInsteadAndTheHeldImageSurvivesAPause() {
        camera.setRecordModeEnabled(true);
        click(R.id.hold);
        Host.frame(camera);
        // In record mode the first hold only leaves record mode; the second holds a frame, which
        // must still be edited, with no camera reopened, after a pause and resume.
        assertFalse(camera.isRecordMode());
        assertFalse(camera.isEditing());

        click(R.id.hold);
        Host.frame(camera);
        ctl.pause().resume();
        Host.idle();
        assertTrue(camera.isEditing());
        assertNull(camera.camera);
    }

    MenuItem pick(int spinner, String size) {
        click(spinner);
        // Opens the spinner's popup and performs the first item whose title starts with size;
        // titles carry the aspect and padding, such as "640 x 480   (4:3)  ", and no match fails
        // with the size as message.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(size)) {
                MenuItem item = menu.getItem(i);
                ((MenuBuilder) menu).performItemAction(item, 0);
                Host.idle();
                return item;
            }
        }
        throw new AssertionError(size);
    }

    String size(Camera.Size size) {
        return size.width + " x " + size.height;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void resolutionMenusSetSizesAndAspectCyclesVideoSizesOfOneWidth() {
        assertEquals("640 x 480   (4:3)  ", pick(R.id.photoResolutionSpinner, "640 x 480").getTitle());
        assertEquals("640 x 480", size(camera.getPictureSize()));
        assertEquals("640 x 480", text(R.id.photoResolutionSpinner));
        // Picking the current size again shows it checked.
        assertTrue(pick(R.id.photoResolutionSpinner, "640 x 480").isChecked());

        assertEquals("1280 x 720   (16:9)  ", pick(R.id.videoResolutionSpinner, "1280 x 720").getTitle());
        assertEquals("1280 x 720", size(camera.getVideoSize()));
        assertEquals("1280 x 720", text(R.id.videoResolutionSpinner));

        camera.setRecordModeEnabled(true);
        // In record mode the aspect button flips between the sizes of one width, 1280 x 720 to
        // 1280 x 960 and back.
        click(R.id.aspectButton);
        assertEquals("1280 x 960", size(camera.getVideoSize()));
        assertEquals("1280 x 960", text(R.id.videoResolutionSpinner));
        click(R.id.aspectButton);
        assertEquals("1280 x 720", size(camera.getVideoSize()));
        assertEquals("1280 x 720", text(R.id.videoResolutionSpinner));
    }

    @Test
    public void aspectButtonWorksOnlyInRecordModeAndOnlyWithinTheWidth() {
        click(R.id.aspectButton);
        // Outside record mode the click leaves the video size as it was, asserted here as 1280 x
        // 960.
        assertEquals("1280 x 960", size(camera.getVideoSize()));

        camera.setRecordModeEnabled(true);
        pick(R.id.videoResolutionSpinner, "640 x 480");
        // No other size of width 640 exists to switch to, so the click keeps 640 x 480.
        click(R.id.aspectButton);
        assertEquals("640 x 480", size(camera.getVideoSize()));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void galleryButtonsSnapThumbnailAndDrawerOpenTheGallery() {
        click(R.id.galleryButton1);
        assertEquals(".GalleryActivity", started());

        click(R.id.photo);
        // The frame without idling: idling plays the thumbnail's animation to its end, which hides it.
        camera.onDrawFrame(null);
        assertTrue(shown(R.id.snapButton));
        click(R.id.snapButton);
        assertEquals(".GalleryActivity", started());

        // On this mdpi screen one dp is one px, so the swipe starts 5 px from the 800 px right
        // edge and travels 195 px left, which opens the gallery.
        swipe(795, 600);
        assertEquals(".GalleryActivity", started());

        click(R.id.hold);
        Host.frame(camera);
        click(R.id.galleryButton2);
        assertEquals(".GalleryActivity", started());
    }

    @Test
    public void shortOrInnerSwipesAndSwipesWhileRecordingOpenNoGallery() throws Exception {
        // 795 to 740 is too short and 500 to 200 starts away from the edge, so neither starts
        // anything.
        swipe(795, 740);
        swipe(500, 200);
        assertNull(started());

        camera.setRecordModeEnabled(true);
        click(R.id.photo);
        Host.frame(camera);
        // Recording begins asynchronously, so the test polls for up to 5 seconds, idling every 10
        // ms, until main.recording is true.
        for (long end = System.currentTimeMillis() + 5000; !main.recording && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(main.recording);
        swipe(795, 600);
        assertNull(started());
        // While recording the gallery button is disabled and the edge swipe does nothing; a forced
        // click still starts no activity, and afterwards the camera is no longer recording.
        assertFalse(main.findViewById(R.id.galleryButton1).isEnabled());
        click(R.id.galleryButton1);
        Host.frame(camera);
        assertNull(started());
        assertFalse(camera.isRecording());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void galleryEditRestoresSlidersOverlayAndUnfilteredImage() throws Exception {
        slider(R.id.filterRadiusSlider).setProgress(80);
        slider(R.id.colorizeHueSlider).setProgress(30);
        OverlayView2 overlay = main.findViewById(R.id.overlayView);
        overlay.centerX = 0.3;
        click(R.id.photo);
        Host.frame(camera);
        Cursor row = GalleryDatabase.getInstance(main).queryAll();
        row.moveToLast();
        // The saved row's metadata holds the slider positions and overlay centre, which are then
        // changed so that the edit intent must restore them.
        String metadata = row.getString(row.getColumnIndex("metadata"));

        slider(R.id.filterRadiusSlider).setProgress(10);
        slider(R.id.colorizeHueSlider).setProgress(90);
        overlay.centerX = 0;
        ctl.newIntent(edit(metadata, true));
        Host.frame(camera);
        assertEquals(80, slider(R.id.filterRadiusSlider).getProgress());
        assertEquals(30, slider(R.id.colorizeHueSlider).getProgress());
        // Radius progress 80 corresponds to a filterRadius of 0.4 on the camera.
        assertEquals(0.4f, camera.filterRadius, 1e-6);
        assertEquals(0.3, overlay.centerX, 1e-9);
        assertTrue(camera.isEditing());
        // JpegCamera's blue: the unfiltered picture, not the filtered one read back from GL.
        int pixel = camera.originalBitmap.getPixel(10, 10);
        // The tolerance of 8 allows for JPEG compression error in the stored picture.
        assertEquals(200, Color.blue(pixel), 8);
        assertTrue(tab("tiltshift"));
        assertTrue(shown(R.id.modegroup));
    }

    @Test
    public void editIntentWithoutFlagOrJsonIsIgnored() {
        int radius = slider(R.id.filterRadiusSlider).getProgress();
        ctl.newIntent(edit("{\"filterRadius\": 90}", false));
        ctl.newIntent(edit("filterRadius 90", true));
        ctl.newIntent(edit("{filterRadius: ", true));
        // Flag false, plain text and cut-off JSON all leave the radius and the default tab
        // untouched.
        assertEquals(radius, slider(R.id.filterRadiusSlider).getProgress());
        assertTrue(tab("default"));

        ctl.newIntent(edit("{\"filterRadius\": 90, \"unfilteredfile\": \"gone-u.jpg\"}", true));
        assertEquals(90, slider(R.id.filterRadiusSlider).getProgress());
        assertTrue(tab("tiltshift"));
        // Valid JSON with the flag applies the radius and selects the tiltshift tab, but an
        // unfilteredfile that does not exist starts no edit.
        assertFalse(camera.isEditing());
    }
}
