/*
 * Tests ScreenshotDetector against Robolectric's media store. Each test launches the game,
 * registers the detector, then inserts image rows and notifies their change as the device would.
 * The detector answers on its own thread, so awaitNotices polls the Management object's messages.
 * Other tests check the permission request, the single content observer, and that pausing sets
 * FLAG_SECURE and drops the observer until resume.
 */
package jp.welnoren.unityplugin.debugtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotDetectorTest {

    private static final Uri MEDIA = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Name and folder must both match: a screenshot name in DCIM and an ordinary name in
     * Screenshots are both ignored.
     */
    private static final String SCREENSHOT = "Screenshot_20261215-101500.png";
    private static final String SCREENSHOTS = "Pictures/Screenshots/";

    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void register() throws Exception {
        controller = UnityHost.launch();
        activity = controller.get();
        new ScreenshotDetector(activity).RegisterActivityFromUnity(activity);
    }

    /**
     * A new image row in Robolectric's media store, as the device adds it. Its DATA path lies under
     * a folder named after the test, so no test name may hold "screenshots".
     */
    private Uri addImage(String name, String folder) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        image.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        // insert returns the new row's URI, which the tests then pass to notifyChange.
        return activity.getContentResolver().insert(MEDIA, image);
    }

    /** The change that the device's media store notifies. */
    private void notifyChange(Uri uri) {
        activity.getContentResolver().notifyChange(uri, null);
    }

    /** Waits for the detector's thread to send its next notice to Unity, a second at most. */
    private List<String> awaitNotices(int count) throws InterruptedException {
        List<String> sent = UnityHost.sent("Management", "NotifyScreenshotEventFromPlugin");
        // Up to 100 rounds of 10 ms, about one second. Idling the main looper lets work posted to
        // the main thread run before the next read.
        for (int i = 0; i < 100 && sent.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            sent = UnityHost.sent("Management", "NotifyScreenshotEventFromPlugin");
        }
        return sent;
    }

    private boolean secure() {
        // FLAG_SECURE keeps the window out of screenshots and screen capture.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void newScreenshotIsSentToUnity() throws Exception {
        // Registration asks for READ_EXTERNAL_STORAGE when it is not held and adds exactly one
        // observer on the images URI.
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(MEDIA).size());

        notifyChange(addImage(SCREENSHOT, SCREENSHOTS));

        assertEquals(List.of(SCREENSHOT), awaitNotices(1));
    }

    @Test
    public void onlyOneImageNamedAsAScreenshotInItsFolderIsSent() throws Exception {
        // This row is added without its own URI being notified. The change to the whole collection
        // that follows sends nothing, even though the row matches.
        addImage(SCREENSHOT, SCREENSHOTS);
        notifyChange(MEDIA);
        notifyChange(addImage("IMG_0001.jpg", "DCIM/"));
        notifyChange(addImage(SCREENSHOT, "DCIM/"));
        notifyChange(addImage("IMG_0002.png", SCREENSHOTS));
        // Only this row passes: a screenshot name, here in lower case, inside the Screenshots
        // folder. List.of with one entry shows that none of the rows before it was sent.
        notifyChange(addImage("screenshot_2.png", SCREENSHOTS));

        assertEquals(List.of("screenshot_2.png"), awaitNotices(1));
    }

    @Test
    public void grantedPermissionIsNotAskedAgain() throws Exception {
        // Granted to the application before a fresh launch, so the new activity already holds the
        // permission when it registers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity granted = UnityHost.launch().get();

        new ScreenshotDetector(granted).RegisterActivityFromUnity(granted);

        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void pauseBlocksCaptureAndStopsWatchingUntilResume() {
        // Pause sets FLAG_SECURE and removes the observer. Resume clears the flag and registers
        // exactly one observer again, not a second.
        controller.pause();
        assertEquals(true, secure());
        assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(MEDIA).size());

        controller.resume();
        assertEquals(false, secure());
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(MEDIA).size());
    }
}
