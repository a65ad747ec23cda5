/*
 * Hosts the app's landscape, full-screen WebView and ties the loaded page to native features.
 * onCreate reads the JavaScript assets, joins them with the two inline scripts into one bootstrap
 * script, and registers JavaScript interfaces for casting, guides, speed tests, speech, playback,
 * the CAB bridge and updates. Each interface checks a random per-page token, which is replaced on
 * every page start and written into the bootstrap, so calls from an earlier page are dropped. A
 * readiness poll re-evaluates the bootstrap until it returns true, with a watchdog that shows the
 * error view. The shared uiGeneration counter makes stale delayed and async callbacks discard
 * themselves.
 */
package za.zenletor.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Window for the double-press minimise in considerMinimize: a second Back within 2000 ms of
     * the first sends the task to the background.
     */
    private static final long BACK_MINIMIZE_MS = 2000L;
    /**
     * Shown when a main-frame load fails, and also the error view's initial text.
     */
    private static final String UNREACHABLE = "Can't reach ZenleTor right now.\nCheck your connection and try again.";
    // Routes page fetches for iptv.cab hosts through the native CabBridge.
    private static final String FETCH_PATCH = "(function(){if(window.__WN_CAB_NATIVE__)return;window.__WN_CAB_NATIVE__=true;var orig=window.fetch.bind(window);function isCab(u){try{var s=String(u||'');if(/__wn_media__|\\.(m3u8?|ts|m4s|aac|mp4|mkv)(\\?|$)/i.test(s))return false;return /^https?:\\/\\/([^\\/?#@]*\\.)?iptv\\.cab(:\\d+)?(\\/|$)/i.test(s);}catch(e){return false;}}window.fetch=function(input,init){  var url=(typeof input==='string')?input:(input&&input.url)||'';  if(!isCab(url)||typeof CabBridge==='undefined'||!CabBridge.fetch)return orig(input,init);  return new Promise(function(resolve,reject){    try{      var method=(init&&init.method)||'GET';      var headers={};      if(init&&init.headers){        if(typeof Headers!=='undefined'&&init.headers instanceof Headers){init.headers.forEach(function(v,k){headers[k]=v;});}        else if(Array.isArray(init.headers)){init.headers.forEach(function(p){headers[p[0]]=p[1];});}        else{for(var k in init.headers){if(Object.prototype.hasOwnProperty.call(init.headers,k))headers[k]=init.headers[k];}}      }      var body=(init&&init.body!=null)?String(init.body):'';      var raw=CabBridge.fetch(url,method,JSON.stringify(headers),body);      var r=JSON.parse(raw);      if(r.status===0){reject(new TypeError(r.error||'CAB native fetch failed'));return;}      var h=r.headers||{};      resolve(new Response(r.body||'',{status:r.status||200,statusText:String(r.status||200),headers:h}));    }catch(e){reject(e);}  });};console.log('[ZenleTor] CAB native fetch bridge armed');})();";
    // Keeps the page navigation and header laid out for the APK, repairing it whenever the DOM changes.
    private static final String LAYOUT_PATCH = "(function(){if(window.__wnApkLayoutRepair){window.__wnApkLayoutRepair();return;}document.documentElement.classList.add('wn-apk');var s=document.createElement('style');s.id='wn-apk-css';s.textContent='html.wn-apk #fb{display:none!important}html.wn-apk #wnav.wn-apk-nav{display:flex!important;flex:0 0 auto!important;width:100%!important;box-sizing:border-box;flex-wrap:nowrap;overflow-x:auto;gap:8px;padding:12px 4% 6px;justify-content:flex-start;order:0!important;min-width:0;background:transparent;margin:0;scrollbar-width:none}html.wn-apk #wnav.wn-apk-nav::-webkit-scrollbar{display:none}html.wn-apk header{gap:10px!important}html.wn-apk header .sp{flex:1 1 auto!important;display:block!important;min-width:8px!important}html.wn-apk #wsq{width:clamp(170px,30vw,320px)!important;min-width:170px!important;flex:1 1 200px!important;max-width:340px!important}html.wn-apk #clp{flex:0 0 auto!important}html.wn-apk #clp .clt{max-width:min(220px,34vw);white-space:nowrap;overflow:hidden;text-overflow:ellipsis}';(document.head||document.documentElement).appendChild(s);var css=s.textContent;function place(){if(!window.document)return;document.documentElement.classList.add('wn-apk');if(!s.isConnected)(document.head||document.documentElement).appendChild(s);if(s.textContent!==css)s.textContent=css;var nav=document.getElementById('wnav'),h=document.querySelector('header'),fb=document.getElementById('fb');if(!nav||!h)return;nav.classList.add('wn-apk-nav');if(fb&&fb.parentNode){if(nav.nextSibling!==fb&&nav.parentNode!==null)fb.parentNode.insertBefore(nav,fb);}else if(nav.parentElement===h){h.insertAdjacentElement('afterend',nav);}}window.__wnApkLayoutRepair=place;place.revision='1.15-live-catchup';place();window.__WN_APK_UI__=true;try{new MutationObserver(place).observe(document.documentElement,{childList:true,subtree:true});}catch(e){}setInterval(place,1500);console.log('[ZenleTor] APK layout armed');})();";

    /**
     * Parent of the WebView, the error view, any full-screen custom view and the native player's
     * views, since NativeLivePlayer is given this layout; tvPlayerFocus walks its children.
     */
    private FrameLayout root;
    /**
     * Non-null only while the WebView shows a full-screen custom view; it changes the Back order,
     * blocks remote-key forwarding and blocks update checks.
     */
    private View customView;
    /**
     * Callback from onShowCustomView; it is called and cleared when the custom view is hidden.
     */
    private WebChromeClient.CustomViewCallback customCb;
    private WebView web;
    private View errorView;
    private TextView errorMessage;
    /**
     * Set only by a main-frame load error and cleared on page start or load(); while set,
     * readiness checks stop and the Try again button reloads the page.
     */
    private boolean failed;
    private CabBridge cabBridge;
    /**
     * The asset-backed patches stay empty until onCreate has read every asset; bootstrapScript
     * relies on all of them being filled.
     */
    private String updatePatch = "";
    private String uiPatch = "";
    private String nativePatch = "";
    private String startupPatch = "";
    private NativeLivePlayer nativePlayer;
    private CastCoordinator casting;
    private AdvisorSpeech advisorSpeech;
    private WebChromeClient chrome;
    private AppUpdater appUpdater;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Uptime in ms of the last unanswered Back press that could minimise; 0 means none is pending.
     */
    private long backMinimizeAt = 0L;
    /**
     * Increased on page start, on each readiness request, on layout error, on pause and on
     * destroy; callbacks capture it and quit if it has moved on.
     */
    private int uiGeneration = 0;
    /**
     * Generation whose bootstrap returned true; it starts at -1 so no generation counts as ready
     * at first.
     */
    private int readyGeneration = -1;
    /**
     * True from page start until the page commits or finishes; readiness checks refuse to run
     * while it is set.
     */
    private boolean pageLoading = true;
    private boolean tvDevice;
    private final ProviderGuide providerGuide = new ProviderGuide();
    private String guidePatch = "";
    private String navigationPatch = "";
    private String speechPatch = "";
    private String playlistPatch = "";
    private String contentPatch = "";
    private String focusPatch = "";
    private final RemoteFocus remoteFocus = new RemoteFocus();
    private final PlaylistSpeed playlistSpeed = new PlaylistSpeed();
    /**
     * Volatile because the JavaScript interface methods run on the WebView's bridge thread;
     * catalog reads it there directly. Each new page gets a fresh value, which is substituted into
     * the bootstrap placeholders.
     */
    private volatile String speechToken = UUID.randomUUID().toString();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Each asset is read whole in 8 KB chunks and decoded as UTF-8; a missing or unreadable
        // asset throws IllegalStateException, so the activity cannot start without all of them.
        try (InputStream in = getAssets().open("apk-ui.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            uiPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing APK UI patch", error);
        }
        try (InputStream in = getAssets().open("native-player.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            nativePatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing native dispatch", error);
        }
        try (InputStream in = getAssets().open("advisor-speech.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            speechPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing speech patch", error);
        }
        try (InputStream in = getAssets().open("playlist-tools.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            playlistPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing playlist tools", error);
        }
        try (InputStream in = getAssets().open("playlist-content.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            contentPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing playlist content patch", error);
        }
        try (InputStream in = getAssets().open("apk-startup.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            startupPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing APK startup", error);
        }
        try (InputStream in = getAssets().open("provider-guide.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            guidePatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing provider guide", error);
        }
        try (InputStream in = getAssets().open("apk-navigation.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            navigationPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing APK navigation", error);
        }
        try (InputStream in = getAssets().open("apk-focus.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            focusPatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing remote focus", error);
        }
        try (InputStream in = getAssets().open("app-updates.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            updatePatch = out.toString("UTF-8");
        } catch (IOException error) {
            throw new IllegalStateException("Missing update action", error);
        }
        // Keeps the display awake while the activity is visible, which covers long playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as media.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends the app marker to the stock user agent so the page can recognise the APK.
        settings.setUserAgentString(settings.getUserAgentString() + " ZenleTorAndroid/1.15-live-catchup");
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies must be enabled per WebView, on top of the global accept flag.
        cookies.setAcceptThirdPartyCookies(web, true);

        // Decided once from the package manager and the UI mode; it gates the TV-only focus
        // handling.
        tvDevice = RemoteFocus.isTv(getPackageManager(), getResources().getConfiguration().uiMode);
        // Runs when the native player closes: it calls the page's return-from-playback and focus
        // hooks, then gives focus back to the WebView and re-hides the system bars.
        nativePlayer = new NativeLivePlayer(this, root, () -> {
            web.evaluateJavascript("window.__wnApkReturnFromPlayback&&window.__wnApkReturnFromPlayback();window.__wnFocusAfterNative&&window.__wnFocusAfterNative()", null);
            returnFocusToWeb();
            immersive();
        });        casting = new CastCoordinator(this);
        // The player is given the cast coordinator so it can hand playback over to casting.
        nativePlayer.setCasting(casting);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void open(final String token) {
                runOnUiThread(() -> {
                    // The picker opens only when the token belongs to the current page and that
                    // page passes trustedViewer().
                    if (speechToken.equals(token) && trustedViewer()) casting.showPicker();
                });
            }
        }, "NativeCast");
        // Calls the catch-up or programme opener with the JSON-quoted id. evaluateJavascript
        // reports the JS result as JSON text, so any outcome other than a bare true restores the
        // native guide, including a missing hook.
        nativePlayer.setGuideAction((id, catchup) -> web.evaluateJavascript("window." + (catchup ? "__wnCatchupOpen" : "__wnProgrammeOpen") + "&&window." + (catchup ? "__wnCatchupOpen" : "__wnProgrammeOpen") + "(" + JSONObject.quote(id) + ")", result -> { if (!"true".equals(result)) nativePlayer.restoreGuide(); }));
        // Sends live playback back through the page's play function, so the page decides how the
        // URL is opened.
        nativePlayer.setLiveAction(url -> web.evaluateJavascript("window.play&&window.play(" + JSONObject.quote(url) + ",'Live','')", null));
        web.addJavascriptInterface(new Object() {
            // Shared by request and xmltv; a null channelMap means a plain guide request. Token
            // and page are checked both when the request starts and when its result arrives, so
            // results for a replaced page are never delivered.
            private void read(final String token, String requestId, String url, String channelMap) {
                runOnUiThread(() -> {
                    if (speechToken.equals(token) && trustedViewer())
                        providerGuide.request(requestId, url, channelMap, (id, json) -> runOnUiThread(() -> {
                            if (!isDestroyed() && speechToken.equals(token) && trustedViewer()) {
                                web.evaluateJavascript("window.__wnGuideResult&&window.__wnGuideResult(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")", null);
                            }
                        }));
                });
            }
            @JavascriptInterface public void request(String token, String requestId, String url) { read(token, requestId, url, null); }
            // Calls with a null channelMap, or one of 32768 characters or more, are ignored
            // without reply.
            @JavascriptInterface public void xmltv(String token, String requestId, String url, String channelMap) { if (channelMap != null && channelMap.length() < 32768) read(token, requestId, url, channelMap); }
            // Cancelling needs only a matching token, not a passing page check.
            @JavascriptInterface public void cancel(String token) { runOnUiThread(() -> { if (speechToken.equals(token)) providerGuide.cancel(); }); }
        }, "NativeGuide");
        nativePlayer.setHomeAction(() -> web.evaluateJavascript("window.__wnApkHome&&window.__wnApkHome()", null));
        nativePlayer.setChannelActions(() -> web.evaluateJavascript("window.__wnNativeChannel&&window.__wnNativeChannel(-1)", null), () -> web.evaluateJavascript("window.__wnNativeChannel&&window.__wnNativeChannel(1)", null));
        // The speech helper gets trustedViewer as a check it can run later, not a fixed answer.
        advisorSpeech = new AdvisorSpeech(this, web, this::trustedViewer);
        web.addJavascriptInterface(new Object() {
            // Starts a playlist speed test; the result comes back on the UI thread and is
            // delivered only if the token and page still match.
            @JavascriptInterface public void test(final String token, String requestId, String kind, String url) {
                runOnUiThread(() -> {
                    if (speechToken.equals(token) && trustedViewer())
                        playlistSpeed.start(requestId, kind, url, (id, json) -> runOnUiThread(() -> {
                            if (!isDestroyed() && speechToken.equals(token) && trustedViewer()) {
                                web.evaluateJavascript("window.__wnSpeedResult&&window.__wnSpeedResult(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")", null);
                            }
                        }));
                });
            }
            // Runs synchronously on the bridge thread and returns JSON text to the page; a wrong
            // token gets a fixed failure object without calling playlistSpeed.
            @JavascriptInterface public String catalog(String token, String url) {
                if (!speechToken.equals(token)) return "{\"ok\":false}";
                return playlistSpeed.catalog(url);
            }
            @JavascriptInterface public void cancel(String token) { runOnUiThread(() -> { if (speechToken.equals(token)) playlistSpeed.cancel(); }); }
        }, "NativeSpeed");
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void start(final String token) {
                runOnUiThread(() -> { if (speechToken.equals(token) && trustedViewer()) advisorSpeech.start(); });
            }
            @JavascriptInterface public void cancel(final String token) {
                runOnUiThread(() -> { if (speechToken.equals(token)) advisorSpeech.cancel(); });
            }
        }, "AdvisorSpeech");
        web.addJavascriptInterface(new Object() {
            // The URL is checked on the bridge thread and true is returned before the UI work
            // runs. True therefore means only that the URL passed validUrl; the open can still be
            // skipped, or dropped if the options JSON fails to parse.
            @JavascriptInterface public boolean play(final String url, final String title, final String json) {
                if (url == null || !NativeLivePlayer.validUrl(url)) return false;
                runOnUiThread(() -> {
                    if (!trustedViewer() || isFinishing() || isDestroyed()) return;
                    // A full-screen web video is hidden first so it does not play underneath the
                    // native player.
                    if (customView != null) chrome.onHideCustomView();
                    try {
                        JSONObject options = new JSONObject(json);
                        // Flags missing from the options default to false through optBoolean.
                        nativePlayer.open(url, title, options.optBoolean("cab"), options.optBoolean("hls"), options.optBoolean("live"), options.optBoolean("previous"), options.optBoolean("next"), options.optBoolean("episodes"));
                        nativePlayer.context(options.optString("id"), options.optString("returnLive"));
                        tvPlayerFocus(true);
                        immersive();
                    } catch (JSONException ignored) {}
                });
                return true;
            }
            @JavascriptInterface public void guide(final String token, final String json) {
                // Oversized guide payloads, over 16384 characters, are dropped on the bridge
                // thread before any parsing.
                if (!speechToken.equals(token) || json == null || json.length() > 16384) return;
                runOnUiThread(() -> {
                    if (!trustedViewer()) return;
                    try { nativePlayer.guide(new JSONObject(json)); } catch (JSONException ignored) {}
                });
            }
            @JavascriptInterface public void resetGuideScope(final String token) {
                runOnUiThread(() -> { if (speechToken.equals(token) && trustedViewer() && casting != null) casting.resetScope(); });
            }
            @JavascriptInterface public void restoreGuide(final String token) {
                runOnUiThread(() -> { if (speechToken.equals(token) && trustedViewer()) nativePlayer.restoreGuide(); });
            }
            @JavascriptInterface public void close() {
                runOnUiThread(() -> nativePlayer.close(false));
            }
        }, "NativePlayer");
        // One instance serves as the CabBridge JavaScript interface that FETCH_PATCH calls and as
        // the request interceptor below.
        cabBridge = new CabBridge();
        web.addJavascriptInterface(cabBridge, "CabBridge");

        web.setWebViewClient(new WebViewClient() {
            // Runs on a WebView background thread; whatever cabBridge.intercept returns is used,
            // and a null response lets the WebView load the request itself.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, android.webkit.WebResourceRequest req) {
                String url = req.getUrl().toString();
                String method = req.getMethod();
                return cabBridge.intercept(url, method, req.getRequestHeaders());
            }

            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The new generation invalidates pending readiness callbacks; the WebView stays
                // hidden until a readiness check succeeds.
                pageLoading = true; uiGeneration += 1; failed = false; web.setVisibility(View.INVISIBLE); errorView.setVisibility(View.GONE);
                if (casting != null) casting.resetScope();
                // Native playback and background jobs tied to the old page end before the token is
                // rotated, so their late results fail the token check.
                nativePlayer.close(false);
                advisorSpeech.cancel();
                playlistSpeed.cancel();
                providerGuide.cancel();
                speechToken = UUID.randomUUID().toString();
                // Injected at page start with the new token; the readiness poll later evaluates
                // the same script again.
                injectBridge(v);
            }
            @Override public void onPageCommitVisible(WebView v, String url) {
                // Either this or onPageFinished starts readiness; if both fire, the second call
                // bumps the generation and restarts the poll.
                pageLoading = false;
                if (!failed) requestUiReady();
            }
            @Override public void onReceivedError(WebView v, android.webkit.WebResourceRequest req, android.webkit.WebResourceError err) {
                // Only main-frame failures count; subresource errors leave the page shown.
                if (req.isForMainFrame()) { failed = true; errorMessage.setText(UNREACHABLE); showError(); }
            }
            // Flushing writes cookies to storage after each completed load.
            @Override public void onPageFinished(WebView v, String url) { CookieManager.getInstance().flush(); pageLoading = false; if (!failed) requestUiReady(); }
            // Returning false keeps every navigation inside this WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest req) { return false; }
        });

        web.setWebChromeClient(chrome = new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen request while one is showing is refused at once by calling
                // its hidden callback.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view; customCb = callback;
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.GONE);
                immersive();
            }
            @Override public void onHideCustomView() {
                if (customView == null) return;
                // The WebView is made visible again before the custom view's callback runs and
                // focus returns.
                root.removeView(customView); customView = null; web.setVisibility(View.VISIBLE);
                if (customCb != null) customCb.onCustomViewHidden(); customCb = null;
                web.evaluateJavascript("window.__wnFocusAfterNative&&window.__wnFocusAfterNative()", null);
                returnFocusToWeb();
                immersive();
            }
            @Override public void onPermissionRequest(android.webkit.PermissionRequest request) {
                // Permission prompts from the page are routed on the UI thread to the speech
                // helper.
                runOnUiThread(() -> advisorSpeech.webPermission(request));
            }
        });

        appUpdater = new AppUpdater(this);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void check(final String token) {
                runOnUiThread(() -> {
                    // A manual update check runs only when no native player or full-screen video
                    // is showing.
                    if (speechToken.equals(token) && trustedViewer() && !nativePlayer.isOpen() && customView == null)
                        appUpdater.manualCheck();
                });
            }
        }, "NativeUpdates");

        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On TV, every layout pass re-applies focusability to the player's views without moving
        // focus.
        if (tvDevice) root.getViewTreeObserver().addOnGlobalLayoutListener(() -> tvPlayerFocus(false));
        errorView = buildErrorView(); errorView.setVisibility(View.GONE);
        root.addView(errorView);
        setContentView(root);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        immersive();
        // A non-null result means history was restored. No new load starts, so pageLoading is
        // cleared and readiness is posted by hand.
        if (state != null && web.restoreState(state) != null) {
            pageLoading = false;
            web.post(this::requestUiReady);
        } else {
            load();
        }
    }

    /**
     * startupPatch is used as a function expression called with one function that holds every
     * other patch in a fixed order. The JSON-quoted token replaces each placeholder. checkUiReady
     * compares the value of this whole expression with true.
     */
    private String bootstrapScript() {
        String token = JSONObject.quote(speechToken);
        return "(" + startupPatch + ")(function(){"
            + updatePatch.replace("__WN_UPDATES_TOKEN__", token) + ";"
            + FETCH_PATCH + ";" + LAYOUT_PATCH + ";" + nativePatch + ";" + uiPatch + ";"
            + speechPatch.replace("__WN_AUDIO_TOKEN__", token) + ";"
            + playlistPatch.replace("__WN_TOOLS_TOKEN__", token) + ";"
            + contentPatch + ";"
            + guidePatch.replace("__WN_GUIDE_TOKEN__", token) + ";"
            + navigationPatch.replace("__WN_CAST_TOKEN__", token) + ";"
            + focusPatch + "})";
    }

    private void injectBridge(WebView v) {
        // The bootstrap, which carries the token, is injected only into a page that passes
        // trustedViewer().
        if (!trustedViewer()) return;
        v.evaluateJavascript(bootstrapScript(), null);
    }

    private void requestUiReady() {
        // Does nothing while a page is loading or has failed, or when the page fails
        // trustedViewer().
        if (web == null || errorView == null || isDestroyed() || pageLoading || failed || !trustedViewer()) return;
        final int generation = ++uiGeneration;
        web.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.GONE);
        // Watchdog: after 10 seconds, if this generation is still current and never marked ready,
        // the layout error is shown.
        uiHandler.postDelayed(() -> {
            if (generation == uiGeneration && readyGeneration != generation && !pageLoading && !failed && !isDestroyed()) {
                layoutError();
            }
        }, 10_000L);
        checkUiReady(generation, 0);
    }

    /**
     * Evaluates the bootstrap up to 80 times, for attempts 0 to 79, 100 ms apart, so about 7.9 s
     * of waits plus evaluation time, which fits inside the 10 s watchdog. Each callback re-checks
     * the generation because the page may have changed in between.
     */
    private void checkUiReady(final int generation, final int attempt) {
        if (generation != uiGeneration || isDestroyed() || pageLoading || failed) return;
        web.evaluateJavascript(bootstrapScript(), value -> {
            if (generation != uiGeneration || isDestroyed() || pageLoading || failed) return;
            // Only a bare boolean true counts, since a JS string result would come back quoted.
            if ("true".equals(value)) {
                readyGeneration = generation;
                hideError();
                return;
            }
            if (attempt >= 79) {
                layoutError();
                return;
            }
            uiHandler.postDelayed(() -> checkUiReady(generation, attempt + 1), 100L);
        });
    }

    private void layoutError() {
        // Bumping the generation stops the watchdog and any pending poll for the failed attempt.
        uiGeneration += 1;
        errorMessage.setText("ZenleTor layout is not ready.\nTap Try again to repair it without signing out.");
        showError();
    }

    private boolean trustedViewer() {
        // Every bridge entry point relies on this check against the WebView's current URL.
        return ViewerOrigin.trusted(web.getUrl());
    }

    private void load() {
        failed = false;
        web.loadUrl("https://viewer.example/");
    }

    /**
     * Child order matters: image, wordmark, message, then the retry button at index 3, which
     * showError focuses.
     */
    private View buildErrorView() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER); box.setBackgroundColor(Color.BLACK); box.setPadding(48, 48, 48, 48);
        ImageView sleigh = new ImageView(this); sleigh.setImageResource(R.drawable.sleigh); sleigh.setAdjustViewBounds(true);
        box.addView(sleigh, new LinearLayout.LayoutParams(dp(170), dp(97)));
        ImageView wordmark = new ImageView(this); wordmark.setImageResource(R.drawable.wordmark); wordmark.setAdjustViewBounds(true);
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(dp(260), dp(30));
        wordmarkParams.topMargin = dp(12); box.addView(wordmark, wordmarkParams);
        TextView msg = new TextView(this); errorMessage = msg; msg.setTextColor(Color.parseColor("#9a9a9a"));
        msg.setTypeface(Typeface.SANS_SERIF); msg.setTextSize(18); msg.setGravity(Gravity.CENTER);
        msg.setText(UNREACHABLE);
        msg.setPadding(0, 32, 0, 32); box.addView(msg);
        Button retry = new Button(this); retry.setText("Try again"); retry.setTextColor(Color.WHITE);
        retry.setBackgroundColor(Color.parseColor("#E50914")); retry.setAllCaps(false);
        retry.setTypeface(Typeface.DEFAULT_BOLD); retry.setFocusable(true);
        retry.setOnClickListener(v -> {
            // After a load failure the page is reloaded; otherwise only readiness is re-run on the
            // current page, keeping its session.
            if (failed) load(); else requestUiReady();
        });
        box.addView(retry); return box;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(170) is 340 and dp(97) is 194.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Focusing the retry button lets a remote reach it without touch.
     */
    private void showError() { errorView.setVisibility(View.VISIBLE); web.setVisibility(View.INVISIBLE); ((ViewGroup) errorView).getChildAt(3).requestFocus(); }

    /**
     * Focus moves to the WebView only when the native player is not open, so the player keeps
     * remote input.
     */
    private void hideError() { errorView.setVisibility(View.GONE); web.setVisibility(View.VISIBLE); if (!nativePlayer.isOpen()) web.requestFocus(); }

    private void immersive() {
        // Sticky immersive flags hide both system bars, and the layout flags keep content full
        // size when the bars show briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Order: diagnostics see every key; an open player may consume it next; then keys that TvKeys
     * names go to the page. Both down and up of a named key are consumed, but only the down is
     * forwarded, with a repeat flag, so the WebView never handles them itself.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        keyDiagnostics(event);
        if (nativePlayer != null && nativePlayer.isOpen() && nativePlayer.handleKey(event)) return true;
        String inputKey = TvKeys.remoteName(event.getKeyCode());
        if (inputKey != null && web != null && customView == null && (nativePlayer == null || !nativePlayer.isOpen())
            && web.getVisibility() == View.VISIBLE && trustedViewer()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                web.evaluateJavascript("window.__wnApkRemoteKey&&window.__wnApkRemoteKey(" + JSONObject.quote(inputKey)
                    + "," + (event.getRepeatCount() > 0) + ")", null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void keyDiagnostics(KeyEvent event) {
        if (web == null) return;
        // Holding Info, as judged by remoteFocus.infoHold from action, repeat count and timings,
        // toggles the page's diagnostics overlay with the current flag.
        if (event.getKeyCode() == KeyEvent.KEYCODE_INFO && remoteFocus.infoHold(event.getAction(),
            event.getRepeatCount(), event.getDownTime(), event.getEventTime()) && trustedViewer()) {
            web.evaluateJavascript("window.__wnFocusDiag&&window.__wnFocusDiag.toggle("
                + remoteFocus.diagnostics() + ")", null);
        }
        // With diagnostics on, each key down reports its code, name, touch mode, whether the
        // player is open and the focused view's class to the page.
        if (!remoteFocus.diagnostics() || event.getAction() != KeyEvent.ACTION_DOWN || !trustedViewer()) return;
        String focus = getCurrentFocus() == null ? "none" : getCurrentFocus().getClass().getSimpleName();
        web.evaluateJavascript("window.__wnFocusDiag&&window.__wnFocusDiag.nativeKey("
            + event.getKeyCode() + "," + JSONObject.quote(KeyEvent.keyCodeToString(event.getKeyCode()))
            + "," + web.isInTouchMode() + "," + (nativePlayer != null && nativePlayer.isOpen())
            + "," + JSONObject.quote(focus) + ")", null);
    }

    /**
     * Asks for focus at once, then again after the current message cycle, in case another view
     * took it. The retry runs only if the WebView is still visible and no player or custom view is
     * up.
     */
    private void returnFocusToWeb() {
        if (web == null) return;
        web.requestFocus();
        web.post(() -> {
            if (web == null || isDestroyed() || customView != null) return;
            if ((nativePlayer == null || !nativePlayer.isOpen()) && web.getVisibility() == View.VISIBLE
                && !web.hasFocus()) web.requestFocus();
        });
    }

    /**
     * Only on TV with the player open: every root child other than the WebView, error view and
     * custom view goes through RemoteFocus.touchFocusable. With focusExit set, focus on nothing or
     * on the WebView moves to the player's exit button.
     */
    private void tvPlayerFocus(boolean focusExit) {
        if (!tvDevice || nativePlayer == null || !nativePlayer.isOpen() || root == null) return;
        for (int i = 0; i < root.getChildCount(); i += 1) {
            View child = root.getChildAt(i);
            if (child != web && child != errorView && child != customView) RemoteFocus.touchFocusable(child);
        }
        if (!focusExit) return;
        View current = root.findFocus();
        if (current == null || current == web) {
            Button exit = RemoteFocus.exitButton(root);
            if (exit != null) exit.requestFocus();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus re-hides the bars and re-checks the page; requestUiReady starts a
        // new generation when its guard allows.
        if (hasFocus) { immersive(); requestUiReady(); }
    }

    /**
     * Back priority: close the guide overlay, then the player, then a full-screen video; from the
     * error view the task is minimised; otherwise the page decides.
     */
    @Override public void onBackPressed() {
        if (nativePlayer.guideOpen()) {
            web.evaluateJavascript("window.__wnCatchupClose&&window.__wnCatchupClose()", null);
            nativePlayer.restoreGuide();
        }
        else if (nativePlayer.isOpen()) { if (!nativePlayer.backHidesControls()) nativePlayer.close(true); }
        else if (customView != null) chrome.onHideCustomView();
        else if (errorView.getVisibility() == View.VISIBLE) moveTaskToBack(true);
        else {
            // Captured so the reply is ignored if a page start, pause or readiness request runs
            // before the JS returns.
            final int backGeneration = uiGeneration;
            web.evaluateJavascript("(function(){try{if(window.__wnApkHandleBack)return String(window.__wnApkHandleBack());"
                + "if(window.__wnApkCloseSearch&&window.__wnApkCloseSearch())return 'closed';"
                + "if(window.__wnCatchupClose&&window.__wnCatchupClose())return 'closed';"
                + "if(window.__wnApkClosePlayer&&window.__wnApkClosePlayer())return 'closed';return 'minimize';}"
                + "catch(e){return 'minimize';}})()", value -> {
                if (backGeneration != uiGeneration || isDestroyed()) return;
                String result = value == null ? "" : String.valueOf(value);
                // evaluateJavascript returns strings JSON-quoted, so a JS return of closed arrives
                // as "closed" and is unwrapped; booleans arrive bare.
                if (result.length() >= 2 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"')
                    result = result.substring(1, result.length() - 1);
                // The page handled Back itself, so any pending minimise press is cleared.
                if ("closed".equals(result) || "home".equals(result) || "true".equals(result)) {
                    backMinimizeAt = 0L;
                    return;
                }
                // An empty result also covers a null reply.
                if ("minimize".equals(result) || "false".equals(result) || result.isEmpty()) {
                    considerMinimize();
                    return;
                }
                // Any other answer is treated as a request to go back in WebView history.
                backWithinViewer();
            });
        }
    }

    /**
     * Example: a first press at uptime 10000 stores it and shows the toast; a press at 11500 is
     * 1500 ms later, within 2000, so the task minimises; a press at 12500 instead stores 12500 and
     * toasts again.
     */
    private void considerMinimize() {
        long now = SystemClock.uptimeMillis();
        if (now - backMinimizeAt <= BACK_MINIMIZE_MS) {
            backMinimizeAt = 0L;
            moveTaskToBack(true);
        } else {
            backMinimizeAt = now;
            Toast.makeText(this, "Press Back again to minimise", Toast.LENGTH_SHORT).show();
        }
    }

    private void backWithinViewer() {
        // Steps back only when the previous history entry exists and ViewerBackHistory.canReturn
        // accepts moving from the current URL to it against the viewer base URL; otherwise it uses
        // the double-press minimise.
        WebBackForwardList history = web.copyBackForwardList();
        int previousIndex = history.getCurrentIndex() - 1;
        if (previousIndex >= 0 && ViewerBackHistory.canReturn(web.getUrl(), history.getItemAtIndex(previousIndex).getUrl(), "https://viewer.example/")) web.goBack();
        else considerMinimize();
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only the request code is passed on; the speech helper reads the grant state from it.
        advisorSpeech.permissionResult(code);
    }
    /**
     * WebView history is saved so onCreate can restore it instead of loading again.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); web.saveState(state); }
    /**
     * Bumping the generation drops pending readiness and Back callbacks. The player is not paused
     * while its guide is open.
     */
    @Override protected void onPause() { if (appUpdater != null) appUpdater.pause(); if (casting != null) casting.pause(); super.onPause(); uiGeneration += 1; CookieManager.getInstance().flush(); if (!nativePlayer.guideOpen()) nativePlayer.pause(); advisorSpeech.pause(); web.onPause(); }
    /**
     * Mirrors onPause, then re-hides the bars and re-runs the readiness check, since pausing made
     * the old generation stale.
     */
    @Override protected void onResume() { super.onResume(); if (appUpdater != null) appUpdater.resume(); if (casting != null) casting.resume(); web.onResume(); if (!nativePlayer.guideOpen()) nativePlayer.resume(); advisorSpeech.resume(); immersive(); requestUiReady(); }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (appUpdater != null) appUpdater.activityResult(requestCode); }
    /**
     * The generation bump and handler clear stop the watchdog and polls first. Native jobs are
     * torn down and their interfaces removed before the WebView is destroyed, and super.onDestroy
     * runs last.
     */
    @Override protected void onDestroy() { if (appUpdater != null) appUpdater.destroy(); web.removeJavascriptInterface("NativeUpdates"); uiGeneration += 1; uiHandler.removeCallbacksAndMessages(null); providerGuide.destroy(); web.removeJavascriptInterface("NativeGuide"); web.removeJavascriptInterface("NativeCast"); playlistSpeed.destroy(); web.removeJavascriptInterface("NativeSpeed"); advisorSpeech.pause(); advisorSpeech.cancel(); web.removeJavascriptInterface("AdvisorSpeech"); nativePlayer.close(false); web.removeJavascriptInterface("NativePlayer"); web.destroy(); super.onDestroy(); }
}
