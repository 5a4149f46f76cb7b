package com.solrotix.imagecache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class LruBitmapCache extends LruCache<String, Bitmap> {
    /*
     * Creates a new cache of the specified maximum size.
     * */
    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    /*
    * Size of the bitmap in kilobytes, matching the unit of the cache size.
    * */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Integer division rounds down: a 100x100 ARGB_8888 bitmap has 40000 bytes and counts as
        // 39.
        return  value.getRowBytes() * value.getHeight() / 1024;
    }
}
