/*
 * Holds one transfer usage report, readable only through getters and rendered as JSON by toString.
 * Instances come only from the nested builder, which fills a single private instance field by
 * field and hands it over on build.
 */
package com.solrafen.ars.client.model;

import com.solrafen.common.utils.Json;

/**
 * Transfer usage of one entitlement, access key and cluster, in bytes, as sent to ARS.
 */
public class TransferUsageReport {

    private String m_EntitlementId;
    private String m_AccessKeyId;
    private String m_ClusterId;
    private long m_BytesIn;
    private long m_BytesOut;

    /**
     * Private, so the builder is the only way to get an instance. Any field never set stays null,
     * or 0 for the byte counts.
     */
    private TransferUsageReport() {
    }

    public String getEntitlementId() {
        return m_EntitlementId;
    }

    public String getAccessKeyId() {
        return m_AccessKeyId;
    }

    public String getClusterId() {
        return m_ClusterId;
    }

    public long getBytesIn() {
        return m_BytesIn;
    }

    public long getBytesOut() {
        return m_BytesOut;
    }

    @Override
    public String toString() {
        return Json.toString(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Each with call writes straight into this one instance rather than copying values at
         * build time.
         */
        private TransferUsageReport m_Delegate = new TransferUsageReport();

        private Builder() {
        }

        /**
         * Each builder is single-use. After build drops the reference, a second build returns null
         * and any later with call throws NullPointerException.
         */
        public TransferUsageReport build() {
            TransferUsageReport tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }

        public Builder withEntitlementId(String p_EntitlementId) {
            m_Delegate.m_EntitlementId = p_EntitlementId;
            return this;
        }

        public Builder withAccessKeyId(String p_AccessKeyId) {
            m_Delegate.m_AccessKeyId = p_AccessKeyId;
            return this;
        }

        public Builder withClusterId(String p_ClusterId) {
            m_Delegate.m_ClusterId = p_ClusterId;
            return this;
        }

        public Builder withBytesIn(long p_BytesIn) {
            m_Delegate.m_BytesIn = p_BytesIn;
            return this;
        }

        public Builder withBytesOut(long p_BytesOut) {
            m_Delegate.m_BytesOut = p_BytesOut;
            return this;
        }
    }
}
