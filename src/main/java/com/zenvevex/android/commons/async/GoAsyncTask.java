package com.zenvevex.android.commons.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One run of a background job, created and scheduled by {@link GoAsyncTaskManager}.
 * <p>
 * The listener's {@code showLoading} is called on the main thread before the job starts. The job
 * runs on a worker thread; back on the main thread {@code hideLoading} is called, then either
 * {@code onGoAsyncTaskError} or {@code onGoAsyncTaskCompleted}. A cancelled task delivers no
 * result; if its loading state was already shown, only {@code hideLoading} is called.
 */
public final class GoAsyncTask {

    private static final String TAG = "GoAsyncTask";

    /**
     * Receives the work and the outcome of a task. Every method except
     * {@link #onGoAsyncTaskDoInBackground} runs on the main thread.
     */
    public interface GoAsyncTaskListener {
        /** Runs on a worker thread. A null return is delivered as an error. */
        GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params);

        void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result);

        void onGoAsyncTaskError(int taskId, GoAsyncError error);

        void showLoading();

        void hideLoading();
    }

    private final int mId;
    private final GoAsyncTaskListener mListener;
    private final String[] mParams;
    /** Set once, by whichever comes first: delivery or cancellation. */
    private final AtomicBoolean mDone = new AtomicBoolean(false);
    /** Touched on the main thread only. */
    private boolean mLoadingShown;

    GoAsyncTask(int id, GoAsyncTaskListener listener, String[] params) {
        mId = id;
        mListener = listener;
        mParams = params != null ? params : new String[0];
    }

    int getId() {
        return mId;
    }

    /** Main thread: shows the loading state, unless the task was cancelled before it started. */
    boolean onStart() {
        if (mDone.get()) {
            return false;
        }
        mLoadingShown = true;
        mListener.showLoading();
        return true;
    }

    /** Worker thread: runs the job. Never returns null. */
    GoAsyncResult doInBackground() {
        GoAsyncResult result;
        try {
            result = mListener.onGoAsyncTaskDoInBackground(mId, mParams);
            if (result == null) {
                result = errorResult("No data was returned.");
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Task " + mId + " failed", e);
            result = errorResult("An unexpected error occurred.");
        }
        return result;
    }

    /** Main thread: hides the loading state and hands the result to the listener. */
    void deliver(GoAsyncResult result) {
        if (!mDone.compareAndSet(false, true)) {
            return;
        }
        GoAsyncTaskManager.finished(this);
        hideLoadingIfShown();
        if (result.hasError()) {
            mListener.onGoAsyncTaskError(mId, result.getError());
        } else {
            mListener.onGoAsyncTaskCompleted(mId, result);
        }
    }

    /** Any thread: drops the result. Returns false if the task had already finished. */
    boolean cancel() {
        if (!mDone.compareAndSet(false, true)) {
            return false;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingIfShown();
            }
        });
        return true;
    }

    private void hideLoadingIfShown() {
        if (mLoadingShown) {
            mLoadingShown = false;
            mListener.hideLoading();
        }
    }

    private GoAsyncResult errorResult(String text) {
        GoAsyncResult result = new GoAsyncResult();
        // The first parameter is the url for every task in the app, so it serves as retry url.
        String retryUrl = mParams.length > 0 ? mParams[0] : null;
        result.setError(new GoAsyncError("Error", text, retryUrl));
        return result;
    }

    static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
