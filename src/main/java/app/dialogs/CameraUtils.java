/*
 * Starts the camera to capture a photo into a new MediaStore image row, then shrinks that photo on
 * a background task and hands the resulting path to a caller's callback. startCameraCapture first
 * checks storage and camera permissions and returns Uri.EMPTY while a request is open. Callers
 * route permission results through isCameraPermissionGranted and pass the Uri kept from
 * startCameraCapture to resizeCapturedImage once the camera activity returns. Every permission
 * request this class makes uses request code 100, the code isCameraPermissionGranted checks.
 */
package app.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.brideto.cashbox.samposone.R;

import app.core.AppLog;
import app.devices.printing.BaseAsyncTask;
import app.devices.printing.ContextManager;
import app.ui2.ActionDialog;
import app.ui2.ToastHelper;
import app.util.FileHelper;
import app.util.ImageHelper;
import app.util.Utility;
import org.joda.time.DateTime;

public abstract class CameraUtils {
    /**
     * Returns true only for a result with request code 100 that FileHelper accepts for storage and
     * that contains a granted CAMERA entry. grantResults is read at the same index as permissions,
     * so a denied or absent CAMERA entry gives false.
     */
    public static boolean isCameraPermissionGranted(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 100 && FileHelper.isStoragePermissionGranted(100, requestCode, permissions, grantResults)) {
            for(int i=0;i<permissions.length;i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the Uri of the new image row the camera app is told to write into. It returns
     * Uri.EMPTY when a permission request was started, the insert failed or no camera app exists.
     * The camera result does not carry this Uri, so callers must keep it for resizeCapturedImage.
     */
    public static Uri startCameraCapture(Activity activity, int requestCode) {
        // process take picture action
        if(FileHelper.requestStoragePermission(activity, 100)) {
            // A true result from FileHelper is treated as a pending storage request, so capture
            // stops here and nothing in this class resumes it later.
            return Uri.EMPTY;
        }
        if(requestCameraPermission(activity)) {
            return Uri.EMPTY;
        }

        Uri newFileUri = null;
        try {
            ContentResolver mediaContentResolver = activity.getApplicationContext().getContentResolver();
            // The row is created before the camera starts so that EXTRA_OUTPUT can point the
            // camera app at an existing MediaStore entry.
            newFileUri = mediaContentResolver.insert(getImageCollectionUri(), createImageValues());
            if (newFileUri == null) {
                // A null Uri is turned into an exception so the generic handler below logs it and
                // shows the error toast.
                throw new Exception("Content provider returned null for createdImageFileUri.");
            }
            // start camera application
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, newFileUri);
            activity.startActivityForResult(cameraIntent, requestCode);
            return newFileUri;
        } catch (ActivityNotFoundException ex) {
            // Deletes the row just inserted, so no blank image entry stays behind when no app
            // handles ACTION_IMAGE_CAPTURE. Control then falls through to the final Uri.EMPTY.
            activity.getApplicationContext().getContentResolver().delete(newFileUri, null, null);
            ToastHelper.showMessage(activity, R.string.txt_cameraAppMissing);
        } catch (Exception ex) {
            AppLog.errorWithThrowable("Speedy", "ProductsActivity.onMenuClick_takeImage: Error inserting image file.", ex);
            ToastHelper.showMessage(activity, R.string.lbl_error);
            return Uri.EMPTY;
        }
        return Uri.EMPTY;
    }

    /**
     * Android 10 (Q) and later address the primary external volume by name; older releases use the
     * fixed EXTERNAL_CONTENT_URI.
     */
    private static Uri getImageCollectionUri() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        else {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
    }

    private static ContentValues createImageValues() {
        ContentValues values = new ContentValues();
        // Display name and title are "IMG_" plus the current time in the utility's file date
        // format. No extension is added here, and the MIME type marks the row as JPEG.
        String filenamePrefix = "IMG_" + Utility.formatDateTime(DateTime.now(), Utility.FILE_DATE_TIME_UNDERSCORE_FORMAT);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filenamePrefix);
        values.put(MediaStore.Images.Media.TITLE, filenamePrefix);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return values;
    }

