package com.solrotix.web;

import android.os.Bundle;

/**
 * The in-app browser with a title of its own: a subclass sets {@link #mTitle} (a string resource)
 * before calling super.onCreate.
 */
public abstract class EspnSupportWebBrowserActivity extends EspnWebBrowserActivity {

    protected int mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTitle != 0) {
            setTitle(mTitle);
            if (getActionBar() != null) {
                getActionBar().setTitle(mTitle);
            }
        }
    }
}
