/*
 * Carries one network call's settings and its outcome in public fields: the caller sets a URL, a
 * response type, an HTTP method and an optional header map, then hands the object to the network
 * manager. The listener later receives a request object and reads fields such as mSuccess and
 * mResponse from it.
 */
package com.solrotix.network;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;

/**
 * Generic request object for network requests
 *
 */
public class EspnNetRequest {

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_HEAD = "HEAD";
    public static final String HTTP_OPTIONS = "OPTIONS";
    public static final String HTTP_TRACE = "TRACE";
    /**
     * The response types are consecutive ints: JSON is 0, BYTE is 1 and BITMAP is 2. They are
     * meant for mType.
     */
    public static final int JSON = 0;
    public static final int BYTE = JSON + 1;
    public static final int BITMAP = BYTE + 1;

    private final Context mContext;

    public EspnNetListener mListener;

    /**
     * This shorter constructor sets mType to JSON and the method to GET.
     */
    public EspnNetRequest(Context context, EspnNetListener listener, String url) {
        mContext = context;
        mListener = listener;
        mUrl = url;
        mType = JSON;
        mHttpRequestType = HTTP_GET;
    }

    // JSON, BYTE, or BITMAP
    public EspnNetRequest(Context context, EspnNetListener listener, String url, int type) {
        mContext = context;
        mListener = listener;
        mUrl = url;
        mType = type;
        mHttpRequestType = HTTP_GET;
    }
    public String mStringJson;
    public Map<String,String> mHeaders;
    // HTTP method - default is GET
    public String mHttpRequestType;
    public boolean mAllowDialogs = true;
    public boolean mAllowDialogOkay = true;
    public boolean mAllowDialogRetry = true;
    public boolean mCancelled;
    /**
     * This flag starts false. The Facebook handler treats a false value, or an empty mResponse, as
     * an error before it parses anything.
     */
    public boolean mSuccess = false;
    public int mType;
    public String mUrl;
    public String mResponse;
    public byte[] mByteResponse;
    public Bitmap mBitmapResponse;
    public long mImageExpiration;
    public int mCurrentTab;
    public int mExtra;
    public String mStringExtra;
    public boolean mIsJsonContentType;

    /**
     * mContext is final and is set only by the constructors.
     */
    public Context getContext() {
        return mContext;
    }
}
