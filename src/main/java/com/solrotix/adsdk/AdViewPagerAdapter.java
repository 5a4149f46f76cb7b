/*
 * Supplies ViewPager pages built on demand from the components, one page per component. Each page
 * is wrapped in a FrameLayout that the adapter adds to and removes from the container. The frame
 * itself serves as the key object, so isViewFromObject matches it by identity.
 */
package com.solrotix.adsdk;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * The pages of an expanded ad: one image (or page, for script creatives) per component, scaled
 * to the slot; a tap on an image opens its click-through through the AdView.
 */
class AdViewPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final AdView mAdView;
    private final List<AdComponent> mComponents;
    private final int mGravity;

    AdViewPagerAdapter(Context context, AdView adView, List<AdComponent> components, int gravity) {
        mContext = context;
        mAdView = adView;
        mComponents = components;
        mGravity = gravity;
    }

    @Override
    public int getCount() {
        return mComponents.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final AdComponent component = mComponents.get(position);
        View page;
        // Type 0 builds an image; any other type renders the component's stored HTML with
        // JavaScript enabled.
        if (component.getType() == 0) {
            ImageView image = new ImageView(mContext);
            image.setImageBitmap(component.getBitmap());
            // FIT_XY stretches the image to fill the page and ignores its aspect ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The AdView decides how to open the click-through and whether to use the
                    // native browser.
                    mAdView.handleUriAction(component.getClickThroughUrl(), component.shouldOpenInNativeBrowser());
                }
            });
            page = image;
        } else {
            WebView web = new WebView(mContext);
            web.getSettings().setJavaScriptEnabled(true);
            // The stored HTML is loaded directly, so the page is rendered from that string, not
            // fetched from a URL.
            web.loadData(component.getHTML(), "text/html", "UTF-8");
            page = web;
        }
        FrameLayout frame = new FrameLayout(mContext);
        frame.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, mGravity));
        container.addView(frame);
        return frame;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the frame that instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
