/*
 * Robolectric tests for the camera screen. They drive MainActivity2 through clicks, seek bars and
 * synthetic touches, then check the CameraView, the overlay, files on disk, gallery database rows,
 * toasts and dialogs. Before each test, start() launches a fresh activity and stores its
 * controller, the activity and its camera view in fields. Every helper reads views through the
 * field a, so a test that restarts the activity must reassign a, and cv too if it uses it, or
 * later lookups reach the destroyed instance. The class runs in an 800x480 landscape configuration
 * with the JpegCamera shadow and native graphics.
 */
package camera.tiltshift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The camera screen, MainActivity2: issue 7 jobs 1-7 and 14. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = JpegCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    /**
     * Kept so that restart() can take this same activity down through pause, stop and destroy
     * before a new one starts.
     */
    ActivityController<MainActivity2> controller;
    /**
     * Helpers read the activity from this field, so it has to point at the live instance after
     * restart() or Host.start.
     */
    MainActivity2 a;
    CameraView cv;

    @Before
    public void start() {
        controller = Host.launch(MainActivity2.class);
        a = controller.get();
        cv = v(R.id.cameraView);
    }

    /**
     * Lifecycle calls are chained in their real order before a new instance starts. The fields are
     * left unchanged, so callers assign the returned activity to a themselves.
     */
    MainActivity2 restart() {
        controller.pause().stop().destroy();
        return Host.start(MainActivity2.class);
    }

    <T extends View> T v(int id) {
        // The return type is inferred from the assignment target, so asking for the wrong view
        // type fails with a ClassCastException at the caller.
        return a.findViewById(id);
    }

    SeekBar seek(int id) {
        return v(id);
    }

    /**
     * Mode buttons are addressed by child index inside modegroup; the tests rely on index 0 and 1
     * matching filterMode 0 and 1.
     */
    View mode(int i) {
        return ((ViewGroup) v(R.id.modegroup)).getChildAt(i);
    }

    void tab(String tag) {
        // Tabs are found by their view tag within the toolbar. An unknown tag makes
        // findViewWithTag return null, and the click then throws.
        v(R.id.toolbar).findViewWithTag(tag).performClick();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and metaState is 0. The event goes to the activity,
        // so it passes through the activity's own touch routing before reaching any view.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void drag(float x, float y, float dx, float dy) {
        // The gesture moves in one step, and both the move and the up land on the end point. For
        // example, drag(300, 200, 40, 0) goes from 300,200 to 340,200.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    String message() {
        return ((TextView) v(R.id.messageTextView)).getText().toString();
    }

    int icon(int id) {
        // The shadow reports the resource id the drawable was created from, so the result can be
        // compared directly with R.drawable constants.
        return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId();
    }

    int rows() {
        // try-with-resources closes the cursor after its count is read.
        try (Cursor c = GalleryDatabase.getInstance(a).queryAll()) {
            return c.getCount();
        }
    }

    JSONObject lastRow() throws Exception {
        try (Cursor c = GalleryDatabase.getInstance(a).queryAll()) {
            // On an empty table moveToLast returns false and the test fails here. Column 1 holds
            // the row's JSON text.
            assertTrue(c.moveToLast());
            return new JSONObject(c.getString(1));
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop polls every 5 ms against a 5 s wall-clock deadline and calls Host.idle each
        // round. A condition that is already true returns at once, with no sleep.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            Host.idle();
        }
    }

    /** Robolectric's GLES20 shadow, keeping the targets that texture parameters are set on. */
    @Implements(GLES20.class)
    public static class GlTargets extends ShadowGLES20 {
        /**
         * This set is static and is never cleared, so it keeps targets from every earlier call in
         * the same JVM; tests can only check that a target is present.
         */
        static final Set<Integer> targets = new HashSet<>();

        @Implementation
        protected static void glTexParameteri(int target, int name, int value) {
            // The target is recorded without calling the superclass, so the parameter itself is
            // never applied.
            targets.add(target);
        }
    }

    /** A camera screen whose private storage refuses the unfiltered copy of a photo. */
    public static class NoUnfilteredCopy extends MainActivity2 {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Only names ending in -u.jpg are refused. Every other name goes to the normal
            // implementation, so the other private files are still written.
            if (name.endsWith("-u.jpg")) throw new FileNotFoundException(name);
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    @Config(shadows = GlTargets.class)
    public void startsWithPreviewAndHintUntilFirstTouch() {
        // The preview must be running in both CameraView and the shadow camera. The external OES
        // texture target must have been configured, and cv.width must equal the preview width.
        assertTrue(cv.isPreviewing());
        assertTrue(shadowOf(cv.camera).isPreviewing());
        assertTrue(GlTargets.targets.contains(GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
        assertEquals(cv.camera.getParameters().getPreviewSize().width, cv.width);
        assertEquals(View.VISIBLE, v(R.id.photobar).getVisibility());
        assertEquals(View.GONE, v(R.id.editbar).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.cameraInstruction).getVisibility());

        OverlayView2 overlay = v(R.id.overlayView);
        // The first drag has to hide the instruction and move the overlay centre. The restart
        // below then shows that the hidden state persists.
        drag(300, 200, 40, 0);
        assertEquals(View.GONE, v(R.id.cameraInstruction).getVisibility());
        assertTrue(overlay.centerX > 0);

        a = restart();
        assertEquals(View.GONE, v(R.id.cameraInstruction).getVisibility());
    }

    @Test
    public void photoSavesFullJpegPrivateFilesAndRow() throws Exception {
        // The picture size is read before the shot so the decoded JPEG bounds can be compared with
        // it.
        Camera.Size size = cv.getPictureSize();
        v(R.id.photo).performClick();
        Host.frame(cv);

        File[] saved = a.dcimDir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Tilt-Shift-\\d+\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), o);
        assertEquals(size.width, o.outWidth);
        assertEquals(size.height, o.outHeight);

        JSONObject row = lastRow();
        assertEquals(1, rows());
        assertEquals(saved[0].toString(), row.getString("imagefile"));
        // The private file names come from the row's uuid. The -f.jpg copy must be byte-identical
        // to the DCIM file, -u.jpg must not be empty, and the -m.dat text must contain the uuid.
        String uuid = row.getString("uuid");
        assertEquals(uuid + "-f.jpg", row.getString("filteredfile"));
        assertEquals(uuid + "-u.jpg", row.getString("unfilteredfile"));
        assertEquals(uuid + "-m.dat", row.getString("metafile"));
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()),
                Files.readAllBytes(a.getFileStreamPath(uuid + "-f.jpg").toPath()));
        assertTrue(a.getFileStreamPath(uuid + "-u.jpg").length() > 0);
        assertTrue(new String(Files.readAllBytes(a.getFileStreamPath(uuid + "-m.dat").toPath())).contains(uuid));
    }

    @Test
    public void photoSavesNothingWithoutPermissionOrWritableFolder() throws Exception {
        // Without the storage permission the shot must write nothing and add no row. It must show
        // a "Permission Required" dialog whose positive button requests WRITE_EXTERNAL_STORAGE.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        v(R.id.photo).performClick();
        Host.frame(cv);
        // The exists() check comes first because list() returns null for a path that does not
        // exist.
        assertFalse(a.dcimDir.exists() && a.dcimDir.list().length > 0);
        assertEquals(0, rows());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // The permission given, but DCIM cannot be written: an error, no row, and the screen not left busy.
        Host.grant();
        // The folder is replaced by a plain file at the same path, so nothing can be created
        // inside dcimDir.
        a.dcimDir.delete();
        a.dcimDir.getParentFile().mkdirs();
        assertTrue(a.dcimDir.createNewFile());
        v(R.id.photo).performClick();
        Host.frame(cv);
        assertEquals("ERROR: Failed to save photo.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());
        // After the failure the progress bar is hidden and busyCounter is back to 0, so the screen
        // can take another shot.
        assertEquals(View.GONE, v(R.id.progressBar).getVisibility());
        assertEquals(0, a.busyCounter.get());

        // DCIM writable again, but the private unfiltered copy cannot be written.
        a.dcimDir.delete();
        // A new activity of the subclass is started and the toast history is cleared, so the old
        // error toast cannot satisfy the next assertion.
        a = Host.start(NoUnfilteredCopy.class);
        ShadowToast.reset();
        v(R.id.photo).performClick();
        // v() now searches the new activity, so its own camera view is the one given frames.
        Host.frame(v(R.id.cameraView));
        assertEquals("ERROR: Failed to save photo.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());
    }

    @Test
    public void recordsTimeLapseVideoIntoGallery() throws Exception {
        tab("camera");
        v(R.id.timelapseSpinner).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        ((MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(4), 0);
        assertEquals(4, cv.getVideoSpeed());
        assertEquals("4x", ((TextView) v(R.id.timelapseSpinner)).getText().toString());

        v(R.id.recordMode).performClick();
        // Entering record mode finishes after further processing, so the test waits until the
        // aspect button becomes visible.
        await(() -> v(R.id.aspectButton).getVisibility() == View.VISIBLE);
        assertTrue(cv.isRecordMode());
        assertEquals(R.drawable.ic_fiber_manual_record_white_36dp, icon(R.id.photo));
        assertEquals(View.GONE, v(R.id.open).getVisibility());

        v(R.id.photo).performClick();
        Host.frame(cv);
        // The recording flag is set later than the click and frame, so it is polled.
        await(() -> a.recording);
        assertEquals(R.drawable.ic_stop_white_36dp, icon(R.id.photo));
        assertEquals(View.VISIBLE, v(R.id.recordHud).getVisibility());
        assertFalse(v(R.id.recordMode).isEnabled());
        // Four more frames go to the recorder before the stop.
        for (int i = 0; i < 4; i++) {
            Host.frame(cv);
        }

        // A second click on the same button stops the recording and writes a video row.
        v(R.id.photo).performClick();
        Host.frame(cv);
        assertFalse(cv.isRecording());
        JSONObject row = lastRow();
        assertEquals("video", row.getString("type"));
        assertTrue(row.getString("videofile"), row.getString("videofile")
                .matches(a.dcimDir + "/Tilt-Shift-\\d+\\.mp4"));
        // Video rows carry no unfiltered file. optString returns "" both for a missing key and for
        // a stored empty string.
        assertEquals("", row.optString("unfilteredfile"));
        assertTrue(a.getFileStreamPath(row.getString("filteredfile")).exists());
    }

    @Test
    public void switchesCameraTorchAndExposure() {
        tab("exposure");
        v(R.id.flashOn).performClick();
        assertEquals("torch", cv.camera.getParameters().getFlashMode());
        v(R.id.flashOff).performClick();
        assertEquals("off", cv.camera.getParameters().getFlashMode());

        // The slider ends map to +6 and -6 exposure compensation, and the reset puts progress back
        // at 50, which gives 0.
        seek(R.id.exposureSlider).setProgress(100);
        assertEquals(6, cv.camera.getParameters().getExposureCompensation());
        seek(R.id.exposureSlider).setProgress(0);
        assertEquals(-6, cv.camera.getParameters().getExposureCompensation());
        v(R.id.reset_expsure).performClick();
        assertEquals(50, seek(R.id.exposureSlider).getProgress());
        assertEquals(0, cv.camera.getParameters().getExposureCompensation());

        // The front camera has no torch: the flash buttons are disabled there.
        Camera front = Camera.open(1);
        // The front camera's supported flash list is narrowed to "off" and the camera is released
        // before the switch opens it.
        front.getParameters().set("flash-mode-values", "off");
        front.release();
        v(R.id.switchCamera).performClick();
        // A frame follows the switch so the preview restarts on the front camera before it is
        // checked.
        Host.frame(cv);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, cv.getCameraFacing());
        assertTrue(cv.isPreviewing());
        assertEquals(R.drawable.ic_camera_front_white_24dp, icon(R.id.switchCamera));
        assertFalse(v(R.id.flashOn).isEnabled());
        v(R.id.switchCamera).performClick();
        // No frame is needed on the way back: facing and the flash button state change on the
        // click itself.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, cv.getCameraFacing());
        assertTrue(v(R.id.flashOn).isEnabled());
    }

    @Test
    public void tiltShiftModesAndSlidersReachCameraView() {
        tab("tiltshift");
        OverlayView2 overlay = v(R.id.overlayView);
        // The index of the mode button pressed is what both cv.filterMode and overlay.mode must
        // hold.
        mode(1).performClick();
        assertEquals(1, cv.filterMode);
        assertEquals(1, overlay.mode);
        mode(0).performClick();
        assertEquals(0, cv.filterMode);
        assertEquals(0, overlay.mode);
        // Radius is progress divided by 200, so 100 gives 0.5, 80 gives 0.4 and 50 gives 0.25.
        // Range progress 0 gives 0.25.
        seek(R.id.filterRadiusSlider).setProgress(100);
        assertEquals(0.5f, cv.filterRadius, 1e-6f);
        seek(R.id.filterRangeSlider).setProgress(0);
        assertEquals(0.25f, cv.filterRange, 1e-6f);
    }

    @Test
    public void tiltShiftResetGivesDefaultThenCustom() {
        tab("tiltshift");
        OverlayView2 overlay = v(R.id.overlayView);
        mode(0).performClick();
        seek(R.id.filterRadiusSlider).setProgress(80);
        drag(300, 100, 0, 40);
        double moved = overlay.centerY;
        assertTrue(moved > 0);

        // The reset button toggles. The first press stores the current values and applies defaults
        // ("Default", radius progress 50, mode 1, centerY 0), and the second press restores the
        // stored values ("Custom").
        v(R.id.reset_tiltshift).performClick();
        assertEquals("Default", message());
        assertEquals(50, seek(R.id.filterRadiusSlider).getProgress());
        assertEquals(0.25f, cv.filterRadius, 1e-6f);
        assertEquals(1, cv.filterMode);
        assertEquals(0, overlay.centerY, 0);

        v(R.id.reset_tiltshift).performClick();
        assertEquals("Custom", message());
        assertEquals(80, seek(R.id.filterRadiusSlider).getProgress());
        assertEquals(0.4f, cv.filterRadius, 1e-6f);
        assertEquals(0, cv.filterMode);
        assertEquals(moved, overlay.centerY, 0);

        // The earlier values are forgotten once restored: back to default, then a change, then Custom is the change.
        v(R.id.reset_tiltshift).performClick();
        seek(R.id.filterRangeSlider).setProgress(10);
        // This press starts from a changed default state, so it stores radius 50 and range 10 as
        // Custom. The next press restores those values, not the earlier radius 80.
        v(R.id.reset_tiltshift).performClick();
        v(R.id.reset_tiltshift).performClick();
        assertEquals("Custom", message());
        assertEquals(10, seek(R.id.filterRangeSlider).getProgress());
        assertEquals(50, seek(R.id.filterRadiusSlider).getProgress());
    }

    @Test
    public void colourSlidersChangeColourMatrixAndResetsRestoreIt() {
        tab("color");
        // Clones keep each snapshot separate from the live colorMatrix field.
        float[] start = cv.colorMatrix.clone();
        for (int id : new int[] {R.id.colorizeStrengthSlider, R.id.colorizeHueSlider, R.id.brightnessSlider,
                R.id.saturationSlider, R.id.contrastSlider}) {
            float[] before = cv.colorMatrix.clone();
            seek(id).setProgress(80);
            assertFalse("slider " + id, Arrays.equals(before, cv.colorMatrix));
        }
        // Vignette progress 75 maps to 0.5.
        seek(R.id.vignetteSlider).setProgress(75);
        assertEquals(0.5f, cv.vignette, 1e-6f);

        // reset_colorize puts hue back to 50 and strength back to 0 but leaves brightness at 80.
        // reset_satval then reports "Default" and must return the matrix exactly to its start
        // value.
        v(R.id.reset_colorize).performClick();
        assertEquals(50, seek(R.id.colorizeHueSlider).getProgress());
        assertEquals(0, seek(R.id.colorizeStrengthSlider).getProgress());
        assertEquals(80, seek(R.id.brightnessSlider).getProgress());
        v(R.id.reset_satval).performClick();
        assertEquals("Default", message());
        assertArrayEquals(start, cv.colorMatrix, 0);
    }

    @Test
    public void toolbarTabsShowTheirPanels() {
        ViewGroup panels = v(R.id.panelstack);
        // For each tab, only the panel whose tag matches is visible, and the bottom bar and its
        // padding are gone on the camera tab alone.
        for (String tag : new String[] {"tiltshift", "color", "exposure", "camera", "default"}) {
            tab(tag);
            for (int i = 0; i < panels.getChildCount(); i++) {
                View panel = panels.getChildAt(i);
                assertEquals(tag + " " + panel.getTag(), tag.equals(panel.getTag()), panel.getVisibility() == View.VISIBLE);
            }
            int bar = tag.equals("camera") ? View.GONE : View.VISIBLE;
            assertEquals(tag, bar, v(R.id.bottomBar).getVisibility());
            assertEquals(tag, bar, v(R.id.bottomPadding).getVisibility());
        }

        // While an image is edited the exposure and settings tabs hide, and a selected settings tab gives way to Preview.
        tab("camera");
        // The camera tab is selected before hold, so the switch of selection to the "default" tab
        // can be observed once editing starts.
        v(R.id.hold).performClick();
        Host.frame(cv);
        assertTrue(cv.isEditing());
        assertEquals(View.GONE, v(R.id.settingstab).getVisibility());
        assertEquals(View.GONE, v(R.id.exposuretab).getVisibility());
        assertTrue(v(R.id.toolbar).findViewWithTag("default").isSelected());
        assertEquals(View.VISIBLE, v(R.id.bottomBar).getVisibility());
    }

    @Test
    public void settingsSurviveRestart() {
        tab("tiltshift");
        mode(1).performClick();
        // Radius progress 20 is expected to come back as 0.1 after the restart.
        seek(R.id.filterRadiusSlider).setProgress(20);
        seek(R.id.filterRangeSlider).setProgress(30);
        tab("color");
        int[] ids = {R.id.colorizeHueSlider, R.id.colorizeStrengthSlider, R.id.brightnessSlider,
                R.id.saturationSlider, R.id.contrastSlider};
        for (int i = 0; i < ids.length; i++) {
            // The five colour sliders get progress values 10, 25, 40, 55 and 70.
            seek(ids[i]).setProgress(10 + i * 15);
        }
        drag(300, 100, 20, 30);
        OverlayView2 overlay = v(R.id.overlayView);
        double x = overlay.centerX, y = overlay.centerY;
        float[] matrix = cv.colorMatrix.clone();

        // restart() returns the new activity, and cv and overlay are looked up again in it.
        a = restart();
        cv = v(R.id.cameraView);
        overlay = v(R.id.overlayView);
        assertEquals(x, overlay.centerX, 1e-9);
        assertEquals(y, overlay.centerY, 1e-9);
        assertEquals(1, cv.filterMode);
        assertTrue(mode(1).isSelected());
        assertEquals(20, seek(R.id.filterRadiusSlider).getProgress());
        assertEquals(0.1f, cv.filterRadius, 1e-6f);
        assertEquals(30, seek(R.id.filterRangeSlider).getProgress());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(10 + i * 15, seek(ids[i]).getProgress());
        }
        assertArrayEquals(matrix, cv.colorMatrix, 0);
    }
}
