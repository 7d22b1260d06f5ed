/*
 * Serves the web client's files either from a downloaded tree under files/webclient/cur or from
 * the web assets bundled in the APK, and updates that tree in the background. open() reads from
 * cur while useCur is set and the file exists there, and otherwise falls back to the asset.
 * syncBlocking() fetches the server manifest and builds a complete new tree in next: it copies
 * files whose hash is unchanged from the current source and downloads the rest, checking every
 * file against its SHA-256. It then swaps next into cur by renames. A cur tree counts as valid
 * only while its apk_code matches the installed version code, so installing a different APK falls
 * back to the bundle until the next sync.
 */
package id.ixvavik.meshclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * updater web client. web di-bundle di apk (assets/web),
 * update di belakang layar: cek manifest di server, file yang hash-nya beda (atau baru)
 * di-download aja, dengan verifikasi sha256. folder files/webclient/cur = webclient terakhir yg valid
 * (next/old = staging swap). apk tetap sama, web-nya yg terbaru.
 * kl server mati / device offline, yg dipakai ya bundle bawaan apk, no message.
 */

final class WebClientStore {

    private static final String FILE_URL     = "https://updates.example/webclient/";
    private static final String MANIFEST_URL = "https://updates.example/api/webclient/manifest";
    private static final String TAG          = "WebClientStore";

    private final Context ctx;
    private final File    base;            // files/webclient
    private final File    cur;             // serving tree (kl valid)
    /**
     * Volatile so readers on other threads see the swap; it is cleared during the renames so
     * open() falls back to the bundled assets.
     */
    private volatile boolean useCur;
    private volatile String  version = "";
    /**
     * Guarded by synchronized(this) so that only one sync runs at a time.
     */
    private boolean running = false;

    WebClientStore(Context c) {
        ctx    = c.getApplicationContext();
        base   = new File(ctx.getFilesDir(), "webclient");
        cur    = new File(base, "cur");
        useCur = curIsValid();
        // The version becomes an empty string if the chosen manifest cannot be read or has no
        // version key.
        version = useCur ? readVersion(new File(cur, "manifest.json")) : bundledVersion();
        Log.i(TAG, "web client " + (useCur ? "downloaded" : "bundled") + " " + shortVer(version));
    }

    /** stream file web (urlpath relatif no slash): cur kl valid kl ga ya bundle bawaan apk. */
    InputStream open(String urlPath) throws IOException {
        if (useCur) {
            File f = new File(cur, urlPath);
            if (f.isFile()) return new FileInputStream(f);
        }
        // Also reached when cur is valid but lacks the requested path.
        return ctx.getAssets().open("web/" + urlPath);
    }

    /** versi web yang lagi dipakai. */
    String version() { return version; }

