// Stand-in for the SafeNet Sentinel EMS usage model (no registry serves it): a plain data holder
// that the EMS client returns and a test can fill.
package com.sfnt.saas.ems;

public class UsageRecord {

    private final String m_UserId;
    private final String m_FeatureName;
    private final long m_TotalConsumption;

    /**
     * @param p_TotalConsumption consumption in MB
     */
    public UsageRecord(String p_UserId, String p_FeatureName, long p_TotalConsumption) {
        m_UserId = p_UserId;
        m_FeatureName = p_FeatureName;
        m_TotalConsumption = p_TotalConsumption;
    }

    public String getUserId() {
        return m_UserId;
    }

    public String getFeatureName() {
        return m_FeatureName;
    }

    public long getTotalConsumption() {
        return m_TotalConsumption;
    }
}
