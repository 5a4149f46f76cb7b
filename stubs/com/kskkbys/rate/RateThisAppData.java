/*
 * Stand-in for com.kskkbys.rate.RateThisAppData from a private fork of the rate-prompt library
 * (not served). The prompt's texts and thresholds, set field by field by the caller.
 */
package com.kskkbys.rate;

public class RateThisAppData {

    public String mRateTitle;
    public String mRateMessage;
    public String mRateNegativeButton;
    public String mRatePositiveButton;
    /** Opened by the positive button; when null, the app's store page. */
    public String mRatePositiveLink;
    public String mRateLaterButton;
    /** Launches plus custom events before the prompt is shown; 0 or less never shows it. */
    public int mLaunchMaxTimes;
    /** How many times the user may answer "later". */
    public int mSnoozeMaxCount;
}
