/*
 * Shows the onboarding screen and routes its button clicks and activity results. The background,
 * logo and optional URLs come from the listener helper. When the Did flag is false, it creates an
 * EspnOnboardingDelegate and a Facebook UiLifecycleHelper in onActivityCreated and forwards
 * lifecycle calls to them and to the helper. Activity results with request code 1 are treated as
 * web login and code 2 as register, and other codes go to the active Facebook session. The
 * progress bar shown on sign-in is hidden again, and the Facebook session closed, on any
 * non-success result or on a delegate error.
 */
package com.solrotix.onboarding.espnonboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

import java.util.List;

/**
 * EspnOnboardingFragment is a fragment wrapper for the onboarding layout
 */

public class EspnOnboardingFragment extends Fragment implements View.OnClickListener, EspnOnboardingDelegate.EspnOnboardingDelegateCallback {

    private static final String TAG = EspnOnboardingFragment.class.getSimpleName();

    /**
     * Argument key written by createOnboardingFragment and read in onCreate.
     */
    private static final String KEY_USE_DID = "onboarding_use_did";

    protected EspnOnboardingDelegate mOnboardingDelegate;
    /**
     * Chooses the support or the plain web login activity; setUseSupport must be called before
     * onActivityCreated for the delegate to see it.
     */
    private boolean mUseSupport = false;

    /**
     * When true, neither the delegate nor the Facebook helper is created, so both stay null and
     * their uses are null-checked.
     */
    private boolean mUseDid;
    private View mLoginControls;
    private ProgressBar mProgressBar;
    private UiLifecycleHelper mFbUiHelper;
    private ImageView mBackground;
    private ImageView mLogoImage;
    /**
     * Read once in onCreate from the EspnOnboarding singleton and may be null.
     */
    private AbstractOnboardingHelper mHelper;

    /**
     * Set only when the helper supplies a non-empty URL, with the lang parameter appended.
     */
    private String mLoginUrl;
    private String mRegisterUrl;

    /**
     * Creates an OnboardingFragment
     * @param useDid whether or not to use the Did libraries or AMP
     * @return an EspnOnboardingFragment
     */
    public static EspnOnboardingFragment createOnboardingFragment(boolean useDid) {
        // Use this factory rather than the empty constructor, because onCreate reads the flag from
        // getArguments().
        EspnOnboardingFragment fragment = new EspnOnboardingFragment();

        Bundle args = new Bundle();
        args.putBoolean(KEY_USE_DID, useDid);
        fragment.setArguments(args);

        return fragment;
    }

