/*
 * A fragment that inflates a layout holding one progress bar; the host pushes values through
 * setProgress as the page loads.
 */
package com.evtetec.id.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * The loading bar shown over the lightbox while a page loads.
 */
public class DIDProgress extends Fragment {

    private ProgressBar mProgressBar;

    public DIDProgress() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.did_progress_layout, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.did_progress_bar);
        return view;
    }

    public void setProgress(int progress) {
        // The bar exists only after onCreateView has run, so values sent earlier are dropped.
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }
    }
}
