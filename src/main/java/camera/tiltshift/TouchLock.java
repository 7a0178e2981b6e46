package camera.tiltshift;

/** While locked, the three screens drop every touch. */

public class TouchLock {
    public static volatile boolean locked = false;

    public static boolean isLocked() {
        return locked;
    }
}
