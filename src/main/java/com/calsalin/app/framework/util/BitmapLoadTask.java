/*
 * Loads a bitmap from a URL on a background thread and hands it to a listener on the UI thread,
 * caching each downloaded image as a PNG file in the app's private files directory. Calling
 * execute with the URL as the first parameter runs doInBackground, which calls loadBitmap.
 * loadBitmap reads the cache file first and downloads only when that fails, saving the download
 * through saveBitmap. onPostExecute then passes the result, which may be null, to deliverResult
 * and the listener.
 */
package com.calsalin.app.framework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;

/**
 *
 * 异步加载一个Bitmap的操作。
 *
 */
public class BitmapLoadTask extends AsyncTask {
    /**
     * Used only to resolve cache file paths through getFileStreamPath.
     */
    Context context;

    public interface BitmapLoadListener {
        public void onBitmapLoaded(Bitmap bitmap);

    }

    /**
     * May be null, in which case the loaded bitmap is dropped.
     */
    BitmapLoadListener listener;

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Bitmap) result);
    }

    public BitmapLoadTask(BitmapLoadListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * 在非UI线程中加载链接中的Bitmap，优先读取本地缓存文件。
     *
     * @param urls 第一个元素为图片链接
     * @return 加载到的Bitmap，失败时为null
     */
    protected Bitmap loadBitmap(String... urls) {
        Bitmap bitmap = null;
        try {
            String url = urls[0];
            // The cache file is named by the URL's hash code as decimal text, which can be
            // negative, so a URL hashing to -42 maps to a file named -42.
            String fileNmae = url.hashCode() + "";
            try {
                bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(
                        fileNmae).getPath());
                // A missing or undecodable cache file makes decodeFile return null, so control
                // falls through to the download below.
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception e) {
                // 读取缓存失败时改为从网络下载
            }
            bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
            if (bitmap != null) {
                // Only a successful decode is cached, so a failed download is tried again on the
                // next load.
                saveBitmap(bitmap, fileNmae);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 在UI线程中把加载好的Bitmap对象传给listener。
     *
     * @param result 加载到的Bitmap
     */
    protected void deliverResult(Bitmap result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.onBitmapLoaded(result);
    }

    /**
     * 保存Bitmap到本地文件
     *
     * @param bitmap 要保存的Bitmap
     * @param fileName
     *            本地文件名
     * @return 是否保存成功
     */
    public boolean saveBitmap(Bitmap bitmap, String fileName) {
        boolean saved = false;
        try {
            // Deleting an existing file first means the new PNG replaces the old cache entry
            // rather than mixing with it.
            File file = context.getFileStreamPath(fileName);
            if (file.exists())
                file.delete();
            FileOutputStream os = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect. The result of compress
            // becomes the return value.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return saved;
    }

}
