/*
 * Shows one ad spot as a self-refreshing banner inside a LinearLayout. When the window becomes
 * visible or the screen is unlocked, start() asks GooglePlayId for an id and load() builds an HTML
 * page from createHTML into a lazily created WebView. load() then schedules itself every refresh
 * interval. Pop-up windows the page opens go into a second WebView, and any navigation is handed
 * to an external ACTION_VIEW activity. stop() runs when the view is hidden, detached or the screen
 * turns off: it clears isStart, destroys both WebViews and cancels the scheduler, so each start()
 * rebuilds everything.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * AndroidのWebViewを使った広告ローダー<br>
 * 1つのAdstirWebViewには1つの広告枠だけを指定できます
 */
public class AdstirWebView extends LinearLayout {
    /**
     * Single-thread timer for periodic reloads; created by the first load() when the interval is
     * positive, and shut down and cleared by stop().
     */
    private ScheduledExecutorService refreshScheduler = null;
    /**
     * Bound to the Looper of the thread that ran init; timer ticks and iframe teardown are posted
     * through it so WebView calls stay on that thread.
     */
    private Handler handler;
    private Context context;
    private WebView wv;
    /**
     * WebView handed to the page for its most recent window.open request; each new request
     * replaces and destroys the previous one.
     */
    private WebView iframeView=null;
    private BroadcastReceiver receiver;
    private boolean isStart;// WebViewがスタートしているかの判定フラグ
    private String baseUrl;
    private String mediaId;
    private int spotNo;
    /**
     * Package name, sent to the ad script as the origin variable.
     */
    private String origin;
    
    static public boolean ASTEST = false; //trueを設定すると内部テスト用モジュールが読み込まれるようになります。


    /**
     * アプリ外への遷移を受信します。
     */
    public interface Listener {
        /**
         * アプリ外へ遷移する際に呼ばれるメソッド
         */
        public void onLeaveApplication(AdstirWebView view);
    }
    /**
     * Notified just before a navigation is sent out of the app; may be null.
     */
    private Listener listener;

    /**
     * Used for XML inflation; reads media, spot and refresh_interval attributes with no namespace.
     */
    public AdstirWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    /**
     * インスタンスを生成します。
     * @param context Context
     * @param mediaId メディアID
     * @param spotNo スポットNo
     */
    public AdstirWebView(Context context, String mediaId, int spotNo) {
        super(context);
        init(context, mediaId, spotNo, DEFAULT_INTERVAL);
    }
    
    /**
     * インスタンスを生成します。
     * @param context Context
     * @param mediaId メディアID
     * @param spotNo スポットNo
     * @param interval 更新間隔(秒)
     */
    public AdstirWebView(Context context, String mediaId, int spotNo, long interval) {
        super(context);
        init(context, mediaId, spotNo, interval);
    }
    
    /**
     * 広告データの更新をSSPにゆだねる場合に指定します。
     * @see #setRefreshInterval
     */
    public static final long SSP_INTERVAL = -1;
    
    /**
     * 自動更新を無効にする場合に指定します。
     * @see #setRefreshInterval
     */
    public static final long NO_INTERVAL = 0;
    
    /**
     * 自動更新許可される最短の時間(秒)です。本値以下の場合は、本値が適用されます。
     */
    public static final long MIN_INTERVAL = 30;
    
