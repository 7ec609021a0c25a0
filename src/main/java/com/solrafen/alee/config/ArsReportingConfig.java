/*
 * Pairs an enable flag with an ArsClientConfig and offers the same builder and copy pattern as the
 * other config classes. A fresh instance is enabled and holds a client config made by
 * ArsClientConfig's default builder. AleeConfig's own default uses this builder to switch the flag
 * off.
 */
package com.solrafen.alee.config;

import com.solrafen.ars.client.ArsClientConfig;

public class ArsReportingConfig implements Cloneable {
    /**
     * Defaults to true, but AleeConfig's field initializer builds it with false.
     */
    private boolean m_Enabled = true;
    private ArsClientConfig m_ArsClientConfig = ArsClientConfig.builder().build();

    public boolean isEnabled() {
        return m_Enabled;
    }

    /**
     * Unlike AwsFcpReportingConfig, the setters here are public, so a built instance can still be
     * changed in place, and that change is seen through every config that shares it.
     */
    public void setEnabled(boolean p_Enabled) {
        m_Enabled = p_Enabled;
    }

    public ArsClientConfig getArsClientConfig() {
        return m_ArsClientConfig;
    }

    public void setArsClientConfig(ArsClientConfig p_ArsClientConfig) {
        m_ArsClientConfig = p_ArsClientConfig;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_ArsClientConfig == null) ? 0 : m_ArsClientConfig.hashCode());
        // Uses the same constants as Boolean.hashCode: 1231 for true and 1237 for false.
        result = prime * result + (m_Enabled ? 1231 : 1237);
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
        ArsReportingConfig other = (ArsReportingConfig) p_Obj;
        if (m_ArsClientConfig == null) {
            if (other.m_ArsClientConfig != null)
                return false;
        } else if (!m_ArsClientConfig.equals(other.m_ArsClientConfig))
            return false;
        if (m_Enabled != other.m_Enabled)
            return false;
        return true;
    }

    /**
     * Shallow clone: the copy shares the ArsClientConfig object with the original until
     * withArsClientConfig replaces it.
     */
    public Builder copy() {
        try {
            return new Builder((ArsReportingConfig) this.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // Should never happen
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ArsReportingConfig m_Delegate;

        private Builder() {
            this(new ArsReportingConfig());
        }

        private Builder(ArsReportingConfig p_Delegate) {
            m_Delegate = p_Delegate;
        }

        /**
         * Hands the delegate over and clears it, so the builder cannot be reused afterwards.
         */
        public ArsReportingConfig build() {
            ArsReportingConfig tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }

        public Builder withEnabled(boolean p_Enabled) {
            m_Delegate.setEnabled(p_Enabled);
            return this;
        }

        public Builder withArsClientConfig(ArsClientConfig p_ArsClientConfig) {
            m_Delegate.setArsClientConfig(p_ArsClientConfig);
            return this;
        }
    }

}
