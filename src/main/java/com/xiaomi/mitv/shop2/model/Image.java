/*
 * Caches decoded bitmaps per image URL in one LRU cache whose budget counts bitmap bytes, and
 * keeps evicted bitmaps so they can be reused by size. init creates the single ImageCache, and the
 * static get, put, getReusedBmp and cleanUp then delegate to it. An Image holds its bitmap through
 * a soft reference and is pinned by a strong one only while cached. Eviction unpins it and moves
 * the bitmap into a soft-referenced reuse list.
 */
package com.xiaomi.mitv.shop2.model;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.xiaomi.mitv.shop2.util.ImageCoder;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Image {
	/**
	 * 32 * 1024 * 1024 = 33554432 bytes. Four 1920x1080 ARGB_8888 bitmaps of 8294400 bytes each
	 * fit, and a fifth evicts the least recently used.
	 */
	private static int MaxImageCache = 32 * 1024 * 1024;
	private static final String TAG = "Image";

	private static class ImageCache {
		private static LruCache <String, Image> 
			sImageCache = new LruCache<String, Image>(MaxImageCache) {
			@Override
			protected int sizeOf(String aKey, Image item) {
				// Size is measured from the bitmap at insertion, and an Image without a bitmap
				// costs nothing against the budget.
				return item.hasMemoryCache()
						? item.getMemoryCachedBitmap().getByteCount() : 0;
			};
			
			@Override
			protected void entryRemoved(boolean aEvicted, String aKey,
					Image aOldValue, Image aNewValue) {
				// Only true evictions unpin and recycle. Explicit removal, or replacement by a put
				// with the same URL, leaves the old Image as it was.
				if (aEvicted) {
					aOldValue.removeStrongRef();
					// keep the evicted bitmap for reuse
					if (aOldValue.hasMemoryCache()) {
						synchronized (mRecycledBmp) {
							mRecycledBmp.add(new SoftReference<Bitmap>(aOldValue.getMemoryCachedBitmap()));
						}
					}
				}
			}
		};
		
		/**
		 * Evicted bitmaps wait here for getReusedBmp, and the soft references let the collector
		 * reclaim them under memory pressure.
		 */
		private static LinkedList<SoftReference<Bitmap>> 
				mRecycledBmp =  new LinkedList<SoftReference<Bitmap>>();
		
		public static void dump() {
			Log.d(TAG, "*********DUMP CACHE begin *************");
			Map<String, Image> snapShot = sImageCache.snapshot();
			Iterator<String> pathItor = snapShot.keySet().iterator();
			while (pathItor.hasNext()) {
				Log.d(TAG, "path " + pathItor.next());
			}
			Log.d(TAG, "*********DUMP CACHE end *************");
			
		}
		
		/**
		 * Returns the first recycled bitmap of exactly the requested size and removes it, so each
		 * bitmap is handed out once. Cleared references met on the way are pruned, and the result
		 * is null when nothing matches.
		 */
		public Bitmap getReusedBmp(int aWidth, int aHeight) {
			synchronized (mRecycledBmp) {
				for (Iterator<SoftReference<Bitmap>> bmpItor = mRecycledBmp.iterator(); bmpItor.hasNext();) {
					SoftReference<Bitmap> bmpRef = bmpItor.next();
					Bitmap bitmap = bmpRef.get();
					if (bitmap == null) {
						bmpItor.remove();
						continue;
					}
					
					if (bitmap.getWidth() == aWidth && bitmap.getHeight() == aHeight) {
						bmpItor.remove();
						
						Log.d(TAG, "find reuse bitmap");
						return bitmap;
					}
					
				}
			}
			
			return null;
		}
		
		/**
		 * Returns the cached Image, or a fresh one that is not inserted, so the caller must put it
		 * once its bitmap is set. An empty or null URL yields null.
		 */
		public Image get(String url) {
			synchronized (this) {
				if (!TextUtils.isEmpty(url)) {
					Image image = sImageCache.get(url);
					if (image == null) {
						image = new Image(url);
					}
					
					return image;
				}
			}
			
			return null;
		}
		
		public void put(Image image) {
			synchronized (this) {
				Log.d(TAG, "put in sImageCache: " + image.getUrl());
				// Pins the bitmap before insertion so that sizeOf counts it and the collector
				// cannot clear it while it is cached.
				image.addStrongRef();
				sImageCache.put(image.getUrl(), image);
			}
		}

		public void cleanUp() {
			// evictAll reports each entry as evicted, which pushes its bitmap into the reuse list,
			// so the list must be cleared after this call, not before.
			sImageCache.evictAll();
			synchronized (mRecycledBmp) {
				mRecycledBmp.clear();
			}
		}
	}
	
	private static ImageCache sImageCache;
	
	/**
	 * Must run before the other static methods, because all four dereference sImageCache.
	 */
	public static void init() {
		if (sImageCache == null) {
			sImageCache = new ImageCache();
		}
	}

	public static Image get(String imagePath) {
		return sImageCache.get(imagePath);
	}

	public static Bitmap getReusedBmp(int aWidth, int aHeight) {
		return sImageCache.getReusedBmp(aWidth, aHeight);
	}
	
	public static void put(Image image) {
		sImageCache.put(image);
	}

	public static void cleanUp() {
		sImageCache.cleanUp();
	}
	
	private boolean mIsHD = false;
	/**
	 * An empty path leaves both the path and the local name null, so such an Image has no cache
	 * file.
	 */
	private Image(String imagePath) {
		if (!TextUtils.isEmpty(imagePath)) {
			mPath = imagePath;
			mLocalName = ImageCoder.encodeMD5(mPath);
		}
	}
	public void setHD(boolean isHD) {
		mIsHD = isHD;
	}
	
	public boolean isHD() {
		return mIsHD;
	}
	
	public final String getImagePath() {
		return mPath;
	}

	public final String getUrl() {
		return mPath;
	}
	
	public final Bitmap getMemoryCachedBitmap() {
		return (mCachedBitmapStrongRef != null) ? mCachedBitmapStrongRef
				: ((mCachedBitmap != null) ? mCachedBitmap.get() : null);
	}

	/**
	 * A null bitmap keeps the previous soft reference, but the pin is always dropped until the
	 * next put.
	 */
	public final void setMemoryCachedBitmap(Bitmap bm) {
		if (null != bm) {
			mCachedBitmap = new SoftReference<Bitmap>(bm);
		}
		mCachedBitmapStrongRef = null;
	}

	public final boolean hasMemoryCache() {
		return mCachedBitmapStrongRef != null
				|| (mCachedBitmap != null && mCachedBitmap.get() != null);
	}

	public final void addStrongRef() {
		if (mCachedBitmap == null) {
			mCachedBitmapStrongRef = null;
		} else {
			mCachedBitmapStrongRef = mCachedBitmap.get();
		}
	}
	
	public final void removeStrongRef() {
		mCachedBitmapStrongRef = null;
	}

	public final File getLocalCacheFile(File cacheDir) {
		File file = null;
		if (!TextUtils.isEmpty(mLocalName)) {
			file = new File(cacheDir, mLocalName);
		} else {
			Log.e(TAG, "Image has no cache name");
		}

		return file;
	}

	public String getLocalName() {
		return mLocalName;
	}
	
	/**
	 * Paths are compared ignoring case, and a null path never matches. Non-Image objects fall back
	 * to identity, which is false for them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof Image) {
				Image another = (Image) obj;
				return (mPath != null) ? mPath.equalsIgnoreCase(another.mPath) : false;
			} else {
				return super.equals(obj);
			}
		}
		
		return false;
	}

	public final boolean hasLocalCache(File cacheDir) {
		if (!TextUtils.isEmpty(mLocalName)) {
			File cacheFile = new File(cacheDir, mLocalName);
			if (cacheFile.exists()) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public int hashCode() {
		return (mPath == null) ? 0 : mPath.hashCode();
	}
	
	/**
	 * Strong pin, held only between put and eviction or setMemoryCachedBitmap.
	 */
	private Bitmap mCachedBitmapStrongRef;
	/**
	 * 对应的位图资源
	 */
	private SoftReference<Bitmap> mCachedBitmap;
	private String mPath;
	private String mLocalName;
}
