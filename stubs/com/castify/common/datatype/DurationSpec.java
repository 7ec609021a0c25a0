// Stand-in for the maker's common library (not served by any registry): a duration, written from
// its callers in this project.
package com.castify.common.datatype;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration given as a number and a unit (ms, s, m, h, d), such as "10s" or "1d"; a number alone
 * is milliseconds. Reads and writes as JSON as its text.
 */
public class DurationSpec {

    private static final Pattern SPEC = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");
    private static final long[] UNIT_MILLIS = {24 * 3600_000L, 3600_000L, 60_000L, 1000L, 1L};
    private static final String[] UNIT_NAMES = {"d", "h", "m", "s", "ms"};

    private final String m_Spec;
    private final long m_Millis;

    public DurationSpec(String p_Spec) throws ParseException {
        Matcher m = SPEC.matcher(p_Spec == null ? "" : p_Spec.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            throw new ParseException("Invalid duration [" + p_Spec + "]", 0);
        }
        long unit = 1L;
        for (int i = 0; m.group(2) != null && i < UNIT_NAMES.length; i++) {
            if (UNIT_NAMES[i].equals(m.group(2))) {
                unit = UNIT_MILLIS[i];
            }
        }
        m_Spec = p_Spec.trim();
        try {
            m_Millis = Math.multiplyExact(Long.parseLong(m.group(1)), unit);
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new ParseException("Duration out of range [" + p_Spec + "]", 0);
        }
    }

    /**
     * Like the constructor, for texts known to be valid: an invalid one throws
     * IllegalArgumentException.
     */
    @JsonCreator
    public static DurationSpec from(String p_Spec) {
        try {
            return new DurationSpec(p_Spec);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    public long getMillis() {
        return m_Millis;
    }

    /**
     * The milliseconds as an int, Integer.MAX_VALUE for longer durations.
     */
    public int getMillisAsInt() {
        return (int) Math.min(m_Millis, Integer.MAX_VALUE);
    }

    /**
     * Formats milliseconds as its units from days down, such as "1d 2h 30s"; "0ms" for none.
     */
    public static String formatAlternate(long p_Millis) {
        StringBuilder sb = new StringBuilder();
        long rest = Math.abs(p_Millis);
        for (int i = 0; i < UNIT_MILLIS.length; i++) {
            if (rest >= UNIT_MILLIS[i]) {
                sb.append(sb.length() > 0 ? " " : "").append(rest / UNIT_MILLIS[i]).append(UNIT_NAMES[i]);
                rest %= UNIT_MILLIS[i];
            }
        }
        return p_Millis == 0 ? "0ms" : (p_Millis < 0 ? "-" : "") + sb;
    }

    @JsonValue
    @Override
    public String toString() {
        return m_Spec;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_Millis);
    }

    @Override
    public boolean equals(Object p_Obj) {
        return p_Obj instanceof DurationSpec && ((DurationSpec) p_Obj).m_Millis == m_Millis;
    }
}
