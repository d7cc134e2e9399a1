package com.jalreza.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdstirWebViewTest {

    /** ウィンドウを表示し、広告IDのスレッドからWebViewが届くまでメインルーパーを回す */
    static WebView show(Activity activity, AdstirWebView view) throws InterruptedException {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (view.getChildCount() > 0) return (WebView) view.getChildAt(0);
            Thread.sleep(50);
        }
        throw new AssertionError("WebView not added");
    }

    @Test
    public void loadsAdPageWhenWindowIsVisible() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdstirWebView view = new AdstirWebView(activity, "MEDIA-1", 3, 120);
        activity.setContentView(view);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(show(activity, view)).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("http://" + activity.getPackageName() + "/", page.baseUrl);
        assertTrue(page.data.contains("app_id:\"MEDIA-1\","));
        assertTrue(page.data.contains("ad_spot:3,"));
        assertTrue(page.data.contains("origin:\"" + activity.getPackageName() + "\","));
        assertTrue(page.data.contains("interval:120,"));
        assertFalse(page.data.contains("uid:"));
    }
}
