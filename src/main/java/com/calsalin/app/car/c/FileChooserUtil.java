/*
 * Builds a chooser for a web page's file input and turns its result into a local path.
 * createChooserIntent names a new photo file inside the camera intent it puts in the chooser. The
 * caller hands that same chooser intent back to getResultPath, which reads the camera's output
 * path from it when the result has no Uri. For content Uris the media DATA column is tried first;
 * otherwise the stream is copied into the cache folder, named by the display name that queryColumn
 * returns.
 */
package com.calsalin.app.car.c;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File picking for a web page's file input: a chooser that offers any file or a new photo, and the
 * local path of what was picked, which the page then uploads.
 */
public class FileChooserUtil {

    /** Folder on external storage for new photos and for copies of picked content. */
    public static String getCacheDirPath() {
        // Example: a storage root of /storage/emulated/0 gives
        // /storage/emulated/0/CarOnline/upload.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "CarOnline" + File.separator + "upload";
    }

    /**
     * A chooser over every app that hands out a file, with the camera offered first. The camera
     * writes its photo to a new file in the cache folder, named in the camera intent inside the
     * chooser, which getResultPath reads back.
     */
    public static Intent createChooserIntent() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // OPENABLE limits the pick to content that can be opened as a stream, which copyToCacheDir
        // reads.
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");

        // The millisecond timestamp gives each chooser its own photo name.
        File photo = new File(getCacheDirPath(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A file Uri is used, so getCameraOutputPath gets a plain path back from getPath.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));

        Intent chooser = Intent.createChooser(pick, "选择文件");
        // EXTRA_INITIAL_INTENTS puts the camera ahead of the apps found for the pick intent. The
        // same chooser object is what getResultPath needs later.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        return chooser;
    }

    /**
     * The path of the picked file: the returned file itself, the file behind a media content Uri,
     * or else a copy of the content in the cache folder. With no Uri returned, the pick was the
     * camera and the path is its output file. Null when nothing can be read.
     */
    public static String getResultPath(Context context, Intent chooserIntent, Intent result) {
        Uri uri = result == null ? null : result.getData();
        // A camera that writes to EXTRA_OUTPUT returns no data Uri, so this branch takes the path
        // named in the chooser.
        if (uri == null) {
            return getCameraOutputPath(chooserIntent);
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            // A path that is missing or unreadable falls through to copying the content.
            if (path != null && new File(path).canRead()) {
                return path;
            }
            return copyToCacheDir(context, uri);
        }
        // Any other scheme has no local path.
        return null;
    }

    private static String getCameraOutputPath(Intent chooserIntent) {
        if (chooserIntent == null) {
            return null;
        }
        Parcelable[] initial = chooserIntent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (initial == null) {
            return null;
        }
        for (Parcelable p : initial) {
            // The camera intent is found by its action, not by its position in the array.
            if (p instanceof Intent && MediaStore.ACTION_IMAGE_CAPTURE.equals(((Intent) p).getAction())) {
                Uri output = ((Intent) p).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                return output == null ? null : output.getPath();
            }
        }
        return null;
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            // Only the one column is asked for. A provider may answer with a null cursor, which
            // gives null.
            cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    // Only the first row is read, since the Uri names a single item.
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // A provider without the column answers with an exception; the caller then copies.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Copies the content into the cache folder under its display name, or a new name without one. */
    private static String copyToCacheDir(Context context, Uri uri) {
        String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.length() == 0) {
            // Without a display name, the file gets "FILE_" followed by the current milliseconds.
            name = "FILE_" + System.currentTimeMillis();
        }
        File dir = new File(getCacheDirPath());
        dir.mkdirs();
        // getName keeps only the last part of the name, so the copy stays in the folder. An
        // existing file of that name is overwritten.
        File target = new File(dir, new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                // A null stream gives null; the finally block still runs.
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The path is returned only after the whole stream has been written.
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whatever the outcome; closing the output writes out anything
            // it still holds.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close errors are ignored, because the result is already decided by then.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
