/*
 * Serves one file, the downloaded update package in the app's files/apk folder, to the system
 * installer as read-only content. AppUpdater builds the content URI with uri() and grants read
 * access on the install intent, and openFile maps that URI back to the same file AppUpdater
 * writes. The table methods return null or zero, so the provider exposes no rows.
 */
package id.ixvavik.meshclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provider minimal: hanya menyajikan apk update yang siap (files/apk/update.apk) read-only
 * ke installer sistem, lewat content:// dengan grant baca dari {@link AppUpdater}.
 */
public class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "id.ixvavik.meshclient.apk";
    static final String MIME = "application/vnd.android.package-archive";

    static Uri uri() { return Uri.parse("content://" + AUTHORITY + "/" + AppUpdater.APK_NAME); }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return MIME; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only a URI whose last path segment is the update file name is accepted; any other path
        // fails with FileNotFoundException before the disk is touched.
        if (!AppUpdater.APK_NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        File apk = new File(new File(getContext().getFilesDir(), "apk"), AppUpdater.APK_NAME);
        // The requested mode is ignored, so even a write mode gets a read-only descriptor.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
