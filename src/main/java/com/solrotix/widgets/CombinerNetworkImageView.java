package com.solrotix.widgets;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solrotix.widgets.utilities.CombinerSettings;

/**
 * {@link com.solrotix.widgets.CombinerNetworkImageView} is an extension of the volley-provided
 * {@link com.android.volley.toolbox.NetworkImageView}, which allows for Combiner parameters to be
 * provided in order to resize the loaded image (assuming the provided networkUrl is supported by
 * combiner)
 */
public class CombinerNetworkImageView extends NetworkImageView {

    /**
     * Only URLs on this host are rewritten into Combiner form, and the host comparison ignores
     * case.
     */
    private static final String CDN_HOST = "images.host.example";
    private static final String COMBINER_PATH = "combiner";
    private static final String COMBINER_IMAGE_PATH = "i";
    private static final int MAX_WIDTH_SUPPORTED = 2000;
    private static final int MAX_HEIGHT_SUPPORTED = 2000;

    /**
     * generateCombinerUrl writes width and height into this object in place. A later call with a
     * zero size keeps the sizes already stored.
     */
    private CombinerSettings mSettings = CombinerSettings.createNew();
    /**
     * Cache of the resized URL. Both setImageUrl overloads clear it so the next getUrl builds it
     * again.
     */
    private String mCombinerUrl = null;
    /**
     * The URL as given; the served NetworkImageView loads only the URL passed to it, so the
     * resized URL is what it gets.
     */
    private String mSourceUrl;
    /** The loader last given, and whether the cached URL was built before the view had a size. */
    private ImageLoader mImageLoader;
    private boolean mBuiltUnsized;

    public CombinerNetworkImageView(Context context) {
        super(context);
    }

    public CombinerNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinerNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCombinerSettings(final CombinerSettings settings) {
        mSettings = settings;
    }

    public CombinerSettings getCombinerSettings() {
        return mSettings;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mCombinerUrl = null;
        mSourceUrl = url;
        mImageLoader = imageLoader;
        super.setImageUrl(getUrl(), imageLoader);
    }

    public void setImageUrl(String url, ImageLoader imageLoader, CombinerSettings settings) {
        mCombinerUrl = null;
        setCombinerSettings(settings);
        mSourceUrl = url;
        mImageLoader = imageLoader;
        super.setImageUrl(getUrl(), imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mCombinerUrl != null && mBuiltUnsized && (getWidth() > 0 || getHeight() > 0)) {
            mCombinerUrl = null;
            super.setImageUrl(getUrl(), mImageLoader);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    protected String getUrl() {
        String startUrl = mSourceUrl;

        // The view size at the first call with a non-empty URL is fixed into the cached URL until
        // setImageUrl is called again; a URL built before the view had a size is built again at
        // layout. An empty source URL with no cache returns null.
        if (mCombinerUrl == null && !TextUtils.isEmpty(startUrl)) {
            final int w = getWidth();
            final int h = getHeight();
            mBuiltUnsized = w == 0 && h == 0;

            mCombinerUrl = generateCombinerUrl(startUrl, w, h, mSettings);
        }

        return mCombinerUrl;
    }

    /**
     * {@link #generateCombinerUrl(java.lang.String, int, int, com.solrotix.widgets.utilities.CombinerSettings)}
     * generates a Combiner URL from a provided image URL with the provided Combiner sizing
     * parameters
     *
     * @param networkUrl The raw imageUrl that Combiner settings will be applied against
     * @param width      The width of the {@link com.solrotix.widgets.CombinerNetworkImageView}
     * @param height     The height of the {@link com.solrotix.widgets.CombinerNetworkImageView}
     * @param settings   The manually provided Combiner settings, or null to use new default settings
     * @return The combiner version of the rawUrl, with the Combiner settings applied
     */
    public static String generateCombinerUrl(final String networkUrl, final int width, final int height,
                                             CombinerSettings settings) {

        Uri loadUri = Uri.parse(networkUrl);

        if (CDN_HOST.equalsIgnoreCase(loadUri.getHost()) && !isCombinerUri(loadUri)) {
            //If we are dealing with a CDN link and it is not already in combiner form, convert it to combiner form
            String pathValue = loadUri.getPath();
            loadUri = loadUri.buildUpon()
                    .path("")
                    .appendPath(COMBINER_PATH)
                    .appendPath(COMBINER_IMAGE_PATH)
                    .clearQuery()
                    .appendQueryParameter(CombinerSettings.CombinerUrlQueryParam.PARAM_IMG.getQueryParamString(), pathValue)
                    .build();
        }

        if (loadUri != null && isCombinerUri(loadUri)) {
            if (settings == null) {
                settings = CombinerSettings.createNew();
            }

            boolean widthSet = false;

            // Sizes are capped at 2000; for example, a 2400 px wide view asks for width 2000.
            if (width > 0) {
                settings.setWidth(width > MAX_WIDTH_SUPPORTED
                        ? MAX_WIDTH_SUPPORTED
                        : width);
                widthSet = true;
            }

            // A height may be set on its own when the width is 0.
            if (height > 0) {
                settings.setHeight(height > MAX_HEIGHT_SUPPORTED
                        ? MAX_HEIGHT_SUPPORTED
                        : height);
            } else if (widthSet) {
                //If we set the width, but didn't set the height, lets mark it as auto-scale
                settings.setHeight(-1);
            }

            return settings.addSettingsToUrl(loadUri.toString());
        } else if (loadUri != null) {
            // URLs not in Combiner form are returned as parsed, with no size parameters.
            return loadUri.toString();
        }

        return networkUrl;
    }

    /**
     * {@link #isCombinerUri(android.net.Uri)} determines whether the provided {@link android.net.Uri}
     * is a Combiner specific URI
     *
     * @param uri The {@link android.net.Uri} to check
     * @return True if the provided {@link android.net.Uri} contains the Combiner path, false
     * otherwise
     */
    private static boolean isCombinerUri(final Uri uri) {
        final String path = uri.getPath();
        // Matches any path that contains combiner/i, wherever it occurs.
        return path != null && path.contains(COMBINER_PATH.concat("/").concat(COMBINER_IMAGE_PATH));
    }

}
