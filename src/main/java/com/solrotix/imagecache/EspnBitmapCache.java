package com.solrotix.imagecache;

import android.graphics.Bitmap;

/**
 * Process-wide in-memory bitmap store; entries are keyed by the key string and sized in kilobytes.
 */
public class EspnBitmapCache {

    // Singleton
    private static EspnBitmapCache sInstance;

    // Using LruCache to implement a memory cache for the images
    private final LruBitmapCache mMemoryCache;

    /*
    * Private constructor so that this class can be used as a singleton
    * */
    private EspnBitmapCache() {
        // Get max available VM memory
        long maxMemKb = Runtime.getRuntime().maxMemory() / 1024;

        // use 1/8th of the available memory for the bitmap cache
        int cacheSize = (int) (maxMemKb / 8);
        // The size is in kilobytes to match LruBitmapCache.sizeOf; a 256 MB heap gives 262144 KB
        // and a 32768 KB cache.
        mMemoryCache = new LruBitmapCache(cacheSize);
    }

    /*
    * Gets the singleton instance.
    * */
    public static EspnBitmapCache getInstance() {
        if (sInstance == null) {
            sInstance = new EspnBitmapCache();
        }
        return sInstance;
    }

    /*
    * Gets a cached bitmap for the specified key.
    * */
    public Bitmap get(String key) {
        // A null key throws NullPointerException; returns null when nothing is cached.
        return mMemoryCache.get(key);
    }

    /*
    * Puts a bitmap into the cache for the specified key.
    * */
    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            synchronized (mMemoryCache) {
                // An existing entry is kept; a second put for the same key does not replace it.
                if (mMemoryCache.get(key) == null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }
    }

    /**
     * Deletes all bitmaps from the cache
     */
    public void clearCache() {
        mMemoryCache.evictAll();
    }
}
