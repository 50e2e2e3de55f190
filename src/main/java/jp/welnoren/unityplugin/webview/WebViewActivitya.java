/*
 * Declares one static native method taking and returning an int, implemented outside Java.
 */
package jp.welnoren.unityplugin.webview;

public class WebViewActivitya {

    public static native int a(int value);

}
