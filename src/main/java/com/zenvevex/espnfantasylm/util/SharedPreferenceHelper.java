/*
 * Reads and writes single string values in a private preferences file named by the caller, opening
 * the file afresh on each call.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;

/** One string value in a named preferences file. */
public class SharedPreferenceHelper {

	public static String getValueSharedPrefs(Context context, String file, String key, String defaultValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void putValueSharedPrefs(Context context, String file, String key, String value) {
		// commit writes to disk before it returns, so this call blocks its thread.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
