/*
 * A ContentObserver turns media-store change notifications into screenshot events. For each
 * changed URI it keeps only single-image URIs under the external images collection, then queries
 * that row for its display name and file path. A row counts as a screenshot when its path contains
 * "screenshots" and its name starts with "screenshot", both ignoring case. The name is then posted
 * to the main looper and passed to the listener, while the query itself runs on the thread of the
 * Handler given to the constructor.
 */
package jp.welnoren.unityplugin.debugtool;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * スクリーンショットの変更を監視するscreenshot監視用クラス
 */
class ScreenshotObserver extends ContentObserver {

    // スクリーンショット作成時に呼び出すリスナ（スクリーンショット通知）
    private final ScreenshotDetector.ScreenshotTakenListener screenshotDetectorListener;
    // スクリーンショット履歴をチェックするための コンテンツリゾルバ
    private ContentResolver contentResolver; // content resolver used as a handle to the system's media database

    // スクリーンショット監視のイベントループ生成
    ScreenshotObserver(Handler handler, ContentResolver contentResolver, final ScreenshotDetector.ScreenshotTakenListener screenshotDetectorListener) {

        super(handler);
        this.contentResolver = contentResolver;
        this.screenshotDetectorListener = screenshotDetectorListener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Only calls the superclass; all processing happens in the two-argument onChange.
        super.onChange(selfChange);
    }

    // データ変更が発生した際の処理
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // Every notification for a matching URI triggers a fresh query, so a repeated change to
        // the same image can report it again.
        processUri(uri);
    }

    // 変更URLに対するスクリーンショットファイルの検知
    private void processUri(Uri uri) {
        // 画像ファイルの保存URLと一致しない場合は処理しない
        if (!isScreenshotFile(uri)) return;

        // DB検索
        Cursor cursor = null;
        try {
            // DATA holds the file path that getScreenshotFileName tests for a "screenshots"
            // folder.
            String[] projection = {
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA
            };
            cursor = contentResolver.query(uri, projection, null, null, null);
            // A null cursor, or no row because the image is already gone, produces no event.
            if (cursor != null && cursor.moveToFirst()) {

                // スクリーンショット名が正常に取得でき剤発火判定
                final String screenshotFileName = getScreenshotFileName(cursor);

                // ファイルパスと名前からスクリーンショットと判定された場合のみ通知
                if (screenshotFileName != null) {
                    // C#側へ通知
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            screenshotDetectorListener.onScreenshotTaken(screenshotFileName);
                        }
                    });
                }
            }
        } finally {
            // Closes the cursor on every path, including when getString throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // 更新があったURIが外部ストレージの画像ファイル（数値ID付き）のものかどうかを判定
    private boolean isScreenshotFile(Uri uri) {
        String mediaPathTemplate = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/[0-9]+";
        return uri.toString().matches(mediaPathTemplate);
    }

    // ファイルの名称を実機のDBから取得
    private String getScreenshotFileName(Cursor cursor) {
        String fileName = cursor.getString(
                cursor.getColumnIndex(
                        MediaStore.Images.Media.DISPLAY_NAME
                )
        );

        String filePath = cursor.getString(
                cursor.getColumnIndex(
                        MediaStore.Images.Media.DATA
                )
        );

        // Example: a path ending in /Pictures/Screenshots/Screenshot_01.png with the name
        // Screenshot_01.png passes, while IMG_01.png in the same folder returns null.
        if (filePath != null &&
                filePath.toLowerCase().contains("screenshots") &&
                fileName != null &&
                fileName.toLowerCase().startsWith("screenshot")) {
            return fileName;
        } else {
            return null;
        }
    }
}