    /**
     * 自動更新の際のデフォルト時間(秒)です。
     */
    public static final long DEFAULT_INTERVAL = 60;

    
    /**
     * Builds the page either with a script-variable block for the ad script (normal mode) or with
     * a fixed test iframe (ASTEST). The uid and interval entries are appended only when they are
     * non-null. For example, mediaId "M", spotNo 3 and interval "60" give
     * app_id:"M",ad_spot:3,interval:60,. Values are inserted verbatim between quotes.
     */
    private static String createHTML(String mediaId, int spotNo, String origin, String uid, String interval) {
        if (!ASTEST) {
            StringBuilder builder = new StringBuilder();
            builder.append("<!DOCTYPE HTML>\n");
            builder.append("<html lang='ja'><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body, body *{ margin:0;\npadding:0;}body{ text-align: center;}</style></head>\n");
            builder.append("<body><script type=\"text/javascript\">var adstir_vars = {");
            builder.append("ver:\"3.0\",");
            builder.append("platform:\"webview\",");
            builder.append("origin:\"").append(origin).append("\",");
            if(uid != null) {
                builder.append("id:\"google\",");
                builder.append("uid:\"").append(uid).append("\",");
            }
            builder.append("app_id:\"").append(mediaId).append("\",");
            builder.append("ad_spot:").append(spotNo).append(",");
            if(interval != null) {
                builder.append("interval:").append(interval).append(",");
            }
            builder.append("};</script>");
            builder.append("<script type=\"text/javascript\" src=\"http://js.ad-stir.com/js/adstir.js?20120726\"></script>");
            builder.append("</body>\n</html>");
            return builder.toString();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("<!DOCTYPE HTML>\n");
            builder.append("<html lang='ja'><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><title>Adstir RTB</title><style type='text/css'>html, body, body *{ margin:0;\npadding:0;}body{ text-align: center;}</style></head>\n");
            builder.append("<body><iframe width=\"320\" height=\"50\" marginwidth=\"0\" marginheight=\"0\" hspace=\"0\" vspace=\"0\" frameborder=\"0\" scrolling=\"no\" allowTransparency=\"true\" src=\"http://test.ad-stir.com/iframe.htm?1\" alt=\"\" />");
            builder.append("</body>\n</html>");
            return builder.toString();
        }
    }

    
    /**
     * A missing spot attribute leaves spotNo at -1, and a missing refresh_interval leaves
     * DEFAULT_INTERVAL. A non-numeric value makes parseLong or parseInt throw
     * NumberFormatException out of the constructor.
     */
    private void init(Context context, AttributeSet attrs) {
        String mediaId = null;
        String spotNoString = null;
        int spotNo = -1;
        String refreshIntervalString = null;
        long refreshInterval = DEFAULT_INTERVAL;
        if (attrs != null) {
            mediaId = attrs.getAttributeValue(null, "media");
            spotNoString = attrs.getAttributeValue(null, "spot");
            refreshIntervalString = attrs.getAttributeValue(null, "refresh_interval");
        }

        if(refreshIntervalString != null) refreshInterval = Long.parseLong(refreshIntervalString);
        if(spotNoString != null) spotNo = Integer.parseInt(spotNoString);
        
        init(context, mediaId, spotNo, refreshInterval);
    }
        

    /**
     * Must run before any load, because it creates the Handler and sets the ids that createHTML
     * reads. The refresh interval is normalised here through setRefreshInterval.
     */
    private void init(Context context, String mediaId, int spotNo, long refreshInterval) {
        Log.i("init");
        Log.i("MEDIA-ID:"+mediaId);
        Log.i("SPOT-NO:"+spotNo);
        handler = new Handler();
        baseUrl = "http://"+context.getPackageName()+"/";
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.context = context;
        this.origin = context.getPackageName();
        
        setRefreshInterval(refreshInterval);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(this.getResources().getColor(android.R.color.transparent));

        // The sync manager instance must exist before getInstance is called; cookies are accepted
        // so the ad page can keep state across reloads.
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }
    




