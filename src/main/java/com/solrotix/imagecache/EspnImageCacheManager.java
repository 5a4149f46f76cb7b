package com.solrotix.imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.solrotix.utilities.volley.EspnRequestManager;

/**
 * Bitmap cache manager.
 * Uses an LRU cache
 * <p/>
 * Usage:
 * EspnImageCacheManager.getInstance().init(this);
 * EspnImageCacheManager.getInstance().getImage(url, listener);
 */
public class EspnImageCacheManager implements ImageLoader.ImageCache {

    /**
     * Implements Volley's ImageLoader.ImageCache so the ImageLoader reads and writes bitmaps
     * through EspnBitmapCache.
     */
    private static EspnImageCacheManager sInstance;
    private EspnBitmapCache mBitmapCache;
    private ImageLoader mImageLoader;

    public static EspnImageCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new EspnImageCacheManager();
        }
        return sInstance;
    }

    /**
     * Initializes the cache
     *
     * @param context the parent context
     */
    public void init(Context context) {
        // init must run before getBitmap, putBitmap, getImage or clearBitmapCache, which throw
        // IllegalStateException otherwise. Calling it again builds a new ImageLoader over the same
        // bitmap cache singleton.
        mBitmapCache = EspnBitmapCache.getInstance();
        mImageLoader = new ImageLoader(EspnRequestManager.getRequestQueue(), this);
    }

    /**
     * Gets a bitmap for the specified URL of it is in the cache.
     *
     * @param url the image url for the image
     *
     * @return a cached Bitmap or null if not in the cache
     */
    @Override
    public Bitmap getBitmap(String url) {
        if (mBitmapCache == null) {
            throw new IllegalStateException("Image Cache Not Initialized");
        }
        // Volley's ImageLoader calls this and putBitmap with its own cache key, which is the
        // string EspnBitmapCache keys its entries by.
        return mBitmapCache.get(url);
    }

    /**
     * Put a bitmap into the cache for a specified url
     *
     * @param url    the image url for the image
     * @param bitmap the Bitmap to insert into the cache
     */
    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (mBitmapCache == null) {
            throw new IllegalStateException("Image Cache Not Initialized");
        }
        // A null url or bitmap is ignored, and an existing entry for the same key is not replaced.
        mBitmapCache.put(url, bitmap);
    }

    /**
     * Gets the image with the specified url and notifies the listener when the data is ready
     *
     * @param url      the image url
     * @param listener the image listener to be notified when the image data is ready
     */
    public void getImage(String url, ImageLoader.ImageListener listener) {
        if (mImageLoader == null) {
            throw new IllegalStateException("Image Cache Not Initialized");
        }
        mImageLoader.get(url, listener);
    }

    /**
     * Gets the image loader
     *
     * @return an image loader
     */
    public ImageLoader getImageLoader() {
        // Null until init has been called.
        return mImageLoader;
    }

    /**
     * Clears the bitmap cache
     */
    public void clearBitmapCache() {
        if (mBitmapCache == null) {
            throw new IllegalStateException("Image Cache Not Initialized");
        }
        mBitmapCache.clearCache();
    }
}
