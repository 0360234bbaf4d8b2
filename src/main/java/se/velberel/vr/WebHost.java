/*
 * Keeps one WebView alive for the whole process so the web session outlives any single activity.
 * The activity attaches and detaches it, and a MutableContextWrapper is switched between the
 * activity and the application context. ensureWebView builds the view once, then installs the
 * clients and the AChatAndroid and AChatVR interfaces and loads APP_URL. The page calls native
 * code through those interfaces, and each call that acts is posted to the main thread and checked
 * against the current URL's host. Native code reaches the page through a WebMessagePort opened on
 * portReady and through evaluateJavascript, and renderer loss or load errors lead to a recreated
 * view or an offline page.
 */
package se.velberel.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Applikationskontexten äger en enda WebView och hela AChat-sessionen.
 * Aktiviteten är bara ett tunt skal ovanpå den här klassen: när den dör eller skapas
 * om flyttar den den här WebView-instansen istället för att ladda om hemsidan.
 */
public final class WebHost {
    /**
     * isTrustedOrigin compares this host case-insensitively. It decides whether the bridge is
     * injected, whether interface calls act, whether permissions are granted and whether the
     * worklet asset is served.
     */
    static final String APP_HOST = "achat.example";
    static final String APP_URL = "https://" + APP_HOST + "/";
    /**
     * interceptAsset matches this against Uri.getPath(), which leaves out the query, so
     * "/vr/__achat-vr-audio-worklet.js?v=2" still matches. getCaptureCapabilities also sends it to
     * the page so the page knows where to load the worklet.
     */
    static final String AUDIO_WORKLET_PATH = "/vr/__achat-vr-audio-worklet.js";
    private static final String AUDIO_WORKLET_ASSET = "achat-vr-audio-worklet.js";

    private static final String TAG = "AChatVR";
    /**
     * Data string of the WebMessage that carries the page's end of the channel in openPort.
     */
    private static final String PORT_MESSAGE = "achat-vr-port";

    /**
     * Created lazily in get() and never cleared, so the session lasts as long as the process.
     */
    private static WebHost instance;

    /**
     * Always the application context. It is used for assets, permission checks and starting
     * activities when no activity is attached.
     */
    private final Context app;
    /**
     * JavascriptInterface methods run on a WebView background thread, and WebView and port calls
     * belong on the main thread, so callbacks are posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The WebView is built on this wrapper. Its base is the attached activity, or the application
     * context when none is attached, so a detached view does not point at a gone activity.
     */
    private MutableContextWrapper contextWrapper;
    private WebView webView;
    /**
     * Null means no attached activity. In that state dialogs are cancelled, custom views are
     * refused and media permissions come only from runtime permissions already held.
     */
    private MainActivity host;
    /**
     * Native end of the current channel. It is replaced on each openPort and cleared at every page
     * start, so the callback drops messages from older ports.
     */
    private WebMessagePort pagePort;
    /**
     * Cached script text. It is set to an empty string after a read failure, so the asset is read
     * at most once and injectBridge then skips evaluation.
     */
    private String bridgeScript;
    /**
     * Set when the offline page loads and cleared by reload(). The delayed retry runs only if the
     * flag is still set.
     */
    private boolean showingOfflinePage;

