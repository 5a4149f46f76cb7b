package com.zenvevex.android.commons.imageloader;

import android.widget.ImageView;

/**
 * An image url to show in an ImageView, with an optional placeholder resource (0 = none) and
 * optional fit dimensions that bound the decoded size.
 */
public class ImageToLoad {

    final ImageView mImageView;
    final String mUrl;
    final int mDefaultResId;
    int mFitWidth;
    int mFitHeight;

    public ImageToLoad(ImageView imageView, String url, int defaultResId) {
        mImageView = imageView;
        mUrl = url;
        mDefaultResId = defaultResId;
    }

    /**
     * Decodes the image no larger than needed to cover width x height pixels. Values of 0 or less
     * mean no bound.
     */
    public void setFitDimensions(int width, int height) {
        mFitWidth = width;
        mFitHeight = height;
    }
}
