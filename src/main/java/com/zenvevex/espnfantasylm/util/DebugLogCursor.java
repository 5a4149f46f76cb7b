package com.zenvevex.espnfantasylm.util;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;

/** The rows of a DebugLog, oldest first: each message and its date (stored in seconds). */
public class DebugLogCursor extends CursorWrapper {
	public DebugLogCursor(DebugLog log, Cursor cursor) {
		super(cursor);
	}

	public Date getDate() {
		return new Date(getLong(getColumnIndexOrThrow(DebugLog.KEY_DATE)) * 1000);
	}

	public String getMessage() {
		return getString(getColumnIndexOrThrow(DebugLog.KEY_MESSAGE));
	}
}
