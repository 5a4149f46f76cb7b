package com.zenvevex.android.commons.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Activity with a loading indicator.
 * <p>
 * {@link #showLoading()} and {@link #hideLoading()} are counted, so the indicator stays up until
 * every showLoading has been matched. {@link #setLoadingAnimationVisibility(boolean)} shows the
 * indicator, or hides it when nothing counted is loading; with force, hiding also clears the
 * count. By default the indicator is a spinner centred over the content; subclasses can return
 * their own view from {@link #getLoadingView()}. Calls from other threads are moved to the UI
 * thread.
 */
public class BaseActivity extends Activity {

    private int mLoadingCount;
    private ProgressBar mDefaultLoadingView;

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingCount++;
                applyLoadingVisibility(true);
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingCount > 0) {
                    mLoadingCount--;
                }
                if (mLoadingCount == 0) {
                    applyLoadingVisibility(false);
                }
            }
        });
    }

    public void setLoadingAnimationVisibility(boolean visible) {
        setLoadingAnimationVisibility(visible, false);
    }

    /**
     * @param visible show or hide the indicator
     * @param force when hiding, hide even if showLoading calls are unmatched, and clear them
     */
    public void setLoadingAnimationVisibility(final boolean visible, final boolean force) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    applyLoadingVisibility(true);
                } else if (force || mLoadingCount == 0) {
                    mLoadingCount = 0;
                    applyLoadingVisibility(false);
                }
            }
        });
    }

    /**
     * The view shown while loading. The default is a spinner centred over the content view,
     * created on first use; null means no indicator.
     */
    protected View getLoadingView() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            return null;
        }
        if (mDefaultLoadingView == null) {
            mDefaultLoadingView = new ProgressBar(this);
            mDefaultLoadingView.setIndeterminate(true);
            mDefaultLoadingView.setVisibility(View.GONE);
        }
        // setContentView empties the content view, so the spinner may need adding again.
        if (mDefaultLoadingView.getParent() != content) {
            if (mDefaultLoadingView.getParent() != null) {
                ((ViewGroup) mDefaultLoadingView.getParent()).removeView(mDefaultLoadingView);
            }
            content.addView(mDefaultLoadingView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        } else {
            mDefaultLoadingView.bringToFront();
        }
        return mDefaultLoadingView;
    }

    private void applyLoadingVisibility(boolean visible) {
        View view = getLoadingView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
