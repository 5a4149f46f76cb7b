/*
 * Builds and drives the app's main menu screen. A launch intent supplies a feed URL, and onResume
 * starts an async fetch of it whenever no menu model exists yet or the cached one is stale. The
 * completion callback keeps the parsed MainMenuModel, shows a banner ad and appends one view per
 * known section type to a scrolling layout, in feed order. One click handler routes taps on those
 * views to other screens. Local broadcasts from the onboarding flow trigger the login bookkeeping
 * or the logout teardown, and each path ends by returning to the splash screen.
 */
package com.zenvevex.espnfantasylm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.solrotix.analytics.EspnAnalytics;
import com.solrotix.data.EspnDataModule;
import com.solrotix.espnfantasylm.R;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.android.commons.imageloader.ImageLoader;
import com.zenvevex.android.commons.imageloader.ImageToLoad;
import com.zenvevex.android.commons.network.HttpManager;
import com.zenvevex.android.commons.util.GoLog;
import com.zenvevex.android.commons.views.GoPageIndicator;
import com.zenvevex.espn.views.MatchupGallery;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;
import com.zenvevex.espnfantasylm.model.MainMenuModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel.SectionHeadlinesItemModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel.SectionItemModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel.SectionMatchupsItemModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel.SectionModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel.SectionTwitterItemModel;
import com.zenvevex.espnfantasylm.model.MainMenuModel.SectionVideoItemModel;
import com.zenvevex.espnfantasylm.util.ActivityUtil;
import com.zenvevex.espnfantasylm.util.AnalyticsDataProvider;
import com.zenvevex.espnfantasylm.util.AppRater;
import com.zenvevex.espnfantasylm.util.Network;
import com.zenvevex.espnfantasylm.util.OnboardingListener;
import com.zenvevex.espnfantasylm.util.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the shared click listener for the sign-in, account, team-settings and settings-gear
 * controls, and for every section cell built with the LatestTitle id; each of these reads state
 * from the last fetched model.
 */
