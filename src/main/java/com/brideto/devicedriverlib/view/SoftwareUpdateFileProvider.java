/*
 * A read-only content provider that serves files from the app cache directory, found by the last
 * segment of the URI. openFile and query both decode the URI and join that segment to the
 * canonical cache path. They refuse any result whose canonical path is not inside that folder.
 * openFile then opens the file read-only, while query returns its display name and size. delete,
 * insert and update change nothing, and getAuthority builds the authority from the package name.
 */
package com.brideto.devicedriverlib.view;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import app.core.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides read access to software update files located in the app cache folder.
 */
@SuppressLint("Registered")
public class SoftwareUpdateFileProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public String getType(Uri uri) {
        // Only the .pdf suffix is recognized; every other path is reported as text/plain.
        if (uri.getPath().endsWith(".pdf")) {
            return "application/pdf";
        } else {
            return "text/plain";
        }
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    @Override
    public boolean onCreate() {
        return true;
    }
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.v("Speedy", "ExImportCachedFileProvider called with uri: '" + uri + "'.");
        try {
            final File cacheFolder = getCacheFolder(getContext());

            String decodedUri= Uri.decode(uri.toString()); // Uri must be decoded, it may contain a / encoded as %2F
            final String fileName = Uri.parse(decodedUri).getLastPathSegment(); // The last path segment is the actual file name

            // Decoding turns an encoded slash into a real separator, so the segment cannot hold
            // one; a segment such as ".." resolves to the cache folder's parent and is refused by
            // the check below.
            final File tempFile = new File(cacheFolder.getCanonicalPath(), fileName);

            // Refuse any file outside of the cache folder
            if(!tempFile.getCanonicalPath().startsWith(cacheFolder.getCanonicalPath() + File.separator)){
                Log.e("Speedy", "ExImportCachedFileProvider: refuse URI " + uri);
                throw new FileNotFoundException();
            }

            return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);

        } catch (Exception e) {
            Log.e("Speedy", "ExImportCachedFileProvider: uri '" + uri + "', " + e.getClass().getName() + " " + e.getMessage());
        }
        // Reached only through the catch: the refusal above is also caught, logged a second time
        // and replaced by a new FileNotFoundException here.
        throw new FileNotFoundException();
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor matrixCursor = null;
        File file;
        try {
            file = resolveCacheFile(uri);
        } catch (IOException e) {
            file = null;
        }
        // A missing or refused file gives a null cursor, not an empty one.
        if (file != null && file.exists()) {
            matrixCursor = new MatrixCursor(new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            });
            matrixCursor.addRow(new Object[] {
                    uri.getLastPathSegment(), file.length()
            });
        }
        return matrixCursor;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    private File resolveCacheFile(Uri uri) throws IOException {
        final String cachePath = getCacheFolder(getContext()).getCanonicalPath();
        String decodedUri = Uri.decode(uri.toString());
        final String fileName = Uri.parse(decodedUri).getLastPathSegment();
        // A URI without path segments has no last segment; returning null makes query report no
        // row.
        if (fileName == null) {
            return null;
        }
        final File file = new File(cachePath, fileName);
        // Appending the separator refuses the cache folder itself, for example a segment ".",
        // whose canonical path equals cachePath exactly.
        if (!file.getCanonicalPath().startsWith(cachePath + File.separator)) {
            return null;
        }
        return file;
    }
    public static String getAuthority() {
        return AppContext.getInstance().getContext().getPackageName() + ".devicedriver_lib.softwareupdatefileprovider";
    }

    /**
     * Both lookups resolve against this folder, so a file can be served only if it lies directly
     * in the context cache directory.
     */
    public static File getCacheFolder(Context context) {
        return context.getCacheDir();
    }
}
