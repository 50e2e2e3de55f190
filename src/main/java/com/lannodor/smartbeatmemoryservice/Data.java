/*
 * Holds process-wide settings and device details as static fields shared by the other classes,
 * empty strings and zeros until assigned, plus a weakly held context.
 */
package com.lannodor.smartbeatmemoryservice;

import android.content.Context;

import java.lang.ref.WeakReference;

class Data {

    static final String VERSION = "0.0.1";

    static String INTERNAL_VERSION = "";
    static String APP_VERSION = "";
    static String PACKAGE_NAME = "";
    static String BOOT_ID = "";
    static String UNIQUEID = "";
    static String BRAND = "";
    static String MODEL = "";
    static String OS_VER = "";
    static int WIDTH = 0;
    static int HEIGHT = 0;
    static int SCREEN_DPI = 0;
    static String APP_KEY = "";

    static String LOG_TAG = "";
    static Log.LogLevel LOG_LEVEL = Log.LogLevel.INFO;

    static String STORAGE_DIR_PATH = "";

    static ActivityManager mActivityManager;


    /**
     * Weak so the context can still be collected; getContext then returns null, as before the
     * first setContext.
     */
    private static WeakReference<Context> mContext = null;

    static void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    static Context getContext() {
        return (null == mContext) ? null : mContext.get();
    }

}
