/*
 * Maps images to files in three cache folders under the app cache directory and moves them between
 * disk and memory. The constructor creates the plain, background-icon and HD folders.
 * fetchFromServer picks one folder from the background flag and the HD flag, and downloads only
 * when the file is missing. getLocalCacheFile searches all three folders, and fetchFromLocal
 * decodes the file it finds into a bitmap that is stored on the image and registered through
 * Image.put.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.Image;

import java.io.File;

public class ImageFetcher {

    private static final String TAG = "ImageFetcher";

    public static final String HD_CACHE_DIR = "hd_cache";

    public static final String BG_CACHE_DIR = "hd_icons";

    /**
     * Plain, non-HD images are stored directly in the app cache root, beside the two subfolders.
     */
    public final File mCacheDir;

    public final File mBackGroundIconDir;

    public final File mHDCacheDir;

    private ImageDecoder mDecoder;

    /**
     * Only a SecurityException is caught and logged; if mkdirs simply fails, later lookups in that
     * folder find no files.
     */
    public ImageFetcher(Context context) {
        mCacheDir = context.getCacheDir();
        if (!mCacheDir.exists()) {
            try {
                mCacheDir.mkdirs();
            } catch (SecurityException e) {
                Log.e(TAG, "Error creating cache folder" + e.toString());
            }
        }
        mBackGroundIconDir = new File(context.getCacheDir().getAbsolutePath() + "/"
                + BG_CACHE_DIR);
        if (!mBackGroundIconDir.exists()) {
            try {
                mBackGroundIconDir.mkdirs();
            } catch (SecurityException e) {
                Log.e(TAG, "Error creating hd icon folder" + e.toString());
            }
        }
        mHDCacheDir = new File(context.getCacheDir().getAbsolutePath() + "/" + HD_CACHE_DIR);
        if (!mHDCacheDir.exists()) {
            try {
                mHDCacheDir.mkdirs();
            } catch (SecurityException e) {
                Log.e(TAG, "Error creating hd icon folder" + e.toString());
            }
        }
        mDecoder = new ImageDecoder();
    }

    /**
     * Folders are searched in order: plain cache, then background icons, then HD. So a local name
     * present in two folders resolves to the first. Returns null when no folder holds an existing
     * file.
     */
    public File getLocalCacheFile(Image item) {
        File file = null;
        file = item.getLocalCacheFile(mCacheDir);
        if (file != null && file.exists()) {
            return file;
        }
        file = item.getLocalCacheFile(mBackGroundIconDir);
        if (file != null && file.exists()) {
            return file;
        }
        file = item.getLocalCacheFile(mHDCacheDir);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException for a null image. Returns null when no cached file exists or
     * decoding fails or throws.
     */
    public Bitmap fetchFromLocal(Image image) {
        if (image == null) {
            throw new IllegalArgumentException("image");
        }
        Bitmap bitmap = null;

        File file = getLocalCacheFile(image);
        if (file != null && file.exists()) {
            try {
                Log.d(TAG, "fetchFromLocal decode begin: " + image.getImagePath());
                bitmap = mDecoder.decode(file.getAbsolutePath());
                Log.d(TAG, "fetchFromLocal decode end: " + image.getImagePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // The bitmap is attached to the image before Image.put registers it.
                image.setMemoryCachedBitmap(bitmap);
                Image.put(image);
            } else {
                // 解码失败，删除文件
                file.delete();
            }
        }
        return bitmap;
    }

    /**
     * Background requests always go to the icon folder whatever the HD flag. Otherwise the HD flag
     * picks the HD folder over the plain one.
     */
    public void fetchFromServer(Image image, boolean isBackGround) {
        File file = null;
        if (isBackGround) {
            file = image.getLocalCacheFile(mBackGroundIconDir);
        } else if (!image.isHD()) {
            file = image.getLocalCacheFile(mCacheDir);
        } else {
            file = image.getLocalCacheFile(mHDCacheDir);
        }

        /* If the file is null, drop it. */
        if (file != null) {
            // An existing file is never downloaded again, so it stays until something deletes it,
            // such as fetchFromLocal after a failed decode.
            if (!file.exists()) {
                Log.d(TAG, "download image begin: " + image.getUrl());
                downloadImage(image, file);
                Log.d(TAG, "download image end: " + image.getUrl());
            } else {
                Log.d(TAG, "download image exists in cache : " + image.getUrl());
            }
        }
    }

    /**
     * Runs synchronously on the calling thread. ImageConnection handles its own errors, so callers
     * learn of a failure only from the file being absent or empty.
     */
    private void downloadImage(final Image image, final File outputFile) {
        String url = image.getUrl();
        ImageConnection conn = new ImageConnection();
        conn.requestFile(url, outputFile);
    }
}
