/*
 * Shows a player card whose JSON is fetched from the "url" extra of the launching intent. A
 * background task downloads the JSON and builds a PlayerCardModel. Its details HTML goes into the
 * details web view, and a scrolling tab host is added with one tab per nav entry, where each
 * web-view tab shows that entry's HTML. Link commands from the web view start other activities for
 * a result, and a "drop" command asks the user to confirm first. The fetch is cancelled in onPause
 * and started again in onResume when no card is held and no task is set.
 */
package com.zenvevex.espnfantasylm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.util.GoLog;
import com.zenvevex.android.commons.views.GoTabHost;
import com.zenvevex.android.commons.views.GoTabHost.OnTabSelectionChanged;
import com.zenvevex.android.commons.views.GoTabHost.TabContentFactory;
import com.zenvevex.espn.views.EspnWebView;
import com.zenvevex.espn.views.EspnWebView.OnLinkLanguageCommandListener;
import com.zenvevex.espnfantasylm.model.NavContentsModel;
import com.zenvevex.espnfantasylm.model.PlayerCardModel;
import com.zenvevex.espnfantasylm.util.Network;

import java.util.List;

import org.json.JSONObject;

/**
 * View a player card 
 * 
 * 
 */
public class PlayerCardActivity extends EspnBaseActivity implements OnTabSelectionChanged,
		OnLinkLanguageCommandListener {

	private static final String TAG = "PlayerCardActivity";

	private EspnWebView mPlayerDetailsWebView;

	private InputMethodManager mInputMethodManager;

	private PlayerCardModel mPlayerCard;

	private GoTabHost mTabHost;
	private OnTabSelectionChanged mOnTabSelectionChangedListener;

	private FrameLayout mActivityContentLayout;

	private String mFeedUrl;

	private String mCallBackName;

	private PlayerCardTask mTask;

	private List<NavContentsModel> mNavTabs;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.player_card, "Player Card", R.layout.nav_bar);
		super.onCreate(savedInstanceState);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mActivityContentLayout = (FrameLayout) findViewById(R.id.ActivityConentLayout);
		// The listener is kept in a field because the tab host does not exist until onPostExecute,
		// which attaches this listener to it.
		mOnTabSelectionChangedListener = this;
		mPlayerDetailsWebView = (EspnWebView) findViewById(R.id.PlayerDetailsWebView);

		// Get the player card url
		mFeedUrl = getIntent().getStringExtra("url");
		mCallBackName = getIntent().getStringExtra("callback");

		GoLog.i(TAG, mFeedUrl);

		// onResume runs right after onCreate, but it sees mTask already set, so it does not start
		// a second fetch.
		onPlayerCardTask(mFeedUrl);
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For this request code, a non-null "msg" extra is shown as a centred toast and the card
		// stays open. With no "msg" extra, the result is passed up and the screen finishes. Any
		// other request code is always passed up before finishing.
		if (requestCode == R.id.REQUEST_CODE_PLAYER_CARD) {
			if (data != null && data.hasExtra("msg")) {
				String msg = data.getStringExtra("msg");
				if (msg != null) {
					Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
			} else {
				setResult(resultCode, data);
				finish();
			}
		} else {
			setResult(resultCode, data);
			finish();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {

		GoLog.i(TAG, "onPause");

		// A running fetch is cancelled here; onResume starts it again when no card has loaded yet,
		// else only redraws the card.
		onCancelPlayerCardTask();
		super.onPause();

	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {

		GoLog.i(TAG, "onResume");

		super.onResume();
		// Both are null when no card has loaded and no fetch is in flight, for example after
		// onPause cancelled a running task and set mTask to null.
		if (mPlayerCard == null && mTask == null) {
			onPlayerCardTask(mFeedUrl);
		}
		if (mPlayerCard != null) {
			// The feed URL is used as the base URL, so relative links in the details HTML resolve
			// against it.
			mPlayerDetailsWebView.loadDataWithBaseURL(mFeedUrl, mPlayerCard.getPlayerDetails(),
					"text/html", "utf-8", null);
		}

		// mNavTabs is only set in onPostExecute, right before mTabHost is created, so here the tab
		// host exists. Only a tab whose nav type is "webView" is reloaded.
		if (mNavTabs != null) {
			if (mTabHost.getCurrentView() != null) {
				int tab = mTabHost.getCurrentTab();
				if (mNavTabs.get(tab) != null
						&& "webView".equals(mNavTabs.get(tab).getType())) {
					onTabSelectionChanged(mTabHost.getCurrentTab());
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLinkLanguageCommand(final Intent commandIntent) {
		if (commandIntent != null) {

			// A "drop" command only starts once the user presses Continue. Any other command
			// starts right away with the same request code, so its result comes back through
			// onActivityResult.
			if (commandIntent.getStringExtra("actionType").equals("drop")) {
				new AlertDialog.Builder(mContext)
						.setIcon(R.drawable.icon)
						.setTitle("Confirm Transaction")
						.setMessage("Are you sure you wish to drop this player?")
						.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startActivityForResult(commandIntent,
										R.id.REQUEST_CODE_PLAYER_CARD);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
								if (mPlayerCard != null) {
									mPlayerDetailsWebView.loadDataWithBaseURL(mFeedUrl,
											mPlayerCard.getPlayerDetails(), "text/html", "utf-8",
											null);
								}

								if (mNavTabs != null) {
									if (mTabHost.getCurrentView() != null) {
										int tab = mTabHost.getCurrentTab();
										if (mNavTabs.get(tab) != null
												&& "webView"
														.equals(mNavTabs.get(tab).getType())) {
											onTabSelectionChanged(mTabHost.getCurrentTab());
										}
									}
								}
							}
						}).create().show();
			} else {
				startActivityForResult(commandIntent, R.id.REQUEST_CODE_PLAYER_CARD);
			}
		}
	}

	/** {@inheritDoc} */
	public void onTabSelectionChanged(int tabIndex) {
		// The soft keyboard is hidden on every tab switch.
		mInputMethodManager
				.hideSoftInputFromWindow(mTabHost.getApplicationWindowToken(), 0);

		if (mNavTabs != null) {
			NavContentsModel nav = mNavTabs.get(tabIndex);
			View v = mTabHost.getCurrentView();
			// The nav entry at the selected index is loaded only when the current tab view is an
			// EspnWebView, and it is loaded with no base URL.
			if (v instanceof EspnWebView) {
				((EspnWebView) v).loadDataWithBaseURL(null, nav.getHTML(), "text/html", "utf-8",
						null);
			}
		}
	}

	/**
	 * Every tab gets a newly inflated espn_webview layout. The tag is ignored.
	 */
	private TabContentFactory mTabContentFactory = new TabContentFactory() {

		public View createTabContent(String tag) {
			return mInflater.inflate(R.layout.espn_webview, null);
		}

	};

	/**
	 * If an earlier task has not finished, it is cancelled before the new one starts. If cancel
	 * fails, a toast is shown, no new fetch starts, and mTask keeps the old task.
	 */
	private void onPlayerCardTask(String feedUrl) {
		// Check if the task is currently running
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Try and cancel the current task
			if (mTask.cancel(true)) {
				mTask = (PlayerCardTask) new PlayerCardTask().execute(feedUrl);
			} else {
				// Could not cancel the task... giving up now.
				Toast.makeText(mContext, "Could not cancel PlayerCardTask", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// Not running, simple start the task
			mTask = (PlayerCardTask) new PlayerCardTask().execute(feedUrl);
		}
	}

	// Private Task to fetch the player card model
	private class PlayerCardTask extends AsyncTask<String, Integer, JSONObject> {
		protected void onPreExecute() {
			showLoading();
			super.onPreExecute();
		}

		protected JSONObject doInBackground(String... feedUrl) {
			// Runs off the UI thread and returns the parsed JSON from Network.getJSONFromUrl for
			// the single URL passed to execute.
			return Network.getJSONFromUrl(feedUrl[0], getApplicationContext());
		}

		@Override
		protected void onPostExecute(JSONObject json) {

			// A null result renders nothing and only hides the loading indicator.
			if (json != null) {
				mPlayerCard = new PlayerCardModel(json);

				// mPlayerCard is set even when the model carries an error. In that case the error
				// dialog is shown, and a later onResume still loads its details.
				if (mPlayerCard.hasError()) {
					setErrorModel(mPlayerCard.getError());
					showDialog(R.id.DIALOG_ERROR);
				} else {
					mPlayerDetailsWebView.loadDataWithBaseURL(mFeedUrl,
							mPlayerCard.getPlayerDetails(), "text/html", "utf-8", null);

					mNavTabs = mPlayerCard.getNavContents();
					mTabHost = createScrollingTabHost(mNavTabs, mTabContentFactory);
					mTabHost.setOnTabSelectionListener(mOnTabSelectionChangedListener);
					mActivityContentLayout.addView(mTabHost);

					// The first nav entry is drawn into the current tab view. The cast relies on
					// mTabContentFactory inflating an EspnWebView for every tab.
					NavContentsModel nav = mNavTabs.get(0);
					((EspnWebView)mTabHost.getCurrentView()).loadDataWithBaseURL(null, nav.getHTML(),
							"text/html", "utf-8", null);

				}

			}

			hideLoading();
		}

		@Override
		protected void onCancelled() {
			// Hides the indicator that onPreExecute showed, so it does not stay up after a cancel.
			hideLoading();
			super.onCancelled();
		}
	}

	private void onCancelPlayerCardTask() {
		// Only a RUNNING task is cancelled. Setting mTask to null lets onResume start a fresh
		// fetch, while a PENDING or FINISHED task stays in mTask.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			hideLoading();
			mTask = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onRetryUrl(String url) {
		// The fetch restarts with the given URL, but mFeedUrl is unchanged, so card details still
		// use the original feed URL as their base.
		onPlayerCardTask(url);
	}

}
