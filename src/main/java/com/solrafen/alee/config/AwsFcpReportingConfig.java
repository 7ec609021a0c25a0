/*
 * Carries reporting settings: an enable flag, endpoint, product code, reporting period,
 * aggregation mode and reset schedule. Endpoint and product code default to null; the other fields
 * have defaults. All setters are private, so in the shown code only the nested Builder changes a
 * field. To alter a built instance, call copy(), which clones it and lets the builder rewrite the
 * clone while the original stays unchanged. equals and hashCode cover all six fields.
 */
package com.solrafen.alee.config;

import com.castify.common.datatype.DurationSpec;

public class AwsFcpReportingConfig implements Cloneable {

    /**
     * Compared by identity in equals, and hashed by Enum.hashCode in hashCode.
     */
    public enum UsageAggregation {
        LOCAL,
        ACCOUNT
    }

    public enum UsageReset {
        MONTHLY,
        YEARLY,
        NEVER
    }

    /**
     * Defaults to true, but AleeConfig's default instance is built with false.
     */
    private boolean m_Enabled = true;

    /**
     * Null unless set through the builder; equals and hashCode accept null here.
     */
    private String m_Endpoint;

    private String m_ProductCode;

    /**
     * Default period parsed from the text "1h" when the instance is created.
     */
    private DurationSpec m_ReportingPeriod = DurationSpec.from("1h");

    private UsageAggregation m_UsageAggregation = UsageAggregation.LOCAL;

    private UsageReset m_UsageReset = UsageReset.MONTHLY;

    public boolean isEnabled() {
        return m_Enabled;
    }

    /**
     * Private setters are reachable only from the enclosing class and its nested Builder.
     */
    private void setEnabled(boolean p_Enabled) {
        this.m_Enabled = p_Enabled;
    }

    public String getEndpoint() {
        return m_Endpoint;
    }

    private void setEndpoint(String p_Endpoint) {
        this.m_Endpoint = p_Endpoint;
    }

    public String getProductCode() {
        return m_ProductCode;
    }

    private void setProductCode(String p_ProductCode) {
        this.m_ProductCode = p_ProductCode;
    }

    public DurationSpec getReportingPeriod() {
        return m_ReportingPeriod;
    }

    private void setReportingPeriod(DurationSpec p_ReportingPeriod) {
        this.m_ReportingPeriod = p_ReportingPeriod;
    }

    public UsageAggregation getUsageAggregation() {
        return m_UsageAggregation;
    }

    private void setUsageAggregation(UsageAggregation p_UsageAggregation) {
        this.m_UsageAggregation = p_UsageAggregation;
    }

    public UsageReset getUsageReset() {
        return m_UsageReset;
    }

    private void setUsageReset(UsageReset p_UsageReset) {
        this.m_UsageReset = p_UsageReset;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (m_Enabled ? 1231 : 1237);
        result = prime * result + ((m_Endpoint == null) ? 0 : m_Endpoint.hashCode());
        result = prime * result + ((m_ProductCode == null) ? 0 : m_ProductCode.hashCode());
        result = prime * result + ((m_ReportingPeriod == null) ? 0 : m_ReportingPeriod.hashCode());
        // Enum hashCode is identity-based, so this value is stable within one JVM run but not
        // across runs; do not persist it.
        result = prime * result + ((m_UsageAggregation == null) ? 0 : m_UsageAggregation.hashCode());
        result = prime * result + ((m_UsageReset == null) ? 0 : m_UsageReset.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj)
            return true;
        if (p_Obj == null)
            return false;
        if (getClass() != p_Obj.getClass())
            return false;
        AwsFcpReportingConfig other = (AwsFcpReportingConfig) p_Obj;
        if (m_Enabled != other.m_Enabled)
            return false;
        if (m_Endpoint == null) {
            if (other.m_Endpoint != null)
                return false;
        } else if (!m_Endpoint.equals(other.m_Endpoint))
            return false;
        if (m_ProductCode == null) {
            if (other.m_ProductCode != null)
                return false;
        } else if (!m_ProductCode.equals(other.m_ProductCode))
            return false;
        if (m_ReportingPeriod == null) {
            if (other.m_ReportingPeriod != null)
                return false;
        } else if (!m_ReportingPeriod.equals(other.m_ReportingPeriod))
            return false;
        // Enum constants are singletons, so != is a correct equality test, and it also handles
        // null on either side.
        if (m_UsageAggregation != other.m_UsageAggregation)
            return false;
        if (m_UsageReset != other.m_UsageReset)
            return false;
        return true;
    }

    /**
     * Builder calls replace fields on the clone only, and all fields are immutable strings, enums
     * or a boolean apart from the shared DurationSpec reference. CloneNotSupportedException cannot
     * occur because the class implements Cloneable.
     */
    public Builder copy() {
        try {
            return new Builder((AwsFcpReportingConfig) this.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // Should never happen
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AwsFcpReportingConfig m_Delegate;

        private Builder() {
            this(new AwsFcpReportingConfig());
        }

        private Builder(AwsFcpReportingConfig p_Delegate) {
            m_Delegate = p_Delegate;
        }

        /**
         * Returns the delegate and clears it; any with* call after this throws
         * NullPointerException.
         */
        public AwsFcpReportingConfig build() {
            AwsFcpReportingConfig tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }

        /**
         * Chainable setters that write into the delegate without validation; passing null for an
         * enum or period is accepted.
         */
        public Builder withEnabled(boolean p_Enabled) {
            m_Delegate.setEnabled(p_Enabled);
            return this;
        }

        public Builder withEndpoint(String p_Endpoint) {
            m_Delegate.setEndpoint(p_Endpoint);
            return this;
        }

        public Builder withProductCode(String p_ProductCode) {
            m_Delegate.setProductCode(p_ProductCode);
            return this;
        }

        public Builder withReportingPeriod(DurationSpec p_ReportingPeriod) {
            m_Delegate.setReportingPeriod(p_ReportingPeriod);
            return this;
        }

        public Builder withUsageAggregation(UsageAggregation p_UsageAggregation) {
            m_Delegate.setUsageAggregation(p_UsageAggregation);
            return this;
        }

        public Builder withUsageReset(UsageReset p_UsageReset) {
            m_Delegate.setUsageReset(p_UsageReset);
            return this;
        }

    }
}
