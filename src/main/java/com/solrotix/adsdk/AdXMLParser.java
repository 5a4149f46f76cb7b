/*
 * Turns an XML pull stream into one MobileCreative tree in a single pass. A start tag creates the
 * creative, the current AdUnit or the current AdComponent, and these are held in locals until
 * their end tags. An end tag attaches the component to its unit, and attaches the unit to the
 * creative only if it has components. Parsing stops early at the creative's end tag when the
 * version is accepted and it has units. Otherwise the same check runs after the loop, and failure
 * yields null. Read and parse errors show a dialog only in debug mode.
 */
package com.solrotix.adsdk;

import android.content.Context;

import com.solrotix.sharedcomponents.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class AdXMLParser {

	private static final String TAG = "AdXMLParser";

	private static final String DLCK_TAG = "DLCK";
	private static final String MOBILE_CREATIVE_TAG = "MobileCreative";
	private static final String AD_UNIT_TAG = "AdUnit";
	private static final String AD_COMPONENT_TAG = "AdComponent";
	private static final String AD_COMPONENT_TRACKING_TAG = "AdComponentTrackingURL";
	private static final String CLICK_THROUGH_URL_TAG = "ClickThroughURL";
	private static final String CREATIVE_PATH_TAG = "CreativePath";

	/**
	 * Creatives whose version is above 1.3 are rejected.
	 */
	private static final double AD_XML_PARSER_VERSION_CODE = 1.3;

	public static MobileCreative parse(Context context, XmlPullParser xpp, boolean debug) {

		int eventType = XmlPullParser.START_DOCUMENT;
		MobileCreative mc = null;
		AdUnit adUnit = null;
		AdComponent adComponent = null;

		try {
			eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName is null for text events, but only the tag cases use it.
				String tagName = xpp.getName();

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: {

				}
					break;
				case XmlPullParser.START_TAG: {

					// DLCK is recognised and ignored.
					if (tagName.equalsIgnoreCase(DLCK_TAG)) {// DLCK
					} else if (tagName.equalsIgnoreCase(MOBILE_CREATIVE_TAG)) {// MobileCreative
						mc = new MobileCreative();
						mc.setAttributeMap(getAttributes(xpp));
					} else if (tagName.equalsIgnoreCase(AD_UNIT_TAG)) {// AdUnit
						adUnit = new AdUnit();
						HashMap<String, Object> attribs = getAttributes(xpp);
						adUnit.setAttributeMap(attribs);
						// Creative id and advertiser name come from AdUnit attributes but are set
						// on the creative, so a later unit overwrites an earlier one's values.
						Object creativeId = attribs.get("creativeID");
						if (creativeId != null) {
							mc.setCreativeID(String.valueOf(creativeId));
						}
						Object advertiserName = attribs.get("advertiserName");
						if (advertiserName != null) {
							mc.setAdvertiserName(String.valueOf(advertiserName));
						}
					} else if (tagName.equalsIgnoreCase(AD_COMPONENT_TAG)) {// AdComponent
						adComponent = new AdComponent();
						adComponent.setAttributeMap(getAttributes(xpp));
					} else if (tagName.equalsIgnoreCase(AD_COMPONENT_TRACKING_TAG)) {// AdComponentTrackingURL:
						// nextText leaves the parser on this element's end tag, and the next() at
						// the loop's end moves past it, so the switch never sees that end tag.
						if (adComponent != null) adComponent.setTrackingUrl(xpp.nextText());
					} else if (tagName.equalsIgnoreCase(CLICK_THROUGH_URL_TAG) && adComponent != null) {// ClickThroughURL:
						HashMap<String, Object> attribs = getAttributes(xpp);
						Object url = attribs.get("link");
						if (url != null) {
							adComponent.setClickThroughUrl(String.valueOf(url));
						} else {
							// If there is no @link attribute, there may be a @clickTracker attribute.
							// In such case, link to the URL from tracker and a nested URL (text node).
							url = attribs.get("clickTracker");
							if (url != null) {
								adComponent.setClickThroughUrl(new StringBuilder().append(url).append(xpp.nextText()).toString());
							}
						}
						// A missing attribute becomes the string "null" and so false; only "true",
						// in any case, enables the native browser.
						adComponent.setOpenNativeBrowser(Boolean.valueOf(String.valueOf(attribs.get("openFullBrowser"))));
					} else if (tagName.equalsIgnoreCase(CREATIVE_PATH_TAG)) {// CreativePath
						adComponent.setCreativePathAttributeMap(getAttributes(xpp));
						String nextText = xpp.nextText();
						// An empty path drops the component, so its AdComponent end tag adds
						// nothing.
						if (nextText.equalsIgnoreCase("")) {
							adComponent = null;
						} else {
							adComponent.setCreativeUrl(nextText);
						}
					}

				}
					break;
				case XmlPullParser.END_TAG: {

					if (tagName.equalsIgnoreCase(AD_COMPONENT_TAG)) {
						if (adComponent != null) {
							adUnit.addAdComponent(adComponent);
							adComponent = null;
						}
					} else if (tagName.equalsIgnoreCase(AD_UNIT_TAG)) {
						// A unit left with no component (all paths empty) has nothing to show.
						if (adUnit != null && adUnit.getAdComponents().size() > 0) {
							mc.addAdUnit(adUnit);
							adUnit = null;
						}
					} else if (tagName.equalsIgnoreCase(MOBILE_CREATIVE_TAG)) {
						// If this check fails, scanning goes on, and a later MobileCreative start
						// tag replaces mc.
						if (mc != null && mc.getVersion() <= AD_XML_PARSER_VERSION_CODE && mc.getAdUnits().size() > 0) {
							return mc;
						}
					}

				}
					break;
				}

				eventType = xpp.next();
			}

		} catch (IOException e) {
			if (debug) {
				AdUtils.showErrorDialog(context, context.getResources().getString(R.string.failed_to_load_ad_xml_title), context.getResources().getString(R.string.failed_to_load_ad_xml_message), null);
			}
		} catch (XmlPullParserException e) {
			if (debug) {
				AdUtils.showErrorDialog(context, context.getResources().getString(R.string.failed_to_parse_xml_title), context.getResources().getString(R.string.failed_to_parse_xml_message), null);
			}
		}

		// Covers a parse error partway through, a document with no ad units or a newer version.
		if (mc == null || mc.getVersion() > AD_XML_PARSER_VERSION_CODE || mc.getAdUnits().size() <= 0) {
			mc = null;
		}

		return mc;
	}

	/**
	 * Never returns null: no attributes gives an empty map. A later attribute with the same local
	 * name overwrites an earlier one.
	 */
	private static HashMap<String, Object> getAttributes(XmlPullParser xpp) {
		HashMap<String, Object> attributeMap = new HashMap<String, Object>();

		if (xpp.getAttributeCount() != 0) {
			for (int i = 0; i < xpp.getAttributeCount(); i++) {
				String key = xpp.getAttributeName(i);
				Object value = xpp.getAttributeValue(i);
				attributeMap.put(key, value);
			}
		}

		return attributeMap;
	}
}