public class MainMenuActivity extends EspnBaseActivity implements
		View.OnClickListener {

	public static final String MESSAGE = "msg";
	public static final String PAYLOAD = "pld";
	private static final String TAG = "MainMenuActivity";
	/**
	 * Stays null until the first fetch completes; onClick, displayAd and the matchup cell read it,
	 * so they only work once a fetch has succeeded.
	 */
	private MainMenuModel mMainMenuModel;
	private boolean mIsResumed = false;
	private PublisherAdView mAdView = null;
	private String mFeedUrl;
	private boolean mForceLogout;
	/**
	 * Given in minutes; the default of 30 holds only until a fetch completes and replaces it with
	 * the feed's own interval.
	 */
	private int mSummaryRefreshInterval = 30;
	/**
	 * Epoch milliseconds of the last completed fetch. Zero makes summaryUpdateRequired true, so
	 * resetting it forces the next onResume to refetch.
	 */
	private long mLastUpdate = 0;
	private ImageLoader mImageLoader;

	/**
	 * Kept as a field so onPause can stop its updates and onResume can refresh it; if the feed has
	 * several matchup sections, it holds the last one built.
	 */
	MatchupGallery mGalleryView;
	private LinearLayout mScrollableLayout;
	/** The receivers onCreate registers, unregistered in onDestroy. */
	private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu);
		// Must be looked up before updateContentFromIntent runs below, because that method clears
		// this layout.
		mScrollableLayout = (LinearLayout) findViewById(R.id.ScrollableLayout);
	
		GoLog.i(TAG, "mScrollableLayout = " + mScrollableLayout);

		mImageLoader = new ImageLoader(this);

		if (getIntent()!=null){
			//Take feedUrl from Intent
			updateContentFromIntent(getIntent());
		}
	
		AppRater.appLaunched(mContext);

		// The login, registration and profile-update broadcasts below are handled the same way:
		// apply the session cookies and crash-report identity, then bring the splash screen back
		// with CLEAR_TOP so it replaces the activities above it.
		register(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(TAG,
								"received LOGIN_SUCCESSFUL_ACTION");
						successfulLogin();
						Intent newIntent = new Intent(context,
								SplashActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					}
				}, new IntentFilter("LOGIN_SUCCESSFUL"));

		register(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(TAG,
								"received REGISTER_SUCCESSFUL_ACTION");
						successfulLogin();
						Intent newIntent = new Intent(context,
								SplashActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					}
				}, new IntentFilter("REGISTER_SUCCESSFUL"));

		register(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(TAG,
								"received UPDATE_SUCCESSFUL_ACTION");
						successfulLogin();
						Intent newIntent = new Intent(context,
								SplashActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(newIntent);
					}
				}, new IntentFilter("UPDATE_SUCCESSFUL_INTENT"));

		// Only logs the broadcast; no navigation follows from it.
		register(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(TAG,
								"received START_LANDING_INTENT");
					}
				}, new IntentFilter("START_LANDING_INTENT"));
		
		// Passes the receiver's context so successfulLogout can reach the application context when
		// it clears the stored auth.
		register(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Log.d(TAG,
								"received LOGOUT_SUCCESSFUL_ACTION");
						successfulLogout(context);
					}
				}, new IntentFilter("LOGOUT_SUCCESSFUL"));

		EspnOnboarding.initialize(this, "onboarding",
				OnboardingListener.getInstance(), true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		GoLog.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// A new intent can change the feed URL or request a forced logout, so the content is reset
		// before onResume acts on it.
		updateContentFromIntent(intent);
	}
	
	/**
	 * This resets the menu for a new launch intent. It clears the rendered cells, marks the summary
	 * stale and takes the feed URL and the logout flag. The fetch itself happens in onResume, which
	 * runs after both onCreate and onNewIntent, e.g. after a sign-in or a log-out.
	 */
	private void updateContentFromIntent(Intent intent){

		// Clearing the cells here keeps a later fetch from appending a second copy of the menu
		// under the old one.
		mScrollableLayout.removeAllViews();
		mLastUpdate = 0;
		
		if (intent.getExtras().getString("bottomLineFeed") != null) {
			// Set up the bottom line feed
			initBottomLineManager(intent.getExtras().getString("bottomLineFeed"));
		}
		
		// May be null; onResume then shows a toast instead of fetching.
		mFeedUrl = intent.getStringExtra("url");
		// Defaults to false, so only intents that set this extra to true cause onResume to log out
		// instead of fetching.
		mForceLogout = intent.getBooleanExtra("forceLogout", false);
	}

	/**
	 * Dispatches on the view id. Section cells with the LatestTitle id are further routed by the
	 * SectionModel stored in their tag, which the resolveCells methods set.
	 */
	public void onClick(View v) {

		Intent intent = new Intent();
		int id = v.getId();
		if (id == R.id.ButtonSignIn) {
			EspnOnboarding.getInstance().startOnboardingActivity(this);
		} else if (id == R.id.ButtonAccountInfo) {
			intent = new Intent(mContext, AccountInformationActivity.class);
			String url = null;
			// Uses the feed URL of the first section whose type matches; if none matches, the
			// account screen receives a null url extra.
			List<SectionModel> sections = mMainMenuModel.getSummary();
			for (SectionModel sect : sections) {
				if (sect.getSectionType().equalsIgnoreCase(
						"NoTeamsSectionType")) {
					url = sect.getFeedUrl();
					break;
				}
			}
			intent.putExtra("url", url);
			startActivity(intent);
		} else if (id == R.id.ButtonTeamSettings) {
			intent = new Intent(mContext, TeamSettingsActivity.class);
			String url = null;
			List<SectionModel> sections = mMainMenuModel.getSummary();
			for (SectionModel sect : sections) {
				if (sect.getSectionType().equalsIgnoreCase(
						"HiddenTeamsSectionType")) {
					url = sect.getFeedUrl();
					break;
				}
			}
			intent.putExtra("url", url);
			startActivity(intent);
		} else if (id == R.id.SettingsGear) {
			intent = new Intent(mContext, SettingsActivity.class);
			intent.putExtra("url", mMainMenuModel.getSettingsFeed());
			startActivity(intent);
		} else if (id == R.id.LatestTitle) {
			GoLog.i(TAG, "LatestTitle");
			// Only views tagged by the resolveCells methods carry a SectionModel, so any other
			// view with this id is ignored.
			if (v.getTag() != null && v.getTag() instanceof SectionModel) {
				SectionModel sec = (SectionModel) v.getTag();
				GoLog.i(TAG, sec.getSectionType());
				if ("LogoutSectionType".equalsIgnoreCase(sec
						.getSectionType())) {
					onExecuteLogoutTask();
				} else if ("WebViewFantasyCastSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {

				} else if ("MatchupsSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {

				} else if ("NoTeamsSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {

				} else if ("HiddenTeamsSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {

				} else if ("ScoreboardSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {
					// Unlike the section-specific branches, the scoreboard screen takes its title
					// and URL from model-level fields, not from the tapped section.
					intent = ActivityUtil.createIntent(this, ScoreBoardActivity.class);
					intent.putExtra("title", mMainMenuModel.getFantasyProScoreBoardTitle());
					intent.putExtra("url", mMainMenuModel.getFantasyProScoreBoardFeedUrl());
					startActivity(intent);
				} else if ("HeadlinesSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {
					// The headline, video and Twitter branches all open the same news screen; only
					// the section's nav URL and tab title differ, and these pick the starting tab.
					intent = new Intent(this, NewsAndAnalysisActivity.class);
					intent.putExtra("url", sec.getNavUrl());
					intent.putExtra("initialTab", sec.getTabTitle());
					startActivity(intent);
				} else if ("VideoSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {
					intent = new Intent(this, NewsAndAnalysisActivity.class);
					intent.putExtra("url", sec.getNavUrl());
					intent.putExtra("initialTab", sec.getTabTitle());
					startActivity(intent);
				} else if ("TwitterSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {
					intent = new Intent(this, NewsAndAnalysisActivity.class);
					intent.putExtra("url", sec.getNavUrl());
					intent.putExtra("initialTab", sec.getTabTitle());
					startActivity(intent);
				} else if ("SettingsSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {
					intent = new Intent(mContext, SettingsActivity.class);
					intent.putExtra("url", mMainMenuModel.getSettingsFeed());
					startActivity(intent);
				} else if ("MoreSectionType"
						.equalsIgnoreCase(sec.getSectionType())) {
					// The More screen uses the model-level link, not the section's own URL.
					intent = new Intent(getBaseContext(),
							MiniBrowserActivity.class);
					intent.putExtra("url", mMainMenuModel.getMoreFromEspn());
					startActivity(intent);
				}
			}
		}

	}

	@Override
	public GoAsyncResult onGoAsyncTaskDoInBackground(int id, String... params) {
		// Fetch the feed and parse it into the menu model
		JSONObject json = Network.getJSONFromUrl(params[0],
				getApplicationContext());
		GoLog.i(TAG, json.toString());

		return new MainMenuModel(json);
	}

	@Override
	public void onGoAsyncTaskCompleted(int id, GoAsyncResult base) {
		// Records the completion time first, so the staleness check counts from this fetch.
		mLastUpdate = System.currentTimeMillis();
		mMainMenuModel = (MainMenuModel) base;
		// Must follow the model assignment, because the ad unit key is read from the model's ad
		// slot; the ad view is created only on the first completed fetch.
		displayAd();
		// From here on, the feed decides how long the summary stays fresh.
		mSummaryRefreshInterval = mMainMenuModel.getSummaryRefreshInterval();
		
		List<SectionModel> sections = mMainMenuModel.getSummary();
		
		GoLog.i(TAG, "onNetworkTaskCompleted: sections.size = "
				+ sections.size());

		// Cells are appended in feed order. Null entries and unrecognized section types add
		// nothing, so the screen layout follows the server's section list.
		for (int i = 0; i < sections.size(); i++) {

			SectionModel sec = sections.get(i);

			if (sec != null) {
				GoLog.i(TAG, "onNetworkTaskCompleted: sec = " + sec.getSectionType());
				if ("LoginSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForLoginSectionType(sec);
				} else if ("LogoutSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForLogoutSectionType(sec);
				} else if ("WebViewFantasyCastSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForWebViewFantasyCastSectionType(sec);
				} else if ("MatchupsSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForMatchupsSectionType(sec);
				} else if ("NoTeamsSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForNoTeamsSectionType(sec);
				} else if ("HiddenTeamsSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForHiddenTeamsSectionType(sec);
				} else if ("ScoreboardSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForScoreboardSectionType(sec);
				} else if ("HeadlinesSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForHeadlinesSectionType(sec);
				} else if ("VideoSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForVideoSectionType(sec);
				} else if ("TwitterSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForTwitterSectionType(sec);
				} else if ("SettingsSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForSettingsSectionType(sec);
				} else if ("MoreSectionType".equalsIgnoreCase(sec.getSectionType())) {
					resolveCellsForMoreSectionType(sec);
				}
			}
		}
		
	}

	@Override
	public void onGoAsyncTaskError(int id, GoAsyncError error) {
		setErrorModel(error);
		showDialog(R.id.DIALOG_ERROR);
	}

	@Override
	protected void onRetryUrl(String url) {
		// Force the refresh
		this.onResume();
	}

	/**
	 * Shows the sign-in prompt with the sport name filled into the string resource, and saves the
	 * section's onboarding URLs into the registration preferences.
	 */
	private void resolveCellsForLoginSectionType(SectionModel section) {
		final View view = mInflater.inflate(
				R.layout.login_selection_type, null);

		TextView textView = (TextView) view.findViewById(R.id.TextSignIn);
		Resources res = getResources();
		String text = String.format(res.getString(R.string.sign_in_text),
				getString(R.string.fantasy_sport_display));

		textView.setText(text);

		Button button = (Button) view.findViewById(R.id.ButtonSignIn);
		button.setOnClickListener(this);

		// Each URL is written only when present, so a value stored by an earlier fetch stays in
		// place when the feed omits it.
		if (section.getLoginUrl() != null)
			SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(),
					"com.solrotix.fantasy.lm.registration_prefs", "login_url",
					section.getLoginUrl());
		if (section.getRegistrationUrl() != null)
			SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(),
					"com.solrotix.fantasy.lm.registration_prefs", "registration_url",
					section.getRegistrationUrl());
		if (section.getFacebookConnectUrl() != null)
			SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(),
					"com.solrotix.fantasy.lm.registration_prefs", "fb_connect_url",
					section.getFacebookConnectUrl());

		mScrollableLayout.addView(view);
	}

	/**
	 * Adds a single tappable text cell titled with the section's last item. Its tag lets onClick
	 * recognise it and start the logout.
	 */
	private void resolveCellsForLogoutSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		// Expects at least one section item; the last item supplies the nav title.
		SectionItemModel latest = items.get(items.size() - 1);

		TextView text = (TextView) mInflater.inflate(
				R.layout.section_latest_cell, null);
		text.setText(latest.getNavTitle());
		text.setTag(sec);
		text.setOnClickListener(this);
		mScrollableLayout.addView(text);
	}
	
	private void resolveCellsForWebViewFantasyCastSectionType(SectionModel sec) {
	}

	private void resolveCellsForMatchupsSectionType(SectionModel sec) {
		// The first section item must be a matchups item, because its list fills the gallery.
		SectionMatchupsItemModel matchups = (SectionMatchupsItemModel) sec
				.getSectionItems().get(0);

		View view = mInflater.inflate(R.layout.matchup_gallery,
				null);
		
		mGalleryView = (MatchupGallery) view.findViewById(R.id.MatchupGallery);
		GoPageIndicator pageIndicator = (GoPageIndicator) view.findViewById(R.id.PageIndicator);
		// The refresh interval comes from the model set just before the cells were built.
		mGalleryView.init(mInflater, pageIndicator, mMainMenuModel.getMatchupRefreshInterval());
		mGalleryView.setItems(matchups.getMatchupItems());

		mScrollableLayout.addView(view);
	}

	@Override
	protected void onPause() {
		// Cancelling the fetch on pause keeps its completion callback from building views while
		// the screen is hidden; onResume starts a new fetch if one is still needed.
		GoAsyncTaskManager.cancelTask(R.id.MainMenuTask);
		if(mGalleryView != null){
			mGalleryView.cancelUpdates();
		}
		super.onPause();
		mIsResumed = false;
	}

	@Override
	public void onDestroy() {
		// Receivers are registered in onCreate and removed here, so they also stay active while
		// the activity is paused.
		for (BroadcastReceiver receiver : mReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void register(BroadcastReceiver receiver, IntentFilter filter) {
		// Tracking each receiver is what lets onDestroy unregister every one that was added.
		mReceivers.add(receiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGalleryView != null)
			mGalleryView.refreshCurrentItem();
		// A missing model always triggers a fetch, for example on first launch or after a fetch
		// failed.
		if (mMainMenuModel == null || summaryUpdateRequired()) {
			if (mFeedUrl != null) {
				GoLog.i(TAG, "FeedUrl = " + mFeedUrl);
				// Clears the old cells just before a fetch or logout, so a refreshed menu replaces
				// the previous one instead of stacking below it.
				mScrollableLayout.removeAllViews();
				if (mForceLogout) {
					// The flag is cleared before logging out, so returning to this screen later
					// fetches normally instead of logging out again.
					mForceLogout = false;
					onExecuteLogoutTask();
				} else {
					GoAsyncTaskManager.executeTask(R.id.MainMenuTask, this,
							mFeedUrl);
				}
			} else {
				// Without a feed URL nothing can be loaded, so the screen stays empty apart from
				// this toast.
				Toast.makeText(this, "Feed Url is NULL", Toast.LENGTH_SHORT)
						.show();
			}
		}
		// The progress bar, which belongs to the base activity, is hidden on every resume, whether
		// or not a fetch was started.
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
		mIsResumed = true;
	}

	/**
	 * Returns true when the interval has elapsed since mLastUpdate or the application flag asks
	 * for a reload. For example, with an interval of 30 the threshold is 30 * 60000 = 1,800,000 ms
	 * after the last fetch; with mLastUpdate at 0 it is always reached. The long literal keeps
	 * large intervals from overflowing int arithmetic.
	 */
	private boolean summaryUpdateRequired() {
		// Refresh interval is in minutes
		boolean updateRequired = System.currentTimeMillis() >= mLastUpdate
				+ mSummaryRefreshInterval * 60000L
				|| ESPNFantasyLMApplication.getForceMainMenuReload();
		// The flag is reset on every check, so a forced reload is used at most once, even when the
		// time condition alone already required an update.
		ESPNFantasyLMApplication.setForceMainMenuReload(false); //Reset 
		return updateRequired;
	}
	
	/**
	 * Fills the no-teams message with the user name, sport, season and sign-up URL, bolds the URL,
	 * and wires the account-info button, which onClick resolves through this section type's feed
	 * URL.
	 */
	private void resolveCellsForNoTeamsSectionType(SectionModel sec) {
		View view = mInflater.inflate(
				R.layout.no_teams_selection_type, null);

		TextView textView = (TextView) view.findViewById(R.id.TextNoTeams);
		Resources res = getResources();
		String sport = getString(R.string.fantasy_sport_display);
		String season = getString(R.string.fantasy_season_display);
		String signupUrl = getString(R.string.fantasy_sign_up_url);

		String plainString = String.format(
				res.getString(R.string.no_teams_text), sec.getUsername(),
				sport, season, signupUrl);
		Spannable styledString = new SpannableStringBuilder(plainString);

		// The bold span covers the first occurrence of the URL. For example, in "Sign up at x.com
		// now" with URL "x.com", it runs from index 11 to 16; the format resource is expected to
		// contain the URL.
		styledString.setSpan(new StyleSpan(Typeface.BOLD), plainString
				.indexOf(signupUrl), plainString.indexOf(signupUrl)
				+ signupUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textView.setText(styledString);

		Button button = (Button) view.findViewById(R.id.ButtonAccountInfo);
		button.setOnClickListener(this);

		mScrollableLayout.addView(view);
	}

	/**
	 * Same layout logic as the no-teams cell but with the hidden-teams text and the team-settings
	 * button, which onClick resolves through this section type's feed URL.
	 */
	private void resolveCellsForHiddenTeamsSectionType(SectionModel sec) {
		View view = mInflater.inflate(
				R.layout.hidden_teams_selection_type, null);

		TextView textView = (TextView) view.findViewById(R.id.TextHiddenTeams);
		Resources res = getResources();
		String sport = getString(R.string.fantasy_sport_display);
		String season = getString(R.string.fantasy_season_display);
		String signupUrl = getString(R.string.fantasy_sign_up_url);

		String plainString = String.format(
				res.getString(R.string.hidden_teams_text), sec.getUsername(),
				sport, season, signupUrl);
		Spannable styledString = new SpannableStringBuilder(plainString);

		styledString.setSpan(new StyleSpan(Typeface.BOLD), plainString
				.indexOf(signupUrl), plainString.indexOf(signupUrl)
				+ signupUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		textView.setText(styledString);

		Button button = (Button) view.findViewById(R.id.ButtonTeamSettings);
		button.setOnClickListener(this);

		mScrollableLayout.addView(view);
	}

	/**
	 * Adds one tappable text cell from the last item's nav title; onClick opens the scoreboard
	 * from model-level fields.
	 */
	private void resolveCellsForScoreboardSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		SectionItemModel latest = items.get(items.size() - 1);

		TextView text = (TextView) mInflater.inflate(
				R.layout.section_latest_cell, null);
		text.setText(latest.getNavTitle());
		text.setTag(sec);
		text.setOnClickListener(this);
		mScrollableLayout.addView(text);
	}

	/**
	 * Builds a headline card: the first item is the featured story and the last item supplies the
	 * "latest" link, so with a single item both come from the same entry.
	 */
	private void resolveCellsForHeadlinesSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		SectionHeadlinesItemModel featuredItem = (SectionHeadlinesItemModel) items
				.get(0);

		final View view = mInflater.inflate(R.layout.headline_cell,
				null);
		// The listener reads the item back from the view's tag, not from a captured variable.
		view.setTag(featuredItem);

		if (featuredItem.getUrl() != null) {
			view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					SectionHeadlinesItemModel item = (SectionHeadlinesItemModel) view
							.getTag();
					// Premium stories show the upgrade prompt instead of opening the browser.
					if (item.isPremium()) {
						showDialog(R.id.DIALOG_UPGRADE_PROMPT);
					} else {
						String url = item.getUrl();
						Intent intent = new Intent(getBaseContext(),
								MiniBrowserActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
				}
			});
		}

		if (featuredItem.getImageUrl() != null) {
			ImageView image = (ImageView) view.findViewById(R.id.HeadlineImage);
			ImageToLoad imageToLoad = new ImageToLoad(image,
					featuredItem.getImageUrl(), 0);
			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// Gives the image loader the screen's width and height as the size the picture should
			// fit.
			imageToLoad.setFitDimensions(display.getWidth(),
					display.getHeight());
			mImageLoader.displayImage(imageToLoad);
		}
		TextView sectionTitleText = (TextView) view
				.findViewById(R.id.SectionTitle);
		sectionTitleText.setText(sec.getSectionTitle());
		TextView headlineTitleText = (TextView) view
				.findViewById(R.id.HeadlineTitle);
		headlineTitleText.setText(featuredItem.getTitle());
		TextView headlineCaptionText = (TextView) view
				.findViewById(R.id.HeadlineCaption);
		headlineCaptionText.setText(featuredItem.getCaption());
		TextView headlineTimestampText = (TextView) view
				.findViewById(R.id.HeadlineTimestamp);
		headlineTimestampText.setText(featuredItem.getTimeStamp());

		// The last item's nav title labels the link; the tag routes a tap on it through onClick to
		// the news screen.
		SectionItemModel latest = items.get(items.size() - 1);

		TextView latestTitleText = (TextView) view
				.findViewById(R.id.LatestTitle);
		latestTitleText.setText(latest.getNavTitle());
		latestTitleText.setTag(sec);
		latestTitleText.setOnClickListener(this);

		mScrollableLayout.addView(view);
	}

	/**
	 * Builds the video card: item 0 is featured, the last item supplies the "latest" link, and the
	 * premium flag controls both the upgrade icon and the tap behaviour.
	 */
	private void resolveCellsForVideoSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		SectionVideoItemModel featuredItem = (SectionVideoItemModel) items
				.get(0);

		final View view = mInflater.inflate(R.layout.video_cell, null);
		view.setTag(featuredItem);
		// The listener is always attached, but a tap does nothing when the item is neither premium
		// nor has a URL.
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				SectionVideoItemModel item = (SectionVideoItemModel) view
						.getTag();
				if (item.isPremium()) {
					showDialog(R.id.DIALOG_UPGRADE_PROMPT);
				} else if (item.getUrl() != null) {
					String url = item.getUrl();
					Intent intent = new Intent(mContext, VideoActivity.class);
					// The video URL is passed as the intent's data URI, not as a "url" extra like
					// the other screens.
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});

		ImageView upgrade = (ImageView) view.findViewById(R.id.UpgradeIcon);
		// INVISIBLE rather than GONE keeps the icon's space in the layout, so free and premium
		// cards line up the same way.
		if (featuredItem.isPremium())
			upgrade.setVisibility(View.VISIBLE);
		else
			upgrade.setVisibility(View.INVISIBLE);

		if (featuredItem.getImageUrl() != null) {
			ImageView image = (ImageView) view.findViewById(R.id.Thumbnail);
			ImageToLoad imageToLoad = new ImageToLoad(image,
					featuredItem.getImageUrl(), 0);
			mImageLoader.displayImage(imageToLoad);
		}

		TextView sectionTitleText = (TextView) view
				.findViewById(R.id.SectionTitle);
		sectionTitleText.setText(sec.getSectionTitle());
		TextView videoTitleText = (TextView) view.findViewById(R.id.VideoTitle);
		videoTitleText.setText(featuredItem.getTitle());
		TextView videoDetailText = (TextView) view
				.findViewById(R.id.VideoDetail);
		videoDetailText.setText(featuredItem.getDetail());
		TextView videoTimestampText = (TextView) view
				.findViewById(R.id.VideoTimestamp);
		videoTimestampText.setText(featuredItem.getTimeStamp());

		SectionItemModel latest = items.get(items.size() - 1);

		TextView latestTitleText = (TextView) view
				.findViewById(R.id.LatestTitle);
		latestTitleText.setText(latest.getNavTitle());
		latestTitleText.setTag(sec);
		latestTitleText.setOnClickListener(this);
		
		mScrollableLayout.addView(view);
	}

	/**
	 * Builds the Twitter card: item 0 is the featured tweet, and only a tweet with a URL gets a
	 * tap handler that opens it in the mini browser.
	 */
	private void resolveCellsForTwitterSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		SectionTwitterItemModel featuredItem = (SectionTwitterItemModel) items
				.get(0);

		View view = mInflater.inflate(R.layout.twitter_cell, null);
		view.setTag(featuredItem);

		if (featuredItem.getUrl() != null) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					SectionTwitterItemModel item = (SectionTwitterItemModel) view
							.getTag();
					Intent intent = new Intent(getBaseContext(),
							MiniBrowserActivity.class);
					intent.putExtra("url", item.getUrl());
					startActivity(intent);
				}
			});
		}

		if (featuredItem.getImageUrl() != null) {
			ImageView image = (ImageView) view.findViewById(R.id.Thumbnail);
			ImageToLoad imageToLoad = new ImageToLoad(image,
					featuredItem.getImageUrl(), 0);
			mImageLoader.displayImage(imageToLoad);
		}

		TextView sectionTitleText = (TextView) view
				.findViewById(R.id.SectionTitle);
		sectionTitleText.setText(sec.getSectionTitle());
		TextView usernameAndBodyText = (TextView) view
				.findViewById(R.id.UsernameAndBody);

		// The text is "user body timestamp". The spans below style the first and last parts by
		// length, so the user name must start the string and the timestamp must end it.
		Spannable styledString = new SpannableStringBuilder(
				featuredItem.getUserName() + " " + featuredItem.getBody() + " "
						+ featuredItem.getTimeStamp());
		// For user "ab", body "hi" and time "1m", the string is "ab hi 1m" (length 8): the bold
		// span covers 0 to 2 and the grey span covers 8 - 2 = 6 to 8.
		styledString.setSpan(new TextAppearanceSpan(mContext,
				R.style.TextApperance_Medium_White_Bold), 0, featuredItem
				.getUserName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		styledString.setSpan(new TextAppearanceSpan(mContext,
				R.style.TextApperance_Small_Grey), styledString.length()
				- featuredItem.getTimeStamp().length(), styledString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		usernameAndBodyText.setText(styledString);

		SectionItemModel latest = items.get(items.size() - 1);

		TextView latestTitleText = (TextView) view
				.findViewById(R.id.LatestTitle);
		latestTitleText.setText(latest.getNavTitle());
		latestTitleText.setTag(sec);
		latestTitleText.setOnClickListener(this);

		mScrollableLayout.addView(view);
	}
	
	/**
	 * Adds the settings text cell and also enables the gear icon in the screen's fixed layout;
	 * without a settings section the gear gets no click listener from this code.
	 */
	private void resolveCellsForSettingsSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		SectionItemModel latest = items.get(items.size() - 1);

		TextView text = (TextView) mInflater.inflate(
				R.layout.section_latest_cell, null);
		text.setText(latest.getNavTitle());
		text.setTag(sec);
		text.setOnClickListener(this);
		mScrollableLayout.addView(text);
		
		//Activate Settings Gear
		ImageView settingsGear = (ImageView) findViewById(R.id.SettingsGear);
		// The gear is made clickable only once a settings section exists, and onClick then reads
		// the settings feed from the model.
		settingsGear.setClickable(true);
		settingsGear.setOnClickListener(this);
	}
	
	/**
	 * Adds one tappable text cell that onClick turns into the mini browser showing the model's
	 * "more" link.
	 */
	private void resolveCellsForMoreSectionType(SectionModel sec) {
		List<SectionItemModel> items = sec.getSectionItems();
		SectionItemModel latest = items.get(items.size() - 1);

		TextView text = (TextView) mInflater.inflate(
				R.layout.section_latest_cell, null);
		text.setText(latest.getNavTitle());
		text.setTag(sec);
		text.setOnClickListener(this);
		mScrollableLayout.addView(text);
	}

	/**
	 * Creates the banner at most once per activity, placed bottom-centre in the root layout. Later
	 * fetches reuse it, so the ad key from the first model stays in use.
	 */
	private void displayAd() {
		if (mAdView == null) {
			mAdView = new PublisherAdView(this);
			mAdView.setAdUnitId(getAdKey());
			mAdView.setAdSizes(AdSize.BANNER);
			LinearLayout parentView = (LinearLayout) findViewById(R.id.RootLayout);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM
					| Gravity.CENTER_HORIZONTAL;
			parentView.addView(mAdView, layoutParams);
			mAdView.loadAd(createRequest());
		}
	}

	private PublisherAdRequest createRequest() {
		Bundle extras = new Bundle();
		// In QA builds, a "test" extra is added to the request's network extras.
		if (isQA())
			extras.putString("test", "true");
		EspnUserManager userManager = EspnUserManager
		.getInstance(getApplicationContext());
		// Passes the signed-in user's swid with the request.
		extras.putString("swid", userManager.getEspnCredentialSwid());
		return new PublisherAdRequest.Builder().addNetworkExtras(
				new AdMobExtras(extras)).build();
	}

	/**
	 * Returns null whenever the model, its ad slot or the slot's key name is missing.
	 */
	private String getAdKey() {
		String adKey = null;
		if (mMainMenuModel != null)
			if(mMainMenuModel.getAdSlot()!=null)
				if (mMainMenuModel.getAdSlot().getDoubleClickKeyName() != null)
					adKey = mMainMenuModel.getAdSlot().getDoubleClickKeyName();
		Log.d(TAG, "adKey: " + adKey);
		return adKey;
	}

	/**
	 * Tears down the session in order: unsubscribe push alerts for the current swid, unregister
	 * from GCM, then end the login.
	 */
	private void onExecuteLogoutTask() {
		Log.d(TAG, "onExecuteLogoutTask");

		EspnUserManager userManager = EspnUserManager
				.getInstance(getApplicationContext());
		
		// Unsubscribe from push alerts
		((ESPNFantasyLMApplication) getApplication())
				.unsubscribeToPushAlerts(userManager.getEspnCredentialSwid());
		
		// Unregistering is skipped when GCM reports the app is not registered, so repeated logouts
		// only log the fact.
		if (GCMRegistrar.isRegistered(getApplication())) {
			GoLog.i(TAG, "unregistering with GCM");
			GCMRegistrar.unregister(getApplication());
		} else {
			GoLog.i(TAG, "Already unregistered");
		}

		// A logged-in user is logged out through the onboarding flow using the shared listener;
		// with no login, the local cleanup runs at once.
		if (userManager.isLoggedIn()) {
			EspnOnboarding.getInstance().logout(this,
					OnboardingListener.getInstance());
		} else {
			successfulLogout(this);
		}
	}

	/**
	 * Applies the session cookies and tags crash reports with the user's swid; the broadcast
	 * receivers call this before returning to the splash screen.
	 */
	private void successfulLogin() {
		ESPNFantasyLMApplication.setCookies(getApplicationContext());

		EspnUserManager userManager = EspnUserManager
				.getInstance(getApplicationContext());
		Crashlytics.setUserIdentifier(userManager.getEspnCredentialSwid());
	}

	/**
	 * Clears the HTTP manager's stored Swid and Cookie entries, the stored auth and the
	 * crash-report identity, refreshes analytics with the logged-out state, and then returns to
	 * the splash screen.
	 */
	private void successfulLogout(Context context) {
		// Remove stored espn cookies from HttpManager map.
		HttpManager.remove("Swid");
		HttpManager.remove("Cookie");
		
		// Remove stored credential info from SDK
		EspnDataModule.getInstance().setEspnAuth(
				context.getApplicationContext(), null);
		
		Crashlytics.setUserIdentifier(null);

		// Update Analytics with User Logout
		EspnAnalytics.updateData(getApplicationContext(),
				AnalyticsDataProvider.getInstance(getApplicationContext()));
		
		// Unlike the login receivers, this intent sets no CLEAR_TOP flag, so the splash screen is
		// started on top of the current back stack.
		Intent intent = new Intent();
		intent.setClass(this, SplashActivity.class);
		startActivity(intent);
	}

}
