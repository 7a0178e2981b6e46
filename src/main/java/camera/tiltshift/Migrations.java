package camera.tiltshift;

import android.content.Context;

/** Brings stored data up to date with this build, once per process. */

public class Migrations {
    static int firstInstallVersion;
    static boolean done;

    /** Records the version that was installed first. */
    public static void migrate(int firstInstallVersion) {
        Migrations.firstInstallVersion = firstInstallVersion;
    }

    /** Applies, once, what data from the first-installed version needs. */
    public static void run(Context context) {
        if (done) {
            return;
        }
        done = true;
        // 120200001 is the first build that records its version, so there is no older data to
        // convert yet.
        AppUtils.log("first installed version " + firstInstallVersion + ", nothing to migrate");
    }
}
