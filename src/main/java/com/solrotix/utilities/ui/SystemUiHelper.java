package com.solrotix.utilities.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows and hides an activity's system bars and action bar, as a full-screen player needs.
 */
public class SystemUiHelper {

    private final Activity mActivity;
    private final int mHideFlags;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mShowing = true;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * @param level 0 dims the bars, 1 also hides the status bar, 2 or more also the navigation bar
     * @param flags more View.SYSTEM_UI_FLAG_* values to set while hidden
     */
    public SystemUiHelper(Activity activity, int level, int flags) {
        mActivity = activity;
        int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (level >= 1) {
            hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (level >= 2) {
            hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        mHideFlags = hide | flags;
    }

    public void show() {
        apply(View.SYSTEM_UI_FLAG_VISIBLE, true);
    }

    public void hide() {
        apply(mHideFlags, false);
    }

    public void delayHide(int delayMillis) {
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, delayMillis);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** True where the system bars can't be hidden (before Jelly Bean). */
    public boolean isOlderVersion() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    private void apply(int visibility, boolean showing) {
        mHandler.removeCallbacks(mHideRunnable);
        mShowing = showing;
        mActivity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        if (mActivity instanceof AppCompatActivity
                && ((AppCompatActivity) mActivity).getSupportActionBar() != null) {
            if (showing) {
                ((AppCompatActivity) mActivity).getSupportActionBar().show();
            } else {
                ((AppCompatActivity) mActivity).getSupportActionBar().hide();
            }
        } else if (mActivity.getActionBar() != null) {
            if (showing) {
                mActivity.getActionBar().show();
            } else {
                mActivity.getActionBar().hide();
            }
        }
    }
}
