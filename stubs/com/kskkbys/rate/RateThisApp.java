/*
 * Stand-in for com.kskkbys.rate.RateThisApp from a private fork of the rate-prompt library
 * (not served). Counts launches and custom events in shared preferences and, once they reach
 * RateThisAppData.mLaunchMaxTimes, asks the user to rate the app.
 *
 * Answers: the positive button opens mRatePositiveLink (or the store page) and the negative
 * button stops the prompts for good. "Later" resets the counts so the prompt comes back after
 * another mLaunchMaxTimes; after mSnoozeMaxCount such answers it stops for good. Dismissing the
 * dialog changes nothing, so it shows again on the next check.
 */
package com.kskkbys.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

public final class RateThisApp {

    private static final String TAG = "RateThisApp";
    private static final String PREFS = "RateThisApp";
    private static final String KEY_LAUNCH_COUNT = "rta_launch_count";
    private static final String KEY_CUSTOM_COUNT = "rta_custom_count";
    private static final String KEY_SNOOZE_COUNT = "rta_snooze_count";
    private static final String KEY_OPT_OUT = "rta_opt_out";
    private static final String KEY_TITLE = "rta_title";
    private static final String KEY_MESSAGE = "rta_message";
    private static final String KEY_NEGATIVE = "rta_negative";
    private static final String KEY_POSITIVE = "rta_positive";
    private static final String KEY_POSITIVE_LINK = "rta_positive_link";
    private static final String KEY_LATER = "rta_later";
    private static final String KEY_LAUNCH_MAX = "rta_launch_max";
    private static final String KEY_SNOOZE_MAX = "rta_snooze_max";

    private RateThisApp() {
    }

    /** Saves the prompt configuration and counts one launch. */
    public static void onStart(Context context, RateThisAppData data) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (data != null) {
            editor.putString(KEY_TITLE, data.mRateTitle)
                    .putString(KEY_MESSAGE, data.mRateMessage)
                    .putString(KEY_NEGATIVE, data.mRateNegativeButton)
                    .putString(KEY_POSITIVE, data.mRatePositiveButton)
                    .putString(KEY_POSITIVE_LINK, data.mRatePositiveLink)
                    .putString(KEY_LATER, data.mRateLaterButton)
                    .putInt(KEY_LAUNCH_MAX, data.mLaunchMaxTimes)
                    .putInt(KEY_SNOOZE_MAX, data.mSnoozeMaxCount);
        }
        editor.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    /** Counts one custom event towards the prompt. */
    public static void increaseCustomCount(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_CUSTOM_COUNT, prefs.getInt(KEY_CUSTOM_COUNT, 0) + 1).apply();
    }

    /**
     * Shows the prompt when the launch and custom counts together reach mLaunchMaxTimes and the
     * user has not opted out. Needs an Activity context; returns whether the dialog was shown.
     */
    public static boolean showRateDialogIfNeeded(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return false;
        }
        SharedPreferences prefs = prefs(context);
        int launchMax = prefs.getInt(KEY_LAUNCH_MAX, 0);
        int count = prefs.getInt(KEY_LAUNCH_COUNT, 0) + prefs.getInt(KEY_CUSTOM_COUNT, 0);
        if (prefs.getBoolean(KEY_OPT_OUT, false) || launchMax <= 0 || count < launchMax) {
            return false;
        }
        showRateDialog((Activity) context, prefs);
        return true;
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(prefs.getString(KEY_TITLE, null));
        builder.setMessage(prefs.getString(KEY_MESSAGE, null));
        builder.setPositiveButton(buttonText(prefs, KEY_POSITIVE, android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut(prefs);
                        openRateLink(activity, prefs.getString(KEY_POSITIVE_LINK, null));
                    }
                });
        String negative = prefs.getString(KEY_NEGATIVE, null);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    optOut(prefs);
                }
            });
        }
        String later = prefs.getString(KEY_LATER, null);
        if (later != null) {
            builder.setNeutralButton(later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    snooze(prefs);
                }
            });
        }
        builder.create().show();
    }

    private static CharSequence buttonText(SharedPreferences prefs, String key, int fallback) {
        String text = prefs.getString(key, null);
        return text != null ? text : Resources.getSystem().getText(fallback);
    }

    private static void optOut(SharedPreferences prefs) {
        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static void snooze(SharedPreferences prefs) {
        int snoozes = prefs.getInt(KEY_SNOOZE_COUNT, 0) + 1;
        prefs.edit()
                .putInt(KEY_SNOOZE_COUNT, snoozes)
                .putInt(KEY_LAUNCH_COUNT, 0)
                .putInt(KEY_CUSTOM_COUNT, 0)
                .putBoolean(KEY_OPT_OUT, snoozes >= prefs.getInt(KEY_SNOOZE_MAX, 0))
                .apply();
    }

    private static void openRateLink(Activity activity, String link) {
        if (link == null || link.length() == 0) {
            link = "market://details?id=" + activity.getPackageName();
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Nothing can open " + link, e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
