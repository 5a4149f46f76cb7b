package com.zenvevex.android.commons.async;

/**
 * Result of a {@link GoAsyncTask}. A result with an error is delivered to
 * {@link GoAsyncTask.GoAsyncTaskListener#onGoAsyncTaskError}, any other result to
 * {@link GoAsyncTask.GoAsyncTaskListener#onGoAsyncTaskCompleted}.
 */
public class GoAsyncResult {

    private GoAsyncError mError;

    public boolean hasError() {
        return mError != null;
    }

    public GoAsyncError getError() {
        return mError;
    }

    public void setError(GoAsyncError error) {
        mError = error;
    }
}
