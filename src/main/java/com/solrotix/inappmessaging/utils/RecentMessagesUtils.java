package com.solrotix.inappmessaging.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps ids of recently shown messages in shared preferences, each mapped to its age: 0 for the
 * newest, plus one for every newer message added since.
 */
public class RecentMessagesUtils {
	
	private static final String IN_APP_MESSAGES_PREFS = "RECENT_IN_APP_MESSAGES";
	public static final int MAX_MESSAGES_HELD = 25;
	private static final String MSG_DISPLAY_EVERY_TIME = "0000";
	
	/**
	 * @return true if the message is new, false if it has been seen
	 */
	public static boolean addMessageToList(Context context, String uId) {
		SharedPreferences pref = context.getSharedPreferences(IN_APP_MESSAGES_PREFS, Context.MODE_PRIVATE);
		
		boolean newMessage = false;
		boolean mustAdd = TextUtils.isEmpty(uId);
		int loc = 0;

		// Any stored age other than -1 means the id was added within the last MAX_MESSAGES_HELD
		// new messages.
		if(pref.getInt(mustAdd ? MSG_DISPLAY_EVERY_TIME : uId, -1) != -1) {
			// shown sometime within last MAX_MESSAGES
			newMessage = false;
		} else {

			newMessage = true;

			final Map<String, Integer> map = (Map<String, Integer>) pref.getAll();

			final SharedPreferences.Editor editor = pref.edit();
			// The preferences are rewritten from the snapshot, so an entry is dropped just by not
			// being put back.
			editor.clear();
			Iterator<Map.Entry<String,Integer>> iter = map.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String,Integer> entry = iter.next();
				// The every-time entry (-1, the lookup default) is dropped too instead of aging to 0.
				if (entry.getValue() >= MAX_MESSAGES_HELD || entry.getValue() < 0) {
					iter.remove();
					continue;
				}
				// Each kept entry ages by one, so an entry at 24 is written back as 25 and dropped
				// on the next new message.
				editor.putInt(entry.getKey(), entry.getValue() + 1);
			}

			if(mustAdd) {
				// -1 equals the lookup default, so an empty id is reported as new every time.
				editor.putInt(MSG_DISPLAY_EVERY_TIME, -1);				
			} else {
				editor.putInt(uId, loc);
			}
			editor.commit();			
		}
		
		return newMessage;
	}

	public int[] getRecentMessages(Context context) {
		final SharedPreferences pref = context.getSharedPreferences(IN_APP_MESSAGES_PREFS, Context.MODE_PRIVATE);
		final Map<String, Integer> map = (Map<String, Integer>) pref.getAll();
		// The every-time entry (-1) is no recent message.
		map.remove(MSG_DISPLAY_EVERY_TIME);
		final int[] uidArray = new int[map.keySet().size()];

		for(String sUid : map.keySet()) {
			// Ages are distinct but skip a number each time the every-time message shows, so each id
			// goes at the count of newer ids, newest first; each key is parsed as an integer id.
			int newer = 0;
			for (int age : map.values()) if (age < map.get(sUid)) newer++;
			uidArray[newer] = Integer.parseInt(sUid);
		}
		
		return uidArray;
	}
}
