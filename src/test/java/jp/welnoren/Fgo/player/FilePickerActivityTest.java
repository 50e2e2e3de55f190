/*
 * Tests FilePickerActivity from the Unity side. The setup starts the picker as the game does and
 * keeps the chooser it opens for a result; each test answers that request through ShadowActivity
 * and checks what the FilePicker object received. A picked file goes to OnFilePickedNative as
 * name|Base64; a cancel or a read failure goes to OnFailedNative. The picker finishes in every
 * case.
 */
package jp.welnoren.Fgo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    private Activity unity;
    private FilePickerActivity picker;
    private ShadowActivity.IntentForResult chooser;

    @Before
    public void openPickerAsUnityDoes() throws Exception {
        unity = UnityHost.launch().get();
        Intent start = new Intent(unity, FilePickerActivity.class);
        unity.startActivity(start);
        // Robolectric only records startActivity, so the picker is built from the recorded intent;
        // it starts the chooser during setup, which is why the chooser can be read right after.
        picker = Robolectric.buildActivity(FilePickerActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        chooser = shadowOf(picker).getNextStartedActivityForResult();
    }

    /** A file in Robolectric's media store, as the device keeps it. */
    private Uri download(String name, byte[] bytes) throws Exception {
        ContentResolver resolver = unity.getContentResolver();
        ContentValues file = new ContentValues();
        file.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, file);
        // The store names a new file after its MIME type; the device keeps the name it was given.
        file.clear();
        file.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        resolver.update(uri, file, null, null);
        // Closing the stream stores the bytes before the picker reads them.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    private void answer(int resultCode, Intent data) {
        // The request intent must be the one the picker started, so that Robolectric can match it
        // to the picker's request.
        shadowOf(picker).receiveResult(chooser.intent, resultCode, data);
    }

    @Test
    public void pickedFileIsSentAsNameAndBase64() throws Exception {
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("*/*", content.getType());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));

        // i * 7 passes 127 and wraps, so the data is not plain text; for example, index 20 gives
        // 140, which is stored as -116.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        answer(Activity.RESULT_OK, new Intent().setData(download("save.dat", bytes)));

        // The message is the display name, a bar, then standard Base64 with no line breaks;
        // List.of shows it was sent exactly once.
        assertEquals(List.of("save.dat|" + Base64.getEncoder().encodeToString(bytes)),
                UnityHost.sent("FilePicker", "OnFilePickedNative"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cancelSendsAnEmptyFailure() {
        // A cancel carries no data, and OnFailedNative gets an empty string.
        answer(Activity.RESULT_CANCELED, null);

        assertEquals(List.of(""), UnityHost.sent("FilePicker", "OnFailedNative"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void fileThatCannotBeOpenedSendsTheException() {
        // An id that was never inserted, so no row exists and opening it fails.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "404")));

        List<String> failures = UnityHost.sent("FilePicker", "OnFailedNative");
        assertEquals(1, failures.size());
        // The failure text starts with Exception:, and no file message goes out.
        assertTrue(failures.get(0), failures.get(0).startsWith("Exception:"));
        assertEquals(List.of(), UnityHost.sent("FilePicker", "OnFilePickedNative"));
        assertTrue(picker.isFinishing());
    }
}
