package com.solrotix.widgets.utilities;

import android.net.Uri;

/**
 * Sizing for images served through the CDN's combiner path (/combiner/i?img=...): the width and
 * height the image is resized to. -1 (the default) leaves a side to the CDN, keeping the aspect.
 */
public class CombinerSettings {

    public enum CombinerUrlQueryParam {
        PARAM_IMG("img"),
        PARAM_WIDTH("w"),
        PARAM_HEIGHT("h");

        private final String mQueryParam;

        CombinerUrlQueryParam(String queryParam) {
            mQueryParam = queryParam;
        }

        public String getQueryParamString() {
            return mQueryParam;
        }
    }

    private int mWidth = -1;
    private int mHeight = -1;

    public static CombinerSettings createNew() {
        return new CombinerSettings();
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * The URL with its width and height parameters replaced by these settings; a side of -1 gets
     * none.
     */
    public String addSettingsToUrl(String url) {
        final Uri uri = Uri.parse(url);
        final Uri.Builder builder = uri.buildUpon().clearQuery();
        final String width = CombinerUrlQueryParam.PARAM_WIDTH.getQueryParamString();
        final String height = CombinerUrlQueryParam.PARAM_HEIGHT.getQueryParamString();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals(width) && !name.equals(height)) {
                for (String value : uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, value);
                }
            }
        }
        if (mWidth > 0) {
            builder.appendQueryParameter(width, String.valueOf(mWidth));
        }
        if (mHeight > 0) {
            builder.appendQueryParameter(height, String.valueOf(mHeight));
        }
        return builder.build().toString();
    }
}
