/*
 * Extends the support ShareActionProvider so that, whenever its list of share targets opens or
 * closes, the framework's own handling runs first and then the one registered listener learns the
 * new visibility.
 */
package com.solrotix.video;

import android.content.Context;
import android.support.v7.widget.ShareActionProvider;

/**
 * The video's share button; tells its listener when the list of share targets opens or closes.
 */
public class VideoShareActionProvider extends ShareActionProvider {

    public interface OnSubMenuVisibilityChangedListener {
        void onSubMenuVisibilityChanged(boolean visible);
    }

    private OnSubMenuVisibilityChangedListener mListener;

    public VideoShareActionProvider(Context context) {
        super(context);
    }

    public void setOnSubMenuVisibilityChangedListener(OnSubMenuVisibilityChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void subUiVisibilityChanged(boolean isVisible) {
        super.subUiVisibilityChanged(isVisible);
        // With no listener set, only the framework's handling runs.
        if (mListener != null) {
            mListener.onSubMenuVisibilityChanged(isVisible);
        }
    }
}