    private WebHost(Context context) {
        app = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. It stores the
     * application context, so passing an activity does not keep that activity.
     */
    public static synchronized WebHost get(Context context) {
        if (instance == null) instance = new WebHost(context.getApplicationContext());
        return instance;
    }

    /** Aktiviteten kopplar in sig. Skapar WebView på första anropet. */
    public boolean attach(MainActivity activity, FrameLayout container) {
        // host is set before ensureWebView so that a first-time wrapper starts with the activity
        // as its base.
        host = activity;
        if (!ensureWebView()) return false;
        // This is needed even when the view already existed, because detach left the wrapper on
        // the application context.
        contextWrapper.setBaseContext(activity);
        ViewGroup parent = (ViewGroup) webView.getParent();
        // The view moves only when its parent differs, and index 0 places it beneath the
        // container's other children.
        if (parent != container) {
            if (parent != null) parent.removeView(webView);
            container.addView(webView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webView.onResume();
        // resumeTimers affects every WebView in the process. It runs on each attach along with
        // onResume.
        webView.resumeTimers();
        webView.requestFocus();
        return true;
    }

    public void detach(MainActivity activity) {
        // A call from an activity that is not the current host is ignored. A late detach from an
        // old activity therefore cannot undo a newer attach.
        if (host != activity) return;
        host = null;
        // Cookies are flushed before the view leaves the screen so the session survives if the
        // process is killed in the background.
        flushCookies();
        // webView is null when creation failed in ensureWebView.
        if (webView == null) return;
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) parent.removeView(webView);
        // Kontexten pekar på applikationen tills nästa attach.
        contextWrapper.setBaseContext(app);
    }

    public MainActivity host() { return host; }

    public WebView webView() { return webView; }

    public void onPanelVisible() {
        // Fires a synthetic window focus event so that page focus listeners run when the panel
        // becomes visible.
        if (webView != null) webView.evaluateJavascript(
            "window.dispatchEvent(new Event('focus'));", null);
    }

    public boolean goBack() {
        // Returns false when there is no history, so the caller handles back itself.
        if (webView != null && webView.canGoBack()) { webView.goBack(); return true; }
        return false;
    }

    public void reload() {
        if (webView == null) return;
        // Clearing the flag turns a pending 15-second retry into a no-op. The code loads APP_URL
        // rather than the current URL, because after an error the current page is the offline
        // page.
        showingOfflinePage = false;
        webView.loadUrl(APP_URL);
    }

    public void shutdown() {
        // Capture and the port are stopped before destroy. Afterwards webView is null, so the next
        // attach builds a fresh view through ensureWebView.
        CaptureController.get().stop("Appen avslutades");
        closePort();
        flushCookies();
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.removeJavascriptInterface("AChatAndroid");
            webView.removeJavascriptInterface("AChatVR");
            webView.destroy();
            webView = null;
        }
    }

    /** Skriver cookies till lagringen. */
    public void flushCookies() {
        // Any RuntimeException, including one from getInstance, is swallowed so the lifecycle
        // paths that call this never throw.
        try { CookieManager.getInstance().flush(); } catch (RuntimeException ignored) {}
    }

    /**
     * Returns true at once when a view exists. The first call builds, configures and loads the
     * view, and it returns false if construction throws.
     */
    private boolean ensureWebView() {
        if (webView != null) return true;
        try {
            // The base is the activity when called from attach, or the application context on the
            // background recreation path.
            contextWrapper = new MutableContextWrapper(host != null ? host : app);
            // Remote debugging is enabled only for debuggable builds.
            if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            webView = new WebView(contextWrapper);
        } catch (Throwable t) {
            // WebView kan saknas eller vara trasig.
            CrashReporter.record(app, "WebView kunde inte startas", t);
            // Leaving webView null makes the next ensureWebView call try again.
            webView = null;
            return false;
        }
        webView.setBackgroundColor(Color.rgb(13, 16, 23));
        // waivedWhenNotVisible=false keeps the renderer's importance while the view is detached or
        // hidden.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets media start without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportZoom(false);
        settings.setOffscreenPreRaster(true);
        // AChatAndroid/AChatVR i user-agenten identifierar appen för sidan.
        settings.setUserAgentString(settings.getUserAgentString()
            + " AChatAndroid/" + DeviceInfo.appVersion(app)
            + " AChatVR/" + DeviceInfo.appVersion(app)
            + (DeviceInfo.isQuest() ? " MetaQuest" : ""));

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this view only, while first-party cookies are
        // accepted.
        cookies.setAcceptThirdPartyCookies(webView, false);

        // These objects are visible to any page loaded in the view. The AndroidBridge methods that
        // act therefore check pageTrusted() on the main thread first.
        webView.addJavascriptInterface(new AndroidBridge(), "AChatAndroid");
        webView.addJavascriptInterface(new VrBridge(), "AChatVR");
        webView.setWebViewClient(new Client());
        try {
            // Tjänstearbetarnas förfrågningar går inte via WebViewClient; ljud-workleten
            // ska serveras även till dem.
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    return interceptAsset(request);
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "ServiceWorkerController saknas", e);
        }
        webView.setWebChromeClient(new ChromeClient());
        // Downloads are handed to an external app instead of being saved by the WebView.
        webView.setDownloadListener((url, agent, disposition, mime, length) ->
            openExternal(Uri.parse(url)));
        webView.loadUrl(APP_URL);
        return true;
    }

