/*
 * Robolectric tests of how the app serves its web client: the bundled copy from assets, or a copy
 * synced from the local server, chosen by network state and by load errors. Tests flip
 * connectivity with network(), call the WebView client's shouldInterceptRequest directly and read
 * back the response body. The sync tests use WebClientStore both through the activity and on its
 * own, and use the server's hit list to tell which files were fetched.
 */
package id.ixvavik.meshclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LocalWebTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stopServer() {
        if (server != null) server.close();
    }

    /** J2: offline/dipaksa → web client lokal; online → jaringan; main frame gagal → paksa lokal. */
    @Test public void servesBundledClientWhenOfflineOrForced() throws Exception {
        server = AppHost.updateServer(tmp.getRoot().toPath());
        network(false);
        MainActivity a = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        WebView web = AppHost.webView(a);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Offline, the start URL is answered with the bundled index page and no-cache headers; the
        // service worker client returns the same page for index.html.
        WebResourceResponse r = intercept(client, web, "GET", AppHost.START_URL);
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        assertEquals(200, r.getStatusCode());
        assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
        assertEquals(asset(a, "web/index.html"), read(r.getData()));
        assertEquals(asset(a, "web/index.html"), read(ShadowServiceWorkerController.client()
                .shouldInterceptRequest(AppHost.request("GET", AppHost.START_URL + "index.html", false)).getData()));

        // A null result lets the WebView go to the network. None of these four requests is
        // answered locally: a POST, another host, an API path and a path containing .. segments.
        assertNull(intercept(client, web, "POST", AppHost.START_URL));
        assertNull(intercept(client, web, "GET", "https://other.example/"));
        assertNull(intercept(client, web, "GET", "https://meshclient.example/api/contacts"));
        assertNull(intercept(client, web, "GET", "https://meshclient.example/static/../index.html"));

        network(true);
        AppHost.idle();
        // With a validated network the start page is no longer intercepted.
        assertNull(intercept(client, web, "GET", AppHost.START_URL));

        web.loadUrl("https://meshclient.example/chat");
        // A main-frame load error, even while online, reloads the start URL and forces local
        // serving, as the following assertions show.
        client.onReceivedError(web, AppHost.request("GET", "https://meshclient.example/chat", true), null);
        AppHost.idle();
        assertEquals(AppHost.START_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(asset(a, "web/index.html"), read(intercept(client, web, "GET", AppHost.START_URL).getData()));

        // jaringan tervalidasi lagi → lepas paksa lokal dan sync
        AppHost.join("webclient-sync");
        // The join above lets an earlier sync finish first, so its requests are not counted after
        // the hits are cleared.
        server.hits.clear();
        // Reporting a validated network again fires the app's callback, which starts a new sync
        // and ends forced local mode.
        network(true);
        AppHost.idle();
        AppHost.join("webclient-sync");
        assertTrue(server.hits.contains("/api/webclient/manifest"));
        assertNull(intercept(client, web, "GET", AppHost.START_URL));

        web.loadUrl("https://meshclient.example/chat");
        // An HTTP error status such as 503 on the main frame has the same effect as a load error.
        client.onReceivedHttpError(web, AppHost.request("GET", "https://meshclient.example/chat", true),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        AppHost.idle();
        assertEquals(AppHost.START_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(asset(a, "web/index.html"), read(intercept(client, web, "GET", AppHost.START_URL).getData()));
    }

    /** J3: sync saat start mengambil web client baru dari server, lalu itu yang disajikan. */
    @Test public void syncAtStartServesNewerClient() throws Exception {
        Path root = tmp.getRoot().toPath();
        // Files under webclient/ in the server root make up the client the server advertises.
        write(root, "webclient/index.html", "<html>v2</html>");
        write(root, "webclient/static/app.js", "console.log(2)");
        server = AppHost.updateServer(root);
        // Because the network is marked unvalidated, requests are served locally, which shows
        // which copy the start sync left in place.
        network(false);
        MainActivity a = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        AppHost.join("webclient-sync");
        WebView web = AppHost.webView(a);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertEquals("<html>v2</html>", read(intercept(client, web, "GET", AppHost.START_URL).getData()));
        assertEquals("console.log(2)", read(intercept(client, web, "GET", AppHost.START_URL + "static/app.js").getData()));
    }

    /** J3: file tak berubah disalin (tidak di-download), hash salah → versi lama tetap, versi sama → tidak ada download. */
    @Test public void syncKeepsUnchangedFilesAndRejectsBadHashes() throws Exception {
        Path root = tmp.getRoot().toPath();
        write(root, "webclient/index.html", "<html>v2</html>");
        write(root, "webclient/static/app.js", "console.log(2)");
        server = AppHost.updateServer(root);
        WebClientStore store = new WebClientStore(AppHost.app());
        // The store starts from the bundled client. Its version string changes each time a sync
        // installs a different client.
        String bundled = store.version();

        store.syncBlocking();
        String v2 = store.version();
        assertNotEquals(bundled, v2);

        server.hits.clear();
        store.syncBlocking();
        // With nothing changed, a second sync fetches only the manifest.
        assertEquals(List.of("/api/webclient/manifest"), server.hits);

        write(root, "webclient/index.html", "<html>v3</html>");
        server.hits.clear();
        store.syncBlocking();
        assertNotEquals(v2, store.version());
        // Only index.html changed, so app.js is carried over from the previous copy without a
        // download, yet both files still open.
        assertFalse(server.hits.contains("/webclient/static/app.js"));
        assertEquals("<html>v3</html>", read(store.open("index.html")));
        assertEquals("console.log(2)", read(store.open("static/app.js")));

        String v3 = store.version();
        write(root, "webclient/index.html", "<html>v4</html>");
        // The server now advertises v4 but sends other bytes for index.html; the failed hash keeps
        // the whole v3 copy.
        AppHost.corrupt(server, "/webclient/index.html", "<html>rusak</html>");
        store.syncBlocking();
        assertEquals(v3, store.version());
        assertEquals("<html>v3</html>", read(store.open("index.html")));
    }

    /** Jaringan aktif dengan/tanpa internet tervalidasi (callback app ikut dipanggil). */
    private static void network(boolean validated) {
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Without the validated capability the network counts as connected but without verified
        // internet.
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static WebResourceResponse intercept(WebViewClient c, WebView web, String method, String url) {
        return c.shouldInterceptRequest(web, AppHost.request(method, url, true));
    }

    private static void write(Path root, String path, String text) throws IOException {
        Path f = root.resolve(path);
        Files.createDirectories(f.getParent());
        Files.write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String asset(MainActivity a, String path) throws IOException {
        return read(a.getAssets().open(path));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) { return new String(s.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