    /** sync blocking: cek manifest, file berubah di-download+verify, ganti via rename.
     *  error apapun → serving lama tetap dipakai. */
    void syncBlocking() {
        synchronized (this) {
            // A concurrent caller returns at once instead of waiting for the running sync.
            if (running) return;
            running = true;
        }
        try {
            JSONObject m = new JSONObject(new String(get(MANIFEST_URL), "UTF-8"));
            String v = m.getString("version");
            // Only the version string is compared, so a matching version skips all file checks.
            if (v.equals(version)) return;                      // udah paling baru

            // Hashes come from the tree currently being served, so an unchanged file can be copied
            // locally instead of downloaded.
            Map<String, String> have = hashes(useCur
                    ? readFile(new File(cur, "manifest.json"))
                    : readAsset("web/manifest.json"));
            File next = new File(base, "next");
            // Clears any partial tree left by an earlier sync that was interrupted.
            deleteTree(next);
            JSONArray files = m.getJSONArray("files");
            int got = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                String p = f.getString("p"), h = f.getString("h");
                // Rejects entry paths containing "..", which keeps every written file inside next.
                if (p.contains("..")) throw new IOException("bad path " + p);
                File dst = new File(next, p);
                //noinspection ResultOfMethodCallIgnored
                dst.getParentFile().mkdirs();
                byte[] data;
                // For a path missing from the old manifest, have.get returns null and the equals
                // check fails, so the file is downloaded.
                if (h.equals(have.get(p))) {
                    // ga berubah: copy dari serving lama (pake open(), bundle/cur, ga download)
                    try (InputStream in = open(p)) { data = readAll(in); }
                } else {
                    data = get(FILE_URL + p);                   // baru/berubah: download
                    // Counts only downloads and is used just for the log line.
                    got++;
                }
                // Also applies to copied files, so a corrupted local copy aborts the whole sync
                // and leaves cur untouched.
                if (!h.equals(sha256(data))) throw new IOException("hash mismatch " + p);
                try (OutputStream out = new FileOutputStream(dst)) { out.write(data); }
            }
            // Stores the new manifest so the constructor and later syncs can read the version and
            // per-file hashes from cur.
            try (OutputStream out = new FileOutputStream(new File(next, "manifest.json"))) {
                out.write(m.toString().getBytes("UTF-8"));
            }
            // Ties this tree to the running APK's version code, which curIsValid checks.
            try (OutputStream out = new FileOutputStream(new File(next, "apk_code"))) {
                out.write(String.valueOf(appCode(ctx)).getBytes("UTF-8"));
            }
            // swap: cur → old, next → cur
            File old = new File(base, "old");
            deleteTree(old);
            useCur = false;                                     // open() turun ke bundle selagi swap
            // On the first sync cur does not exist yet, so there is nothing to move aside.
            if (cur.exists() && !cur.renameTo(old)) throw new IOException("rename cur failed");
            if (!next.renameTo(cur))                throw new IOException("rename next failed");
            // The previous tree is dropped only after next has become cur.
            deleteTree(old);
            useCur  = true;
            version = v;
            Log.i(TAG, "web client updated to " + shortVer(v) + " (" + got + " files downloaded)");
        } catch (Exception e) {
            // silent: no message ke user. bundle aman.
            Log.w(TAG, "sync skipped: " + e.getMessage());
            // Recomputed because a failure between the two renames can leave cur missing, in which
            // case open() serves the bundle.
            useCur = curIsValid();                              // serve serving lama kl swap keburu putus di tengah
        } finally {
            synchronized (this) { running = false; }
        }
    }

    // ==========================================================
    private boolean curIsValid() {
        try {
            File code = new File(cur, "apk_code");
            // All three files must exist, and the trimmed apk_code must equal the current version
            // code, for example "42" against 42.
            return new File(cur, "manifest.json").isFile()
                && new File(cur, "index.html").isFile()
                && code.isFile()
                && new String(readFile(code), "UTF-8").trim().equals(String.valueOf(appCode(ctx)));
        } catch (Exception e) { return false; }
    }

    private String bundledVersion() {
        // Falls back to an empty string if the asset is missing or malformed.
        try { return new JSONObject(new String(readAsset("web/manifest.json"), "UTF-8")).getString("version"); }
        catch (Exception e) { return ""; }
    }

    private static String readVersion(File manifest) {
        try { return new JSONObject(new String(readFile(manifest), "UTF-8")).getString("version"); }
        catch (Exception e) { return ""; }
    }

    /** path → hash dari manifest json */
    private static Map<String, String> hashes(byte[] manifest) {
        // An unreadable manifest leaves the map empty or partial, so the missing entries are
        // downloaded rather than copied.
        Map<String, String> map = new HashMap<>();
        try {
            JSONArray files = new JSONObject(new String(manifest, "UTF-8")).getJSONArray("files");
            for (int i = 0; i < files.length(); i++)
                map.put(files.getJSONObject(i).getString("p"), files.getJSONObject(i).getString("h"));
        } catch (Exception ignore) {}
        return map;
    }

    @SuppressWarnings("deprecation")
    static long appCode(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From Android P onward the long version code is used; older releases use the int
            // field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) { return 0; }
    }

    // --- helpers ---

    static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Connect timeout of 8 seconds and read timeout of 20 seconds; caching is disabled so each
        // manifest fetch reaches the server.
        c.setConnectTimeout(8000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        try {
            // Any status other than 200, including redirects that are not followed, becomes an
            // IOException.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
            try (InputStream in = c.getInputStream()) { return readAll(in); }
        } finally {
            c.disconnect();
        }
    }

    private byte[] readAsset(String asset) throws IOException {
        try (InputStream in = ctx.getAssets().open(asset)) { return readAll(in); }
    }

    static byte[] readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) { return readAll(in); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Reads until end of stream in 16 KiB chunks and keeps the whole body in memory.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String sha256(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            // Produces 64 lowercase hex characters, the form compared against each manifest "h"
            // value.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private static void deleteTree(File f) {
        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // directory that is not empty.
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    private static String shortVer(String v) {
        // Keeps the first 10 characters for logs; shorter strings are returned whole and null
        // becomes "null".
        return v != null && v.length() >= 10 ? v.substring(0, 10) : String.valueOf(v);
    }
}
