/*
 * Exercises the image cache manager with Volley's ImageLoader against a test image server. Before
 * each test the request manager and then the cache manager are set up with the application. One
 * test loads a resized image and checks that a second request for the same URL is answered from
 * memory at once. The other checks that the combiner view rewrites its URL to the combiner path
 * with its laid-out size and shows a bitmap of that size. Timestamps in the URLs keep each run
 * from hitting images cached by earlier runs.
 */
package com.solrotix.imagecache;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.solrotix.Await;
import com.solrotix.utilities.volley.EspnRequestManager;
import com.solrotix.widgets.CombinerNetworkImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Needs the stand-in server (images.host.example/combiner/i in stubs/server/area_sportscore.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageCacheTest {

    private static final String CDN = "https://images.host.example";

    @Before
    public void startAsTheAppDoes() {
        EspnRequestManager.init(RuntimeEnvironment.getApplication());
        EspnImageCacheManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadedImagesAreServedFromTheCacheAfterwards() throws Exception {
        List<ImageLoader.ImageContainer> got = new ArrayList<>();
        List<Boolean> immediate = new ArrayList<>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley calls onResponse straight away with a null bitmap on a cache miss;
                // skipping those calls keeps got holding only real images.
                if (response.getBitmap() != null) {
                    got.add(response);
                    immediate.add(isImmediate);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail(error.toString());
            }
        };
        // The w=8&h=5 parameters are expected to yield a bitmap 8 pixels wide, which shows the
        // resized image came back.
        String url = CDN + "/combiner/i?img=/logo" + System.nanoTime() + ".png&w=8&h=5";
        EspnImageCacheManager.getInstance().getImage(url, listener);
        Await.until(() -> got.size() == 1);
        // The first load had to go to the network, so it is not immediate.
        assertFalse(immediate.get(0));
        assertEquals(8, got.get(0).getBitmap().getWidth());

        EspnImageCacheManager.getInstance().getImage(url, listener);
        // Checked without waiting: the cached image must be delivered synchronously inside
        // getImage, with isImmediate true and the very same Bitmap object.
        assertEquals(2, got.size());
        assertTrue(immediate.get(1));
        assertSame(got.get(0).getBitmap(), got.get(1).getBitmap());
    }

    @Test
    public void combinerViewLoadsTheResizedCombinerUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CombinerNetworkImageView view = new CombinerNetworkImageView(activity);
        view.setImageUrl(CDN + "/photos/rink" + System.nanoTime() + ".jpg?x=1",
                EspnImageCacheManager.getInstance().getImageLoader());
        // Laying the view out at 40 by 20 gives it the size that it puts into the w and h
        // parameters.
        view.layout(0, 0, 40, 20);

        // The expected URL carries the original path, percent-encoded, as img and drops the
        // original query ?x=1.
        assertTrue(view.getImageURL().matches(CDN + "/combiner/i\\?img=%2Fphotos%2Frink\\d+\\.jpg&w=40&h=20"));
        Await.until(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }
}
