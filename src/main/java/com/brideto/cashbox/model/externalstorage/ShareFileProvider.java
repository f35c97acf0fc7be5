/*
 * Exposes files from the app's cache directory to other apps as read-only content. buildUri makes
 * the URI with the package name as authority; query and openFile both decode the URI, keep only
 * its last path segment and look for a file of that name directly in the cache folder, refusing
 * any name whose canonical path leads outside that folder. query returns the name and size of an
 * existing file, openFile opens it for reading, and insert, update and delete change nothing.
 */
package com.brideto.cashbox.model.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.core.AppLog;

import app.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareFileProvider extends ContentProvider {

    public static String getAppPackageName(Context context) {
        // Uses the application context's package name, so every context of the app yields the same
        // authority.
        return context.getApplicationContext().getPackageName();
    }

    public static Uri buildUri(Context context, String externalStoragePath) {
        return Uri.parse("content://" + getAppPackageName(context) + File.separator + externalStoragePath);
    }

    public static File getCacheFolder(Context context) {
        return context.getCacheDir();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Forwards to the Bundle overload; selection, its arguments and sort order are ignored.
        return query(uri, projection, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Context context = getContext();
        if(context == null) {
            AppLog.error("ExImportCachedFileProvider.query: context is null.");
            return null;
        }
        File cacheFolder = getCacheFolder(context);

        // get the full path
        String fileName = Uri.parse(Uri.decode(uri.toString())).getLastPathSegment();
        if(fileName != null && !fileName.isEmpty()) {
            try {
                // Canonical paths resolve links and dot segments; the check below returns null
                // when the file would resolve outside the cache folder.
                File file = new File(cacheFolder.getCanonicalPath(), fileName);
                // check if the URI is valid or attempts to access files outside tmp-folder
                if (!file.getCanonicalPath().startsWith(cacheFolder.getCanonicalPath())) {
                    AppLog.error("ExImportCachedFileProvider.query: refuse URI '" + uri + "'.");
                    return null;
                }

                // A missing file, an IOException or an empty name all end in the null return
                // below.
                if(file.exists()) {
                    MatrixCursor returnCursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                    Object[] data = new Object[]{fileName, file.length()};
                    returnCursor.addRow(data);
                    return returnCursor;
                }
            } catch(IOException e) {
                AppLog.errorThrowable("ExImportCachedFileProvider.query: error querying file '" + uri + "'.", e);
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return Utility.getMimeType(uri);
    }


    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        AppLog.info("ExImportCachedFileProvider.openFile: called with uri '" + uri + "'.");

        Context context = getContext();
        if(context == null) {
            AppLog.error("ExImportCachedFileProvider.openFile: context is null.");
            throw new FileNotFoundException("Provider context is null.");
        }

        try {
            // validate the incoming URI
            File cacheFolder = getCacheFolder(context);

            // get the full path
            String fileName = Uri.parse(Uri.decode(uri.toString())).getLastPathSegment();
            if(fileName == null || fileName.isEmpty()) {
                throw new FileNotFoundException();
            }
            // Same lookup as in query: the decoded last segment is resolved against the cache
            // folder's canonical path.
            File file = new File(cacheFolder.getCanonicalPath(), fileName);

            // check if the URI is valid or attempts to access files outside tmp-folder
            if(!file.getCanonicalPath().startsWith(cacheFolder.getCanonicalPath())) {
                // A refusal throws inside the try; the catch below logs it again and replaces it
                // with a plain FileNotFoundException.
                AppLog.error("ExImportCachedFileProvider.openFile: refuse URI '" + uri + "'.");
                throw new FileNotFoundException();
            }

            // The requested mode is not consulted; the file is always opened read-only and the
            // caller owns the descriptor.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch(Exception ex) {
            AppLog.errorThrowable("ExImportCachedFileProvider.openFile: failed.", ex);
            throw new FileNotFoundException();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Accepts no inserts: returns null and writes nothing, while delete and update likewise
        // report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