    /**
     * 新しいウィンドウの要求に対し、前回のiframe用WebViewを破棄して新しいWebViewを追加し、
     * resultMsgで返します。
     */
    
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // Only a message carrying a WebViewTransport is served. Anything else, or any exception,
        // returns false, so the request is declined. The old iframe view is captured first, and
        // its removal and destroy are posted to run later, while the new view is created and
        // returned at once. The new view uses the same clients, so its links also leave the app
        // and its own pop-ups replace it.
        public boolean onCreateWindow(WebView view, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
            try {
                if(resultMsg.obj != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                    final WebView finalIframeView = iframeView;
                    if(finalIframeView != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    synchronized(finalIframeView) {
                                        removeView(finalIframeView);
                                        finalIframeView.stopLoading();
                                        
                                        finalIframeView.setWebChromeClient(null);
                                        finalIframeView.setWebViewClient(null);
                                        finalIframeView.destroy();
                                    }
                                } catch (Throwable tr) {
                                    Log.e(tr);
                                }
                            }
                        });
                    }
                    
                    iframeView = new WebView(context);
                    iframeView.setWebViewClient(mWebViewClient);
                    iframeView.setWebChromeClient(mWebChromeClient);
                    iframeView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    AdstirWebView.this.addView(iframeView);

                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    transport.setWebView(iframeView);
                    // The transport must be filled before sendToTarget, so the WebView gets the
                    // new view for the window.
                    resultMsg.sendToTarget();
                    return true;
                }
            } catch (Throwable tr) {
                Log.e(tr);
            }
            return false;
        }
    };
    

    /**
     * Every URL the ad page or its pop-up tries to load opens outside the app instead.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        /*
         * (非 Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The listener runs before startActivity, so it is notified even if no activity
                // can handle the URL.
                if(listener != null) listener.onLeaveApplication(AdstirWebView.this);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            } catch (Throwable tr) {
                Log.e(tr);
            }
            // Reached when startActivity throws, for example when no app handles the URL;
            // returning false lets the WebView load the URL itself.
            return false;
        }
    };

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            this.registerReceiver();
            this.start();
        } else {
            this.unregisterReceiver();
            this.stop();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super, so the WebViews and scheduler are released while the view is still
        // attached.
        this.unregisterReceiver();
        this.stop();
        super.onDetachedFromWindow();
    }

    /**
     * Android端末のスクリーンのOFF/ON、パスワードを解除時のアクションをフックする。
     */
    private void registerReceiver() {
        // Drops a receiver left from an earlier VISIBLE event, so repeated visibility changes
        // never register two receivers.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            	Log.d(intent.getAction());
                // Screen off stops loading. Screen on restarts only when the keyguard is not
                // restricting input, and otherwise waits for USER_PRESENT after unlock. start()
                // ignores repeated calls, so receiving both screen-on and user-present starts only
                // once.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stop();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    KeyguardManager keyguardmanager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardmanager != null && !keyguardmanager.inKeyguardRestrictedInputMode()) {
                        start();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    start();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    /**
     * 登録したレシーバーを解除する。
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }

        // Cleared so the next registerReceiver has nothing to unregister.
        receiver = null;
    }
    
    
    /**
     * WebViewをスタートする。
     */
    private void start() {
        // isStart makes start idempotent and is set before the asynchronous id lookup, so a second
        // call during the lookup does nothing.
        if (isStart) return;
        isStart = true;
        Log.d("start");
        GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {
            public void returnGooglePlayId(final String gid) {
                try {
                    // The id may arrive on any thread, so load is posted to this view's queue; if
                    // stop() runs before it executes, load sees isStart false and returns.
                    AdstirWebView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdstirWebView.this.load(gid);
                            } catch(Exception ex) {
                                Log.e(ex);
                            }
                        }
                    });
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        });
    }
    
    /**
     * 広告を読み込む。
     * @param gid Google Play Id
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void load(final String gid) {
        Log.d("load");
        if (!isStart) return;// 停止後に届いた広告IDや更新では読み込まない
        // The WebView is built once per start cycle; stop() nulls wv, so the next load after a
        // restart creates and adds a fresh one.
        if (wv == null) {
            wv = new WebView(context);
            try {
                // The software layer type is looked up reflectively; where the field or method
                // does not exist the exception is ignored and the default layer is used.
                Object SOFTWARE = View.class.getField("LAYER_TYPE_SOFTWARE").get(null);
                WebView.class.getMethod("setLayerType", int.class, Paint.class).invoke(wv, SOFTWARE, null);
            } catch (Exception e) {
                // NOP
            }
            wv.getSettings().setJavaScriptEnabled(true);
            // Multiple windows and automatic window opening route the page's window.open calls to
            // onCreateWindow, which supplies iframeView.
            wv.getSettings().setSupportMultipleWindows(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wv.setHorizontalScrollBarEnabled(false);
            wv.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
            wv.getSettings().setSupportZoom(true);
            wv.getSettings().setPluginsEnabled(true);
            wv.getSettings().setAppCacheEnabled(true);
            wv.getSettings().setAppCacheMaxSize(1024*1024);
            wv.setWebViewClient(mWebViewClient);
            wv.setWebChromeClient(mWebChromeClient);
            this.addView(wv);
        }
        // With no active connected network the page is not reloaded, but the timer is still set
        // up, so a later tick retries.
        if (this.isConnected((ConnectivityManager) this.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            final String html = createHTML(mediaId, spotNo, origin, gid, getRefreshIntervalString());
            wv.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF8", "");
        }
        // Only one timer is ever created per start cycle, even though each tick calls load again.
        // Its first run comes one interval after the first load; with 60 seconds, reloads follow
        // about every 60 seconds, measured from the end of each tick. Ticks only post to the
        // handler, and load's isStart check ignores ticks that arrive after stop.
        if (refreshScheduler == null){
            if (getRefreshInterval() > NO_INTERVAL) {
                refreshScheduler = Executors.newScheduledThreadPool(1);
                refreshScheduler.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                load(gid);
                            }
                        });
                    }
                }, getRefreshInterval(), getRefreshInterval(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * WebViewを終了する。
     */
    private void stop() {
        // Clearing isStart first makes pending posted loads and timer ticks return early.
        Log.d("stop");
        isStart = false;
        
        // Each field is nulled before its view is destroyed, so later callbacks see no view to
        // reuse. A view is removed only while this layout is still its parent.
        WebView del = iframeView;
        iframeView = null;
        if(del != null) {
            del.loadUrl("about:blank");
            del.stopLoading();
            del.setWebChromeClient(null);
            del.setWebViewClient(null);
            del.destroy();
            
            ViewParent parent = del.getParent();
            if(parent == this) removeView(del);
        }

        del = wv;
        wv = null;
        if(del != null) {
            del.loadUrl("about:blank");
            del.stopLoading();
            del.setWebChromeClient(null);
            del.setWebViewClient(null);
            del.destroy();
            
            ViewParent parent = del.getParent();
            if(parent == this) removeView(del);
        }

        // shutdownNow cancels the pending delayed task, and nulling the field lets the next load
        // create a new timer.
        if(refreshScheduler != null){
            if(!refreshScheduler.isShutdown()){
                refreshScheduler.shutdownNow();
                refreshScheduler = null;
            }
        }
    }

    /**
     * 接続状態を判断する。
     * @param cm 判定に使うConnectivityManager
     * @return true/false
     */
    private boolean isConnected(ConnectivityManager cm) {
        // No manager or no active network counts as disconnected, but an exception while querying
        // is logged and treated as connected.
        try {
            if (cm == null) return false;

            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null) return false;
            return ni.isConnected();
        } catch (Exception e) {
            Log.e(e);
        }
        return true;
    }
    
    /**
     * 設定されたイベントリスナーを返します
     * @return セットされたリスナー
     */
    public Listener getListener() {
        return listener;
    }

    /**
     * イベントリスナーを設定します
     * @param listener イベントリスナー
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    

     /**
      * True only for SSP_INTERVAL; the page then receives a MIN_INTERVAL interval while the local
      * timer stays off.
      */
     private boolean mAdmob = false;
     private long    mRefreshInterval = DEFAULT_INTERVAL;
    /**
     * 広告の更新間隔(秒)を返します。
     */
    private long getRefreshInterval() {
        return mRefreshInterval;
    }
        
    /**
     * リクエストに付加する
     * @return リフレッシュ指定
     */
    private String getRefreshIntervalString() {
        // SSP mode sends "30". A disabled interval (0) sends null, so createHTML omits the
        // interval entry; any other value is sent as-is, for example "45".
        if(mAdmob) return Long.toString(MIN_INTERVAL);
        if(NO_INTERVAL == mRefreshInterval) return null;
        return Long.toString(mRefreshInterval);
    }
    
    /**
     * 広告の更新間隔を設定します。<br>
     * SSP_INTERVALの場合は更新をSSPにゆだね、30秒以上の値はそのまま、0より大きく30秒未満の値は30秒、それ以外は自動更新なしとします。
     * @param sec Refreshインターバル期間(秒)
     */
    private void setRefreshInterval(long sec) {
        // Normalisation examples: -1 gives SSP mode with the local interval 0; 45 stays 45; 10
        // becomes 30; 0 or -5 becomes 0, so neither the page nor the timer refreshes.
        if(SSP_INTERVAL == sec) {
            mAdmob = true;
            mRefreshInterval =  NO_INTERVAL;
        } else if(MIN_INTERVAL <= sec) {
            mAdmob = false;
            mRefreshInterval =  sec;
        } else if(NO_INTERVAL < sec) {
            mAdmob = false;
            mRefreshInterval = MIN_INTERVAL;
        } else {
            mAdmob = false;
            mRefreshInterval = NO_INTERVAL;
        }
        Log.i("Set RefreshInterval = "+mRefreshInterval);
    }


}
