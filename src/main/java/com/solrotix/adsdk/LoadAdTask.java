package com.solrotix.adsdk;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads one ad: builds the request URL, fetches and parses the ad XML (or parses the given XML),
 * loads the first creative, then on the main thread hands the new AdView to the callbacks.
 */
class LoadAdTask extends AsyncTask<Void, Void, MobileCreative> {

    /** Stands for the feed URL when the XML is given; it only appears in error messages. */
    private static final String TEST_XML_URL = "file:///test-ad.xml";

    private final Context mContext;
    private final int mGravity;
    private final String mKey;
    private final Rect mSize;
    private final String mOrd;
    private final String mType;
    private final String mDMA;
    private final String mSwid;
    private final boolean mFromNetwork;
    private final String mTestXml;
    private final AdClientCallbacks mCallbacks;
    private final boolean mDebug;

    LoadAdTask(Context context, int gravity, String key, Rect size, String ord, String type, String DMA, String swid,
               boolean fromNetwork, String testXml, AdClientCallbacks callbacks, boolean debug) {
        mContext = context;
        mGravity = gravity;
        mKey = key;
        mSize = size;
        mOrd = ord;
        mType = type;
        mDMA = DMA;
        mSwid = swid;
        mFromNetwork = fromNetwork;
        mTestXml = testXml;
        mCallbacks = callbacks;
        mDebug = debug;
        // binds the error dialogs' handler to this (the main) thread
        AdUtils.initHandler();
    }

    @Override
    protected MobileCreative doInBackground(Void... params) {
        try {
            String url = mFromNetwork ? AdUtils.generateAdUrl(mContext, mKey, mSize, mOrd, mType, mDMA, mSwid) : TEST_XML_URL;
            MobileCreative mc = AdUtils.handleXmlParsing(mContext, new URL(url), mFromNetwork ? null : mTestXml, mDebug);
            if (mc != null) {
                mc.setOrientation(AdUtils.getCurrentOrientation(mContext));
                AdUtils.loadCreativeForComponent(mContext, mc.getCurrentAdUnit().getAdComponents().get(0), mDebug);
            }
            return mc;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(MobileCreative mc) {
        if (mc == null) {
            mCallbacks.onAdLoadFail();
            return;
        }
        AdView view = new AdView(mContext, mc, mGravity, mCallbacks, mDebug);
        mCallbacks.onAdLoaded(view);
        view.displayFirstAdComponent();
    }
}