    /**
     * Runs posted on the main thread after renderer loss. Capture and the port belong to the dead
     * renderer, so both are stopped before the view is destroyed.
     */
    private void recreateAfterRendererCrash() {
        CaptureController.get().stop("WebView startades om");
        closePort();
        ViewGroup parent = webView == null ? null : (ViewGroup) webView.getParent();
        if (webView != null) {
            if (parent != null) parent.removeView(webView);
            // Errors from destroy are ignored so that recreation still proceeds.
            try { webView.destroy(); } catch (Throwable ignored) {}
        }
        webView = null;
        // An attached, non-finishing activity rebuilds through reattachWebView(). If there is no
        // activity and no active session, no view is made until the next attach.
        if (host != null && !host.isFinishing()) {
            host.reattachWebView();
        } else if (AChatVrService.isSessionActive(app)) {
            // Ingen aktivitet: håll sessionen igång med en ny WebView.
            ensureWebView();
        }
    }

    /**
     * Reads the asset in 8 KB chunks, decodes it as UTF-8 and caches the result for all later
     * injections.
     */
    private String bridgeScript() {
        if (bridgeScript != null) return bridgeScript;
        InputStream stream = null;
        try {
            stream = app.getAssets().open("achat-vr-bridge.js");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) > 0; ) out.write(buffer, 0, read);
            bridgeScript = out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Kunde inte läsa achat-vr-bridge.js", e);
            bridgeScript = "";
        } finally {
            if (stream != null) try { stream.close(); } catch (Exception ignored) {}
        }
        return bridgeScript;
    }

    private void injectBridge(WebView view, String url) {
        // A null URL, or any host other than APP_HOST over https, skips injection.
        if (!isTrustedOrigin(url == null ? null : Uri.parse(url))) return;
        String script = bridgeScript();
        // Called from both onPageStarted and onPageFinished, so the script runs twice for each
        // load of an APP_HOST page.
        if (!script.isEmpty()) view.evaluateJavascript(script, null);
    }

    /** Serverar ljud-workleten från appens assets för GET-förfrågningar mot den betrodda värden. */
    WebResourceResponse interceptAsset(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        Uri uri = request.getUrl();
        if (!isTrustedOrigin(uri) || !AUDIO_WORKLET_PATH.equals(uri.getPath())) return null;
        try {
            Map<String, String> headers = new HashMap<>();
            // Each hit opens a fresh asset stream, and no-store keeps the WebView from caching the
            // response.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse("text/javascript", "UTF-8", 200, "OK",
                headers, app.getAssets().open(AUDIO_WORKLET_ASSET));
        } catch (Exception e) {
            Log.w(TAG, "Kunde inte läsa " + AUDIO_WORKLET_ASSET, e);
            return null;
        }
    }

    private void closePort() {
        if (pagePort != null) {
            // close() errors are ignored and the field is cleared regardless.
            try { pagePort.close(); } catch (RuntimeException ignored) {}
        }
        pagePort = null;
    }

    /**
     * Triggered when the page calls portReady. pair[0] stays native and pair[1] is transferred to
     * the page, with APP_URL as the target origin, so delivery only happens when the main frame is
     * on that origin.
     */
    private void openPort() {
        if (webView == null) return;
        closePort();
        try {
            WebMessagePort[] pair = webView.createWebMessageChannel();
            pagePort = pair[0];
            pagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    // The identity check drops messages from a port that has since been replaced.
                    // The handler argument makes this callback run on the main thread.
                    if (port != pagePort || message == null) return; // gammal sida
                    CaptureController.get().onPageMessage(app, message.getData());
                }
            }, main);
            webView.postWebMessage(new WebMessage(PORT_MESSAGE, new WebMessagePort[]{pair[1]}),
                Uri.parse(APP_URL));
        } catch (RuntimeException e) {
            Log.e(TAG, "Kunde inte öppna meddelandekanalen", e);
            pagePort = null;
        }
    }

    /** Kan anropas från valfri tråd; meddelandet skickas på huvudtråden. */
    public void postToPage(String text) {
        // Callers on other threads re-post the same call to the main thread and return at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> postToPage(text));
            return;
        }
        WebMessagePort port = pagePort;
        // With no port, for example between page start and portReady, the text is dropped
        // silently.
        if (port == null) return;
        try {
            port.postMessage(new WebMessage(text));
        } catch (RuntimeException e) {
            // Sidan kan ha navigerat bort under tiden.
            Log.w(TAG, "Meddelande till sidan misslyckades", e);
        }
    }

    boolean isTrustedOrigin(Uri uri) {
        return uri != null
            && "https".equalsIgnoreCase(uri.getScheme())
            && APP_HOST.equalsIgnoreCase(uri.getHost());
    }

    void openExternal(Uri uri) {
        try {
            // Prefers the attached activity. The application context needs FLAG_ACTIVITY_NEW_TASK
            // to start an activity.
            Activity activity = host;
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (activity != null) activity.startActivity(intent);
            else app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException ignored) {
            // Ingen app kan öppna länken.
        }
    }

    private void showOfflinePage(WebView view) {
        showingOfflinePage = true;
        String html = "<!doctype html><html lang=sv><meta name=viewport"
            + " content='width=device-width'><body style='margin:0;display:flex;align-items:"
            + "center;justify-content:center;height:100vh;background:#0D1017;color:#E8EDF5;"
            + "font:18px sans-serif;text-align:center'><div><h2 style='color:#35C2A1'>"
            + "AChat VR är offline</h2><p>Kontrollera headsetets Wi-Fi. AChat försöker igen automatiskt.</p>"
            + "<button style='font-size:18px;padding:12px 28px;border:0;border-radius:10px;background:"
            + "#35C2A1;color:#07101C' onclick='AChatVR.reload()'>Försök igen</button></div></body></html>";
        // With a null base URL this page is not on APP_HOST. Its button still works because
        // VrBridge.reload does not check pageTrusted.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        // Each main-frame error schedules another retry 15000 ms later. The retry only reloads if
        // the flag is still set.
        main.postDelayed(() -> {
            if (showingOfflinePage) reload();
        }, 15000);
    }

    /**
     * Used when no activity is attached. For a request for audio and video where only RECORD_AUDIO
     * is held, this grants audio only, and other resource types are never granted.
     */
    private void grantIfAlreadyAllowed(PermissionRequest request) {
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && app.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    /**
     * getUrl is a WebView method, which is why the bridge methods call this inside main.post.
     */
    private boolean pageTrusted() {
        String url = webView == null ? null : webView.getUrl();
        return url != null && isTrustedOrigin(Uri.parse(url));
    }

    void postSteamVr(String json) {
        if (webView == null || !pageTrusted()) return;
        // JSONObject.quote turns the JSON text into an escaped JS string literal. The page
        // function is called only if it is defined.
        webView.evaluateJavascript("window.achatSteamVrNative && window.achatSteamVrNative("
            + JSONObject.quote(json) + ");", null);
    }

    private final class AndroidBridge {
        @JavascriptInterface
        public void startSteamVr(String pairingJson) {
            main.post(() -> {
                // Payloads of 131072 characters or more are ignored.
                if (!pageTrusted() || pairingJson == null || pairingJson.length() >= 131072) return;
                SteamVrLink.get(app).start(pairingJson, WebHost.this);
            });
        }

        @JavascriptInterface
        public void stopSteamVr() {
            main.post(() -> {
                if (pageTrusted()) SteamVrLink.get(app).stop(null);
            });
        }

        @JavascriptInterface
        public String getVersion() {
            // These getters do not touch the WebView, so they run directly on the bridge thread
            // and skip the pageTrusted check.
            return DeviceInfo.appVersion(app);
        }

        @JavascriptInterface
        public boolean isVrHeadset() {
            return DeviceInfo.isQuest();
        }

        @JavascriptInterface
        public String getHeadsetModel() {
            return DeviceInfo.model();
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            main.post(() -> {
                if (!pageTrusted()) return;
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    app.startActivity(intent);
                } catch (RuntimeException ignored) {}
            });
        }

        @JavascriptInterface
        public void persistSession() {
            main.post(() -> {
                if (pageTrusted()) flushCookies();
            });
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            main.post(() -> {
                if (!pageTrusted()) return;
                MainActivity activity = host;
                if (activity != null) activity.requestNotificationPermission();
            });
        }

        @JavascriptInterface
        public void setSessionActive(boolean active) {
            main.post(() -> {
                if (!pageTrusted()) return;
                MainActivity activity = host;
                // Starting a session also asks an attached activity for notification permission
                // before the service is told.
                if (active && activity != null) activity.requestNotificationPermission();
                AChatVrService.setSessionActive(app, active);
            });
        }

        @JavascriptInterface
        public void setCallActive(boolean active, String label) {
            main.post(() -> {
                if (pageTrusted()) AChatVrService.setCallActive(app, active, label);
            });
        }

        @JavascriptInterface
        public void showNotification(String title, String body, boolean important) {
            main.post(() -> {
                if (pageTrusted()) Notifications.showEvent(app, title, body, important, false);
            });
        }

        @JavascriptInterface
        public void showSilentNotification(String title, String body, boolean important) {
            main.post(() -> {
                if (pageTrusted()) Notifications.showEvent(app, title, body, important, true);
            });
        }

        @JavascriptInterface
        public boolean isNativeApp() { return true; }

        @JavascriptInterface
        public boolean isTablet() { return false; }
    }

    /**
     * None of these methods check pageTrusted. portReady and reload only post work, and
     * getCaptureCapabilities only reads device values.
     */
    private final class VrBridge {
        @JavascriptInterface
        public void portReady() {
            main.post(WebHost.this::openPort);
        }

        @JavascriptInterface
        public String getCaptureCapabilities() {
            // A JSON object built by string concatenation from device values, the worklet path and
            // the app version.
            return "{\"screen\":true,\"passthroughCamera\":"
                + DeviceInfo.supportsPassthroughCamera()
                + ",\"systemAudio\":true,\"model\":\"" + DeviceInfo.model() + "\""
                + ",\"maxWidth\":" + DeviceInfo.captureMaxWidth()
                + ",\"fps\":" + DeviceInfo.captureFps()
                + ",\"h264\":true"
                + ",\"audioWorklet\":\"" + AUDIO_WORKLET_PATH + "\""
                + ",\"version\":\"" + DeviceInfo.appVersion(app) + "\"}";
        }

        @JavascriptInterface
        public void reload() {
            main.post(WebHost.this::reload);
        }
    }

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Pages on APP_HOST load in the view, and everything else is blocked there. Blocked
            // URLs are opened externally only for main-frame navigations or user gestures.
            if (isTrustedOrigin(uri)) return false;
            if (request.isForMainFrame() || request.hasGesture()) openExternal(uri);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return interceptAsset(request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The old page's port is dropped at each page start, so the new page must call
            // portReady again.
            closePort();
            injectBridge(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            injectBridge(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures for APP_HOST switch to the offline page, and failed
            // subresources are ignored.
            if (request.isForMainFrame() && isTrustedOrigin(request.getUrl())) showOfflinePage(view);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // true: appen överlever och WebView skapas om.
            String reason = detail.didCrash()
                ? "WebView-renderaren kraschade (startades om automatiskt)"
                : "Headsetet stängde WebView-renderaren p.g.a. minnesbrist (startades om automatiskt)";
            CrashReporter.record(app, reason, null);
            // The identity check ignores callbacks from a view that was already replaced.
            // Returning true keeps the app process alive, as the API requires.
            if (view == webView) main.post(WebHost.this::recreateAfterRendererCrash);
            return true;
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            main.post(() -> {
                // The origin is checked on the main thread before either the activity or the
                // background grant path sees the request.
                if (!isTrustedOrigin(request.getOrigin())) { request.deny(); return; }
                MainActivity activity = host;
                if (activity != null) activity.handleMediaPermissionRequest(request);
                else grantIfAlreadyAllowed(request);
            });
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            MainActivity activity = host;
            // Without an activity no chooser is shown.
            if (activity == null) return false;
            return activity.openFileChooser(callback, params);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MainActivity activity = host;
            // Without an activity, fullscreen is refused at once through onCustomViewHidden.
            if (activity == null) { callback.onCustomViewHidden(); return; }
            activity.showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            MainActivity activity = host;
            if (activity != null) activity.hideCustomView();
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Without an activity, the dialog is cancelled so the page's JS call returns.
            // Otherwise false leaves display to the WebView's default handling.
            if (host == null) { result.cancel(); return true; }
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (host == null) { result.cancel(); return true; }
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            if (host == null) { result.cancel(); return true; }
            return false;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // Only ERROR-level messages are logged, and returning true marks every message as
            // handled.
            if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.w(TAG, "JS: " + message.message() + " ("
                    + message.sourceId() + ":" + message.lineNumber() + ")");
            }
            return true;
        }
    }
}
