/*
 * A ViewPager that inflates one matchup_item page per MatchupItemModel and fills each page from
 * its feed in a background task as soon as the adapter creates the page. init must run before
 * setItems, because setItems drives the page indicator and the adapter uses the inflater. mPages
 * maps positions to live pages, so a refresh reloads only a page that exists. setItems, page
 * selection and each timer tick all go through scheduleRefresh, which removes any pending tick
 * first, so at most one tick is queued at a time.
 */
package com.zenvevex.espn.views;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.views.GoPageIndicator;
import com.zenvevex.espnfantasylm.model.MatchupDataModel;
import com.zenvevex.espnfantasylm.model.MatchupItemModel;
import com.zenvevex.espnfantasylm.util.Network;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the user's matchups, one page per matchup, with a page indicator. Each page shows
 * its matchup feed (a MatchupDataModel); the current page is fetched again every refresh interval
 * (minutes; 0 never) until cancelUpdates.
 */
public class MatchupGallery extends ViewPager {

	private LayoutInflater mInflater;
	/**
	 * Kept in step with the pager: setItems sets its count, and each page selection moves it.
	 */
	private GoPageIndicator mPageIndicator;
	private int mRefreshMinutes;
	private List<MatchupItemModel> mItems = new ArrayList<MatchupItemModel>();
	/**
	 * Positions of the pages the adapter has created and not yet destroyed; refreshCurrentItem
	 * looks the current page up here.
	 */
	private final SparseArray<View> mPages = new SparseArray<View>();
	/**
	 * Bound to the looper of the thread that builds the view, so mRefresh runs on that thread.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mRefresh = new Runnable() {
		public void run() {
			refreshCurrentItem();
		}
	};

	public MatchupGallery(Context context) {
		super(context);
	}

	public MatchupGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(LayoutInflater inflater, GoPageIndicator pageIndicator, int refreshMinutes) {
		mInflater = inflater;
		mPageIndicator = pageIndicator;
		mRefreshMinutes = refreshMinutes;
		// Selecting a page moves the indicator, reloads that page at once and restarts the timer
		// through refreshCurrentItem.
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mPageIndicator.setCurrentPage(position);
				refreshCurrentItem();
			}
		});
	}

	public void setItems(List<MatchupItemModel> items) {
		mItems = items;
		// Cleared before the new adapter is set, so a position cannot map to a page built for the
		// old list.
		mPages.clear();
		setAdapter(new MatchupAdapter());
		mPageIndicator.setPageCount(items.size());
		mPageIndicator.setCurrentPage(0);
		// Starts the first interval; with no items or 0 minutes nothing is queued.
		scheduleRefresh();
	}

	/** Fetches the current page's matchup again and restarts the refresh interval. */
	public void refreshCurrentItem() {
		View page = mPages.get(getCurrentItem());
		// A null page is not created yet; only the timer restarts, and the adapter loads the page
		// when it builds it.
		if (page != null) {
			load(getCurrentItem(), page);
		}
		scheduleRefresh();
	}

	public void cancelUpdates() {
		mHandler.removeCallbacks(mRefresh);
	}

	private void scheduleRefresh() {
		mHandler.removeCallbacks(mRefresh);
		if (mRefreshMinutes > 0 && !mItems.isEmpty()) {
			// Minutes to milliseconds as a long: 5 minutes gives 300000 ms, and the long math
			// keeps large minute counts from overflowing int.
			mHandler.postDelayed(mRefresh, mRefreshMinutes * 60000L);
		}
	}

	private void load(int position, View page) {
		new MatchupTask(page).execute(mItems.get(position).getFeedUrl());
	}

	private class MatchupAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = mInflater.inflate(R.layout.matchup_item, container, false);
			container.addView(page);
			// Recorded before loading so that a refresh can find this page.
			mPages.put(position, page);
			load(position, page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// Keeps mPages to live pages, so a refresh skips positions the pager has dropped.
			mPages.remove(position);
		}
	}

	private class MatchupTask extends AsyncTask<String, Void, MatchupDataModel> {
		private final View mPage;

		MatchupTask(View page) {
			mPage = page;
		}

		@Override
		protected MatchupDataModel doInBackground(String... url) {
			return new MatchupDataModel(Network.getJSONFromUrl(url[0], getContext()));
		}

		@Override
		protected void onPostExecute(MatchupDataModel matchup) {
			// On error only the status field changes; names and scores keep their earlier text.
			if (matchup.hasError()) {
				setText(R.id.MatchupStatus, matchup.getError().getText());
				return;
			}
			setText(R.id.AwayTeamName, matchup.getAwayTeamName());
			setText(R.id.AwayTeamScore, matchup.getAwayTeamScore());
			setText(R.id.HomeTeamName, matchup.getHomeTeamName());
			setText(R.id.HomeTeamScore, matchup.getHomeTeamScore());
			setText(R.id.MatchupStatus, matchup.getMatchupStatus());
		}

		private void setText(int id, String text) {
			((TextView) mPage.findViewById(id)).setText(text);
		}
	}
}
