/*
 * Static helpers for storage on Android: they clean file names, copy files, empty the app cache,
 * list storage roots, directories, files and images, tell the media scanner about files, and check
 * or request storage permission. Listing goes through listDirectoryEntries. For an empty path it
 * gathers mount points and known storage locations, mostly through addUniqueDirectory; otherwise
 * it lists one directory through the private FileFilter methods. Permission handling depends on
 * the SDK level: hasStoragePermission decides, and requestStoragePermission may show an
 * ActionDialog whose dismiss listener either requests runtime permissions or opens the all-files
 * access settings. The grant result comes back later through the activity callback, which
 * isStoragePermissionGranted evaluates.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.Settings;

import app.core.AppContext;
import app.core.AppLog;
import app.core.StringIds;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.ui2.ActionDialog;

public abstract class FileHelper
{
    /**
     * The list is quoted inside a character class, so each listed character, including both
     * slashes, matches literally on its own and is stripped by sanitizeFileName.
     */
    private static final Pattern ILLEGAL_FILENAME_CHARS = Pattern.compile("[" + Pattern.quote("\\/:*?\"<>|@#%") + "]");

    // Filters used when listing directories, plain files and image files.
    private static final FileFilter DIRECTORY_FILTER = FileHelper::acceptDirectory;
    private static final FileFilter FILE_FILTER = FileHelper::acceptVisibleFile;
    private static final FileFilter IMAGE_FILTER = FileHelper::acceptImageFile;

    /**
     * Example: " a/b:c?.txt " becomes "abc.txt"; a name made only of stripped characters and
     * spaces becomes the empty string, and a null name throws because the matcher needs a non-null
     * input.
     */
    public static String sanitizeFileName(String fileName)
    {
        // Removes characters that are not wanted in file names and trims the result.
        return ILLEGAL_FILENAME_CHARS.matcher(fileName).replaceAll("").trim();
    }

    public static void clearCacheDirectory()
    {
        // Deletes all files and directories in the cache directory, including the directory itself.
        File cacheDir = AppContext.getInstance().getContext().getCacheDir();
        try {
            // walkFileTree calls visitFile for every entry before postVisitDirectory for its
            // directory, so each directory is already empty when it is deleted, and the cache
            // directory itself is removed last.
            Files.walkFileTree(cacheDir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException
                {
                    // The first exception thrown by either callback ends the whole walk; files
                    // deleted before that stay deleted, and the rest remain.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            AppLog.errorThrowable("FileHelper.clearCacheDirectory: Deleting files in cache directory failed.", e);
        }
    }

    /**
     * Both streams are closed by try-with-resources, and an existing destination is truncated and
     * overwritten. Any exception, such as a missing source or an unwritable destination, becomes
     * an error Message with both file names, the exception class and its text instead of being
     * thrown.
     */
    public static Message copyFile(File source, File destination)
    {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[1024];
            int len;
            // The loop ends when read reports end of stream with -1; each chunk holds at most 1024
            // bytes, and only the bytes actually read are written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            return Message.newSuccess();
        } catch (Exception e) {
            return Message.newError().setText("Error copying file " + source.getName() + " to "
                    + destination.getName() + ". " + e.getClass() + " " + e.getMessage());
        }
    }

    /**
     * Evaluates the arrays of a permission request callback: true only when requestCode matches
     * and both READ and WRITE external storage appear with PERMISSION_GRANTED at their own index.
     * Example: permissions [READ, WRITE] with grantResults [GRANTED, DENIED] gives false.
     * grantResults must be at least as long as permissions.
     */
    public static boolean isStoragePermissionGranted(
            int requestCode, int requestCodeWanted, String[] permissions, int[] grantResults
    ){
        if (requestCode == requestCodeWanted) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        for (int r = 0; r < permissions.length; r++) {
                            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[r])) {
                                if (grantResults[r] == PackageManager.PERMISSION_GRANTED) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static List<File> listDirectories(String path)
    {
        return listDirectoryEntries(path, false);
    }

    /**
     * For a non-empty path the result holds readable, non-hidden subdirectories first and then, if
     * withFiles is set, visible non-directory entries, each group in the order listFiles returns.
     * Errors give an empty or partial list, never null.
     */
    public static List<File> listDirectoryEntries(String path, boolean withFiles)
    {
        // Without a path, the mount points and the known storage directories are listed.
        boolean isRoot = path == null || path.length() == 0;

        final List<File> files = new ArrayList<>();

        if (isRoot) {
            // These recursive calls use a non-empty path, so the readable subdirectories of /mnt
            // and /storage are added directly, without the prefix check applied to the later
            // entries.
            files.addAll(listDirectories("/mnt"));
            files.addAll(listDirectories("/storage"));

            // Each addUniqueDirectory call skips an item whose absolute path starts with an
            // already listed path, so a Downloads folder inside an already listed storage root is
            // not added again.
            addUniqueDirectory(files, Environment.getExternalStorageDirectory());
            addUniqueDirectory(files, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            addUniqueDirectory(files, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
            addUniqueDirectory(files, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            File appFilesDir = AppContext.getInstance().getContext().getExternalFilesDir(null);
            // The app's external files directory is added without the prefix check, so it can
            // appear next to a parent that is already listed.
            if (appFilesDir != null) files.add(appFilesDir);

            // getExternalFilesDirs returns one entry per shared storage volume; null elements are
            // ignored by addUniqueDirectory.
            for (File f : AppContext.getInstance().getContext().getExternalFilesDirs(null)) {
                addUniqueDirectory(files, f);
            }

            // From API 29, each external volume name is upper-cased and tried under two mount
            // roots; these paths are added whether or not they exist, unless an earlier entry
            // covers them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String[] volumes = MediaStore.getExternalVolumeNames(AppContext.getInstance().getContext()).toArray(new String[0]);
                for (String volume : volumes) {
                    volume = volume.toUpperCase(Locale.ROOT);
                    addUniqueDirectory(files, new File("/mnt/media_rw/" + volume));
                    addUniqueDirectory(files, new File("/storage/" + volume));
                }
            }
            // From API 30, the directory of each mounted storage volume is added; a null directory
            // is ignored by addUniqueDirectory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Context context = AppContext.getInstance().getContext();
                StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
                List<StorageVolume> volumes = storageManager.getStorageVolumes();
                for (StorageVolume volume : volumes) {
                    if(volume.getState().equals(Environment.MEDIA_MOUNTED)) {
                        addUniqueDirectory(files, volume.getDirectory());
                    }
                }
            }

        } else {
            try {
                File dir = new File(path);
                // listFiles returns null when the path is not a directory or cannot be read, so
                // each call is checked before its entries are added.
                File[] result = dir.listFiles(DIRECTORY_FILTER);
                if (result != null) {
                    Collections.addAll(files, result);
                }
                if (withFiles) {
                    result = dir.listFiles(FILE_FILTER);
                    if (result != null) {
                        Collections.addAll(files, result);
                    }
                }

            } catch (Exception e) {
                // Only the exception is logged here; if the file listing fails, the directories
                // already collected are still returned.
                AppLog.warnThrowable("FileHelper.getDirectoryList: cannot read sub-directories of '"
                        + path + "'.", e);
            }
        }

        return files;
    }

    /**
     * Only the new item is compared against existing entries, not the reverse, so a parent added
     * after one of its children is listed alongside that child.
     */
    private static void addUniqueDirectory(List<File> files, File item)
    {
        if (item == null) return;

        for (File value : files) {
            if (item.getAbsolutePath().startsWith(value.getAbsolutePath())) {
                // Already covered by a listed directory.
                return;
            }
        }
        files.add(item);
    }

    public static List<File> listImages(String path)
    {
        final List<File> files = new ArrayList<>();
        // Null and "/" are replaced by an empty path, for which listFiles finds no directory, so
        // the result stays empty.
        if (path == null || "/".equals(path)) {
            path = "";
        }
        try {
            File dir = new File(path);
            File[] result = dir.listFiles(IMAGE_FILTER);
            if (result != null) {
                Collections.addAll(files, result);
            }
        } catch (Exception e) {
            AppLog.warnThrowable("FileHelper.getDirectoryList: cannot read sub-directories of '" + path + "'.", e);
        }
        return files;
    }

    /**
     * Rejects anything that is not a directory, the /mnt/obb and /mnt/asec paths
     * (case-insensitive), and hidden or unreadable directories; the last two cases are logged.
     */
    private static boolean acceptDirectory(File pathname)
    {
        if (!pathname.isDirectory()) {
            return false;
        }
        if ("/mnt/obb".equalsIgnoreCase(pathname.getAbsolutePath())) {
            return false;
        }
        if ("/mnt/asec".equalsIgnoreCase(pathname.getAbsolutePath())) {
            return false;
        }
        if (pathname.isHidden()) {
            AppLog.infoTagged("Speedy", "FileHelper.directoryFileFilter: dir '" + pathname.getAbsolutePath() + "' is hidden!");
            return false;
        }
        if (!pathname.canRead()) {
            AppLog.infoTagged("Speedy", "FileHelper.directoryFileFilter: dir '" + pathname.getAbsolutePath() + "' is not readable!");
            return false;
        }
        return true;
    }

    /**
     * Accepts every non-hidden entry that is not a directory; unlike directories, readability is
     * not checked here.
     */
    private static boolean acceptVisibleFile(File pathname)
    {
        if (pathname.isDirectory()) {
            return false;
        }
        if (pathname.isHidden()) {
            AppLog.infoTagged("Speedy", "FileHelper.fileFileFilter: file '" + pathname.getAbsolutePath() + "' is hidden!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts readable, visible, existing non-directories by extension alone: the name is
     * lowercased with the default locale and must end in .jpg, .jpeg, .png or .bmp. File contents
     * are not inspected.
     */
    private static boolean acceptImageFile(File pathname)
    {
        if (pathname.isDirectory()) return false;
        if (pathname.isHidden()) return false;
        if (!pathname.canRead()) return false;
        if (!pathname.exists()) return false;
        String name = pathname.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp");
    }

    /**
     * Called by the media scanner once per scanned path; a null uri means the scan of that path
     * failed, and only such failures are logged.
     */
    private static void logScanResult(String path, Uri uri)
    {
        if (uri == null) {
            AppLog.warnTagged("Speedy", "FileHelper.updateFileInMediaStore: scanning path " + path + " failed!");
        }
    }

    /**
     * Canonical and absolute paths differ when symbolic links are involved, so passing both lets
     * the scanner index the file under each. The null MIME-type argument leaves the type to the
     * scanner. getCanonicalPath can throw an IOException, which is caught and logged like any
     * other failure.
     */
    public static void updateFileInMediaStore(Context context, File android11_notSoProtectedArea)
    {
        // Asks the media scanner to scan the file under its canonical and its absolute path.
        final String[] array;
        try {
            array = new String[]{
                    android11_notSoProtectedArea.getCanonicalPath(),
                    android11_notSoProtectedArea.getAbsolutePath()
            };
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    array, null, FileHelper::logScanResult);

        } catch (Throwable t) {
            AppLog.errorThrowable("FileHelper.updateFileInMediaStore: error.", t);
        }
    }

    /**
     * Below API 23, hasStoragePermission already returns true, so only API 23 and up reach the
     * request branches. A return value of true means a request or dialog was started, not that
     * access was granted.
     */
    public static boolean requestStoragePermission(Activity activity, final int requestCode)
    {
        // Returns false if the storage permission is already granted, true otherwise.
        // The 'requestCode' is a callback identifier to distinguish different permission requests.

        if (hasStoragePermission(activity)) {
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            String content = activity.getString(StringIds.storagePermissionMessage) + "\n"
                    + activity.getString(StringIds.allFilesAccessMessage);
            ActionDialog dialog = new ActionDialog(activity);
            dialog.setMessage(content);
            dialog.setDefaultAction(StringIds.defaultButtonLabel);
            dialog.setNeutralButtonTextRes(StringIds.neutralButtonLabel);
            // The listener runs on every dismissal, but openAllFilesAccessSettings acts only when
            // the dialog's result code is 3.
            dialog.setOnDismissListener((dialogInterface) -> openAllFilesAccessSettings(dialog, activity, (dialogInterface)));
            dialog.show();

        } else if (sdk >= Build.VERSION_CODES.M) {
            // When the system asks for a rationale for either permission, the explanation dialog
            // is shown first and the runtime request is made only after the dialog is dismissed
            // with result code 3.
            if ( activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                 activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActionDialog dialog = new ActionDialog(activity);
                dialog.setMessageRes(StringIds.storagePermissionMessage);
                dialog.showOkButton(true);
                dialog.setDefaultAction(StringIds.defaultButtonLabel);
                dialog.setOnDismissListener((dialogInterface) -> requestStoragePermissions(
                        dialog, activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        requestCode, (dialogInterface)));
                dialog.show();
            } else {
                activity.requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        return true;
    }

    public static boolean hasStoragePermission(Context context)
    {
        // Android 6 to 10: runtime permissions; Android 11 and up: all-files access.

        if (Build.VERSION_CODES.LOLLIPOP_MR1 < Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();

        } else {
            // Before Android 6.0 the permissions were granted at installation time.
            return true;
        }
    }

    private static void requestStoragePermissions(
            ActionDialog dialog, Activity activity, String one, String two,
            final int requestCode, DialogInterface dlg)
    {
        // Any other result code ends the flow without a permission request, so the activity gets
        // no result callback for requestCode.
        if (dialog.getResultCode() == 3) {
            activity.requestPermissions(new String[]{
                    one,
                    two
            }, requestCode);
        }
    }

    private static void openAllFilesAccessSettings(ActionDialog dialog, Activity activity,  DialogInterface dlg)
    {
        // Opens the system settings page for all-files access of this app.
        if (dialog.getResultCode() == 3) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // A package URI with this app's package name opens the settings page for this app
            // rather than a list of all apps.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }
}
