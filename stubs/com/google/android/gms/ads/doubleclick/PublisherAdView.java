/*
 * Stand-in for com.google.android.gms.ads.doubleclick.PublisherAdView from the ads SDK
 * (play-services-ads, not served). A plain view that loads and shows nothing and takes no space.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {

    private String mAdUnitId;
    private AdSize[] mAdSizes;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public void loadAd(PublisherAdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A plain View would fill the space it is offered; with no ad it takes none.
        setMeasuredDimension(0, 0);
    }
}
