/*
 * Shows the onboarding fragment full screen and ties it to the local broadcasts the rest of
 * onboarding sends. onCreate either adds a new fragment or, after recreation, finds the one the
 * fragment manager restored. Both receivers are registered there and unregistered in onDestroy.
 * Results of activities started from here are forwarded to the fragment, because they arrive at
 * the activity.
 */
package com.solrotix.onboarding.espnonboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hosts EspnOnboardingFragment (EspnOnboarding.startOnboardingActivity), hands it the results of
 * the screens it starts, closes on FINISH_ONBOARDING_ACTION and brings its controls back on
 * LIGHTBOX_CLOSED_ACTION.
 */
public class EspnOnboardingActivity extends FragmentActivity {

    public static final String FINISH_ONBOARDING_ACTION = "FINISH_ONBOARDING_ACTION";
    public static final String LIGHTBOX_CLOSED_ACTION = "LIGHTBOX_CLOSED_ACTION";

    private EspnOnboardingFragment mFragment;

    /**
     * Closes the screen when a success hook, or any other sender, broadcasts
     * FINISH_ONBOARDING_ACTION.
     */
    private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final BroadcastReceiver mLightBoxClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFragment.hideProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without initialize there is no helper or sign-in mode to read, so the screen closes at
        // once; returning here also skips registering the receivers.
        if (EspnOnboarding.getInstance() == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            mFragment = EspnOnboardingFragment.createOnboardingFragment(EspnOnboarding.getInstance().getIsDIDSignIn());
            // commitNow attaches the fragment right away, so mFragment is in place before any
            // broadcast or result can reach it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        } else {
            // After recreation the system restores the fragment itself; adding another here would
            // stack a second one.
            mFragment = (EspnOnboardingFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReceiver, new IntentFilter(FINISH_ONBOARDING_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLightBoxClosedReceiver, new IntentFilter(LIGHTBOX_CLOSED_ACTION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null) {
            mFragment.onNestedActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLightBoxClosedReceiver);
        super.onDestroy();
    }
}
