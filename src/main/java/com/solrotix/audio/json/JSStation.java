/*
 * A station with id, headline, airing and thumbnails; links stay an untyped Jackson JsonNode.
 */
package com.solrotix.audio.json;

import com.fasterxml.jackson.databind.JsonNode;

public class JSStation {
	public int id;
	public String headline;
	public JSAiring airing;
	public JsonNode links;
	public JSThumbnails thumbnails;
}
