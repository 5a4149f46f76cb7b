/*
 * Static helpers shared by the onboarding screens. They attach one click listener to the sign-in,
 * get-started and trial views, and show the trial link only when the helper asks for it. They also
 * build intents for either web login activity and add a language query parameter to URLs.
 * updateCookieAndDataModule copies the DID guest's credentials into the data module and replaces
 * the webview cookies with them.
 */
package com.solrotix.onboarding.espnonboarding;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.evtetec.id.android.DIDGuest;
import com.solrotix.data.EspnDataModule;
import com.solrotix.web.EspnWebBrowserActivity;

/**
 * Util class that wraps common Onboarding functionality
 */

public class EspnOnboardingUtil {

    private static final String PARAM_LANG = "lang";

    /**
     * Setup all the buttons that exist between both fragment and activity.
     */
    public static void setupButtons(final View root, final View.OnClickListener listener) {
        final EspnOnboarding espnOnboarding = EspnOnboarding.getInstance();

        if (espnOnboarding != null) {
            final AbstractOnboardingHelper helper = espnOnboarding.getListener();

            final Button signInButton = (Button) root.findViewById(R.id.btn_signin);
            final Button getStartedButton = (Button) root.findViewById(R.id.btn_get_started);
            final TextView startTrial = (TextView) root.findViewById(R.id.tv_start_trial);

            if (signInButton != null) {
                signInButton.setOnClickListener(listener);
            }

            if (startTrial != null) {
                startTrial.setOnClickListener(listener);
                if (helper.shouldUseLaterText()) {
                    startTrial.setVisibility(View.VISIBLE);
                } else {
                    startTrial.setVisibility(View.GONE);
                }
            }

            if (getStartedButton != null) {
                getStartedButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * Creates a WebLogin intent
     */
    public static Intent getWebLoginIntent(final Context context, final boolean useSupport, final String browserUrl, final String extraType) {
        Class activityClass;

        if (useSupport) {
            activityClass = EspnSupportWebLoginActivity.class;
        } else {
            activityClass = EspnWebLoginActivity.class;
        }
        return new Intent(context.getApplicationContext(), activityClass)
                .putExtra(EspnWebBrowserActivity.BROWSER_URL, browserUrl)
                .putExtra(extraType, true);
    }

    /**
     * Keeps any existing query and appends the parameter, so "a?x=1" becomes "a?x=1&lang="
     * followed by the language. An existing lang parameter is not replaced; a second one is added.
     */
    public static String appendLangToUrl(final String url) {
        final Uri loginUri = Uri.parse(url);
        final String language = EspnUserManager.getLocalization(BaseSupportedLocalization.ENGLISH,
                BaseSupportedLocalization.SPANISH).getLanguage();

        return loginUri.buildUpon().appendQueryParameter(PARAM_LANG, language).build().toString();
    }

    /*
        Copies the DID guest's SWID and S2 token into the data module and the webview cookie store.
     */
    public static void updateCookieAndDataModule() {
        final EspnDataModule dataModule = EspnDataModule.getInstance();
        final DIDGuest guest = DIDGuest.getInstance();

        final Context context = EspnOnboarding.getInstance().getApplicationContext();
        final String swid = guest.getToken().getSWID();
        final String espn_s2 = guest.getS2();

        dataModule.setSwid(context, swid);
        dataModule.setAuthToken(context, espn_s2);
        dataModule.setBlueCookie(context, null); // this token is not used here, so it is cleared

        if (guest.hasProfile()) {
            dataModule.setUserGenderByNumber(context, guest.getProfile().getGender());
            dataModule.setUserAge(context, guest.getProfile().getDateOfBirth(), "yyyy-MM-dd");
            dataModule.setUsername(context, guest.getProfile().getUsername());
        }

        final CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            // Clears every webview cookie first, so only the two cookies below stay set for that
            // domain.
            cookieManager.removeAllCookie();
            cookieManager.setCookie(".go.com", "espn_s2=" + espn_s2);
            cookieManager.setCookie(".go.com", "SWID=" + swid);
        }

        // Sync only when a CookieSyncManager instance exists.
        if (CookieSyncManager.getInstance() != null) {
            CookieSyncManager.getInstance().sync();
        }
    }
}
