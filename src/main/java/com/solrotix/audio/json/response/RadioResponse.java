package com.solrotix.audio.json.response;

import com.solrotix.audio.json.JSStation;

import java.util.List;

/**
 * The radio feed: the first station is the one that plays.
 */
public class RadioResponse {
	public List<JSStation> stations;
}
