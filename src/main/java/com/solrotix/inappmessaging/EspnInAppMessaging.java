package com.solrotix.inappmessaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.solrotix.data.EspnDataModule;
import com.solrotix.inappmessaging.data.InAppMessagingFeed;
import com.solrotix.inappmessaging.utils.RecentMessagesUtils;
import com.solrotix.network.EspnNetListener;
import com.solrotix.network.EspnNetRequest;
import com.solrotix.network.EspnNetworkManager;
import com.solrotix.utilities.EspnUtils;
import com.kskkbys.rate.RateThisApp;
import com.kskkbys.rate.RateThisAppData;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Espn in application messaging manager.
 * <p/>
 * Fetches the in-app messaging feed, shows its message dialog and sets up the app rater.
 * <p/>
 * For custom events: incrementCustomEventCount followed with showRatingDialog
 */
public class EspnInAppMessaging implements EspnNetListener {
    private static final String WATCH_ESPN_DEEP_LINK_PREFIX = "watchespn://";
    private static final String IN_APP_MESSAGE_NUMBER_OF_TIMES_DISPLAYED = "in_app_messaging_dialog_displayed_count";
    private static final String WAS_ACTION_BUTTON_SELECTED = "in_app_messaging_was_action_button_selected";
    private static final String SHARED_PREFS_FILE = "in_app_messaging_preferences";
    public static final String IN_APP_MESSAGE_EXTRA_STRING = "com.solrotix.in_app_message.in_app_message_string";
    public static final String IN_APP_MESSAGE_NOT_SAVED = "NO NOTIFICATION";

    public static final int IN_APP_MESSAGE_TYPE_UPGRADE = 0;
    public static final int IN_APP_MESSAGE_TYPE_REQUIRED = 1;
    public static final int IN_APP_MESSAGE_TYPE_MESSAGE = 2;

    /**
     * Held weakly so this object does not keep the context alive; once it is collected, requests
     * and responses are skipped silently.
     */
    private final WeakReference<Context> mWeakContext;
    private boolean mUseInAppRater = false;
    private RateThisAppData mRatingData;

    public EspnInAppMessaging(Context context) {
        this.mWeakContext = new WeakReference<>(context);
    }


    /**
     * Currently has no effect.
     *
     * @param isEnabled true if the application should perform the prompt false if not
     */
    public void enableInAppPrompt(boolean isEnabled) {

    }

    /**
     * Pings the ems dataprovider to see if it has any custom in app messaging
     *
     * @param espnInAppMessagingRetriever The callback interface with the provided url and api key.
     * @param useInAppRater               if set to true uses InAppRater to ask user to rate the application; otherwise doesn't perform in-app rating.
     */
    public void handleInAppMessaging(EspnInAppMessagingRetriever espnInAppMessagingRetriever,
                                     final boolean useInAppRater) {
        if (espnInAppMessagingRetriever == null) {
            throw new IllegalArgumentException(
                    "Caller must implement EspnInAppMessaging's EspnInAppMessagingRetriever interface.");
        }

        // Stored before the request so the response handler can decide whether to start the app
        // rater.
        mUseInAppRater = useInAppRater;
        Context context = mWeakContext.get();
        if (context != null) {
            requestInAppMessageJson(context, espnInAppMessagingRetriever);
        }
    }

    /**
     * Increase the custom count for use
     * Usually called in situation where a custom event has occurred in an app
     * <p/>
     * You must pair this call with showRatingDialog()
     *
     * @param context
     * @param which   Not used; the single custom count is always increased.
     */
    public static void incrementCustomEventCount(Context context, int which) {
        RateThisApp.increaseCustomCount(context);
    }

    /**
     * Show rating dialog based upon conditions set in RateThisAppData
     *
     * @param context
     */
    public static void showRatingDialog(Context context) {
        RateThisApp.showRateDialogIfNeeded(context);
    }

    /**
     * Start app rater with the loaded rating data, if any.
     */
    public void startAppRater(final Context context) {
        // Does nothing until a feed with a rating uid has been processed.
        if (mRatingData != null) {
            RateThisApp.onStart(context, mRatingData);
        }
    }

    /**
     * Implementation of the network response listener
     */
    @Override
    public void onNetworkResponse(EspnNetRequest request) {
        // Null or empty responses are dropped in processResponse.
        this.processResponse(request.mResponse);
    }

