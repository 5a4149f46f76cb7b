package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.async.GoAsyncError;
import com.zenvevex.android.commons.async.GoAsyncJsonResult;

import org.json.JSONObject;

/**
 * Base of the feed models. A feed's "error" object {title, text, retryUrl} becomes the model's
 * error; no feed at all is an error too. "AD-SLOT" names the feed's banner ad.
 */
public class EspnModel extends GoAsyncJsonResult {

	public class AdSlotModel {
		private String mDoubleClickKeyName;

		AdSlotModel(JSONObject adSlot) {
			mDoubleClickKeyName = getString("DOUBLECLICK-KEY-NAME", null, adSlot);
		}

		public String getDoubleClickKeyName() {
			return mDoubleClickKeyName;
		}
	}

	private AdSlotModel mAdSlot;

	public EspnModel(JSONObject json) {
		if (json == null) {
			setError(new GoAsyncError("Temporarily Unavailable", "Error loading screen.", null));
			return;
		}
		JSONObject error = getJSONObject("error", null, json);
		if (error != null) {
			setError(new GoAsyncError(getString("title", null, error), getString("text", null, error),
					getString("retryUrl", null, error)));
		}
		JSONObject adSlot = getJSONObject("AD-SLOT", null, json);
		if (adSlot != null) {
			mAdSlot = new AdSlotModel(adSlot);
		}
	}

	public AdSlotModel getAdSlot() {
		return mAdSlot;
	}
}
