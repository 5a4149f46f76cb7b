/*
 * Shows, updates and removes one progress fragment over the activity's content view, looking it up
 * by the tag DID_PROGRESS in the support fragment manager on every call rather than trusting the
 * cached field. startProgress adds a fragment only when none with that tag exists, onProgress
 * passes a value to whichever one is found, and stopProgress removes it. Each step is skipped
 * unless DIDUtils.isContextAlive accepts the activity. Every call rewrites progressView, and
 * isProgressShowing reads it.
 */
package com.evtetec.id.android.webviewinteraction;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.evtetec.id.android.DIDProgress;
import com.evtetec.id.android.DIDUtils;

public class DIDProgressDisplay {

    private FragmentActivity activity;
    private DIDProgress progressView;

    private static final String TAG_DID_PROGRESS = "DID_PROGRESS";

    public DIDProgressDisplay(FragmentActivity activity) {
        this.activity = activity;
    }

    public void startProgress() {
        if (DIDUtils.isContextAlive(activity)) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Looking up by tag first keeps repeated startProgress calls from stacking a second
            // overlay.
            progressView = (DIDProgress) fm.findFragmentByTag(TAG_DID_PROGRESS);
            if (progressView == null) {
                progressView = new DIDProgress();
                // commitAllowingStateLoss lets the add go through after the activity has saved its
                // state, and the empty catch drops any other IllegalStateException so showing
                // progress never crashes the caller.
                if (DIDUtils.isContextAlive(activity) && !fm.isDestroyed()) {
                    try {
                        fm.beginTransaction()
                                .add(android.R.id.content, progressView, TAG_DID_PROGRESS)
                                .commitAllowingStateLoss();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
    }

    public void onProgress(int value) {
        if (DIDUtils.isContextAlive(activity)) {
            progressView = (DIDProgress) activity.getSupportFragmentManager().findFragmentByTag(TAG_DID_PROGRESS);
            if (progressView != null) {
                progressView.setProgress(value);
            }
        }
    }

    public void stopProgress() {
        if (DIDUtils.isContextAlive(activity)) {
            FragmentManager fm = activity.getSupportFragmentManager();
            progressView = (DIDProgress) fm.findFragmentByTag(TAG_DID_PROGRESS);
            if (progressView != null) {
                if (DIDUtils.isContextAlive(activity) && !fm.isDestroyed()) {
                    try {
                        fm.beginTransaction()
                                .remove(progressView)
                                .commitAllowingStateLoss();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads only the cached field, so the result reflects the last lookup; a fragment just
     * committed is not visible until the fragment manager executes the transaction.
     */
    public boolean isProgressShowing() {
        return (progressView != null && progressView.isVisible());
    }

}
