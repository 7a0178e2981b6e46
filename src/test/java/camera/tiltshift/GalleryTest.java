/*
 * Drives GalleryActivity in Robolectric against a gallery database filled by seed, then acts on it
 * with clicks, popup-menu items, dialog confirms and synthetic swipes. Host.idle runs the main
 * looper after each action so posted work is done before the assertions. Pages are told apart by
 * the centre pixel of the page in view, and launched screens are read from the shadow activity's
 * queue of started intents.
 */
package camera.tiltshift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.text.format.Formatter;
import android.view.*;
import android.widget.*;
import com.android.internal.view.menu.MenuBuilder;
import java.io.*;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics mode gives bitmaps real pixels, so JPEG encoding in seed and the pixel reads in
 * blue work; the qualifiers fix an 800 by 480 landscape screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    GalleryActivity a;
    GalleryDatabase db;

    /** Saves a photo or video as MainActivity2 does: its files, metadata and gallery row (its id under "id"). */
    static JSONObject seed(boolean video, int colour) throws Exception {
        String u = UUID.randomUUID().toString();
        // The public DCIM path has no extension yet; .jpg or .mp4 is added in the metadata below.
        File pub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Tilt-Shift-" + u);
        pub.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        JSONObject m = new JSONObject().put("filteredfile", u + "-f.jpg").put("width", 64).put("height", 48)
                .put("metafile", u + (video ? "-f.dat" : "-m.dat")).put(video ? "videofile" : "imagefile", pub + (video ? ".mp4" : ".jpg"));
        if (video) m.put("type", "video"); else m.put("unfilteredfile", u + "-u.jpg");
        // Every file, the .mp4 included, gets the same JPEG bytes, which the undo test relies on.
        for (File f : files(m)) Files.write(f.toPath(), jpeg.toByteArray());
        GalleryDatabase db = GalleryDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Photos are added with their bitmap, videos with the metadata alone; the returned id is
        // kept for later lookups.
        return m.put("id", video ? db.addVideo(m) : db.addPhoto(m, b));
    }

    /** The item's public file, then its private ones. */
    static File[] files(JSONObject m) {
        Context c = RuntimeEnvironment.getApplication();
        File f = c.getFileStreamPath(m.optString("filteredfile"));
        // Index 0 is the public file, 1 the filtered, 2 the metadata and 3 the unfiltered; a video
        // has no unfiltered name, so index 3 falls back to the filtered file and there are still
        // four entries.
        return new File[] {new File(m.optString("imagefile", m.optString("videofile"))), f,
                c.getFileStreamPath(m.optString("metafile")), c.getFileStreamPath(m.optString("unfilteredfile", f.getName()))};
    }

    static void assertFiles(JSONObject m, boolean exist) {
        for (File f : files(m)) assertEquals(f.toString(), exist, f.exists());
    }

    /** The pager's page in view. */
    static View page(GalleryActivity a) {
        ViewGroup pager = a.findViewById(R.id.pager);
        // The ViewPager stub lays page n at n times its width and scrolls to the current one, so
        // the child whose left edge equals the scroll offset is the one shown.
        for (int i = 0; ; i++) if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
    }

    static boolean blue(View page) {
        Bitmap b = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // JPEG is lossy, so thresholds rather than exact colours separate the Color.BLUE and
        // Color.RED seeds.
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.blue(px) > 200 && Color.red(px) < 60;
    }

    @Before
    public void setUp() {
        AppUtils.testing = true;
        // Page 0 leads back to MainActivity2, as the first test shows, so position 1 opens on the
        // newest item.
        GalleryActivity.savedPosition = 1;
        db = GalleryDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppUtils.testing = false;
    }

    void start() {
        a = Host.start(GalleryActivity.class);
    }

    void click(int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    void menu(int item) {
        click(R.id.menuButton);
        // The popup comes from Robolectric's record of the last shown popup menu, and the item is
        // fired through the internal MenuBuilder.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(item), 0);
        Host.idle();
    }

    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The last snackbar: its text (0) or action (1). */
    View snack(int child) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // The Snackbar stub adds its bar as the last child of the content view, text first and
        // action button second.
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(child);
    }

    String snackText() {
        return ((TextView) snack(0)).getText().toString();
    }

    /** A swipe across the pager; dx < 0 goes to the next page. */
    void swipe(float dx) {
        long t = SystemClock.uptimeMillis();
        // For dx = -400 the x values are 600, 500, 200, 200: a down, a move of a quarter of dx
        // that starts the drag, a move to the end and an up there; 400 px is more than the quarter
        // width the pager needs to change page.
        float[] xs = {400 - dx / 2, 400 - dx / 4, 400 + dx / 2, 400 + dx / 2};
        for (int i = 0; i < 4; i++) a.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? 0 : i == 3 ? 1 : 2, xs[i], 400, 0));
        Host.idle();
    }

    Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The info dialog's rows as "key=value;". */
    String info() {
        ViewGroup rows = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String s = "";
        for (int i = 0; i < rows.getChildCount(); i++)
            s += ((TextView) rows.getChildAt(i).findViewById(R.id.key)).getText() + "="
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText() + ";";
        return s;
    }

    @Test
    public void pagesShowNewestFirstEmptyWithNoneAndPageZeroGoesBackToCamera() throws Exception {
        start();
        assertEquals("Empty", ((TextView) page(a)).getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.shareButton).getVisibility());

        seed(false, Color.RED);
        seed(false, Color.BLUE);
        // A fresh start reads the two new rows; the newest, blue, opens at position 1.
        start();
        assertTrue(blue(page(a)));
        swipe(-400);
        assertFalse(blue(page(a)));
        swipe(400);
        // Back on the first item nothing is launched; one more swipe right reaches page 0, which
        // starts MainActivity2.
        assertNull(next());
        swipe(400);
        assertEquals(MainActivity2.class.getName(), next().getComponent().getClassName());
        click(R.id.backButton);
        assertEquals(MainActivity2.class.getName(), next().getComponent().getClassName());

        // A saved page past the last item, as after deletes elsewhere, shows the last item.
        GalleryActivity.savedPosition = 3;
        start();
        assertNull(next());
        assertFalse(blue(page(a)));
    }

    @Test
    public void deletingAPhotoAndUndoBringBackItsFilesAndRowUnderItsId() throws Exception {
        JSONObject m = seed(false, Color.BLUE);
        seed(false, Color.RED);
        start();
        swipe(-400);
        click(R.id.deleteButton);
        confirm();
        // An empty JSON object from getEntry means the row is gone.
        assertEquals(0, db.getEntry(m.getLong("id")).length());
        assertFiles(m, false);
        assertFalse(blue(page(a)));
        assertEquals("Image deleted", snackText());

        // The snackbar action undoes the delete, restoring the files and the row under the same
        // id.
        snack(1).performClick();
        Host.idle();
        assertFiles(m, true);
        File[] f = files(m);
        // The restored public image must equal the filtered file byte for byte, as seed wrote
        // them.
        assertArrayEquals(Files.readAllBytes(f[1].toPath()), Files.readAllBytes(f[0].toPath()));
        assertEquals(m.getString("imagefile"), db.getEntry(m.getLong("id")).getString("imagefile"));
        assertTrue(blue(page(a)));
    }

    @Test
    public void deletingAVideoRemovesItsRowAndFilesOnly() throws Exception {
        JSONObject p = seed(false, Color.RED), v = seed(true, Color.BLUE);
        start();
        click(R.id.deleteButton);
        confirm();
        assertEquals(0, db.getEntry(v.getLong("id")).length());
        assertFiles(v, false);
        assertFiles(p, true);
        assertFalse(blue(page(a)));
        assertEquals("Video deleted", snackText());
    }

    @Test
    public void shareEditOpenWithInfoAndRateActOnThePhotoInView() throws Exception {
        seed(false, Color.RED);
        JSONObject m = seed(false, Color.BLUE);
        start();
        File image = files(m)[0];
        // The public file is deleted first, so sharing has to write it again before handing out
        // its Uri.
        image.delete();
        click(R.id.shareButton);
        // Share goes through a chooser whose EXTRA_INTENT is the send intent.
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.exists());

        click(R.id.editButton);
        Intent edit = next();
        assertEquals(MainActivity2.class.getName(), edit.getComponent().getClassName());
        // Edit hands MainActivity2 the row's JSON as text.
        assertEquals(db.getEntry(m.getLong("id")).toString(), new JSONObject(edit.getStringExtra(Intent.EXTRA_TEXT)).toString());
        assertTrue(edit.getBooleanExtra("TiltShiftCameraEditTiltShiftPhoto", false));

        menu(R.id.action_open_with);
        Intent view = next();
        assertEquals(Uri.fromFile(image), view.getData());
        assertEquals("image/*", view.getType());

        menu(R.id.action_info);
        assertEquals("Path=" + image + ";Type=Photo;Resolution=64 x 48;Size="
                + Formatter.formatFileSize(a, image.length()) + ";", info());

        menu(R.id.action_rate);
        assertEquals("market://details?id=camera.tiltshift", next().getDataString());
    }

    @Test
    public void aVideoPagePlaysItsFileAndHasNoEdit() throws Exception {
        seed(false, Color.RED);
        JSONObject v = seed(true, Color.BLUE);
        String path = v.getString("videofile");
        start();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editButton).getVisibility());
        page(a).findViewById(R.id.playButton).performClick();
        Host.idle();
        VideoView video = page(a).findViewById(R.id.videoView);
        assertEquals(path, shadowOf(video).getVideoPath());
        // Robolectric's media player needs media info registered for a path before setDataSource
        // accepts it; this gives a 2000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // No real playback happens, so the view's prepared and completion listeners are fired by
        // hand with that player.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        // Advancing the main looper 300 ms lets delayed work after completion run, after which the
        // video view is gone.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNull("the player closes when done", page(a).findViewById(R.id.videoView));

        click(R.id.shareButton);
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(R.id.action_info);
        assertTrue(info(), info().contains(";Type=Video;"));
        swipe(-400);
        assertEquals(View.VISIBLE, a.findViewById(R.id.editButton).getVisibility());
    }
}
