/*
 * Loads the library named main through System.loadLibrary; calling load again with the same name
 * in the same class loader does nothing.
 */
package android.support.v4.media.session;

/**
 * Loads the game's native library and holds the value that UnityPlayerNativeActivity checks against.
 */
public class NativeLibraryLoader {

    /** UnityPlayerNativeActivity hands an ACTION_MULTIPLE key event to the UnityPlayer while its check stays below this. */
    public static final int KEY_EVENT_THRESHOLD = 1;

    public static void load() {
        System.loadLibrary("main");
    }
}
