/*
 * Parses a calendar-date string into the Date at midnight GMT that starts that day.
 */
package com.solrotix.audio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Reads a plain "yyyy-MM-dd" date as midnight GMT.
     */
    public static Date dateFromString(String date) throws ParseException {
        // A new format is made on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(GMT);
        return format.parse(date);
    }
}
