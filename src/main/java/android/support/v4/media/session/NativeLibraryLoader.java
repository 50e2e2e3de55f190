package android.support.v4.media.session;

import java.util.Calendar;

/**
 * Loads the game's native library and holds the values that its callers check against.
 */
public class NativeLibraryLoader {

    /** UnityPlayerNativeActivity hands an ACTION_MULTIPLE key event to the UnityPlayer while its check stays below this. */
    public static final int KEY_EVENT_THRESHOLD = 1;

    /** The Calendar field that LocalNotificationPlugin adds its delay to: the delay is in seconds. */
    public static final int NOTIFICATION_DELAY_UNIT = Calendar.SECOND;

    public static void load() {
        System.loadLibrary("main");
    }
}
