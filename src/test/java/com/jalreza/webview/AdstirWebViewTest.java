/*
 * Robolectric tests that drive AdstirWebView through its window and screen broadcasts and inspect
 * the page its inner WebView loads. Each test places the view in an Activity, makes the window
 * visible, and then waits. The wait is needed because the WebView appears only after the
 * advertising ID lookup on a background thread reaches the main looper. The ad WebView is always
 * read as child 0, and a window opened by the ad as child 1.
 */
package com.jalreza.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdstirWebViewTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 広告IDのスレッドからWebViewが届くまでメインルーパーを回す */
    private static WebView waitForWebView(AdstirWebView view) throws InterruptedException {
        // 100 rounds of 50 ms give the background thread about five seconds. Idling first runs
        // whatever it has posted to the main looper.
        for (int i = 0; i < 100; i++) {
            idle();
            if (view.getChildCount() > 0) return (WebView) view.getChildAt(0);
            Thread.sleep(50);
        }
        throw new AssertionError("WebView not added");
    }

    /** viewをActivityに置いてウィンドウを表示する */
    private WebView show(AdstirWebView view) throws InterruptedException {
        activity.setContentView(view);
        // The page is expected to load only once the window is visible, so visibility is
        // dispatched by hand.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return waitForWebView(view);
    }

    private String page(AdstirWebView view) throws InterruptedException {
        return shadowOf(show(view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadsAdPageWhenWindowIsVisible() throws Exception {
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf(show(new AdstirWebView(activity, "MEDIA-1", 3, 120))).getLastLoadDataWithBaseURL();
        assertNotNull(page);
        assertEquals("http://" + activity.getPackageName() + "/", page.baseUrl);
        assertTrue(page.data.contains("app_id:\"MEDIA-1\","));
        assertTrue(page.data.contains("ad_spot:3,"));
        assertTrue(page.data.contains("origin:\"" + activity.getPackageName() + "\","));
        assertTrue(page.data.contains("interval:120,"));
        assertFalse(page.data.contains("uid:"));
    }

    @Test
    public void inflatedFromLayoutCarriesItsAttributes() throws Exception {
        // The layout is looked up by name, and its XML attributes are expected to supply MEDIA-2,
        // spot 7 and interval 45.
        int layout = activity.getResources().getIdentifier("ad", "layout", activity.getPackageName());
        String page = page((AdstirWebView) LayoutInflater.from(activity).inflate(layout, null));
        assertTrue(page.contains("app_id:\"MEDIA-2\","));
        assertTrue(page.contains("ad_spot:7,"));
        assertTrue(page.contains("interval:45,"));
    }

    @Test
    public void refreshIntervalAsThePageShowsIt() throws Exception {
        // SSP_INTERVAL and 10 both appear as 30 in the page, while NO_INTERVAL leaves the interval
        // entry out.
        assertTrue(page(new AdstirWebView(activity, "MEDIA-1", 3, AdstirWebView.SSP_INTERVAL)).contains("interval:30,"));
        assertTrue(page(new AdstirWebView(activity, "MEDIA-1", 3, 10)).contains("interval:30,"));
        assertFalse(page(new AdstirWebView(activity, "MEDIA-1", 3, AdstirWebView.NO_INTERVAL)).contains("interval:"));
    }

    @Test
    public void reloadsPageAfterInterval() throws Exception {
        WebView wv = show(new AdstirWebView(activity, "MEDIA-1", 3, 30));
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(wv).getLastLoadDataWithBaseURL();
        // Each load leaves a new record, so an identity check against the first record detects a
        // reload. 800 rounds of 50 ms allow about 40 seconds for the 30 second interval.
        for (int i = 0; i < 800 && shadowOf(wv).getLastLoadDataWithBaseURL() == first; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotSame(first, shadowOf(wv).getLastLoadDataWithBaseURL());
    }

    @Test
    public void clickOpensAdOutsideApp() throws Exception {
        AdstirWebView view = new AdstirWebView(activity, "MEDIA-1", 3);
        final List<AdstirWebView> left = new ArrayList<>();
        view.setListener(left::add);
        WebView wv = show(view);
        WebViewClient client = shadowOf(wv).getWebViewClient();

        // Returning true keeps the click out of the ad WebView. The listener is expected to
        // receive the AdstirWebView itself, and an ACTION_VIEW intent is expected to start.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://ad.example/1"));
        assertEquals(1, left.size());
        assertSame(view, left.get(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://ad.example/1"), intent.getData());

        // With no listener, a click must still open the URL outside the app.
        view.setListener(null);
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://ad.example/2"));
        assertEquals(Uri.parse("http://ad.example/2"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void newWindowFromAdReplacesThePreviousOne() throws Exception {
        AdstirWebView view = new AdstirWebView(activity, "MEDIA-1", 3);
        WebView wv = show(view);
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        Handler target = new Handler(Looper.getMainLooper());

        WebView.WebViewTransport first = wv.new WebViewTransport();
        // The first new window is added as child 1 and is the WebView handed back through the
        // transport.
        assertTrue(chrome.onCreateWindow(wv, false, true, Message.obtain(target, 0, first)));
        assertEquals(2, view.getChildCount());
        assertSame(first.getWebView(), view.getChildAt(1));

        WebView.WebViewTransport second = wv.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(wv, false, true, Message.obtain(target, 0, second)));
        // After posted work runs, the earlier window is expected to be gone and the second to hold
        // index 1.
        idle();
        assertEquals(2, view.getChildCount());
        assertSame(second.getWebView(), view.getChildAt(1));

        // A message that carries no WebViewTransport is refused.
        assertFalse(chrome.onCreateWindow(wv, false, true, Message.obtain(target, 0)));
    }

    @Test
    public void screenAndWindowStopAndStartTheAd() throws Exception {
        AdstirWebView view = new AdstirWebView(activity, "MEDIA-1", 3);
        show(view);
        // Screen off is expected to remove the WebView at once, and user present to bring it back
        // asynchronously.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(0, view.getChildCount());
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitForWebView(view);

        // 広告IDが届く前に止めたら読み込まない
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The sleep lets the background lookup finish, but its result must be dropped because the
        // ad was stopped before it arrived.
        Thread.sleep(300);
        idle();
        assertEquals(0, view.getChildCount());

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // While the keyguard restricts input, screen on alone must not restart the ad. Once input
        // is unrestricted, screen on does restart it.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Thread.sleep(300);
        idle();
        assertEquals(0, view.getChildCount());
        shadowOf(keyguard).setinRestrictedInputMode(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitForWebView(view);

        // Detaching the view is expected to drop its WebView and unregister its screen receivers.
        activity.setContentView(new View(activity));
        assertEquals(0, view.getChildCount());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void noNetworkGivesNoPage() throws Exception {
        // With no active network, no page load is expected at all.
        shadowOf(activity.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(shadowOf(show(new AdstirWebView(activity, "MEDIA-1", 3))).getLastLoadDataWithBaseURL());
    }

    @Test
    public void testModeLoadsTestIframePage() throws Exception {
        // ASTEST is static and shared by all tests, so it is reset in finally even when an
        // assertion fails.
        AdstirWebView.ASTEST = true;
        try {
            String page = page(new AdstirWebView(activity, "MEDIA-1", 3));
            // Test mode is expected to load an iframe page without the adstir_vars block of the
            // normal page.
            assertTrue(page.contains("<iframe"));
            assertFalse(page.contains("adstir_vars"));
        } finally {
            AdstirWebView.ASTEST = false;
        }
    }
}