    public EspnOnboardingFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUseDid = getArguments().getBoolean(KEY_USE_DID);
        mHelper = EspnOnboarding.getInstance().getListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.onboarding, null);
        // Button wiring reads the helper's flags through the EspnOnboarding singleton,
        // independently of mHelper.
        EspnOnboardingUtil.setupButtons(rootView, this);
        mBackground = (ImageView) rootView.findViewById(R.id.did_background);
        mLogoImage = (ImageView) rootView.findViewById(R.id.logo);
        mLoginControls = rootView.findViewById(R.id.onboarding_controls);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.onboarding_login_progress);

        // Must run after the views above are found, since it fills them.
        setupFragmentFromHelper();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mUseDid) {
            // Created here rather than in onCreate because the delegate needs the hosting
            // activity.
            mOnboardingDelegate = new EspnOnboardingDelegate(getActivity(), mUseSupport, this);
            mFbUiHelper = new UiLifecycleHelper(getActivity(), mOnboardingDelegate.getSessionCallback());
            // Passing the saved state lets the Facebook SDK restore its session.
            mFbUiHelper.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHelper != null) {
            mHelper.onActivityResume(getActivity());
        }

        if (mFbUiHelper != null) {
            mFbUiHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHelper != null) {
            mHelper.onActivityPause(getActivity());
        }

        if (mFbUiHelper != null) {
            mFbUiHelper.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFbUiHelper != null) {
            mFbUiHelper.onDestroy();
        }

        if (mOnboardingDelegate != null) {
            // cleanUp also closes the Facebook session.
            mOnboardingDelegate.cleanUp();
        }

        if (mHelper != null) {
            mHelper.onActivityDestroy(getActivity());
        }
    }

    /**
     * Setup this fragment from its helper.
     */
    private void setupFragmentFromHelper() {
        if (mHelper != null) {
            final List<WelcomeImagePhoto> welcomeImagePhotos = mHelper.getWelcomeImagePhotos();

            // Only the first photo is shown; a null or empty list hides the background.
            if (welcomeImagePhotos != null && welcomeImagePhotos.size() > 0) {
                mBackground.setImageResource(welcomeImagePhotos.get(0).getImageResource());
            } else {
                mBackground.setVisibility(View.GONE);
            }

            // A logo resource of 0 means none, and the default image is kept.
            if ((mHelper.getLogoResource() != 0) && (mLogoImage != null)) {
                mLogoImage.setImageResource(mHelper.getLogoResource());
            }

            if (!TextUtils.isEmpty(mHelper.getLoginUrl())) {
                mLoginUrl = EspnOnboardingUtil.appendLangToUrl(mHelper.getLoginUrl());
            }

            if (!TextUtils.isEmpty(mHelper.getRegisterUrl())) {
                mRegisterUrl = EspnOnboardingUtil.appendLangToUrl(mHelper.getRegisterUrl());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each id matches a button wired by EspnOnboardingUtil.setupButtons.
        final int id = v.getId();
        if (id == R.id.tv_start_trial) {
            launchTrial();
        } else if (id == R.id.btn_get_started) {
            mHelper.onGetStartedClicked(getActivity(), mUseSupport);
        } else if (id == R.id.btn_signin) {
            handleSignInBtnClick();
            // The progress is hidden again by a result other than a success in
            // onNestedActivityResult or by onDelegateError.
            showProgress();
        }
    }


    private void launchTrial() {
        mHelper.onStartLandingIntent(getActivity(), false);
        // Starting the trial records that onboarding is passed.
        EspnUserManager.getInstance(getActivity()).setPassOnboarding(true);
    }

    protected void handleSignInBtnClick() {
        EspnUserManager.getInstance(getActivity()).signIn(getActivity(), mUseSupport);
    }

    protected void handleRegisterBtnClick() {
        EspnUserManager.getInstance(getActivity()).register(getActivity(), mUseSupport);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onNestedActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public so a host activity can pass along results that do not reach the fragment directly.
     * For example, a RESULT_CANCELED from the login screen runs handleLoginCallback, which does
     * nothing, and then the check below hides the spinner.
     */
    public void onNestedActivityResult(final int requestCode,
                                       final int resultCode,
                                       final Intent data) {
        switch (requestCode) {
            case 2:
                handleRegisterCallback(resultCode);
                break;
            case 1:
                handleLoginCallback(resultCode, data);
                break;
            default:
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
                }
                break;
        }

        // Every result but a success (ACTION_SUCCESS from the web login, Activity.RESULT_OK from
        // the Facebook SDK) brings the controls back and closes the Facebook session, so the next
        // attempt starts fresh.
        if (resultCode != EspnSupportWebLoginActivity.ACTION_SUCCESS && resultCode != Activity.RESULT_OK) {
            hideProgress();
            if (mOnboardingDelegate != null) {
                mOnboardingDelegate.closeFacebookSession();
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFbUiHelper != null) {
            mFbUiHelper.onSaveInstanceState(outState);
        }
    }

    /**
     * Callback for web login
     */
    protected void handleLoginCallback(final int resultCode, final Intent data) {
        // Tracks first login per SWID. The first success for a SWID records it and passes true; a
        // later login with the same SWID passes false.
        if (resultCode == EspnSupportWebLoginActivity.ACTION_SUCCESS) {
            final String swid = EspnUserManager.getInstance(getActivity()).getEspnCredentialSwid();
            final boolean firstLogin;
            if (!EspnUserManager.getInstance(getActivity()).hasLoggedIn(swid)) {
                EspnUserManager.getInstance(getActivity()).addHasLoggedInUser(swid);
                firstLogin = true;
            } else {
                firstLogin = false;
            }

            mHelper.onStartLandingIntent(getActivity(), firstLogin);
            mHelper.onSignInSuccessful(getActivity());

        }
    }

    protected void handleRegisterCallback(final int resultCode) {
        // A successful register always counts as a first login.
        if (resultCode == EspnSupportWebLoginActivity.ACTION_SUCCESS) {
            if (mHelper != null) {
                mHelper.onStartLandingIntent(getActivity(), true);
                mHelper.onRegisterSuccess(getActivity());
            }
        }
    }

    /**
     * The view fields exist only after onCreateView, hence the null checks.
     */
    public void hideProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (mLoginControls != null) {
            mLoginControls.setVisibility(View.VISIBLE);
        }
    }

    private void showProgress() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        if (mLoginControls != null) {
            // INVISIBLE rather than GONE keeps the controls' space, so the layout does not shift
            // while the spinner shows.
            mLoginControls.setVisibility(View.INVISIBLE);
        }
    }

    public void setUseSupport(final boolean useSupport) {
        mUseSupport = useSupport;
    }

    /**
     * Called by the delegate when the Facebook flow fails without being cancelled.
     */
    @Override
    public void onDelegateError() {
        hideProgress();
        if (mOnboardingDelegate != null) {
            mOnboardingDelegate.closeFacebookSession();
        }
    }
}
