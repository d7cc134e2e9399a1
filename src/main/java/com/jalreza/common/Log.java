/*
 * Sends every library log line to android.util.Log under the single tag AdstirWebView.
 */
package com.jalreza.common;

/**
 * ライブラリ共通のログ出力<br>
 * すべてのログを1つのタグでandroid.util.Logに書き出します
 */
public class Log {
    private static final String TAG = "AdstirWebView";

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    /**
     * 例外をスタックトレース付きで出力します。
     */
    public static void e(Throwable tr) {
        // The exception's toString becomes the message, and its stack trace follows it.
        android.util.Log.e(TAG, tr.toString(), tr);
    }
}
