/*
 * Robolectric tests of the update path. In the first test a local server serves a package file,
 * the app checks and downloads it, and the test follows the notification and install intents. The
 * second test drives AppUpdater directly to cover a corrupted transfer, a missing install
 * permission, an unchanged version and an already installed version.
 */
package id.ixvavik.meshclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After public void stopServer() {
        if (server != null) server.close();
    }

    /** J6: APK baru di server → cek 5 s setelah start → notifikasi "Pasang" → installer sistem. */
    @Test public void offersAndInstallsNewerApk() throws Exception {
        // These bytes are kept so they can be compared with what the installer later reads through
        // the content URI.
        byte[] apk = serveApk("2-1.1.0.apk");
        server = AppHost.updateServer(tmp.getRoot().toPath());
        MainActivity a = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        // Advancing virtual time lets the check scheduled after launch start; join then waits for
        // its download thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.join("apk-update");

        JSONObject state = new JSONObject((String) AppHost.js(nusameshApp(a), "updateState"));
        assertEquals("1.0.0", state.getString("current"));
        assertEquals("1.1.0", state.getString("available"));
        assertEquals("1.1.0", state.getString("ready"));

        Notification.Action pasang = null;
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Keeps the notification whose first action is titled Pasang and skips the rest.
            if (n.actions != null && "Pasang".contentEquals(n.actions[0].title)) pasang = n.actions[0];
        }
        assertNotNull(pasang);
        Intent open = shadowOf(pasang.actionIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("install_update", false));

        // Allowing installs first makes the relaunch produce the installer intent instead of the
        // settings screen.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Relaunching with the notification's saved intent reproduces the user's tap.
        MainActivity b = AppHost.launch(open);
        Intent install = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the data URI goes through ApkProvider, so identical bytes show it serves exactly
        // the verified download.
        try (InputStream in = b.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    /** APK rusak → tidak siap; belum diizinkan → layar setting; versi sama/terpasang → tidak ada update. */
    @Test public void installsOnlyVerifiedNewerApkWhenAllowed() throws Exception {
        Path apk = tmp.getRoot().toPath().resolve("apk/2-1.1.0.apk");
        serveApk("2-1.1.0.apk");
        server = AppHost.updateServer(tmp.getRoot().toPath());
        MainActivity a = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        // Clears the activities started during launch so later checks see only intents from this
        // test.
        shadowOf(a).clearNextStartedActivities();
        AppUpdater updater = new AppUpdater(a);

        // Every file under /apk/ now returns other bytes, so the hash check fails while the
        // manifest still advertises the new version.
        AppHost.corrupt(server, "/apk/", "bukan apk ini");
        updater.checkBlocking();
        assertEquals("1.1.0", updater.availableVersion());
        assertNull(updater.readyVersion());
        updater.installNow(a);
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the override removed, the real file is served, the hash matches and the package
        // becomes ready.
        server.http.removeContext("/apk/");
        updater.checkBlocking();
        assertEquals("1.1.0", updater.readyVersion());
        AppHost.js(nusameshApp(a), "installUpdate");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:id.ixvavik.meshclient"), settings.getData());

        // After the rename the manifest no longer offers a newer version, so availableVersion
        // becomes null while the earlier files stay on disk.
        Files.move(apk, apk.resolveSibling("1-1.0.0.apk"));
        AppUpdater again = new AppUpdater(a);
        again.checkBlocking();
        assertNull(again.availableVersion());

        PackageInfo installed = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
        // Raising the installed versionCode to 2 means the stored code is no longer greater, so
        // readyVersion returns null even though both files remain.
        installed.setLongVersionCode(2);
        assertNull(again.readyVersion());
    }

    private byte[] serveApk(String name) throws Exception {
        // The content only needs to differ per name, because the check compares bytes and hashes,
        // not package structure.
        byte[] bytes = ("PK apk " + name).getBytes(StandardCharsets.UTF_8);
        Path f = tmp.getRoot().toPath().resolve("apk").resolve(name);
        Files.createDirectories(f.getParent());
        Files.write(f, bytes);
        return bytes;
    }

    private static Object nusameshApp(MainActivity a) {
        return shadowOf(AppHost.webView(a)).getJavascriptInterface("NusameshApp");
    }
}
