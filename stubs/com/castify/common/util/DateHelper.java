// Stand-in for the maker's common library (not served by any registry), written from its callers
// in this project.
package com.castify.common.util;

import java.util.Calendar;

public class DateHelper {

    /** Calendar fields from the largest to the smallest. */
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    /**
     * Rounds a time down (floor) or up (ceiling) to a multiple of p_Amount of the calendar field,
     * in the calendar's time zone: with MONTH and 1, the start of the month or of the next month. A
     * time already on such a boundary is returned as it is.
     */
    public static long round(Calendar p_Cal, long p_Ts, int p_Field, int p_Amount, boolean p_Up) {
        synchronized (p_Cal) {
            p_Cal.setTimeInMillis(p_Ts);
            boolean below = false;
            for (int field : FIELDS) {
                if (below) {
                    p_Cal.set(field, p_Cal.getActualMinimum(field));
                }
                below |= field == p_Field;
            }
            int value = p_Cal.get(p_Field);
            p_Cal.set(p_Field, value - (value - p_Cal.getActualMinimum(p_Field)) % p_Amount);
            long floor = p_Cal.getTimeInMillis();
            if (!p_Up || floor == p_Ts) {
                return floor;
            }
            p_Cal.add(p_Field, p_Amount);
            return p_Cal.getTimeInMillis();
        }
    }
}
