package com.solrotix.audio.json;

/**
 * One thumbnail, with its HD version nested under "HD". Either may be missing.
 */
public class JSImage {
	private String href;
	private JSImage HD;

	public String getHref() {
		return href;
	}

	public JSImage getHD() {
		return HD;
	}
}