    /*
    * Gets the app's version name
    * */
    private static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore the exception.
        }

        // If the package lookup fails the name stays empty, and so does the result; "5.2.1-beta"
        // becomes "5.2.1".
        String[] versionNameArray = versionName.split("-");

        // The split drops any suffix after '-' in the version name
        return versionNameArray[0].trim();
    }


    /*
    * Handles the parsed element/message and creates a dialog.
    * */
    private void handleMessage(final Context context, final InAppMessagingFeed element) {

        if (element != null &&
                element.message != null &&
                element.message.message != null) {

            // The dialog is shown only when addMessageToList returns true for this message uid.
            boolean messageEnabled = RecentMessagesUtils.addMessageToList(context, element.message.uid);
            if (messageEnabled) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(element.message.title);
                alertDialog.setMessage(element.message.message);
                boolean blockUser = false;
                if (element.message.buttons != null) {
                    blockUser = setButtons(context, alertDialog, element.message.buttons);

                    // With buttons present, back and outside touches do not dismiss the dialog, so
                    // the user must press one.
                    alertDialog.setCancelable(false);

                } else {
                    // A message is being displayed but no buttons.
                    alertDialog.setCancelable(true);
                }

                AlertDialog dialog = alertDialog.create();
                // An appstore button makes the positive button keep the dialog open; see
                // setRoadBlock.
                if (blockUser) {

                    setRoadBlock(dialog, element, context);
                }
                dialog.show();
            }
        }

        // Rating setup runs independently of the message dialog and replaces any earlier rating
        // data.
        if (element != null &&
                element.rating != null &&
                element.rating.uid != null) {

            mRatingData = new RateThisAppData();
            mRatingData.mRateTitle = element.rating.title;
            mRatingData.mRateMessage = element.rating.message;


            // Parses special button types for appstore and browser
            if (element.rating.buttons != null) {
                setRateButtons(element.rating.buttons);
            }

            mRatingData.mLaunchMaxTimes = element.rating.promptAfterCount;
            mRatingData.mSnoozeMaxCount = element.rating.snoozeCount;

            // Without useInAppRater the data is only kept for a later startAppRater call.
            if (mUseInAppRater) {
                startAppRater(context);
                showRatingDialog(context);
            }
        }

    }

    /*
    * Keeps the dialog open when the positive button is clicked and handles its link instead.
    * */
    protected void setRoadBlock(final AlertDialog dialog, final InAppMessagingFeed element, final Context context) {
        // Dialog buttons exist only after the dialog is shown, so the listener is attached in
        // onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (ok != null && element.message.buttons.length > 0) {
                    // Setting the button's own click listener replaces the default handler, so the
                    // dialog stays open after the click.
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the link of the appstore button (the last one, as in setButtons).
                            String link = null;
                            for (InAppMessagingFeed.Button button : element.message.buttons) {
                                if (button.linkType.equalsIgnoreCase("appstore")) link = button.link;
                            }
                            handleDialogActionButtonClick(context, link);
                        }
                    });
                }
            }
        });
    }

    /*
    * Creates and sets the buttons on the dialog
    * */
    protected boolean setButtons(final Context context, AlertDialog.Builder alertDialog,
                                 final InAppMessagingFeed.Button[] buttonArray) {
        boolean blockUser = false;
        // AlertDialog has one negative, one positive and one neutral slot, so a later button for
        // the same slot replaces an earlier one. Unknown link types are ignored.
        for (int i = 0; i < buttonArray.length; i++) {
            final int positiveButtonIndex;
            if (buttonArray[i].linkType.equalsIgnoreCase("cancel")) {
                alertDialog.setNegativeButton(buttonArray[i].buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, final int i) {
                                d.dismiss();
                            }
                        });
            } else if (buttonArray[i].linkType.equalsIgnoreCase("exit")) {
                alertDialog.setNegativeButton(buttonArray[i].buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, final int i) {
                                // Finishes the hosting activity; with any other context it only
                                // dismisses the dialog.
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                } else {
                                    d.dismiss();
                                }
                            }
                        });
            } else if (buttonArray[i].linkType.equalsIgnoreCase("appstore")) {
                blockUser = true;
                // No listener here; setRoadBlock attaches the click handling after the dialog is
                // shown.
                alertDialog.setPositiveButton(buttonArray[i].buttonText,
                        null);
            } else if (buttonArray[i].linkType.equalsIgnoreCase("browser")) {
                // Copied into a final local so the listener reads the index of this button, not
                // the loop variable.
                positiveButtonIndex = i;
                alertDialog.setPositiveButton(buttonArray[i].buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, int i) {
                                d.dismiss();
                                handleDialogActionButtonClick(context, buttonArray[positiveButtonIndex].link);
                            }
                        });
            } else if (buttonArray[i].linkType.equalsIgnoreCase("maybelater")) {
                alertDialog.setNeutralButton(buttonArray[i].buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, int i) {
                                d.dismiss();
                            }
                        });
            }
        }
        return blockUser;
    }

    private void setRateButtons(final InAppMessagingFeed.Button[] buttonArray) {
        // Later buttons of the same type overwrite earlier ones; an empty link keeps the
        // previously set positive link.
        for (final InAppMessagingFeed.Button button : buttonArray) {
            if (button.linkType.equalsIgnoreCase("cancel")) {
                mRatingData.mRateNegativeButton = button.buttonText;
            } else if (button.linkType.equalsIgnoreCase("browser") ||
                    button.linkType.equalsIgnoreCase("appstore")) {
                mRatingData.mRatePositiveButton = button.buttonText;
                if (!TextUtils.isEmpty(button.link)) {
                    mRatingData.mRatePositiveLink = button.link;
                }
            } else if (button.linkType.equalsIgnoreCase("maybelater")) {
                mRatingData.mRateLaterButton = button.buttonText;
            }
        }
    }

    /**
     * Takes a Dialog Button's link and performs the appropriate action depending
     * on what type of link(watchespn,http,https) was received
     *
     * @param link
     */
    void handleDialogActionButtonClick(Context context, String link) {
        // link must not be null. Any http or https link containing "watchespn" goes to the
        // deep-link handler instead of the browser; links matching neither prefix do nothing.
        if (link.startsWith("http://") || link.startsWith("https://")) {
            if (!link.contains("watchespn")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed because the context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(link));
                context.startActivity(intent);
            } else {
                EspnUtils.handleDeepLinkWatchEspn(context, link);
            }

        } else if (link.startsWith(WATCH_ESPN_DEEP_LINK_PREFIX)) {
            EspnUtils.handleDeepLinkWatchEspn(context, link);
        }

    }

    /*
    * Processes the in-app messaging json data.
    * */
    private void loadDataFromRequest(final String json) {
        final Context context = mWeakContext.get();
        if (context != null) {
            try {
                // A parse IOException is only logged, so no dialog and no rating data result.
                InAppMessagingFeed element = (InAppMessagingFeed) EspnDataModule.getInstance().jsonStringToObject(context, json, InAppMessagingFeed.class);
                handleMessage(context, element);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    * Processes the JSON response to the in-app messaging JSON request.
    * */
    private void processResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            loadDataFromRequest(response);
        }
    }


    /*
    * Makes the request to the provided JSON
    * */
    private void requestInAppMessageJson(Context context, EspnInAppMessagingRetriever espnInAppMessagingRetriever) {
        // For example, the base URL followed by
        // "?appKey=K&platform=android&version=5.2.1&lang=en".
        final String endpointUrl = espnInAppMessagingRetriever.getInAppMessageBaseUrl()
                + "?appKey=" + espnInAppMessagingRetriever.getInAppMesageAppKey()
                + "&platform=" + "android"
                + "&version=" + getAppVersionName(context)
                + "&lang=" + Locale.getDefault().getLanguage();

        EspnNetRequest request = new EspnNetRequest(context, this, endpointUrl);
        request.mHttpRequestType = "GET";
        request.mAllowDialogs = false;
        EspnNetworkManager.getInstance().makeRequest(context, request);
    }

    /**
     * This interface is used so that EspnInAppMessaging can retrieve the in-app
     * messaging base url and api key (from where the app called EspnInAppMessaging) so that it
     * can be used to retrieve the in-app messaging's json
     */
    public interface EspnInAppMessagingRetriever {
        public String getInAppMessageBaseUrl();

        public String getInAppMesageAppKey();
    }

}
