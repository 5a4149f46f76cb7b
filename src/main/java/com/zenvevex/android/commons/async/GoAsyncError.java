package com.zenvevex.android.commons.async;

/**
 * An error to show to the user: a title, a text and the url a Retry should load (may be null).
 */
public class GoAsyncError {

    private final String mTitle;
    private final String mText;
    private final String mRetryUrl;

    public GoAsyncError(String title, String text, String retryUrl) {
        mTitle = title;
        mText = text;
        mRetryUrl = retryUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getRetryUrl() {
        return mRetryUrl;
    }

    @Override
    public String toString() {
        return "GoAsyncError[" + mTitle + ": " + mText + ", retryUrl=" + mRetryUrl + "]";
    }
}
