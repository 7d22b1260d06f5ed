/*
 * Checks a remote manifest for a newer package, downloads and hash-checks it into files/apk, then
 * offers it through a notification whose tap reopens MainActivity with an install_update extra.
 * checkBlocking blocks on network reads. readyVersion reads the result back from disk, so
 * readiness survives a restart and a new AppUpdater instance. installNow and installIfReady both
 * depend on readyVersion, and the installer they launch reads the file through ApkProvider. The
 * shared state is the file pair update.apk plus update.json, where the JSON is written only after
 * a complete, verified package.
 */
package id.ixvavik.meshclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * auto-update apk. cek manifest apk di server; versionCode lebih baru → download apk,
 * verifikasi sha256, simpan di files/apk (update.apk + update.json = siap pasang),
 * lalu tawarkan lewat notifikasi dengan tombol "Pasang".
 * error apapun → dicatat ke log, state lama tetap dipakai.
 */
final class AppUpdater {

    private static final String FILE_URL     = "https://updates.example/apk/";
    private static final String MANIFEST_URL = "https://updates.example/api/apk/manifest";
    private static final String TAG          = "AppUpdater";
    private static final String CH_UPDATE    = "nusamesh_update";
    private static final int    NOTIF_ID     = 1002;
    static final String APK_NAME             = "update.apk";

    private final Activity activity;
    private final File     dir;                // files/apk
    /**
     * Written by checkBlocking and read by availableVersion, possibly on different threads, hence
     * volatile. It is null before any check and after a comparison finds nothing newer; a failure
     * later in the check leaves it as set.
     */
    private volatile String available;        // versi lebih baru yang terakhir dilihat cek

    AppUpdater(Activity activity) {
        this.activity = activity;
        this.dir      = new File(activity.getFilesDir(), "apk");
    }

    /** cek blocking: manifest → download + verify apk baru → notif "Pasang". */
    void checkBlocking() {
        try {
            JSONObject m = new JSONObject(new String(WebClientStore.get(MANIFEST_URL), "UTF-8"));
            long code = m.getLong("versionCode");
            // Example: manifest versionCode 2 against installed 1 continues. Against installed 2
            // it clears available and stops, leaving any earlier files on disk.
            if (code <= WebClientStore.appCode(activity)) { available = null; return; }     // udah paling baru
            String name = m.getString("versionName");
            available = name;
            // When the ready files already hold this version name the download is skipped, so
            // repeated checks fetch only the manifest.
            if (name.equals(readyVersion())) return;                       // udah di-download + verified

            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File meta = new File(dir, "update.json");
            //noinspection ResultOfMethodCallIgnored
            meta.delete();                                                 // apk lama ga siap lagi
            byte[] apk = WebClientStore.get(FILE_URL + m.getString("file"));
            // The manifest field h must equal the package digest, compared ignoring case. On
            // mismatch nothing is written and available keeps the new name, so the version shows
            // as available but not ready.
            if (!m.getString("h").equalsIgnoreCase(WebClientStore.sha256(apk))) throw new IOException("hash mismatch");
            try (OutputStream out = new FileOutputStream(new File(dir, APK_NAME))) { out.write(apk); }
            // meta ditulis terakhir: cuma ada kl apk-nya lengkap dan valid
            try (OutputStream out = new FileOutputStream(meta)) {
                out.write(new JSONObject().put("versionCode", code).put("versionName", name)
                        .toString().getBytes("UTF-8"));
            }
            Log.i(TAG, "apk " + name + " siap dipasang");
            notifyReady(name);
        } catch (Exception e) {
            // Network, JSON and hash failures alike are only logged here.
            Log.w(TAG, "update check skipped: " + e.getMessage());
        }
    }

    /** versi apk yang sudah di-download + verified dan lebih baru dari yang terpasang, atau null. */
    String readyVersion() {
        try {
            File meta = new File(dir, "update.json");
            // Both files must exist; metadata without the package does not count as ready.
            if (!meta.isFile() || !new File(dir, APK_NAME).isFile()) return null;
            JSONObject m = new JSONObject(new String(WebClientStore.readFile(meta), "UTF-8"));
            // The stored code is compared with the installed one on every call, so a package goes
            // stale once that version is installed: stored 2 with installed 2 gives null.
            return m.getLong("versionCode") > WebClientStore.appCode(activity) ? m.getString("versionName") : null;
        } catch (Exception e) { return null; }
    }

    String availableVersion() { return available; }

    String currentVersion() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : "0";
    }

    /** boleh minta pasang paket (Android 8+: izin "instal aplikasi tak dikenal"). */
    boolean canInstall() {
        // Before Android 8 no per-app permission is needed, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    void installIfReady() {
        if (readyVersion() != null) installNow(activity);
    }

    /** buka installer sistem untuk apk yang siap; belum diizinkan → layar setting izinnya. */
    void installNow(Activity a) {
        if (readyVersion() == null) return;
        try {
            if (canInstall()) {
                a.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(ApkProvider.uri(), ApkProvider.MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else {
                // Without the permission, this opens the settings screen for this package; the
                // files stay ready for a later attempt.
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
            }
        } catch (Exception e) {
            Log.w(TAG, "install: " + e.getMessage());
        }
    }

    // ==========================================================
    private void notifyReady(String name) {
        Context ctx = activity.getApplicationContext();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                    CH_UPDATE, "Update Aplikasi", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(ctx, CH_UPDATE);
        } else {
            b = new Notification.Builder(ctx);
        }
        // The notification does not install directly: it brings the existing MainActivity forward
        // with the install_update extra, and the activity turns that extra into an install
        // request.
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("install_update", true)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The body and the action share one PendingIntent. FLAG_UPDATE_CURRENT refreshes the
        // extras of an earlier one with request code 1, and FLAG_IMMUTABLE stops other apps from
        // altering it.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = b.setContentTitle("Update Nusamesh " + name)
                .setContentText("Versi baru siap dipasang")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.mipmap.ic_launcher_foreground), "Pasang", pi).build())
                .build();
        // With a fixed id, a newer ready version replaces the earlier notification instead of
        // stacking beside it.
        nm.notify(NOTIF_ID, n);
    }

    private PackageInfo packageInfo() {
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); }
        catch (Exception e) { return null; }
    }
}
