/*
 * Loads remote images into ImageViews. displayImage first looks in a static LruCache shared by
 * every instance. On a miss it shows the placeholder, records the cache key the view now expects
 * in mPending, and hands download and decode to a three-thread pool. The worker caches any decoded
 * bitmap, then posts back to the main thread. There the bitmap is applied only if the view still
 * expects that same key, so a view reused for another url keeps its newer request. A failed load
 * leaves the placeholder in place.
 */
package com.zenvevex.android.commons.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from urls into ImageViews on background threads, keeping decoded bitmaps in a
 * process-wide in-memory cache. When an ImageView is reused for another url before its image
 * arrives, the late image is not shown.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    /**
     * Timeouts for the image download only; NetworkUtil uses its own, longer values.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** An eighth of the heap, counted in kilobytes. */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
            (int) Math.max(1024, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Sizes are in kilobytes to match the capacity, and the floor of 1 makes even a bitmap
            // under 1 KB count against the limit. With a 256 MB heap the capacity is 262144 / 8 =
            // 32768 KB, and a bitmap of 4,000,000 bytes counts as 3906 of it; the capacity never
            // drops below 1024 KB.
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    /**
     * Three threads shared by all loaders run the downloads. Daemon threads do not keep the
     * process alive, and they run at the lowest Java thread priority.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3,
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, TAG);
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });

    /**
     * Results come back through this handler because mPending and the views are touched only on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The cache key each view is waiting for. Touched on the main thread only. */
    private final Map<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

    /** The context is not needed: views are loaded through their own context. */
    public ImageLoader(Context context) {
    }

    /**
     * Shows the image at once when cached. Otherwise shows the placeholder (or nothing) and
     * loads the image in the background. Call on the main thread.
     */
    public void displayImage(final ImageToLoad image) {
        // A request without a view is dropped without touching the cache or the pool.
        final ImageView view = image.mImageView;
        if (view == null) {
            return;
        }
        // An empty url also clears the view's pending key, so a late result for an earlier url is
        // ignored.
        if (image.mUrl == null || image.mUrl.length() == 0) {
            mPending.remove(view);
            showPlaceholder(image);
            return;
        }
        // The key includes the fit box, so one url decoded at different sizes gets separate
        // entries; a url with fit 200x0 is stored under url#200x0.
        final String key = cacheKey(image);
        Bitmap cached = sCache.get(key);
        if (cached != null) {
            // Removing the pending key stops an earlier, slower load from overwriting this cached
            // image later.
            mPending.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // Recording the key before the task starts is what lets the result be matched; a later
        // displayImage for the same view replaces it, and the weak keys let a discarded view drop
        // out of the map.
        mPending.put(view, key);
        showPlaceholder(image);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; load returns null on any failure.
                final Bitmap bitmap = load(image);
                if (bitmap != null) {
                    // LruCache synchronizes its operations, so the worker fills it directly; even
                    // if the view has moved on, the bitmap stays cached for the next request.
                    sCache.put(key, bitmap);
                }
                // The result is posted even when null, so a failed load still clears the view's
                // pending entry.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A mismatch means another displayImage call replaced or removed this
                        // view's key, so this result is dropped.
                        if (!key.equals(mPending.get(view))) {
                            return;
                        }
                        mPending.remove(view);
                        // On failure the placeholder shown earlier stays.
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Empties the in-memory cache of every loader. */
    public static void clearInMemoryCache() {
        sCache.evictAll();
    }

    /**
     * A resource id of 0 means no placeholder, so the view is blanked; this also clears an old
     * image from a recycled view.
     */
    private void showPlaceholder(ImageToLoad image) {
        if (image.mDefaultResId != 0) {
            image.mImageView.setImageResource(image.mDefaultResId);
        } else {
            image.mImageView.setImageDrawable(null);
        }
    }

    private static String cacheKey(ImageToLoad image) {
        if (image.mFitWidth > 0 || image.mFitHeight > 0) {
            return image.mUrl + "#" + image.mFitWidth + "x" + image.mFitHeight;
        }
        return image.mUrl;
    }

    /**
     * Downloads all bytes, then decodes. With a fit box it first reads only the bounds to pick a
     * power-of-two sample size, so a full-size bitmap is not allocated when the fit box allows
     * downsampling.
     */
    private Bitmap load(ImageToLoad image) {
        try {
            byte[] data = download(image.mUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (image.mFitWidth > 0 || image.mFitHeight > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // If the bounds pass cannot read the image, non-positive sizes make sampleSize
                // return 1.
                options.inSampleSize = sampleSize(options.outWidth, options.outHeight,
                        image.mFitWidth, image.mFitHeight);
                options.inJustDecodeBounds = false;
            }
            // decodeByteArray returns null for bytes it cannot decode; that null is passed on as a
            // failed load.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                Log.w(TAG, "Not an image: " + image.mUrl);
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Could not load " + image.mUrl, e);
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Out of memory loading " + image.mUrl, e);
            // Dropping every cached bitmap frees memory for later loads; this load still yields
            // null.
            clearInMemoryCache();
        } catch (RuntimeException e) {
            // Includes the ClassCastException in download when a url opens a connection that is
            // not HTTP.
            Log.w(TAG, "Could not load " + image.mUrl, e);
        }
        return null;
    }

    /** The largest power of two that keeps the image at least as large as the fit box. */
    private static int sampleSize(int width, int height, int fitWidth, int fitHeight) {
        // Example: a 4000x3000 image with fit 500x0 gives 4000/2 = 2000, 4000/4 = 1000 and 4000/8
        // = 500, all at least 500, but 4000/16 = 250 is smaller, so sample is 8 and the decode is
        // 500x375.
        int sample = 1;
        // Unknown image bounds or no fit box mean a full-size decode.
        if (width <= 0 || height <= 0 || (fitWidth <= 0 && fitHeight <= 0)) {
            return sample;
        }
        // Both bounds must still be covered after one more halving; a side with no bound (0 or
        // less) never stops the loop, and the guard above makes sure at least one bound exists to
        // end it.
        while ((fitWidth <= 0 || width / (sample * 2) >= fitWidth)
                && (fitHeight <= 0 || height / (sample * 2) >= fitHeight)) {
            sample *= 2;
        }
        return sample;
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Here HttpURLConnection follows redirects itself, unlike NetworkUtil.executeRequest,
            // which follows them by hand.
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // Any status of 300 or more, including a redirect the connection did not follow, fails
            // the load, so only bodies with a status below 300 are decoded.
            if (status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs even when the status check or the read throws.
            connection.disconnect();
        }
    }
}
