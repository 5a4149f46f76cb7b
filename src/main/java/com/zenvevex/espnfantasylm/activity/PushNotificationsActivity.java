/*
 * Fetches push-notification settings as JSON from the "url" extra and builds a scrolling list.
 * Each section gets a header, an optional sub header, one push on/off toggle and one button per
 * row; each row button opens AlertsActivity with its URL. A version line ends the list. Turning
 * the toggle saves the subscription preference, subscribes to or unsubscribes from push alerts
 * through the application, and shows or hides the row buttons. mActOnToggle stays false until the
 * first fetch completes, so the initial setChecked calls cause none of these side effects. A user
 * who is registered for push but is not an insider is unsubscribed when the settings load.
 */
package com.zenvevex.espnfantasylm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solrotix.espnfantasylm.R;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.google.android.gcm.GCMRegistrar;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;
import com.zenvevex.espnfantasylm.model.PushNotificationsModel;
import com.zenvevex.espnfantasylm.model.PushNotificationsModel.RowModel;
import com.zenvevex.espnfantasylm.model.PushNotificationsModel.SectionModel;
import com.zenvevex.espnfantasylm.util.Network;

import java.util.List;

import org.json.JSONObject;

/**
 * Shows the push notification settings and lets the user turn push alerts on or off.
 * 
 * 
 */
