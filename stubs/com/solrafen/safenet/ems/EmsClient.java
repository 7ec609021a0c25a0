// Stand-in for the SafeNet Sentinel EMS client (no registry serves it). It stands for a licence
// server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.ems;

import com.sfnt.saas.ems.UsageResponse;

/**
 * Every call that would reach the licence server throws a licence error.
 */
public class EmsClient {

    public EmsClient() {
    }

    public EmsClient(EmsClientConfig p_Config) {
    }

    /**
     * Adds a user to the licence.
     */
    public void addUserId(String p_LicenseId, String p_UserId) throws EmsException {
        throw refused();
    }

    /**
     * Usage of the entitlement's product between two days (yyyy-MM-dd).
     */
    public UsageResponse getUsage(String p_EntitlementId, String p_ProductName, String p_ProductVersion,
                                  String p_Start, String p_End) throws EmsException {
        throw refused();
    }

    public void destroy() throws EmsException {
    }

    private static EmsException refused() {
        return new EmsException("WS_LICENSE_NOT_FOUND: License not found");
    }
}
