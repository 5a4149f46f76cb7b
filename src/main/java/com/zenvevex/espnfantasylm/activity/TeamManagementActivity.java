/*
 * onCreate shows TITLE in the nav bar and TEXT as a sub header, then runs TeamManagementTask with
 * the url and action type. The background step posts the action and turns the JSON answer into a
 * StringModel. Completion hands the message back through setResult and closes the screen. Retry
 * posts the same action again.
 */
package com.zenvevex.espnfantasylm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrotix.espnfantasylm.R;
import com.zenvevex.android.commons.async.GoAsyncResult;
import com.zenvevex.android.commons.async.GoAsyncTaskManager;
import com.zenvevex.android.commons.util.JSONUtil;
import com.zenvevex.espnfantasylm.model.EspnModel;
import com.zenvevex.espnfantasylm.model.StringModel;
import com.zenvevex.espnfantasylm.util.Network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs a roster move ("actionType", e.g. drop) by posting it to the "url" extra, showing "TITLE"
 * and "TEXT" meanwhile. The server's answer {"msg"} is returned as the result's "msg" extra.
 */
public class TeamManagementActivity extends EspnBaseActivity {

	private String mUrl;
	private String mActionType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The push_notifications layout is used for its ScrollLayout, with team_management_bar as
		// the nav bar.
		setContentView(R.layout.push_notifications, intent.getStringExtra("TITLE"), R.layout.team_management_bar);
		super.onCreate(savedInstanceState);
		TextView text = (TextView) mInflater.inflate(R.layout.settings_sub_header, null);
		text.setText(intent.getStringExtra("TEXT"));
		((LinearLayout) findViewById(R.id.ScrollLayout)).addView(text);
		mUrl = intent.getStringExtra("url");
		mActionType = intent.getStringExtra("actionType");
		// The url and action type reach the background step as params[0] and params[1].
		GoAsyncTaskManager.executeTask(R.id.TeamManagementTask, this, mUrl, mActionType);
	}

	@Override
	public GoAsyncResult onGoAsyncTaskDoInBackground(int taskId, String... params) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("action", params[1]));
		Network.JSONResponseHandler handler = new Network.JSONResponseHandler();
		// An IOException is printed and the method goes on with whatever the handler holds.
		try {
			Network.doPost(params[0], postParams, handler);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// EspnModel finds any "error" object in the answer; its error is passed on instead of a
		// message.
		EspnModel model = new EspnModel(handler.getJsonObject());
		StringModel result = new StringModel();
		if (model.hasError()) {
			result.setError(model.getError());
		} else {
			// The answer's "msg", or null if it has none.
			result.setResult(JSONUtil.getString("msg", null, handler.getJsonObject()));
		}
		return result;
	}

	@Override
	public void onGoAsyncTaskCompleted(int taskId, GoAsyncResult result) {
		// The message goes back as the result's "msg" extra; finish then closes the screen.
		setResult(RESULT_OK, new Intent().putExtra("msg", ((StringModel) result).getResult()));
		finish();
	}

	@Override
	protected void onRetryUrl(String url) {
		GoAsyncTaskManager.executeTask(R.id.TeamManagementTask, this, mUrl, mActionType);
	}
}