public class PushNotificationsActivity extends EspnBaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "PushNotificationsActivity";

	private LinearLayout mScrollLayout;

	private static final String PUSH_NOTIFICATIONS = "Push Notifications";

	private String mFeedUrl;

	private PushNotificationsTask mTask;

	/**
	 * Set to true at the end of every onPostExecute, including when the result is null or has an
	 * error. From then on, any checked change, even one made by code, runs the subscription logic.
	 */
	private boolean mActOnToggle = false;

	private TextView mVersion;

	/**
	 * Filled from the loaded model and passed along when subscribing.
	 */
	private boolean isInsider = false;
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		setContentView(R.layout.push_notifications, PUSH_NOTIFICATIONS, R.drawable.insider, R.layout.team_management_bar);
		super.onCreate(savedInstanceState);

		mScrollLayout = (LinearLayout) findViewById(R.id.ScrollLayout);
		mFeedUrl = intent.getStringExtra("url");
		// onResume runs right after this call, finds mTask set and does not start a second fetch.
		onRunPushNotificationsTask(mFeedUrl);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// A running fetch is cancelled here and started again on resume. Rows that were already
		// added stay in place.
		onCancelPushNotificationsTask();
		super.onPause();

	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		if (mTask == null) {
			onRunPushNotificationsTask(mFeedUrl);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void postSetContentView() {
		super.postSetContentView();
	}

	// Handle the button clicks within the Settings
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();

			// The right nav button closes the screen. A row button opens AlertsActivity with the
			// URL stored under TAG_URL, with "sbb" set to false.
			if (id == R.id.NavButtonRight) {
				finish();
			} else if (id == R.id.SettingsButton) {
				Intent intent = new Intent(mContext, AlertsActivity.class);

				intent.putExtra("url", (String) view.getTag(R.id.TAG_URL));
				intent.putExtra("sbb", false);
				mContext.startActivity(intent);
			}
		}

	};

	
	// Toggle Button for Push Notifications
	private OnCheckedChangeListener mOnCheckedChangedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			EspnUserManager eum = EspnUserManager.getInstance(getApplicationContext());

			// Ignore toggles made before the settings have finished loading
			if (mActOnToggle) {
				// The preference is saved for the current user's SWID before any subscribe or
				// unsubscribe call.
				ESPNFantasyLMApplication.setSubcriptionPrefs(isChecked,
							PushNotificationsActivity.this.mContext, eum.getEspnCredentialSwid());
				// Subscribing happens only when the toggle is turned on and the device is not yet
				// registered on the server. Turning it off always unsubscribes.
				if (isChecked && !GCMRegistrar.isRegisteredOnServer(getApplication())) {
					((ESPNFantasyLMApplication) getApplication()).subscribeToPushAlerts(
							mContext, isInsider, eum.getEspnCredentialSwid());	
				} else if (!isChecked) {
					((ESPNFantasyLMApplication) getApplication()).unsubscribeToPushAlerts(eum.getEspnCredentialSwid());
				}
				
				// Get all views in the scrolling layout
				int views = mScrollLayout.getChildCount();

				// Row views become clickable when setOnClickListener is called on them in
				// onPostExecute, and that is what the isClickable check below relies on.
				for (int i = 0; i < views; i++) {

					View view = mScrollLayout.getChildAt(i);
					// If the view is clickable, than it is a setting that is shown or hidden with the toggle
					if (view.isClickable()) {
						
						if(!view.equals(buttonView)) {
							if (!isChecked) {
								view.setVisibility(View.GONE);
							} else {
								view.setVisibility(View.VISIBLE);
							}
						}

					}
				}
			}
		}

	};

	private void onRunPushNotificationsTask(String feedUrl) {
		// Check if the task is currently running
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Try and cancel the current task
			if (mTask.cancel(true)) {
				mTask = (PushNotificationsTask) new PushNotificationsTask().execute(feedUrl);
			} else {
				// Could not cancel the task... giving up now.
				Toast.makeText(mContext, "Could not cancel SettingsTask", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// Not running, simple start the task
			mTask = (PushNotificationsTask) new PushNotificationsTask().execute(feedUrl);
		}
	}

	// Private Task to fetch the setting
	private class PushNotificationsTask extends AsyncTask<String, Integer, GoAsyncResult> {
		protected void onPreExecute() {
			showLoading();
			super.onPreExecute();
		}

		protected GoAsyncResult doInBackground(String... feedUrl) {
			// Returns null when the URL is null, so onPostExecute then adds nothing, not even the
			// version line.
			return getPushNotificationsModelFromUrl(feedUrl[0]);
		}

		@Override
		protected void onPostExecute(GoAsyncResult result) {
			
			
			// Check to ensure we have a valid settings model
			if (result != null) {

				// On an error, the dialog is shown and no sections are built, but the version line
				// below is still added.
				if (result.hasError()) {
					setErrorModel(result.getError());
					showDialog(R.id.DIALOG_ERROR);
				} else {
					PushNotificationsModel model = (PushNotificationsModel) result;
					List<SectionModel> sectionModels = model.getSections();
					TextView header;
					TextView subHeader;
					
					isInsider = model.isInsider();
					
					// The toggle's starting state reflects whether GCM reports this device as
					// registered on the server.
					boolean pushOn = GCMRegistrar.isRegisteredOnServer(getApplication());
					
					// A registered user who is not an insider is unsubscribed and treated as off.
					// Because of this, their row buttons start hidden.
					if (pushOn && !isInsider) {
						EspnUserManager eum = EspnUserManager.getInstance(getApplicationContext());
						((ESPNFantasyLMApplication) getApplication()).unsubscribeToPushAlerts(eum.getEspnCredentialSwid());
						pushOn = false;						
					} 

					for (SectionModel sectionModel : sectionModels) {
						// Populate the Settings Header
						header = (TextView) mInflater.inflate(R.layout.settings_header, null);
						header.setText(sectionModel.getHeader());
						mScrollLayout.addView(header);

						// Populate the Settings Sub Header
						subHeader = (TextView) mInflater.inflate(R.layout.settings_sub_header,
								null);
						// The sub header is always inflated, but it is only added to the layout
						// when the section has one.
						if (sectionModel.getSubHeader() != null) {

							subHeader.setText(sectionModel.getSubHeader());
							mScrollLayout.addView(subHeader);
						} else {
							subHeader.setVisibility(View.GONE);
						}

						View view = mInflater.inflate(R.layout.settings_toggle_button, null);

						ToggleButton pushNotificationsOnOff = (ToggleButton) view
								.findViewById(R.id.ToggleButton);
						pushNotificationsOnOff
								.setOnCheckedChangeListener(mOnCheckedChangedListener);

						// On the first load, this setChecked runs while mActOnToggle is still
						// false, so the listener ignores it.
						pushNotificationsOnOff.setChecked(pushOn);
						
						// The toggle can be changed only when push is configured for the app and
						// the model marks the user as an insider.
						pushNotificationsOnOff.setEnabled(ESPNFantasyLMApplication.isPushNotificationConfigured() && model.isInsider());

						TextView name = (TextView) view.findViewById(R.id.Name);
						TextView subTitle = (TextView) view.findViewById(R.id.Subtitle);

						name.setText(PUSH_NOTIFICATIONS);

						subTitle.setVisibility(View.GONE);
						mScrollLayout.addView(view);

						List<RowModel> rowModels = sectionModel.getRows();

						for (RowModel rowModel : rowModels) {
							view = mInflater.inflate(R.layout.settings_button, null);
							// The row URL is the section base URL with the row URL appended
							// directly. No separator is added, so base "B" and row "R" give "BR".
							view.setTag(R.id.TAG_URL, sectionModel.getBaseURL()
									+ rowModel.getUrl());
							view.setOnClickListener(mOnClickListener);

							// Row buttons start visible only when push is on. After that, the
							// toggle listener switches their visibility.
							if (pushOn) {
								view.setVisibility(View.VISIBLE);
							} else {
								view.setVisibility(View.GONE);
							}
							
							name = (TextView) view.findViewById(R.id.Name);
							subTitle = (TextView) view.findViewById(R.id.Subtitle);

							name.setText(rowModel.getName());

							if (rowModel.getSubTitle() != null) {
								subTitle.setText(rowModel.getSubTitle());
							} else {
								subTitle.setVisibility(View.GONE);
							}

							mScrollLayout.addView(view);
						}
					}
				}

				// Application Version
				mVersion = (TextView) mInflater.inflate(R.layout.settings_version, null);
				// The text has the form "version: <name> build: <code>", built from the
				// application's version constants.
				String version = "version: " + ESPNFantasyLMApplication.APP_VERSION_NAME
						+ " build: " + ESPNFantasyLMApplication.APP_VERSION_CODE;
				mVersion.setText(version);
				mScrollLayout.addView(mVersion);

			}

			// Set even after a failed or empty load, so later toggles always act.
			mActOnToggle = true;

			hideLoading();
		}

		@Override
		protected void onCancelled() {
			hideLoading();
			super.onCancelled();
		}

		private PushNotificationsModel getPushNotificationsModelFromUrl(String url) {
			PushNotificationsModel model = null;

			if (url != null) {
				JSONObject json = Network.getJSONFromUrl(url, getApplicationContext());
				// The JSON is passed to PushNotificationsModel as returned by
				// Network.getJSONFromUrl, even when that is null.
				model = new PushNotificationsModel(json);
			}

			return model;

		}
	}

	private void onCancelPushNotificationsTask() {
		// Same rule as the player card screen: only a RUNNING task is cancelled and cleared, so
		// onResume fetches again.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			hideLoading();
			mTask = null;
		}
	}

}
