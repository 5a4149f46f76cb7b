/*
 * The screen's flow runs in two steps. onCreate lays out an empty tab container under the nav bar
 * and fetches the feed at the "url" extra in FeedTask, parsed as a PlayerCardModel. When that
 * completes, a tab host gets one web view per nav content and goes into TabContainer. The shown
 * tab then gets its HTML, and so does each tab selected later. Retry fetches the same feed again.
 */
package com.zenvevex.espnfantasylm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.android.commons.views.GoTabHost;
import com.zenvevex.android.commons.views.GoTabHost.OnTabSelectionChanged;
import com.zenvevex.android.commons.views.GoTabHost.TabContentFactory;
import com.zenvevex.espn.views.EspnWebView;
import com.zenvevex.espnfantasylm.model.NavContentsModel;
import com.zenvevex.espnfantasylm.model.PlayerCardModel;
import com.zenvevex.espnfantasylm.util.Network;

import java.util.List;

/**
 * News, video and tweets: the feed at the "url" extra holds one tab per NAV_CONTENTS entry (the
 * player card's tab list); the tab titled by the "initialTab" extra is shown first.
 */
public class NewsAndAnalysisActivity extends EspnBaseActivity implements OnTabSelectionChanged {

	private String mFeedUrl;
	private List<NavContentsModel> mNavTabs;
	private GoTabHost mTabHost;

	private TabContentFactory mTabContentFactory = new TabContentFactory() {
		public View createTabContent(String tag) {
			// Each tab's content is a freshly inflated espn_webview layout; onTabSelectionChanged
			// fills it only if that root is an EspnWebView.
			return mInflater.inflate(R.layout.espn_webview, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede super.onCreate, which reads this layout and title to build the screen.
		setContentView(R.layout.tab_container, String.valueOf(getTitle()), R.layout.nav_bar);
		super.onCreate(savedInstanceState);
		mFeedUrl = getIntent().getStringExtra("url");
		GoAsyncTaskManager.executeTask(R.id.FeedTask, this, mFeedUrl);
	}

	@Override
	public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params) {
		return new PlayerCardModel(Network.getJSONFromUrl(params[0], getApplicationContext()));
	}

	@Override
	public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result) {
		mNavTabs = ((PlayerCardModel) result).getNavContents();
		mTabHost = createScrollingTabHost(mNavTabs, mTabContentFactory);
		mTabHost.setOnTabSelectionListener(this);
		((FrameLayout) findViewById(R.id.TabContainer)).addView(mTabHost);
		String initialTab = getIntent().getStringExtra("initialTab");
		// The loop does not stop at a match, so when several tabs share the title, the last one
		// wins.
		for (int i = 0; i < mNavTabs.size(); i++) {
			if (mNavTabs.get(i).getTitle() != null && mNavTabs.get(i).getTitle().equals(initialTab)) {
				mTabHost.setCurrentTab(i);
			}
		}
		// Loads the shown tab here, whether or not a title matched; a negative index means no tab
		// is selected.
		if (mTabHost.getCurrentTab() >= 0) {
			onTabSelectionChanged(mTabHost.getCurrentTab());
		}
	}

	public void onTabSelectionChanged(int tabIndex) {
		View v = mTabHost.getCurrentView();
		if (v instanceof EspnWebView) {
			((EspnWebView) v).loadDataWithBaseURL(mFeedUrl, mNavTabs.get(tabIndex).getHTML(),
					"text/html", "utf-8", null);
		}
	}

	@Override
	protected void onRetryUrl(String url) {
		// Ignores the error's retry url and fetches the screen's own feed again.
		GoAsyncTaskManager.executeTask(R.id.FeedTask, this, mFeedUrl);
	}
}
