/*
 * Gathers file helpers. A lazily built instance, tied to the application Context, finds or creates
 * app directories named after the app label. Static helpers copy, move and delete files, resolve
 * paths and display names from content URIs, classify names by extension, and write or downscale
 * images as JPEG. The directory getters return null instead of throwing when a directory cannot be
 * created.
 */
package com.alsavex.common.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.alsavex.common.library.content.uri.UriPathResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class FileUtils {
    private Context context;
    private String appLabel;

    private static FileUtils instance;
    public static synchronized FileUtils getInstance(Context context) {
        if(instance == null) {
            // The instance is built from Analytics.getContext() on the first call and shared
            // afterwards; synchronized so concurrent first calls create only one.
            instance = new FileUtils(Analytics.getContext());
        }

        return instance;
    }

    private FileUtils(Context context) {
        this.context = context.getApplicationContext();
        // Reads the app's label string resource once; it names the folder used by the directory
        // getters.
        appLabel = this.context.getString(this.context.getApplicationInfo().labelRes);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // try-with-resources closes both channels even when the transfer throws, and opening dst
        // with FileOutputStream truncates any existing file there.
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            if (inChannel == null || outChannel == null) {
                throw new IOException();
            }
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public static void moveFile(File src, File dst) throws IOException {
        // The copy finishes before the source is deleted; if the delete fails, the copy at dst
        // stays and an IOException is thrown.
        copyFile(src, dst);
        if (!src.delete()) {
            Log2.error("FileUtils", "moveFileSlow: Cannot delete source file. src: " + src + ", dst: " + dst);
            throw new IOException();
        }
    }

    public String getPrivateDirectory(String name, int mode) {
        return context.getDir(name, mode).getAbsolutePath();
    }

    public String getCameraDirectory() {
        return getPublicDirectory(Environment.DIRECTORY_DCIM);
    }

    public String getPublicDirectory(String type) {
        String dirPath = null;
        // Returns null when external storage is not mounted, so callers must handle a null path.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // Example: label MyApp with type DCIM gives the public DCIM folder plus /MyApp.
            File dir = new File(Environment.getExternalStoragePublicDirectory(type), appLabel);
            if (!dir.exists()) {
                if (dir.mkdirs()) {
                    dirPath = dir.getAbsolutePath();
                } else {
                    Log2.debug("FileUtils", "failed to create directory");
                }
            } else {
                dirPath = dir.getAbsolutePath();
            }
        }

        return dirPath;
    }

    public String getAppExternalDirectory(String mediaType) {
        // mediaType may contain slashes, so nested folders are created in one mkdirs call; null is
        // returned if that fails.
        File dir = new File(Environment.getExternalStorageDirectory(), appLabel + "/" + mediaType);
        String dirPath = null;
        if(!dir.exists()) {
            if(dir.mkdirs()) {
                dirPath = dir.getAbsolutePath();
            } else {
                Log2.warn("FileUtils", "failed to create directory");
            }
        } else {
            dirPath = dir.getAbsolutePath();
        }

        return dirPath;
    }

    public static String getFileName(String fullPath) {
        return new File(fullPath).getName();
    }

    public static String joinPath(String path, String filename) {
        return new File(new File(path), filename).getPath();
    }

    private static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory; failed deletes are ignored.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public static void deletePath(String fullPath) {
        deleteRecursive(new File(fullPath));
    }

    /**
     * Empties the directory but keeps it; a path that is not a directory is left untouched.
     */
    public static void clearDirectory(String fullPath) {
        File dir = new File(fullPath);
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursive(child);
            }
        }
    }

    public static String getPathFromUri(Uri contentUri) {
        Context context = Analytics.getContext();
        String path;
        try {
            // A resolver exception yields null, while a null result falls back to the URI's own
            // path component.
            path = UriPathResolver.resolve(context, contentUri);
            if (path != null) {
                return path;
            }
        } catch (Exception e) {
            Log2.exception("FileUtils", "getPath error: " + contentUri, e);
            return null;
        }

        path = contentUri.getPath();
        return path;
    }

    public static String getFileNameFromUri(Uri uri) {
        Context context = Analytics.getContext();
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        // Queries only the display-name column and reads the first row; the cursor is closed in
        // finally whether or not the read succeeds.
        Cursor returnCursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            returnCursor.moveToFirst();
            return returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        } finally {
            returnCursor.close();
        }
    }

    public static String getFileExtension(String fileName) {
        // Example: "Clip.MP4" gives "mp4"; a name without a dot gives the whole name lowercased,
        // since lastIndexOf returns -1.
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
    }


    public static boolean isVideoFile(String fileName) {
        String[] videoExtensions = {"mp4", "3gp", "webm", "mkv"};
        return hasExtension(fileName, videoExtensions);
    }

    public static boolean isImageFile(String fileName) {
        String[] imageExtensions = {"jpg", "jpeg", "png", "bmp", "gif", "webp"};
        return hasExtension(fileName, imageExtensions);
    }

    private static boolean hasExtension(String fileName, String[] extensions) {
        boolean isValid = false;
        for (String s : extensions) {
            // The comparison ignores case, so "PHOTO.JPG" counts as an image.
            if (getFileExtension(fileName).equalsIgnoreCase(s)) {
                isValid = true;
                break;
            }
        }

        return isValid;
    }

    public static File saveBitmapAsJpeg(Bitmap bitmap, String path) {
        File file = new File(path);
        // An existing file is deleted first so the new JPEG replaces it.
        if (file.exists()) {
            file.delete();
            file = new File(path);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; any exception while writing makes the
            // method return null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    public static boolean downscaleImage(String filePath, String downscaledFilePath, int maxSize) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // decoded, so this first decode returns no bitmap.
        bmOptions.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
        // Determine how much to scale down the image
        BitmapFactory.Options resampleOptions = new BitmapFactory.Options();
        // The longer side sets the sample size. Example: height 4000, width 3000 and maxSize 1000
        // give 4000/1000 = 4. A longer side below maxSize gives 1, and integer division rounds
        // down, so 1999 gives 1.
        if (bmOptions.outHeight > bmOptions.outWidth) {
            resampleOptions.inSampleSize = bmOptions.outHeight < maxSize ? 1 : bmOptions.outHeight / maxSize;
        } else {
            resampleOptions.inSampleSize = bmOptions.outWidth < maxSize ? 1 : bmOptions.outWidth / maxSize;
        }
        bitmap = BitmapFactory.decodeFile(filePath, resampleOptions);
        boolean result = false;
        // Returns true only when the second decode produced a bitmap and the JPEG was written.
        if (bitmap != null) {
            if (saveBitmapAsJpeg(bitmap, downscaledFilePath) != null) {
                result = true;
            }
        }
        return result;
    }
}
