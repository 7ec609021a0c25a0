// Stand-in for the SafeNet Sentinel EMS usage model (no registry serves it): a plain data holder
// that the EMS client returns and a test can fill.
package com.sfnt.saas.ems;

import java.util.List;

public class UsageResponse {

    private final List<UsageRecord> m_UsageRecords;

    public UsageResponse(List<UsageRecord> p_UsageRecords) {
        m_UsageRecords = p_UsageRecords;
    }

    public List<UsageRecord> getUsageRecords() {
        return m_UsageRecords;
    }
}
