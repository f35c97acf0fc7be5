package com.brideto.cashbox.model.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import app.core.AppLog;

import app.util.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetsFileProvider extends ContentProvider {

    /**
     * The authority is the package name plus a fixed suffix, e.g. package com.example gives
     * com.example.assetsprovider.
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".assetsprovider";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Forwards to the Bundle overload with no query arguments or cancellation signal, so
        // selection and sort order play no part.
        return query(uri, projection, null, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        Context context = getContext();
        if(context == null) {
            AppLog.error("AssetsFileProvider.query: context is null.");
            return null;
        }

        // get the full path
        String fileName = Uri.parse(Uri.decode(uri.toString())).getPath();
        // The whole URI string is decoded before parsing, so escapes such as %20 become plain
        // characters in the asset name; a URI without a path gives no cursor.
        if(fileName == null || fileName.isEmpty()){
            return null;
        }
        if(fileName.startsWith("/")) {
            // AssetManager paths are relative to the assets root, so the leading slash of the URI
            // path is removed.
            fileName = fileName.substring(1);
        }

        AssetManager assetManager = context.getAssets();
        // openFd is used here only to learn the length, and try-with-resources closes the
        // descriptor once the row is built; an IOException, e.g. for a missing asset, ends in
        // null.
        try (
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(fileName)
        ) {
            long size = assetFileDescriptor.getLength();
            // The cursor always has these two columns in this order, whatever projection was asked
            // for, and exactly one row.
            MatrixCursor returnCursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            Object[] data = new Object[]{fileName, size};
            returnCursor.addRow(data);
            return returnCursor;
        } catch (IOException e) {
            AppLog.warnThrowable("AssetsFileProvider.openAssetFile: openFd failed.", e);
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The mime type comes from Utility.getMimeType applied to the URI, not from the asset
        // contents.
        return Utility.getMimeType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("This ContentProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This ContentProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This ContentProvider is read-only");
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AppLog.info("AssetsFileProvider.openAssetFile: called with URI '" + uri.toString() + "'.");

        Context context = getContext();
        if(context == null) {
            AppLog.error("AssetsFileProvider.openAssetFile: context is null.");
            throw new FileNotFoundException();
        }

        // get the full path
        String fileName = Uri.parse(Uri.decode(uri.toString())).getPath();
        if(fileName == null || fileName.isEmpty()){
            AppLog.errorTagged("Speedy", "AssetsFileProvider.openAssetFile: file name is null or empty.");
            throw new FileNotFoundException();
        }

        if(fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }

        try {
            // The mode argument is not consulted; the returned descriptor stays open and belongs
            // to the caller.
            return context.getAssets().openFd(fileName);
        } catch (IOException e) {
            AppLog.warnThrowable("AssetsFileProvider.openAssetFile: openFd failed.", e);
            // Every failure to open, including a missing asset, reaches the caller as
            // FileNotFoundException.
            throw new FileNotFoundException();
        }
    }
}
