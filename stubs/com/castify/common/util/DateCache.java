// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats days (yyyy-MM-dd) in one time zone.
 */
public class DateCache {

    public static final DateCache GMT = new DateCache(TimeZone.getTimeZone("GMT"));

    private final SimpleDateFormat m_DateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private DateCache(TimeZone p_TimeZone) {
        m_DateFormat.setTimeZone(p_TimeZone);
    }

    public synchronized String formatDate(long p_Millis) {
        return m_DateFormat.format(new Date(p_Millis));
    }
}
