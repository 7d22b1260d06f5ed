package id.ixvavik.meshclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity utama full-screen: hanya WebView pembungkus web app,
 * ditambah bridge JS (WebBleBridge + AppBridge) yang
 * mengimplementasi Web Bluetooth di atas BLE asli Android
 * dan mengekspos info-versi + aksi pasang-update ke web app. Permission
 * runtime yang dibutuhkan BLE diminta di sini.
 */
public class MainActivity extends Activity implements BleService.JsSink {
    private static final String TAG = "MainActivity";
    private static final String START_URL = "https://meshclient.example/";
    private static final int REQ_PERMS = 42;
    private static final long PERIODIC_CHECK_MS = 6 * 3600_000L;   // polling APK per 6 jam

    private WebView webView;
    private WebBleBridge bridge;
    private LocalWeb localWeb;          // server web app/consent lokal + interceptor
    private AppUpdater updater;         // auto-update APK
    private long pausedAt = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback netCb;     // re-sync saat online lagi
    private final Runnable periodicCheck = new Runnable() {
        @Override public void run() {
            new Thread(updater::checkBlocking, "apk-update").start();
            handler.postDelayed(this, PERIODIC_CHECK_MS);
        }
    };

    private BleService bleService;
    private boolean bound = false;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            bleService = ((BleService.LocalBinder) b).getService();
            bound = true;
            bleService.setJsSink(MainActivity.this);   // saat app tampil: hasil → JS
        }
        @Override public void onServiceDisconnected(ComponentName n) { bound = false; bleService = null; }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestRuntimePermissions();

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // sufiks app-version di UA (web bisa deteksi WebView app)
        s.setUserAgentString(s.getUserAgentString() + " NusameshApp/" + appVersion());

        // nyalakan cek-update lebih dini (sebelum side-effect lain di bawah)
        updater = new AppUpdater(this);
        // sudah ada update siap → saat cold-start langsung tawarkan pasang
        if (savedInstanceState == null && updater.readyVersion() != null) updater.installIfReady();
        handler.postDelayed(periodicCheck, 5_000);
        if (getIntent() != null && getIntent().getBooleanExtra("install_update", false)) {
            updater.installNow(this);   // auto-update: tombol "Pasang" di notifikasi
        }

        // server web app + consent-flow lokal, sumber untuk SW & main frame
        localWeb = new LocalWeb(this);
        new Thread(localWeb.store::syncBlocking, "webclient-sync").start();
        watchNetwork();

        // request dari service worker → juga dilayani dari web app lokal
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
                return localWeb.intercept(req);
            }
        });

        // Bridge Web Bluetooth (polyfill <-> engine core: service BleService)
        bridge = new WebBleBridge(this);
        webView.addJavascriptInterface(bridge, "AndroidBle");

        // Bridge versi/update untuk UI web (cek update di Settings + tombol pasang)
        webView.addJavascriptInterface(new AppBridge(), "NusameshApp");

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String host = req.getUrl().getHost();
                if ("meshclient.example".equalsIgnoreCase(host)) return false;  // intercept() yang layani dari sync lokal
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception ignored) {}
                return true;                                                   // host lain dibuka di app eksternal
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return localWeb.intercept(req);                                    // sumber utama (lokal-first)
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // mainframe gagal koneksi ke origin asli → paksa lokal lalu muat ulang
                if (req.isForMainFrame() && !localWeb.forceLocal
                        && "meshclient.example".equalsIgnoreCase(req.getUrl().getHost())) {
                    localWeb.forceLocal = true;
                    v.post(() -> v.loadUrl(START_URL));   // navigasi ulang → intercept → lokal
                }
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
                if (req.isForMainFrame() && resp.getStatusCode() >= 500 && !localWeb.forceLocal
                        && "meshclient.example".equalsIgnoreCase(req.getUrl().getHost())) {
                    localWeb.forceLocal = true;
                    v.post(() -> v.loadUrl(START_URL));
                }
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Fallback for WebViews that don't support DOCUMENT_START_SCRIPT:
                // inject the polyfill as early as possible when the page starts.
                if (!WebViewFeature.isFeatureSupported(
                        WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    v.evaluateJavascript(loadPolyfill(), null);
                }
            }
        });
        webView.setDownloadListener((url, ua, cd, mime, len) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                cb.invoke(origin, origin != null && isAppOrigin(Uri.parse(origin)), false);
            }
            @Override public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(() -> {
                    if (isAppOrigin(request.getOrigin())) request.grant(request.getResources());
                    else request.deny();
                });
            }
        });

        // Inject the polyfill at document-start so it runs before any page script,
        // limited to the web app's origin.
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Set<String> origins = new HashSet<>();
            origins.add("https://meshclient.example");
            WebViewCompat.addDocumentStartJavaScript(webView, loadPolyfill(), origins);
        }
        // service BLE core ikut jalan begitu app dibuka (core tidak menunggu klik web)
        Intent svc = new Intent(this, BleService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
        bindService(svc, conn, BIND_AUTO_CREATE);

        // dibuat ulang (rotasi / proses dipulihkan): pulihkan riwayat WebView, kalau tidak ada muat START_URL
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) webView.loadUrl(START_URL);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("install_update", false)) {
            updater.installNow(this);   // app sudah terbuka / baru dibuka dari tombol "Pasang" notif
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // update siap → pasang saat app kembali dibuka setelah absen ≥30 menit (atau diminta user),
        // hanya saat BLE tidak tersambung
        boolean bleIdle = bleService == null || !bleService.isDeviceConnected();
        if (updater.readyVersion() != null && bleIdle
                && (wantInstall || (pausedAt > 0 && System.currentTimeMillis() - pausedAt > 30 * 60_000L))) {
            wantInstall = false;
            updater.installIfReady();
        }
        // re-attach sink HANYA kalau core sudah bound (kalau belum, onServiceConnected yang set).
        if (bound && bleService != null) bleService.setJsSink(this);
    }

    @Override protected void onPause() {
        super.onPause();
        pausedAt = System.currentTimeMillis();
        // app ke background → lepas sink JS
        if (bound && bleService != null) bleService.setJsSink(null);
    }

    // JsSink: hasil BLE diteruskan ke bridge JS di halaman web.
    @Override public void resolve(String id, String resultJson) { evalJs("window.__bleResolve && window.__bleResolve('" + id + "'," + resultJson + ")"); }
    @Override public void reject(String id, String error) { evalJs("window.__bleReject && window.__bleReject('" + id + "'," + BleService.jsonStr(error) + ")"); }
    @Override public void notify(String id, byte[] value) { evalJs("window.__bleNotify && window.__bleNotify('" + id + "','" + Base64.encodeToString(value, Base64.NO_WRAP) + "')"); }
    @Override public void disconnected() { evalJs("window.__bleDisconnected && window.__bleDisconnected()"); }

    private volatile boolean wantInstall = false;   // user minta pasang → abaikan jeda-background 30m, langsung install

    // ---- bridge JS → JS web (lewat evaluateJavascript) ----

    void rejectJs(String id, String error) { reject(id, error); }

    private void evalJs(final String script) {
        if (webView == null) return;
        webView.post(() -> {
            try { webView.evaluateJavascript(script, null); }
            catch (Exception e) { Log.w(TAG, e.getMessage()); }
        });
    }

    /** Load the web-bluetooth polyfill from APK assets. */
    private String loadPolyfill() {
        try (InputStream is = getAssets().open("web-bluetooth-polyfill.js")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load polyfill: " + e.getMessage());
            return "";
        }
    }

    // ---- permission BLE runtime (wajib Android 12+) ----

    private void requestRuntimePermissions() {
        List<String> need = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addIfMissing(need, Manifest.permission.BLUETOOTH_CONNECT);
            addIfMissing(need, Manifest.permission.BLUETOOTH_SCAN);
        } else {
            addIfMissing(need, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(need, Manifest.permission.POST_NOTIFICATIONS);   // notifikasi (Android 13+)
        }
        addIfMissing(need, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERMS);
    }

    private void addIfMissing(List<String> need, String perm) {
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED && !need.contains(perm)) {
            need.add(perm);
        }
    }

    BleService getBleService() { return bleService; }

    // ---- bridge versi/update untuk UI web (Settings → cek update, tombol pasang) ----
    private class AppBridge {
        @JavascriptInterface public String version() { return updater.currentVersion(); }

        @JavascriptInterface public String updateState() {
            try {
                return new org.json.JSONObject()
                        .put("current", updater.currentVersion())
                        .put("available", updater.availableVersion() == null ? org.json.JSONObject.NULL : updater.availableVersion())
                        .put("ready", updater.readyVersion() == null ? org.json.JSONObject.NULL : updater.readyVersion())
                        .put("canInstall", updater.canInstall())
                        .toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface public void installUpdate() {
            wantInstall = true;
            runOnUiThread(() -> updater.installNow(MainActivity.this));
        }
    }

    private static boolean isAppOrigin(Uri origin) {
        return origin != null
                && "https".equalsIgnoreCase(origin.getScheme())
                && "meshclient.example".equalsIgnoreCase(origin.getHost());
    }

    private String appVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "0"; }
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(periodicCheck);
        if (netCb != null) {   // lepas watcher jaringan
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); }
            catch (Exception ignored) {}
        }
        if (bound) { try { unbindService(conn); } catch (Exception ignored) {} bound = false; }
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /** re-sync server lokal saat jaringan/internet kembali. */
    private void watchNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities cap) {
                    if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        localWeb.forceLocal = false;
                        new Thread(localWeb.store::syncBlocking, "webclient-sync").start();
                    }
                }
            };
            cm.registerDefaultNetworkCallback(netCb);
        } catch (Exception e) { Log.w(TAG, "network watch: " + e.getMessage()); }
    }

}