    /**
     * Looks up the file path behind the captured image Uri, then rewrites that file at a 200 by
     * 200 bound on a background task. The callback gets the path on success or an empty string on
     * failure; lookup errors only show a toast and never reach the callback.
     */
    public static void resizeCapturedImage(final Context context, Uri imageUri, final ResultCallback callback) {
        // Uri.EMPTY is the sentinel that startCameraCapture returns when no capture was started,
        // and it is compared here by identity.
        if (imageUri == Uri.EMPTY) {
            ToastHelper.showMessage(context, R.string.lbl_error);
            AppLog.errorTagged("Speedy", "ProductsActivity.onActivityResult: Can't process camera activity result, requestCode==REQUESTCODE_TAKE_IMAGE, but createdImageFileUri is null.");
            return;
        }

        try {
            // The DATA column holds a file system path; the resize task works on that path rather
            // than on the content Uri.
            String[] projection = { MediaStore.Files.FileColumns.DATA };
            String filename;
            try (Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null)) {
                if (cursor == null) {
                    throw new Exception("Content provider for " + imageUri + " not available.");
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                filename = cursor.getString(columnIndex);
            }

            // resize in thread
            BaseAsyncTask task = new ImageResizeTask(filename, 200, 200);
            // The cancelled flag is passed along, and the task result is cast to String because
            // compute returns either the path or "".
            task.addCallback((cancelled, result) -> invokeCallback(callback, cancelled, (String) result));
            task.execute();
        } catch (Exception ex) {
            ToastHelper.showMessageText(context, ex.getClass() + " " + ex.getMessage());
            AppLog.errorWithThrowable("Speedy", "ProductsActivity.onActivityResult: Error getting image file details.", ex);
        }
    }

    public interface ResultCallback {
        void onResult(String imageFilename);
    }

    /**
     * Below Android 6.0 (M) permissions are granted at install, so a runtime check is made only on
     * M and later.
     */
    public static boolean hasCameraPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private static void invokeCallback(ResultCallback callback, boolean cancelled, String s) {
        callback.onResult(s);
    }

    /**
     * Loads the image through ImageHelper within the given width and height bounds and saves the
     * bitmap back as JPEG over the same file, so the path stays the same.
     */
    private static class ImageResizeTask extends BaseAsyncTask {
        private final String path;
        private final int maxWidth;
        private final int maxHeight;

        private ImageResizeTask(String path, int maxWidth, int maxHeight) {
            super();
            this.path = path;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        /**
         * Returns path only when a bitmap was loaded and saved back successfully; a null bitmap, a
         * failed save or any exception gives "".
         */
        @Override
        protected String compute() {
            Bitmap bitmap;
            try {
                bitmap = ImageHelper.loadImageWithCache(ContextManager.getApplicationContext(), path, maxWidth, maxHeight, false);
                if(bitmap != null && ImageHelper.saveBitmapAsJpeg(bitmap, path)) {
                    return path;
                }
            }
            catch(Exception ex) {
                AppLog.errorWithThrowable("Speedy", "ImageResizeThread: Error resizing image.", ex);
            }
            return "";
        }
    }

    /**
     * Runs when the rationale dialog is dismissed, and asks for the permission only when the
     * dialog's result code is 3; any other dismissal requests nothing.
     */
    private static void requestCameraPermissionFromDialog(ActionDialog actionDialog, final Activity activity, final String permission, DialogInterface dialog) {
        if(actionDialog.getResultCode() == 3) {
            activity.requestPermissions(new String[]{permission}, 100);
        }
    }

    /**
     * Returns false when camera permission is already held and true otherwise, which tells the
     * caller to stop and wait. On M and later it either shows a rationale dialog first or requests
     * directly with code 100. Below M, hasCameraPermission is already true, so the method never
     * passes the first check.
     */
    public static boolean requestCameraPermission(final Activity activity) {
        if(hasCameraPermission(activity)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                final ActionDialog actionDialog = new ActionDialog(activity);
                actionDialog.setMessageRes(R.string.txt_cameraPermissionRationale);
                actionDialog.showOkButton(true);
                actionDialog.setActionButtonTextRes(R.string.lbl_OK);
                // The actual request is made from the dismiss listener rather than a button click,
                // after the result code has been checked.
                actionDialog.setOnDismissListener(dialog -> CameraUtils.requestCameraPermissionFromDialog(actionDialog, activity, Manifest.permission.CAMERA, dialog));
                actionDialog.show();
            }
            else {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        }

        return true;
    }
}
