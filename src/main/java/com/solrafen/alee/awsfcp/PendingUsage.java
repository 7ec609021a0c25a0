/*
 * Holds two running byte totals: usage still waiting to be reported and usage already reported.
 * Each add stores a new ByteSizeSpec holding the sum. Equality and the hash code compare both
 * totals, and toString renders the object as JSON.
 */
package com.solrafen.alee.awsfcp;

import com.solrafen.common.utils.Json;
import com.castify.common.datatype.ByteSizeSpec;

public class PendingUsage
    {
    /**
     * Both totals start at zero. Each add stores a new object, so a value fetched from a getter
     * before an add is not the object held after it.
     */
    private ByteSizeSpec m_Pending = new ByteSizeSpec(0);
    private ByteSizeSpec m_Reported = new ByteSizeSpec(0);

    /**
     * No check is made on the argument, so a negative value lowers the total.
     */
    public void addReported(final long p_Bytes)
        {
        m_Reported = new ByteSizeSpec(m_Reported.getSize() + p_Bytes);
        }

    public void addPending(final long p_Bytes)
        {
        m_Pending = new ByteSizeSpec(m_Pending.getSize() + p_Bytes);
        }

    public ByteSizeSpec getReported()
        {
        return m_Reported;
        }

    public ByteSizeSpec getPending()
        {
        return m_Pending;
        }

    /**
     * Both setters are private, so only reflective access can call them.
     */
    @SuppressWarnings("unused")
    private void setPending(final ByteSizeSpec p_Pending)
        {
        m_Pending = p_Pending;
        }

    @SuppressWarnings("unused")
    private void setReported(final ByteSizeSpec p_Reported)
        {
        m_Reported = p_Reported;
        }

    @Override
    public int hashCode()
        {
        final int prime = 31;
        int result = 1;
        // The null handling keeps hashCode consistent with equals, even though both fields start
        // non-null.
        result = prime * result + (m_Pending == null
                ? 0
                : m_Pending.hashCode());
        result = prime * result + (m_Reported == null
                ? 0
                : m_Reported.hashCode());

        return result;
        }

    @Override
    public boolean equals(final Object p_Obj)
        {
        if (this == p_Obj)
            {
            return true;
            }
        if (p_Obj == null)
            {
            return false;
            }
        if (getClass() != p_Obj.getClass())
            {
            return false;
            }

        final PendingUsage other = (PendingUsage) p_Obj;

        if (m_Pending == null)
            {
            if (other.m_Pending != null)
                {
                return false;
                }
            }
        else if (!m_Pending.equals(other.m_Pending))
            {
            return false;
            }

        if (m_Reported == null)
            {
            if (other.m_Reported != null)
                {
                return false;
                }
            }
        else if (!m_Reported.equals(other.m_Reported))
            {
            return false;
            }

        return true;
        }

    @Override
    public String toString()
        {
        // Renders the fields through the shared Json helper.
        return Json.toString(this);
        }

    }
