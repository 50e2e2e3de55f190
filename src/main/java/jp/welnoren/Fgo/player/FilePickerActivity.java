/*
 * An activity with no screen of its own opens the system file chooser for any openable content,
 * reads the chosen file fully into memory and hands it to Unity as one message. On success it
 * sends "OnFilePickedNative" to the "FilePicker" object with the display name and the Base64 data
 * joined by "|". On cancel, on a missing result intent or on any exception it sends
 * "OnFailedNative" instead. The content resolver comes from the Unity activity captured in
 * onCreate, so onCreate must run before a result or a name lookup is handled.
 */
package jp.welnoren.Fgo.player;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Android: ファイル選択からファイルを取得する */
public class FilePickerActivity extends Activity
{
	/**
	 * Ties the chooser's result back to this activity; a result with any other code is ignored,
	 * though the activity still finishes.
	 */
	private final static int REQUEST_CODE_PICK_FILE = 1001;

	/**
	 * Static and overwritten on every onCreate, because the static getFileName also reads it.
	 */
	static private Activity unityActivity = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Unity Activity
		unityActivity = UnityPlayer.currentActivity;

		//ファイル選択ダイアログの表示
		// A recreated activity waits for the result of the chooser that it opened before.
		if (savedInstanceState != null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE_PICK_FILE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

		//ファイル選択ダイアログの結果
		if (requestCode == REQUEST_CODE_PICK_FILE) {
			// A cancel, or a null result intent, reports failure with an empty payload.
			if (resultCode == RESULT_OK && returnIntent != null) {
				Uri uri = returnIntent.getData();
				try {
					//ファイル名の取得
					String filename = getFileName(uri);

					//ファイルデータの取得
					InputStream inputStream = unityActivity.getContentResolver().openInputStream(uri);
					ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
					// Copies in 4096-byte chunks; read returns -1 at end of stream, which ends the
					// loop.
					int bufferSize = 1024*4;
					byte[] buffer = new byte[bufferSize];
					int len = 0;
					try {
						while ((len = inputStream.read(buffer)) > 0) {
							byteBuffer.write(buffer, 0, len);
						}
					} finally {
						// Runs even when read throws, and the exception then reaches the outer
						// catch.
						inputStream.close();
					}
					// Base64 output never contains "|", so the last "|" in the payload always
					// separates the file name from the data.
					String base64 = Base64.encodeToString(byteBuffer.toByteArray(), Base64.NO_WRAP);
					UnityPlayer.UnitySendMessage("FilePicker", "OnFilePickedNative", filename + "|" + base64);
				}
				catch (Exception e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("FilePicker", "OnFailedNative", "Exception:" + e.toString());
				}
			} else {
				UnityPlayer.UnitySendMessage("FilePicker", "OnFailedNative", "");
			}
		}

		// Reached after any message has been sent, whatever the request code, so the picker
		// activity never stays open.
		finish();
	}

	//Uri からファイル名を取得する
	private static String getFileName(Uri uri) {
		// A null cursor makes getColumnIndex throw, and the caller's catch then reports
		// OnFailedNative.
		Cursor returnCursor = unityActivity.getContentResolver().query(uri, null, null, null, null);
		String filename;
		try {
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			// On an empty result, moveToFirst leaves the cursor before the first row, so getString
			// throws and the caller reports OnFailedNative.
			returnCursor.moveToFirst();
			filename = returnCursor.getString(nameIndex);
		} finally {
			returnCursor.close();
		}
		return filename;
	}
}
