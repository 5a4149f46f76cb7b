package com.zenvevex.espnfantasylm.activity;

import android.os.Bundle;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.espn.views.EspnWebView;

/**
 * A page of the fantasy site in an EspnWebView under a nav bar: the "url" extra, titled by the
 * "title" extra or else by the screen's label. The nav bar's button closes it.
 */
public class WebPageActivity extends EspnBaseActivity {

	protected EspnWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String title = getIntent().getStringExtra("title");
		setContentView(R.layout.espn_webview, title != null ? title : String.valueOf(getTitle()),
				R.layout.nav_bar);
		super.onCreate(savedInstanceState);
		mWebView = (EspnWebView) findViewById(R.id.EspnWebView);
		mWebView.loadUrl(getUrl());
	}

	/** The page this screen shows. */
	protected String getUrl() {
		return getIntent().getStringExtra("url");
	}

	@Override
	protected void onRetryUrl(String url) {
		mWebView.loadUrl(url != null ? url : getUrl());
	}
}
