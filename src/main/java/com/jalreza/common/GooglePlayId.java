/*
 * Fetches the device advertising ID on a new thread and passes it to the listener on that same
 * thread. The Play services client is found and called by reflection. The ID comes back as null
 * when that client is absent, when any call fails, or when ad tracking is limited; failures are
 * logged through Log.e.
 */
package com.jalreza.common;

import android.content.Context;

/**
 * Google Play開発者サービスから端末の広告IDを取得します。<br>
 * Play開発者サービスはアプリ側が持つものを実行時にリフレクションで呼び出すため、本ライブラリには不要です。
 */
public class GooglePlayId {

    /**
     * 広告IDを受信します。
     */
    public interface GooglePlayIdListenner {
        /**
         * 広告IDの取得後に取得したスレッドから呼ばれるメソッド
         * @param gid 広告ID(トラッキングが制限されている場合、取得できない場合はnull)
         */
        public void returnGooglePlayId(String gid);
    }

    /**
     * 広告IDを別スレッドで取得し、listenerに返します。
     * @param context Context
     * @param listener 結果を受け取るリスナー
     */
    public static void getGooglePlayId(final Context context, final GooglePlayIdListenner listener) {
        // Play開発者サービスはメインスレッドからの呼び出しを拒否する
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.returnGooglePlayId(getId(context));
            }
        }).start();
    }

    private static String getId(Context context) {
        try {
            Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            // When the user limits ad tracking, null is returned and the ID itself is never read.
            if ((Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info)) return null;
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable tr) {
            Log.e(tr);
        }
        return null;
    }
}
