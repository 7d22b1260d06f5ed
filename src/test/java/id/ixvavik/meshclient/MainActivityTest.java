/*
 * Robolectric tests of MainActivity as the web client's host. They cover WebView setup, runtime
 * permissions, the BleService it starts and binds, the JavaScript bridges and the polyfill
 * injected at page start. They also cover how page permission requests, links, downloads and Back
 * are handled. Each test launches through AppHost so the service binding exists before the
 * activity is created.
 */
package id.ixvavik.meshclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: WebView di START_URL, izin, BleService jalan + terikat, bridge dan polyfill. */
    @Test public void startsWebViewBridgesAndBleService() throws Exception {
        ActivityController<MainActivity> activity = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
        MainActivity a = activity.get();
        WebView web = AppHost.webView(a);

        assertEquals(AppHost.START_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The user agent ends with the app's version name, the same 1.0.0 the version bridge
        // returns below.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" NusameshApp/1.0.0"));

        ShadowActivity.PermissionsRequest perms = shadowOf(a).getLastRequestedPermission();
        // This checks only that these four are among the requested permissions; others may be
        // requested as well.
        assertTrue(Arrays.asList(perms.requestedPermissions).containsAll(List.of(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));

        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());
        BleService svc = a.getBleService();
        assertNotNull(svc);
        // The start command is delivered by hand, and that call makes the service enter the
        // foreground and post its notification.
        svc.onStartCommand(started, 0, 1);
        assertNotNull(shadowOf(svc).getLastForegroundNotification());

        assertTrue(shadowOf(web).getJavascriptInterface("AndroidBle") instanceof WebBleBridge);
        assertEquals("1.0.0", AppHost.js(shadowOf(web).getJavascriptInterface("NusameshApp"), "version"));

        // Calling onPageStarted directly makes the client evaluate the polyfill script, which must
        // equal the asset file exactly.
        shadowOf(web).getWebViewClient().onPageStarted(web, AppHost.START_URL, null);
        try (InputStream in = a.getAssets().open("web-bluetooth-polyfill.js")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shadowOf(web).getLastEvaluatedJavascript());
        }

        // dibuat ulang (rotasi / proses dipulihkan): WebView baru tetap di halaman app
        MainActivity again = activity.recreate().get();
        // getUrl on the recreated WebView must still report the start URL.
        assertEquals(AppHost.START_URL, AppHost.webView(again).getUrl());
    }

    /** J7: izin halaman hanya untuk origin app, link host lain + download keluar app, Back = history. */
    @Test public void pagePermissionsLinksAndBack() {
        MainActivity a = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        WebView web = AppHost.webView(a);

        FakePermissionRequest own = new FakePermissionRequest("https://meshclient.example");
        FakePermissionRequest other = new FakePermissionRequest("https://evil.example");
        shadowOf(web).getWebChromeClient().onPermissionRequest(own);
        shadowOf(web).getWebChromeClient().onPermissionRequest(other);
        // A camera request is granted for the app's own origin and denied for another origin.
        assertEquals("granted", own.result);
        assertEquals("denied", other.result);

        boolean[] allowed = new boolean[2];
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://meshclient.example", (o, allow, retain) -> allowed[0] = allow);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "http://meshclient.example", (o, allow, retain) -> allowed[1] = allow);
        assertTrue(allowed[0]);
        // Geolocation is allowed for the https origin but refused for the same host over http.
        assertFalse(allowed[1]);

        // Returning false keeps same-host navigation in the WebView. True for another host means
        // the activity handled the link by starting an ACTION_VIEW intent.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                AppHost.request("GET", "https://meshclient.example/chat", true)));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                AppHost.request("GET", "https://other.example/page", true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://other.example/page"), view.getData());

        // A download is likewise handed out of the app as a view intent for the download URL.
        shadowOf(web).getDownloadListener().onDownloadStart(
                "https://meshclient.example/log.txt", "ua", "", "text/plain", 3);
        assertEquals(Uri.parse("https://meshclient.example/log.txt"), shadowOf(a).getNextStartedActivity().getData());

        shadowOf(web).pushEntryToHistory(AppHost.START_URL);
        shadowOf(web).pushEntryToHistory("https://meshclient.example/settings");
        // With two history entries, Back calls goBack once and leaves the activity open.
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
    }

    /**
     * Permission request with a fixed origin that records whether grant or deny was called; result
     * stays null if neither was.
     */
    private static final class FakePermissionRequest extends PermissionRequest {
        private final Uri origin;
        String result;

        FakePermissionRequest(String origin) { this.origin = Uri.parse(origin); }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { result = "granted"; }
        @Override public void deny() { result = "denied"; }
    }
}
