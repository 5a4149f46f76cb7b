/*
 * Builds the rating dialog's settings from two string resources and three fixed button labels,
 * then hands them to RateThisApp, which counts this launch and decides whether to show the dialog.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;

import com.kskkbys.rate.RateThisApp;
import com.kskkbys.rate.RateThisAppData;
import com.solrotix.espnfantasylm.R;

/** Counts the app's launches and, from the seventh on, asks for a store rating. */
public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final int LATER_ANSWERS = 3;

	public static void appLaunched(Context context) {
		RateThisAppData data = new RateThisAppData();
		data.mRateTitle = context.getString(R.string.rate_title);
		data.mRateMessage = context.getString(R.string.rate_message);
		data.mRatePositiveButton = "Rate Now";
		data.mRateLaterButton = "Remind Me Later";
		data.mRateNegativeButton = "No, Thanks";
		data.mLaunchMaxTimes = LAUNCHES_UNTIL_PROMPT;
		data.mSnoozeMaxCount = LATER_ANSWERS;
		// onStart comes first so that the check that follows sees these settings and this launch's
		// count.
		RateThisApp.onStart(context, data);
		RateThisApp.showRateDialogIfNeeded(context);
	}
}
