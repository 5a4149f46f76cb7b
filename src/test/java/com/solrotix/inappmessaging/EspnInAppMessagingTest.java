/*
 * Feeds in-app message definitions to a test messaging server under a random app key, runs the
 * in-app messaging handler on a Robolectric activity and inspects the alert dialogs it shows.
 * show() posts the feed, starts the handling and waits until the running count of shown dialogs
 * reaches the given number, so each call within a test passes the next count. One test covers
 * which messages repeat and when the rating prompt appears. The other maps each button link type
 * to a dialog button and checks what that button does.
 */
package com.solrotix.inappmessaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import com.solrotix.inappmessaging.utils.RecentMessagesUtils;
import com.solrotix.network.EspnNetworkManager;
import com.solrotix.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Needs the stand-in server (stubs/server/area_favorites.py). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EspnInAppMessagingTest {

    private static final String MESSAGES = "https://messaging.espn.example/v1/messages";

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A new key for each test object gives each test its own feed on the server.
     */
    private final String mAppKey = UUID.randomUUID().toString();

    private final EspnInAppMessaging.EspnInAppMessagingRetriever mRetriever = new EspnInAppMessaging.EspnInAppMessagingRetriever() {
        public String getInAppMessageBaseUrl() { return MESSAGES; }
        public String getInAppMesageAppKey() { return mAppKey; }
    };

    /** Gives the stand-in a feed for this app's version (1.0) and language, fetches it and waits for the n-th dialog. */
    private AlertDialog show(String feed, boolean useInAppRater, int dialogs) throws Exception {
        // Single quotes let the feeds be written inline; every one becomes a double quote, so feed
        // text cannot contain apostrophes.
        String json = ("{'appKey':'" + mAppKey + "','version':'1.0','lang':'en'," + feed + "}").replace('\'', '"');
        EspnNetworkManager.getStringFromUrl(mActivity, MESSAGES, null, "POST", true, json, false, null);
        new EspnInAppMessaging(mActivity).handleInAppMessaging(mRetriever, useInAppRater);
        Await.until(() -> ShadowDialog.getShownDialogs().size() == dialogs);
        // Once the count is reached, the newest alert dialog is the one this call caused.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs any work the click posted, such as dismissing the dialog or
        // starting an activity, before the test checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageShowsOnceAndTheRatingPromptFollowsTheFeed() throws Exception {
        assertEquals("Playoffs", title(show("'message':{'uid':'7','title':'Playoffs','message':'Set your lineup'}", false, 1)));
        // A message without uid shows every time, even after newer messages were shown.
        show("'message':{'title':'Tip','message':'Swipe to refresh'}", false, 2);
        // The message with uid 8 is new, so it shows as well.
        show("'message':{'uid':'8','title':'Trade','message':'Deadline today'}", false, 3);
        assertEquals("Tip", title(show("'message':{'title':'Tip','message':'Swipe to refresh'}", false, 4)));
        // Shown uids are kept newest first, and messages without a uid are not recorded.
        assertArrayEquals(new int[] {8, 7}, new RecentMessagesUtils().getRecentMessages(mActivity));

        // The shown message is skipped; the rating part reaches RateThisApp, due after one launch.
        AlertDialog rating = show("'message':{'uid':'7','title':'Playoffs','message':'Set your lineup'},"
                + "'rating':{'uid':'r1','title':'Enjoying?','message':'Rate us','promptAfterCount':1,'snoozeCount':2,"
                + "'buttons':[{'linkType':'appstore','buttonText':'Rate','link':'https://store.example/app'},"
                + "{'linkType':'maybelater','buttonText':'Later'}]}", true, 5);
        // Message uid 7 was already shown, so dialog 5 is the rating prompt, which appears because
        // useInAppRater is true.
        assertEquals("Enjoying?", title(rating));
        // A maybelater button goes to the neutral slot.
        assertEquals("Later", rating.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void eachButtonLinkTypeDoesItsAction() throws Exception {
        AlertDialog dialog = show("'message':{'uid':'1','title':'News','message':'Read more','buttons':["
                + "{'linkType':'cancel','buttonText':'No'},{'linkType':'maybelater','buttonText':'Later'},"
                + "{'linkType':'browser','buttonText':'Read','link':'https://news.example/story'}]}", false, 1);
        // Cancel goes to the negative button and maybelater to the neutral one, which leaves
        // browser on the positive button.
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The browser link is opened as the data of a started activity.
        assertEquals("https://news.example/story", shadowOf(mActivity).getNextStartedActivity().getDataString());

        // The appstore button opens its own link and keeps the road block up; exit closes the screen.
        dialog = show("'message':{'uid':'2','title':'Update','message':'Required','buttons':["
                + "{'linkType':'exit','buttonText':'Quit'},"
                + "{'linkType':'appstore','buttonText':'Update','link':'https://store.example/app'}]}", false, 2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://store.example/app", shadowOf(mActivity).getNextStartedActivity().getDataString());
        assertTrue(dialog.isShowing());
        // With exit and appstore in one message, exit takes the negative slot.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(mActivity.isFinishing());
    }
}
