package com.zenvevex.espnfantasylm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.activity.BaseActivity;
import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTask;
import com.zenvevex.android.commons.views.GoTabHost;
import com.zenvevex.android.commons.views.GoTabHost.TabContentFactory;
import com.zenvevex.espnfantasylm.ESPNFantasyLMApplication;
import com.zenvevex.espnfantasylm.model.NavContentsModel;

import java.util.List;

/**
 * Base of the app's screens. A screen may call setContentView(layout, title, [icon,] navBar)
 * before super.onCreate: onCreate then shows the nav bar (with the title, the icon and a progress
 * spinner) above the layout, and calls postSetContentView. Task errors show DIALOG_ERROR, whose
 * Retry hands the error's retry url to onRetryUrl.
 */
public class EspnBaseActivity extends BaseActivity implements GoAsyncTask.GoAsyncTaskListener {

	protected static String TAG = "EspnBaseActivity";

	protected Context mContext;
	protected LayoutInflater mInflater;
	/** The nav bar's spinner; null on screens without a nav bar. */
	protected ProgressBar mProgressBar;

	private int mLayout;
	private int mNavBar;
	private int mIcon;
	private String mTitle;
	private GoAsyncError mErrorModel;
	protected String mBottomLineFeed;

	public void setContentView(int layout, String title, int navBar) {
		setContentView(layout, title, 0, navBar);
	}

	public void setContentView(int layout, String title, int icon, int navBar) {
		mLayout = layout;
		mTitle = title;
		mIcon = icon;
		mNavBar = navBar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		mInflater = LayoutInflater.from(this);
		super.onCreate(savedInstanceState);
		if (mLayout != 0) {
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			if (mNavBar != 0) {
				mInflater.inflate(mNavBar, root, true);
			}
			View content = mInflater.inflate(mLayout, root, false);
			root.addView(content, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			setContentView(root);
			setTitle(mTitle);
			postSetContentView();
		}
	}

	/**
	 * Runs once the layout given before onCreate is in place: fills in the nav bar, whose right
	 * button closes the screen.
	 */
	protected void postSetContentView() {
		mProgressBar = (ProgressBar) findViewById(R.id.NavProgressBar);
		View close = findViewById(R.id.NavButtonRight);
		if (close != null) {
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		TextView title = (TextView) findViewById(R.id.NavTitle);
		if (title != null) {
			title.setText(mTitle);
		}
		ImageView icon = (ImageView) findViewById(R.id.NavIcon);
		if (icon != null && mIcon != 0) {
			icon.setImageResource(mIcon);
			icon.setVisibility(View.VISIBLE);
		}
		TextView subTitle = (TextView) findViewById(R.id.NavSubTitle);
		if (subTitle != null && getSubTitle() != null) {
			subTitle.setText(getSubTitle());
			subTitle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected View getLoadingView() {
		return mProgressBar != null ? mProgressBar : super.getLoadingView();
	}

	/** The nav bar's second line: the "subtitle" extra, or null. */
	public String getSubTitle() {
		return getIntent().getStringExtra("subtitle");
	}

	protected boolean isQA() {
		return Boolean.TRUE.equals(ESPNFantasyLMApplication.getBuildConfigValue(this, "IS_QA"));
	}

	/** Keeps the feed of the bottom line (the scores strip the bootstrap names). */
	protected void initBottomLineManager(String feedUrl) {
		mBottomLineFeed = feedUrl;
	}

	/** A tab host with one tab per nav content, titled by it; the first tab is selected. */
	protected GoTabHost createScrollingTabHost(List<NavContentsModel> navContents,
			TabContentFactory factory) {
		GoTabHost tabHost = new GoTabHost(this);
		for (NavContentsModel nav : navContents) {
			tabHost.addTab(nav.getTitle(), nav.getType(), factory);
		}
		return tabHost;
	}

	public void setErrorModel(GoAsyncError error) {
		mErrorModel = error;
	}

	/** Retry of DIALOG_ERROR: loads the url again. Screens that can retry override it. */
	protected void onRetryUrl(String url) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == R.id.DIALOG_ERROR) {
			return new AlertDialog.Builder(this)
					.setTitle("Error")
					.setMessage("")
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onRetryUrl(mErrorModel != null ? mErrorModel.getRetryUrl() : null);
						}
					})
					.setNegativeButton("Cancel", null)
					.create();
		} else if (id == R.id.DIALOG_UPGRADE_PROMPT) {
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.insider)
					.setTitle(R.string.upgrade_prompt_title)
					.setMessage(R.string.upgrade_prompt_text)
					.setPositiveButton("OK", null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == R.id.DIALOG_ERROR && mErrorModel != null) {
			((AlertDialog) dialog).setTitle(mErrorModel.getTitle());
			((AlertDialog) dialog).setMessage(mErrorModel.getText());
		}
	}

	public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params) {
		return new GoAsyncResult();
	}

	public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result) {
	}

	public void onGoAsyncTaskError(int taskId, GoAsyncError error) {
		setErrorModel(error);
		showDialog(R.id.DIALOG_ERROR);
	}
}
