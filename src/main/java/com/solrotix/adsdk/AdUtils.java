/*
 * Static helpers behind the ad flow. generateAdUrl fills the ad server template with size, ord and
 * locale, then appends optional type, DMA and swid values plus CRBLM segment tags.
 * getCRBLMSegments reuses stored segments while they are still valid; otherwise it requests a
 * fresh cookie and decodes its value. handleXmlParsing fetches or reads the ad XML and hands it to
 * AdXMLParser, and loadCreativeForComponent downloads an image or wraps a script URL in HTML. The
 * user agent and the dialog Handler are process-wide static state.
 */
package com.solrotix.adsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.solrotix.sharedcomponents.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class AdUtils {

	private static String sUserAgent;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * that thread must have one; every error dialog is posted there.
	 */
	private static Handler sHandler = new Handler();

	public static void initHandler() {
		
	}

	/**
	 * A null context shows nothing, and any exception while building or showing the dialog is
	 * swallowed.
	 */
	public static void showErrorDialog(final Context context, final String title, final String message, final String adUrl) {

		if (context != null) {
			sHandler.post(new Runnable() {
				public void run() {

					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(title);

						// The message is a format string filled with the ad URL only when one is
						// given.
						builder.setMessage(adUrl != null ? String.format(message, adUrl) : message);

						builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.setPositiveButton("E-Mail", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								emailIntent.setType("plain/text");
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
								// The e-mail text is the raw message, without the URL filled in
								// above.
								emailIntent.putExtra(Intent.EXTRA_TEXT, message);
								context.startActivity(Intent.createChooser(emailIntent, "Send email using:"));
							}
						});

						builder.show();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Example: id "site/zone", a 320x50 rect, rnd "000004711", locale "de" and type "x" give
	 * "…/adx/site/zone;app=…;sz=320x50;ord=000004711;lang=en;int=x". The id needs a trailing ';'
	 * because the template puts "app=" right after it.
	 */
	public static String generateAdUrl(Context context, String id, Rect size, String rnd, String type, String DMA, String swid) {

		if (!id.endsWith(";")) {
			id = id + ";";
		}

		String defaultLocale = Locale.getDefault().getLanguage();
		// Every language except Spanish is sent as "en".
		if (!defaultLocale.equals("es")) {
			defaultLocale = "en";
		}

		StringBuilder url = new StringBuilder(String.format(Locale.US, AdClient.DOUBLE_CLICK_BASE, id, getSizeStringFromRect(size), rnd, defaultLocale));

		if (!TextUtils.isEmpty(type)) {
			url.append(";int=").append(type);
		}

		if (!TextUtils.isEmpty(DMA)) {
			url.append(";dma=").append(DMA);
		}
		
		// Segments are only added when a swid is given, and this step can block on a network
		// request.
		if (!TextUtils.isEmpty(swid)) {
			url.append(";swid=").append(swid);
			// append the CRBLM segments
			Map<String, String> crblm = getCRBLMSegments(context, swid);
			if(crblm != null && crblm.size() > 0){
				// Only segment ids are emitted: keys "12" and "34" add ";seg=12;seg=34", in
				// HashMap iteration order.
				url.append(getDeliminatedString(crblm, ";"));
			}	
		}
		return url.toString();
	}

	/**
	 * Rect(0, 0, 320, 50) gives "320x50".
	 */
	public static String getSizeStringFromRect(Rect size) {
		return size.width() + "x" + size.height();
	}

	/**
	 * The loaded flag makes this run once per component, and it is set even when the download
	 * failed or the URL was empty, so there is no retry. Image downloads here are synchronous.
	 */
	public static void loadCreativeForComponent(Context context, AdComponent ad, boolean debug) {

		if (!ad.isCreativeLoaded()) {

			String url = ad.getCreativeUrl();

			// type 0 is an image creative
			if (ad.getType() == 0) {
				byte[] bitmapData = getByteArrayFromUrl(url);
				if (bitmapData != null) {
					ad.setBitmapData(bitmapData);
				} else if (debug) {
					showErrorDialog(context, context.getString(R.string.failed_to_load_ad_images_title), context.getString(R.string.failed_to_load_ad_images_message), url);
				}
			} else {
				if (url != null && !TextUtils.isEmpty(url)) {
					// Non-image creatives are treated as script URLs, HTML-escaped and wrapped in
					// the page template; the page has the linklanguage bridge, so they come over
					// https only.
					ad.setHTML(String.format(AdClient.HTML_TEMPLATE_FOR_AD_JS, TextUtils.htmlEncode(url.replaceFirst("(?i)^http:", "https:"))));
				}
			}

			ad.setCreativeLoaded();

		}
	}

	/**
	 * Returns null for a null URL, a non-200 status, an I/O error or running out of memory;
	 * otherwise the whole body, read in 1 KB chunks.
	 */
	public static byte[] getByteArrayFromUrl(String urlString) {
		byte[] result = null;
		if (urlString != null) {
			InputStream inputStream = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getInputStream();

					final int bufferSize = 1024;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					byte[] buf = new byte[bufferSize];
					int len = 0;
					while ((len = inputStream.read(buf, 0, bufferSize)) != -1) {
						bos.write(buf, 0, len);
					}

					result = bos.toByteArray();
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory on a large body is caught, and the method returns null.
				System.gc();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		return result;
	}

	/**
	 * Returns null whenever feedUrl is null, even if testXml is given. A non-empty testXml takes
	 * precedence, and feedUrl then only serves that check and the error text.
	 */
	public static MobileCreative handleXmlParsing(Context context, URL feedUrl, String testXml, boolean debug) {

		MobileCreative mc = null;

		if (feedUrl != null) {

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);

				XmlPullParser xpp = factory.newPullParser();
				if (!TextUtils.isEmpty(testXml)) {
					Reader feedStream = new StringReader(testXml);
					xpp.setInput(feedStream);
					mc = AdXMLParser.parse(context, xpp, debug);
					feedStream.close();
				} else {
					URLConnection urlConn = feedUrl.openConnection();
					urlConn.setRequestProperty("User-Agent", getUserAgent(context));
					// closed on every path, a failed read or parse too
					try (InputStream feedStream = urlConn.getInputStream()) {
						xpp.setInput(feedStream, null);
						mc = AdXMLParser.parse(context, xpp, debug);
					}
				}
			} catch (IOException e) {
				if (debug) {
					AdUtils.showErrorDialog(context, context.getResources().getString(R.string.failed_to_load_ad_xml_title), context.getResources().getString(R.string.failed_to_load_ad_xml_message),
							feedUrl.toString());
				}
			} catch (XmlPullParserException e) {
				if (debug) {
					AdUtils.showErrorDialog(context, context.getResources().getString(R.string.failed_to_parse_xml_title), context.getResources().getString(R.string.failed_to_load_ad_xml_message),
							feedUrl.toString());
				}
			}
		}

		return mc;
	}

	public static int getCurrentOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static float getDeviceUiScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Despite the name, applyDimension with DIP multiplies by density: 320 at density 2.0 gives
	 * 640, and fractions are truncated by the cast.
	 */
	public static ViewGroup.LayoutParams convertFromPixelsToDip(int pixelWidth, int pixelHeight, DisplayMetrics display) {
		float dipWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelWidth, display);
		float dipHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelHeight, display);

		return new ViewGroup.LayoutParams((int) dipWidth, (int) dipHeight);
	}

	
	/**
	 * Returns null when the request gives no CRBLM cookie. From a header like "CRBLM=CBLM-001:…;
	 * Max-Age=3600; Path=/" it takes the value after "CRBLM=" and an expiry of now plus 3,600,000
	 * ms. Without Max-Age the expiry stays at the current time.
	 */
	public static Map<String, String> getCRBLMSegments(Context context,String swid){
		
		Map<String, String> crblmValue;
		if(CrblmStorage.hasCrblm(context)  && !CrblmStorage.isCrblmExpired(context)){
			crblmValue = CrblmStorage.getCrblmValue(context);
		}else{
			String crblmUrl = String.format(Locale.US, AdClient.CRBLM_GET, getRandomDigitString());
			String crblmResponse = getCRBLMCookieFromNetwork(crblmUrl, swid);
			String crblmEncoded = null;
			long expMs = System.currentTimeMillis();
			
			if(!TextUtils.isEmpty(crblmResponse)){
				String[] crblmResponseArray = crblmResponse.split(";");
				
				for (String rawPair : crblmResponseArray){
					// cookie attributes are usually separated by "; "
					String keyValuePair = rawPair.trim();
					if(keyValuePair.startsWith("CRBLM=")){
						// the whole value: base64 may end in '=' padding, and it may be empty
						crblmEncoded = keyValuePair.substring("CRBLM=".length());
					}else if(keyValuePair.startsWith("Max-Age=")){
						// A non-numeric Max-Age makes Long.valueOf throw NumberFormatException,
						// and nothing here catches it.
						String crblmExpires = keyValuePair.split("=")[1];
						expMs = expMs + (Long.valueOf(crblmExpires)*1000);
	                }
				}
			}else{
				return null;
			}
			
			// A cookie without a "CRBLM=" pair still stores and returns an empty map.
			crblmValue = decodeCRBLM(crblmEncoded);
			// store the decoded segments together with their expiry time
			CrblmStorage.storeCrblm(context, crblmValue,  expMs);
			
		}
		
		return crblmValue;
		
	}
	
	/**
	 * Only keys are used, each with the delimiter in front; an empty map gives "".
	 */
	public static String getDeliminatedString(Map<String, String> map, String deliminator){
		
		StringBuilder crblmBuilder = new StringBuilder("");
		
		for (String key : map.keySet()) {
			crblmBuilder.append(deliminator).append("seg=").append(key);
		}
		
		return crblmBuilder.toString();
		
	}

	/**
	 * Sends the swid as a SWID cookie and returns the first Set-Cookie header that starts with
	 * "CRBLM", or null on any failure. The body is opened but never read.
	 */
	private static String getCRBLMCookieFromNetwork(String urlString, String swid) {
		
		String result = null;
		
		if (urlString != null) {
			InputStream inputStream = null;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("Cookie", "SWID="+swid+";");
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = urlConnection.getInputStream();
					List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
					if (cookies != null) {
						for ( String cookie : cookies){
							if(cookie.startsWith("CRBLM")){
								result = cookie;
			                    break;
			                }
						}
					}
				}
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}

		return result;
		
	}
	/**
	 * "%10d" is only a minimum width: 42 is padded with leading spaces, and a negative nextLong
	 * keeps its minus sign.
	 */
	private static String getRandomDigitString(){
		return String.format(Locale.US, "%10d", new Random().nextLong());
	}

	/**
	 * The context is unused; the value is one static for the whole process.
	 */
	public static String getUserAgent(Context context) {
		return sUserAgent;
	}
	
	public static void setUserAgent(Context context, String userAgentString) {
		sUserAgent = userAgentString;
	}
	
	/**
	 * Decodes base64 characters into a byte stream read as six-byte records. Bytes one and two
	 * form a segment id, the first shifted left by 8. Bytes three to six are ORed together
	 * unshifted into the value, and the id/value pair is stored as decimal strings. Example: bytes
	 * 00 0C 00 00 00 05 give the entry "12" → "5".
	 */
	private static Map<String, String> decodeCRBLM(final String encoded){
		
		Map<String, String> segments = new HashMap<String, String>();
		
		// Returns an empty map unless the "CBLM-001:" prefix is present (a cookie with no CRBLM= pair
		// gives null); 9 is the prefix length.
		if(encoded != null && encoded.startsWith("CBLM-001:")){
			final String crblm = encoded.substring(9);
			// decode groups of four base64-style characters into bytes and collect segment id/value pairs
			int value = 0;
			int byteCount = 0;
			int segment = 0;
			final String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
			int index = 0, length = crblm.length();
			// Characters past the last full group of four are ignored; a length of 10 decodes only
			// 8.
			int maximumIndex = (length - (length % 4));
			
			while (index < maximumIndex)
			{
				int first = charset.indexOf(crblm.charAt(index++));
				int second = charset.indexOf(crblm.charAt(index++));
				// The shift applies only at byteCount 0, the first byte of a record.
				value |= ((second >> 4) | (first << 2)) << (byteCount != 0 ? 0 : 8);
				byteCount = (byteCount + 1) % 6;
				// The value is cleared after byte two (id complete) and after byte six (record
				// stored); otherwise it keeps accumulating.
				if (byteCount != 0 && byteCount - 2 != 0)
				{
					value = value * 1;
				}
				else
				{
					value = value * 0;
				}
				int third = charset.indexOf(crblm.charAt(index++));
				// Index 64 is '=', so a padding character adds no byte.
				if (third != 64)
				{
					int nextCount = byteCount + 1;
					value |= ((third >> 2) | ((second & 0x0F) << 4)) << (byteCount != 0 ? 0 : 8);
					if (nextCount - 2 == 0)
					{
						// After the second byte of a record, the value holds the full segment id.
						segment = value;
					}
					byteCount = nextCount % 6;
					if (byteCount != 0 && byteCount - 2 != 0)
					{
						value = value * 1;
					}
					else
					{
						value = value * 0;
					}
				}
				int fourth = charset.indexOf(crblm.charAt(index++));
				if (fourth != 64)
				{
					int nextCount = byteCount + 1;
					value |= ((third & 3) << 6 | fourth) << (byteCount != 0 ? 0 : 8);
					if (nextCount - 6 == 0)
					{
						// The sixth byte completes a record; a repeated segment id overwrites the
						// earlier value.
						segments.put(String.valueOf(segment), String.valueOf(value));
					}
					byteCount = nextCount % 6;
					if (byteCount != 0 && byteCount - 2 != 0)
					{
						value = value * 1;
					}
					else
					{
						value = value * 0;
					}
				}
			}
		}
		
		return segments;
	}
}
