/*
 * Holds one parsed component. The two attribute maps and the URLs are set through setters; the
 * loaded creative is stored later as image bytes or HTML, and the loaded and tracked flags record
 * progress. Images are kept as raw bytes, which serialize with the object, and are decoded again
 * on every getBitmap call.
 */
package com.solrotix.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One AdComponent element: its size in dp (attributes width and height), its creative (the
 * CreativePath text; the CreativePath attribute type: 0 image, otherwise a script), tracking and
 * click-through URLs, and the loaded creative (image bytes or page HTML).
 */
class AdComponent implements Serializable {

    /**
     * Attribute values are read through String.valueOf and then parsed, so any value type works as
     * long as its text is an integer.
     */
    private HashMap<String, Object> mAttributes = new HashMap<String, Object>();
    private HashMap<String, Object> mCreativePathAttributes = new HashMap<String, Object>();
    private String mTrackingUrl;
    private String mClickThroughUrl;
    private String mCreativeUrl;
    private String mHTML;
    private boolean mOpenNativeBrowser;
    private boolean mCreativeLoaded;
    private boolean mCreativeTracked;
    private byte[] mBitmapData;

    void setAttributeMap(HashMap<String, Object> attributes) {
        mAttributes = attributes;
    }

    void setCreativePathAttributeMap(HashMap<String, Object> attributes) {
        mCreativePathAttributes = attributes;
    }

    String getTrackingUrl() {
        return mTrackingUrl;
    }

    void setTrackingUrl(String trackingUrl) {
        mTrackingUrl = trackingUrl;
    }

    String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    void setClickThroughUrl(String clickThroughUrl) {
        mClickThroughUrl = clickThroughUrl;
    }

    String getCreativeUrl() {
        return mCreativeUrl;
    }

    void setCreativeUrl(String creativeUrl) {
        mCreativeUrl = creativeUrl;
    }

    String getHTML() {
        return mHTML;
    }

    void setHTML(String html) {
        mHTML = html;
    }

    boolean shouldOpenInNativeBrowser() {
        return mOpenNativeBrowser;
    }

    void setOpenNativeBrowser(boolean openNativeBrowser) {
        mOpenNativeBrowser = openNativeBrowser;
    }

    int getType() {
        Object type = mCreativePathAttributes.get("type");
        // A missing type means 0, an image; a non-numeric value throws NumberFormatException.
        return type == null ? 0 : Integer.parseInt(String.valueOf(type));
    }

    boolean isCreativeLoaded() {
        return mCreativeLoaded;
    }

    /**
     * Both flags only go from false to true; nothing in this class clears them.
     */
    void setCreativeLoaded() {
        mCreativeLoaded = true;
    }

    boolean isCreativeTracked() {
        return mCreativeTracked;
    }

    void setCreativeTracked() {
        mCreativeTracked = true;
    }

    void setBitmapData(byte[] data) {
        mBitmapData = data;
    }

    /** The image decoded from the kept bytes, or null when none were loaded. */
    Bitmap getBitmap() {
        // Each call decodes again and returns a new Bitmap, so callers that need it repeatedly
        // should keep the reference.
        return mBitmapData == null ? null : BitmapFactory.decodeByteArray(mBitmapData, 0, mBitmapData.length);
    }

    int getWidth() {
        return getInt("width");
    }

    int getHeight() {
        return getInt("height");
    }

    private int getInt(String name) {
        Object value = mAttributes.get(name);
        // A missing width or height gives 0; for example "320" gives 320, while "320px" throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(String.valueOf(value));
    }
}
