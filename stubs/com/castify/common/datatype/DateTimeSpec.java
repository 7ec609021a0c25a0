// Stand-in for the maker's common library (not served by any registry): a point in time, written
// from its callers in this project.
package com.castify.common.datatype;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Date;

/**
 * A point in time in epoch milliseconds. Reads and writes as JSON as the plain number.
 */
public class DateTimeSpec {

    private final long m_Millis;

    @JsonCreator
    public DateTimeSpec(long p_Millis) {
        m_Millis = p_Millis;
    }

    @JsonValue
    public long getMillis() {
        return m_Millis;
    }

    @Override
    public String toString() {
        return new Date(m_Millis).toString();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_Millis);
    }

    @Override
    public boolean equals(Object p_Obj) {
        return p_Obj instanceof DateTimeSpec && ((DateTimeSpec) p_Obj).m_Millis == m_Millis;
    }
}
