package camera.tiltshift;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** Plays the host for the app: cameras, permissions, the activity's start and the GL thread. */
public class Host {
    /** A back and a front camera that list sizes, white balance, flash modes and exposure as a real one does. */
    static void cameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // The stand-in keeps one Parameters per camera id, so later opens see these values.
            Camera camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            params.set("whitebalance-values", "auto");
            params.set("video-size-values", "1280x720,1280x960,640x480");
            params.set("video-size", "1280x720");
            params.set("flash-mode-values", "off,on,auto,torch");
            params.set("flash-mode", "off");
            camera.release();
        }
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the activity as the launcher would, with cameras and permissions given, and plays one GL frame. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        cameras();
        grant();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        View view = controller.get().findViewById(R.id.cameraView);
        if (view instanceof CameraView) {
            frame((CameraView) view);
        }
        return controller;
    }

    static <T extends Activity> T start(Class<T> type) {
        return launch(type).get();
    }

    /** Plays the GL thread: creates the GL objects once, then draws a frame. */
    static void frame(CameraView view) {
        if (!view.created) {
            view.onSurfaceCreated(null, null);
        }
        view.onDrawFrame(null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
