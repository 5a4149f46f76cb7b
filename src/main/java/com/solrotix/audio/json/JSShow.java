/*
 * Data holder for a show: its headline and its thumbnail image set.
 */
package com.solrotix.audio.json;

public class JSShow {
	public String headline;
	public JSThumbnails thumbnails;
}
