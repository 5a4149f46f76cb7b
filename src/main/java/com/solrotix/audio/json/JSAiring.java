/*
 * One airing: its show, headline, and start and end dates kept as strings.
 */
package com.solrotix.audio.json;

public class JSAiring {
	public JSShow show;
	public String headline; 
	public String startDate;
	public String endDate;
}
