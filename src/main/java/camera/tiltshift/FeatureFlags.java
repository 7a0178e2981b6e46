package camera.tiltshift;

import android.os.Build;

public class FeatureFlags {
    /** CameraView records through a surface (MediaRecorder or MediaCodec with EGL14), available from API 21. */
    public static boolean isVideoSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
