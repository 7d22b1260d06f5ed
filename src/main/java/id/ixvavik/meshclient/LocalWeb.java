package id.ixvavik.meshclient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Intercepts GET requests to the client host inside the app's WebView and decides between:
 *   1) the network (when online); or
 *   2) the bundled local client files from the [WebClientStore] (when offline or forced).
 *
 * Anything outside the client host is left alone.
 */
final class LocalWeb {
  static final String HOST = "meshclient.example";
  static final String ORIGIN = "https://" + HOST;
  private static final String TAG = "LocalWeb";

  private final Context ctx;
  final WebClientStore store;
  /** Forced offline mode — serve local even if online. */
  volatile boolean forceLocal = false;

  LocalWeb(Context ctx) {
    this.ctx = ctx.getApplicationContext();
    this.store = new WebClientStore(this.ctx);
  }

  /** Returns a response for the given request, or null to let the WebView handle it. */
  WebResourceResponse intercept(WebResourceRequest request) {
    // Only GET is intercepted; other methods always go to the network.
    if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
    Uri url = request.getUrl();
    if (!HOST.equalsIgnoreCase(url.getHost())) return null; // not our page — leave it to the network
    String asset = assetFor(url.getPath());
    if (asset == null) return null; // not a bundled path — let it reach the network
    // Connectivity is checked on every request, so the source switches as soon as the network
    // state changes.
    if (forceLocal || !hasInternet()) {
      WebResourceResponse local = open(asset);
      // A missing bundled file falls through to the network even when offline.
      if (local != null) return local;
    }
    // Online (or the bundled asset is missing): let the network fetch it.
    return null;
  }

  /** Active network reported as having validated internet access. */
  boolean hasInternet() {
    try {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network n = cm.getActiveNetwork();
      if (n == null) return false;
      NetworkCapabilities caps = cm.getNetworkCapabilities(n);
      // VALIDATED means the system confirmed real reachability, not just an attached network. Any
      // exception counts as offline, which serves local files.
      return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (Exception e) {
      return false;
    }
  }

  /** Map a URL path to a bundled asset path, or null if it should go to the network. */
  private static String assetFor(String path) {
    // Empty path, "/" and "/index.html" all map to the bundled index.html.
    if (path == null || path.isEmpty() || path.equals("/") || path.equals("/index.html")) return "index.html";
    if (path.equals("/sw.js")) return "static/sw.js";
    if (path.equals("/manifest.json")) return "static/manifest.json";
    // Rejecting ".." keeps lookups inside the store, e.g. "/static/app.js" becomes
    // "static/app.js".
    if (path.startsWith("/static/") && !path.contains("..")) return path.substring(1);
    return null;
  }

  private WebResourceResponse open(String asset) {
    try {
      InputStream is = store.open(asset);
      Map<String, String> headers = new HashMap<>();
      // no-cache makes the WebView revalidate, so switching between local and network copies takes
      // effect.
      headers.put("Cache-Control", "no-cache");
      headers.put("Access-Control-Allow-Origin", "*");
      // Allows the worker served from /sw.js to register with root scope.
      if (asset.endsWith("sw.js")) headers.put("Service-Worker-Allowed", "/");
      String mime = mimeOf(asset);
      // A charset is set only for text-like types; binary assets get null.
      String charset = (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")
          || mime.endsWith("svg+xml")) ? "UTF-8" : null;
      return new WebResourceResponse(mime, charset, 200, "OK", headers, is);
    } catch (IOException e) {
      Log.w(TAG, "not bundled: " + asset);
      return null;
    }
  }

  private static String mimeOf(String asset) {
    // Lowercased so ".PNG" and ".png" map to the same type. Unknown extensions fall back to
    // application/octet-stream.
    String a = asset.toLowerCase();
    if (a.endsWith(".html")) return "text/html";
    if (a.endsWith(".js")) return "application/javascript";
    if (a.endsWith(".css")) return "text/css";
    if (a.endsWith(".json")) return a.endsWith("manifest.json") ? "application/manifest+json" : "application/json";
    if (a.endsWith(".svg")) return "image/svg+xml";
    if (a.endsWith(".png")) return "image/png";
    if (a.endsWith(".jpg") || a.endsWith(".jpeg")) return "image/jpeg";
    if (a.endsWith(".webp")) return "image/webp";
    if (a.endsWith(".ico")) return "image/x-icon";
    if (a.endsWith(".woff2")) return "font/woff2";
    if (a.endsWith(".woff")) return "font/woff";
    if (a.endsWith(".ttf")) return "font/ttf";
    if (a.endsWith(".mp3")) return "audio/mpeg";
    if (a.endsWith(".m4a")) return "audio/mp4";
    if (a.endsWith(".wav")) return "audio/wav";
    return "application/octet-stream";
  }
}
