/*
 * Loads images for callbacks through one shared instance created by init. loadImage binds the
 * image to its callback, and loadImageInner then does one of four things: joins a load already in
 * flight, answers at once from memory, decodes a file already on disk on the decode pool, or
 * queues a download on the normal pool (3 threads) or the HD pool (1 thread). Each load marks the
 * image in a loading set and records the callback-to-image pair in a bind map. After fetching and
 * decoding, processDecodedImages posts results to the main thread for callbacks still bound to
 * that image and clears the loading mark. Normal and HD images use separate sets, queues and maps,
 * chosen by isHD.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.Image;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载类，单例 处理图片加载的逻辑，该类只关心url指向的image对象
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * Set once by init and never replaced; getImageLoader returns null before init has run.
     */
    private static ImageLoader sImageLoader;

    private ImageFetcher mImageFetcher;

    // 使用线程队列机制
    private ExecutorService mExecutor;

    private ExecutorService mHDExecutor;

    private ExecutorService mDecodeExecutor;

    // 下载线程池数量
    private static final int THREAD_POOL_COUNT = 3;

    // 高清图线程池数量
    private static final int HD_THREAD_POOL_COUNT = 1;

    // 解码线程池数量
    private static final int THREAD_DECODE_POOL_COUNT = 4;

    // 等待下载的url指向的图片
    private final LinkedList<Image> mPendingImages = new LinkedList<Image>();

    private final LinkedList<Image> mPendingHDImages = new LinkedList<Image>();

    // 已经加入过下载队列并且正在下载url指向的图片（如果不用此机制当队列过长时，某张图片被重复下载）
    private final HashSet<Image> mLoadingImages = new HashSet<Image>();

    /**
     * HD counterpart of mLoadingImages; each check uses only the one set that matches the image's
     * isHD at that moment.
     */
    private final HashSet<Image> mLoadingHDImages = new HashSet<Image>();

    // 正在等待下载callback，key为callback，value为Imagetag，元素在image下载完成后，在回调后删除
    private final ConcurrentHashMap<ImageLoaderCallBack, Image> mLoadingCallBackTasks = new ConcurrentHashMap<ImageLoaderCallBack, Image>();

    /**
     * HD counterpart of mLoadingCallBackTasks, keyed by callback in the same way.
     */
    private final ConcurrentHashMap<ImageLoaderCallBack, Image> mLoadingCallBackHDTasks = new ConcurrentHashMap<ImageLoaderCallBack, Image>();

    // process message
    private final Handler mMainThreadHandler = new Handler();

    /**
     * 此CallBack绑定一个对象，设置此对象在某一时刻对应imageview所要加载的图片，防止错位。 setImageTag：设置此对象对应imageview所要加载的图片 getImageTag
     * ：得到此对象对应imageview所要加载的图片，如果没有绑定则返回null，调用方需要判空 onImageLoaded：图片下载好后回调，在主线程中
     */
    public interface ImageLoaderCallBack {
        Image getImageTag();

        void setImageTag(Image item);

        void onImageLoaded(Bitmap bmp, Image item);
    }

    private ImageLoader(Context context) {
        mImageFetcher = new ImageFetcher(context);
        mExecutor = Executors.newFixedThreadPool(THREAD_POOL_COUNT);
        mHDExecutor = Executors.newFixedThreadPool(HD_THREAD_POOL_COUNT);
        mDecodeExecutor = Executors.newFixedThreadPool(THREAD_DECODE_POOL_COUNT);
    }

    /**
     * Later calls are ignored, so the Context from the first call is the one used for the cache
     * folders.
     */
    public static void init(Context context) {
        if (sImageLoader == null) {
            sImageLoader = new ImageLoader(context);
        }
    }

    public static ImageLoader getImageLoader() {
        return sImageLoader;
    }

    /**
     * Keys are bare file names, so a name found in several folders keeps the file from the last
     * folder scanned. HD cache overrides plain cache, which overrides background icons.
     */
    public Map<String, File> getAllDownloadFiles() {
        Map<String, File> ret = new HashMap<String, File>();
        loadFiles(ret, mImageFetcher.mBackGroundIconDir);
        loadFiles(ret, mImageFetcher.mCacheDir);
        loadFiles(ret, mImageFetcher.mHDCacheDir);
        return ret;
    }

    private void loadFiles(Map<String, File> ret, File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                ret.put(file.getName(), file);
            }
        }
    }

    public void decodeImage(String url, boolean isHD) {
        final Image item = Image.get(url);
        item.setHD(isHD);
        Log.d(TAG, "decodeImage url: " + url + " localName: " + item.getLocalName());
        decodeImageInner(item);
    }

    /**
     * Decodes a cached file into memory with no callback and without marking the image as loading.
     * Does nothing if a load is in flight, a bitmap is already in memory, or no cached file
     * exists.
     */
    public void decodeImageInner(final Image item) {
        boolean isLoading;
        if (!item.isHD()) {
            synchronized (mLoadingImages) {
                isLoading = mLoadingImages.contains(item);
            }
        } else {
            synchronized (mLoadingHDImages) {
                isLoading = mLoadingHDImages.contains(item);
            }
        }
        if (!isLoading && !item.hasMemoryCache()) {
            File cacheFile = mImageFetcher.getLocalCacheFile(item);
            if (cacheFile != null) {
                mDecodeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mImageFetcher.fetchFromLocal(item);
                    }
                });
            }
        }
    }

    /**
     * loadImage：开始加载图片入口，如果未加入过下载队列并且未加入过就开始加载，如果图片正在下载队列中则提权，否则只添加到bind队列
     * loadImageInner：开始加载图片，如果图片已经下载则显示，否则判断文件是否已经存在，存在则加入解码线程，否则加入下载任务
     */
    public void loadImage(final ImageLoaderCallBack callback, String url, boolean isHD) {
        // Returns immediately on a null callback, so no image is bound or loaded.
        if (callback == null) {
            return;
        }
        final Image item = Image.get(url);
        item.setHD(isHD);
        Log.d(TAG, "loadImage url: " + url + " localName: " + item.getLocalName());
        // The tag is set under the callback's own lock. When a callback is reused, the newest
        // loadImage retargets it, and callbackToUpdate then skips results for its older image.
        synchronized (callback) {
            callback.setImageTag(item);
        }
        loadImageInner(item, callback);
    }

    public void loadImageInner(final Image item, final ImageLoaderCallBack callback) {
        boolean isLoading;
        if (!item.isHD()) {
            synchronized (mLoadingImages) {
                isLoading = mLoadingImages.contains(item);
            }
        } else {
            synchronized (mLoadingHDImages) {
                isLoading = mLoadingHDImages.contains(item);
            }
        }
        // 正在下载到本地，等待回调
        if (isLoading) {
            // 如果已经在下载，提权
            changePendingImageQueueSequence(item);
            // 添加到任务等待绑定队列
            addToNeedBindTask(item, callback);
            Log.d(TAG, "image: (" + item.getUrl() + ")is already loading, return");
            // 如果下载好，则显示，否则添加到下载队列
        } else if (item.hasMemoryCache()) {
            if (callback != null) {
                // 已经下载好，直接显示
                synchronized (callback) {
                    callback.onImageLoaded(item.getMemoryCachedBitmap(), item);
                }
            }

        } else { // 未下载，需要判断文件缓存，或者下载

            // 标记正在下载
            if (!item.isHD()) {
                synchronized (mLoadingImages) {
                    mLoadingImages.add(item);
                }
            } else {
                synchronized (mLoadingHDImages) {
                    mLoadingHDImages.add(item);
                }
            }
            // 添加到任务等待绑定队列
            addToNeedBindTask(item, callback);
            // 如果文件存在缓存，则放入解码线程池
            File cacheFile = mImageFetcher.getLocalCacheFile(item);
            // The decode task runs processLoadedImages, which reads bound callbacks without
            // removing them to decide whether to decode. It then runs processDecodedImages, which
            // removes them, notifies them and clears the loading mark. Because the mark is already
            // set, a loadImage for the same image in between only adds its callback.
            if (cacheFile != null) {
                Log.d(TAG, "image: (" + item.getUrl() + ")is has local cache");
                mDecodeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        processLoadedImages(item);
                        processDecodedImages(item);
                    }
                });
            } else {
                Log.d(TAG, "image: (" + item.getUrl() + ") need to fetch from server");
                // 提权，线程池LIFO机制，先进后执行
                if (!item.isHD()) {
                    synchronized (mPendingImages) {
                        // Each queued image gets its own runnable, but every runnable takes the
                        // newest entry. If the workers are busy while A, B and C are queued, the
                        // list is [C, B, A] and the next free worker downloads C first.
                        mPendingImages.addFirst(item);
                    }
                    mExecutor.execute(new LoaderRunnable());
                } else {
                    synchronized (mPendingHDImages) {
                        mPendingHDImages.addFirst(item);
                    }
                    mHDExecutor.execute(new LoaderHDRunnable());
                }
            }
        }

    }

    /**
     * Moves a still-waiting image to the front so the next runnable picks it. An image a worker
     * has already taken is no longer in the list, and nothing changes for it.
     */
    private void changePendingImageQueueSequence(Image item) {
        if (!item.isHD()) {
            synchronized (mPendingImages) {
                if (mPendingImages.contains(item)) {
                    mPendingImages.remove(item);
                    mPendingImages.addFirst(item);
                }
            }
        } else {
            synchronized (mPendingHDImages) {
                if (mPendingHDImages.contains(item)) {
                    mPendingHDImages.remove(item);
                    mPendingHDImages.addFirst(item);
                }
            }
        }

    }

    /**
     * Keyed by callback, so binding a callback to a new image replaces its previous pair; the old
     * image's load then finds no callback for it. The method also holds the loader's own lock
     * besides the map lock.
     */
    private synchronized void addToNeedBindTask(Image item, ImageLoaderCallBack callback) {
        if (callback != null) {
            if (!item.isHD()) {
                synchronized (mLoadingCallBackTasks) {
                    mLoadingCallBackTasks.put(callback, item);
                }
            } else {
                synchronized (mLoadingCallBackHDTasks) {
                    mLoadingCallBackHDTasks.put(callback, item);
                }
            }
        }
    }

    /**
     * When no folder has a cached file, downloads synchronously on the calling thread into the
     * background-icon folder. Returns the image's local name whether or not the download
     * succeeded, and null for a null url.
     */
    public String loadImageBackground(String url) {
        if (url == null) {
            return null;
        }

        final Image item = Image.get(url);
        if (mImageFetcher.getLocalCacheFile(item) != null) {
            Log.d(TAG, "loadImageBackGround image: (" + item.getUrl() + ")is has local file");
        } else {
            Log.d(TAG, "loadImageBackGround image: (" + item.getUrl() + ")is need fetch from server");
            mImageFetcher.fetchFromServer(item, true);
        }
        return item.getLocalName();
    }

    /**
     * Decodes only if at least one callback is still bound to this image, so an image that every
     * callback has moved away from stays on disk undecoded. Reading without removing keeps the
     * callbacks for processDecodedImages.
     */
    private void processLoadedImages(Image item) {
        HashSet<ImageLoaderCallBack> needBindCallback = getNeedBindCallBackSet(item, false);
        if (needBindCallback.size() > 0) {
            mImageFetcher.fetchFromLocal(item);
        }
    }

    // 已经成功解码的图片队列
    private void processDecodedImages(Image item) {
        // Bound callbacks are removed whether or not decoding succeeded. callbackToUpdate notifies
        // only when the image has a memory bitmap, and clearing the loading mark lets a later
        // loadImage start over.
        HashSet<ImageLoaderCallBack> needBindCallback = getNeedBindCallBackSet(item, true);
        for (ImageLoaderCallBack callback : needBindCallback) {
            callbackToUpdate(item, callback);
        }

        // 标记任务完成
        if (!item.isHD()) {
            synchronized (mLoadingImages) {
                mLoadingImages.remove(item);
            }
        } else {
            synchronized (mLoadingHDImages) {
                mLoadingHDImages.remove(item);
            }
        }
    }

    /**
     * Collects callbacks paired with an image equal to item from the map matching item.isHD().
     * With ifRemove set, matching pairs are also removed through the iterator while the map lock
     * is held.
     */
    private HashSet<ImageLoaderCallBack> getNeedBindCallBackSet(Image item, boolean ifRemove) {
        HashSet<ImageLoaderCallBack> needBindCallback = new HashSet<ImageLoaderCallBack>();
        if (!item.isHD()) {
            synchronized (mLoadingCallBackTasks) {
                Iterator<ImageLoaderCallBack> iterator = mLoadingCallBackTasks.keySet().iterator();
                while (iterator.hasNext()) {
                    ImageLoaderCallBack callback = iterator.next();
                    Image availableImage = mLoadingCallBackTasks.get(callback);
                    if (item.equals(availableImage)) {
                        needBindCallback.add(callback);
                        if (ifRemove) {
                            iterator.remove();
                        }
                    }
                }
            }
        } else {
            synchronized (mLoadingCallBackHDTasks) {
                Iterator<ImageLoaderCallBack> iterator = mLoadingCallBackHDTasks.keySet()
                        .iterator();
                while (iterator.hasNext()) {
                    ImageLoaderCallBack callback = iterator.next();
                    Image availableImage = mLoadingCallBackHDTasks.get(callback);
                    if (item.equals(availableImage)) {
                        needBindCallback.add(callback);
                        if (ifRemove) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
        return needBindCallback;
    }

    /**
     * The tag is checked twice: here, to avoid posting, and again on the main thread, because the
     * callback may be rebound to another image before the posted runnable runs. A null callback
     * passes the first check but is ignored in the runnable.
     */
    private void callbackToUpdate(final Image image, final ImageLoaderCallBack callback) {
        if (image == null) {
            return;
        }
        if (callback != null && !image.equals(callback.getImageTag())) {
            return;
        }
        // 在主线程中加载并回调
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!image.hasMemoryCache()) {
                    return;
                }
                Log.d(TAG, "mMainThreadHandler hasMemoryCache: " + image.getUrl());
                if (callback != null && image.equals(callback.getImageTag())) {
                    Log.d(TAG, "mMainThreadHandler set image:　" + image.getUrl());
                    synchronized (callback) {
                        callback.onImageLoaded(image.getMemoryCachedBitmap(), image);
                    }
                }

            }
        });
    }

    /**
     * Takes the newest pending normal image and downloads it with the background flag false. The
     * image's HD flag then picks the folder, and the image is decoded and delivered. If an earlier
     * runnable already emptied the queue, this one just returns.
     */
    private class LoaderRunnable implements Runnable {
        @Override
        public void run() {
            Image image;
            synchronized (mPendingImages) {
                if (mPendingImages.isEmpty()) {
                    return;
                }
                // 取出最后添加的任务
                image = mPendingImages.pollFirst();
            }
            if (image == null) {
                return;
            }
            mImageFetcher.fetchFromServer(image, false);
            // 文件下载好后，遍历所有等待队列的callback，如果已经下载到内存中
            processLoadedImages(image);
            processDecodedImages(image);
        }
    }

    /**
     * Works like LoaderRunnable but drains the HD queue on the single-thread HD pool, so HD
     * downloads run one at a time.
     */
    private class LoaderHDRunnable implements Runnable {
        @Override
        public void run() {
            Image image;
            synchronized (mPendingHDImages) {
                if (mPendingHDImages.isEmpty()) {
                    return;
                }
                // 取出最后添加的任务
                image = mPendingHDImages.pollFirst();
            }
            if (image == null) {
                return;
            }
            mImageFetcher.fetchFromServer(image, false);
            // 文件下载好后，遍历所有等待队列的callback，如果已经下载到内存中
            processLoadedImages(image);
            processDecodedImages(image);
        }
    }

}
