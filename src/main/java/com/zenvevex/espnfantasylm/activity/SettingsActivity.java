/*
 * onCreate shows the push_notifications layout under the nav bar and fetches the "url" feed in
 * FeedTask, parsed as a PushNotificationsModel. On completion, the scroll layout is rebuilt from
 * the sections. Each row view carries its RowModel and its full url as tags, and the shared click
 * listener reads them back to open the next screen with the row's name as its title.
 */
package com.zenvevex.espnfantasylm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.espnfantasylm.model.PushNotificationsModel;
import com.zenvevex.espnfantasylm.model.PushNotificationsModel.RowModel;
import com.zenvevex.espnfantasylm.model.PushNotificationsModel.SectionModel;
import com.zenvevex.espnfantasylm.util.Network;

/**
 * The settings feed at the "url" extra, in the push-notification settings' shape: a header per
 * section and a row per setting. A "pushNotifications" row opens PushNotificationsActivity, any
 * other row its page; both get the section's base url plus the row's url.
 */
public class SettingsActivity extends EspnBaseActivity {

	private LinearLayout mScrollLayout;
	private String mFeedUrl;

	/**
	 * One listener serves every row; it depends on both tags being set when the row is built.
	 */
	private View.OnClickListener mOnRowClick = new View.OnClickListener() {
		public void onClick(View view) {
			RowModel row = (RowModel) view.getTag();
			// Only the "pushNotifications" type opens PushNotificationsActivity; any other type,
			// including null, opens WebViewActivity.
			Intent intent = new Intent(mContext, "pushNotifications".equals(row.getType())
					? PushNotificationsActivity.class : WebViewActivity.class);
			intent.putExtra("url", (String) view.getTag(R.id.TAG_URL));
			intent.putExtra("title", row.getName());
			startActivity(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class builds this layout under the nav bar.
		setContentView(R.layout.push_notifications, String.valueOf(getTitle()), R.layout.nav_bar);
		super.onCreate(savedInstanceState);
		mScrollLayout = (LinearLayout) findViewById(R.id.ScrollLayout);
		mFeedUrl = getIntent().getStringExtra("url");
		GoAsyncTaskManager.executeTask(R.id.FeedTask, this, mFeedUrl);
	}

	@Override
	public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params) {
		return new PushNotificationsModel(Network.getJSONFromUrl(params[0], getApplicationContext()));
	}

	@Override
	public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result) {
		// Cleared first so that a retry that completes again replaces the rows and does not add a
		// second copy.
		mScrollLayout.removeAllViews();
		for (SectionModel section : ((PushNotificationsModel) result).getSections()) {
			TextView header = (TextView) mInflater.inflate(R.layout.settings_header, null);
			header.setText(section.getHeader());
			mScrollLayout.addView(header);
			// A sub header is added only when the section has one.
			if (section.getSubHeader() != null) {
				TextView subHeader = (TextView) mInflater.inflate(R.layout.settings_sub_header, null);
				subHeader.setText(section.getSubHeader());
				mScrollLayout.addView(subHeader);
			}
			for (RowModel row : section.getRows()) {
				View view = mInflater.inflate(R.layout.settings_button, null);
				view.setTag(row);
				// Base and row url are joined as plain text: base "/prefs/" and row "mail" give
				// "/prefs/mail". A null base becomes the text "null" in front.
				view.setTag(R.id.TAG_URL, section.getBaseURL() + row.getUrl());
				view.setOnClickListener(mOnRowClick);
				((TextView) view.findViewById(R.id.Name)).setText(row.getName());
				TextView subTitle = (TextView) view.findViewById(R.id.Subtitle);
				if (row.getSubTitle() != null) {
					subTitle.setText(row.getSubTitle());
				} else {
					// GONE, not INVISIBLE, so a row without a subtitle takes no space for it.
					subTitle.setVisibility(View.GONE);
				}
				mScrollLayout.addView(view);
			}
		}
	}

	@Override
	protected void onRetryUrl(String url) {
		// Fetches the screen's own feed again; the error's retry url is not used.
		GoAsyncTaskManager.executeTask(R.id.FeedTask, this, mFeedUrl);
	}
}
