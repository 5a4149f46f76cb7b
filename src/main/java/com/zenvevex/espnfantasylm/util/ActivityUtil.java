/*
 * Builds Intents for an activity class, using a class named as the given class's full name plus
 * "Extended" when one can be loaded, otherwise the given class itself.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.Context;
import android.content.Intent;

public class ActivityUtil {
	private static Class getActivityClass(Class clazz) {
		String extClassName = clazz.getName() + "Extended";
		Class c;
		try {
			c = Class.forName(extClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			c = clazz;
		}
		return c;
	}

	public static Intent createIntent(Context context, Class clazz) {
		return new Intent(context, getActivityClass(clazz));
	}
}
