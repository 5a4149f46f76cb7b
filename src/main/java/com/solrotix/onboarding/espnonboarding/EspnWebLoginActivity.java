package com.solrotix.onboarding.espnonboarding;

/**
 * The default web sign-in and registration screen (EspnOnboardingUtil.getWebLoginIntent without
 * useSupport). It reads browser_url, extra_is_login and extra_is_register and answers 1 once
 * logged in, else 2, as EspnSupportWebLoginActivity does.
 */
public class EspnWebLoginActivity extends EspnSupportWebLoginActivity {
}
