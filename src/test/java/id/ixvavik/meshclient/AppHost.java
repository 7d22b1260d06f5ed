/*
 * Test helpers that start MainActivity under Robolectric as on a device, reach into its WebView
 * and JavaScript bridges, and run a local HTTPS update server. start registers a bound BleService
 * before building the activity, because the activity binds during setup and would otherwise get no
 * binder. Tests call idle and join so that main-looper work and named background threads finish
 * before they assert.
 */
package id.ixvavik.meshclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

/** Menjalankan app seperti di perangkat: MainActivity dengan BleService terikat. */
final class AppHost {
    static final String START_URL = "https://meshclient.example/";

    private AppHost() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    /** MainActivity sampai tampil, dengan BleService yang diterimanya saat bindService. */
    static ActivityController<MainActivity> start(Intent intent) {
        bindableBleService();
        // setup() drives the activity through create, start and resume until it is visible; idle
        // then runs the main-looper tasks posted along the way.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    static void bindableBleService() {
        BleService svc = Robolectric.setupService(BleService.class);
        // From here on, any bindService call for BleService receives this service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BleService.class), svc.onBind(null));
    }

    static WebView webView(MainActivity a) {
        // This assumes the WebView is the first child of the content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Tunggu thread latar app (mis. "webclient-sync") selesai. */
    static void join(String threadName) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 30 s for each live thread with that name. It returns at once if none is
            // running, so a thread that has not started yet is not waited for.
            if (threadName.equals(t.getName())) t.join(30_000);
        }
    }

    /** Panggil method @JavascriptInterface seperti halaman web. */
    static Object js(Object bridge, String method, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Methods are matched only by name and argument count; if two overloads share the same
            // count, the first one declared wins.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Server update stand-in di updates.example:443 (hosts file + trust store dari pom). */
    static UpdateServer updateServer(Path folder) throws Exception {
        Path store = Paths.get(System.getProperty("javax.net.ssl.trustStore"));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        // The trust store path and password come from system properties, which must be set or this
        // throws. Port 443 matches the https URLs the app requests.
        return new UpdateServer(folder, 443, UpdateServer.tls(store, pass, SSLContext.getDefault().getProvider()));
    }

    /** Server mengirim isi lain di path ini daripada yang dijanjikan manifest-nya (transfer rusak). */
    static void corrupt(UpdateServer server, String path, String body) {
        // Registers a handler for this path prefix that answers 200 with the given body and exact
        // length. Tests call removeContext on the same path to restore normal serving.
        server.http.createContext(path, ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
