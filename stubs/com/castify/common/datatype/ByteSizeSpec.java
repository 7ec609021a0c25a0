// Stand-in for the maker's common library (not served by any registry): a byte size, written from
// its callers in this project.
package com.castify.common.datatype;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A number of bytes. Texts such as "500 GB", "10gb" or "unlimited" parse with binary units
 * (1 KB = 1024 bytes); "unlimited" is Long.MAX_VALUE. Reads and writes as JSON as the plain number.
 */
public class ByteSizeSpec {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final Pattern SPEC = Pattern.compile("(\\d+)\\s*(b|kb|mb|gb|tb)?");

    private final long m_Size;

    @JsonCreator
    public ByteSizeSpec(long p_Size) {
        m_Size = p_Size;
    }

    @JsonValue
    public long getSize() {
        return m_Size;
    }

    public static long parse(String p_Spec) throws ParseException {
        String spec = p_Spec == null ? "" : p_Spec.trim().toLowerCase(Locale.ROOT);
        if (spec.equals("unlimited")) {
            return Long.MAX_VALUE;
        }
        Matcher m = SPEC.matcher(spec);
        if (!m.matches()) {
            throw new ParseException("Invalid byte size [" + p_Spec + "]", 0);
        }
        int unit = m.group(2) == null ? 0 : indexOf(m.group(2).toUpperCase(Locale.ROOT));
        try {
            long value = Long.parseLong(m.group(1));
            for (int i = 0; i < unit; i++) {
                value = Math.multiplyExact(value, 1024L);
            }
            return value;
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new ParseException("Byte size out of range [" + p_Spec + "]", 0);
        }
    }

    private static int indexOf(String p_Unit) {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i].equals(p_Unit)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The size in the largest unit that holds it whole, such as "1 GB" or "1536 KB".
     */
    public String toShortString() {
        if (m_Size == Long.MAX_VALUE) {
            return "unlimited";
        }
        long value = m_Size;
        int unit = 0;
        while (value != 0 && value % 1024 == 0 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return value + " " + UNITS[unit];
    }

    @Override
    public String toString() {
        return toShortString();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_Size);
    }

    @Override
    public boolean equals(Object p_Obj) {
        return p_Obj instanceof ByteSizeSpec && ((ByteSizeSpec) p_Obj).m_Size == m_Size;
    }
}
