package camera.tiltshift;

import android.os.SystemClock;

/** Logs how long the camera screen stays in front. Nothing is sent anywhere. */

public class Tracker {
    static long resumedAt = -1;

    public static void resume() {
        resumedAt = SystemClock.elapsedRealtime();
    }

    public static void pause() {
        if (resumedAt >= 0) {
            AppUtils.log("camera screen shown for " + (SystemClock.elapsedRealtime() - resumedAt) + " ms");
        }
        resumedAt = -1;
    }
}
