// Stand-in for the SafeNet Sentinel Cloud Connect client (no registry serves it). It stands for a
// licence server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.cloudconnect;

import com.sfnt.saas.common.entitlement.Entitlement;

import java.util.List;

/**
 * Every call that would reach the licence server throws a licence error.
 */
public class CloudConnectClient {

    public CloudConnectClient() {
    }

    public CloudConnectClient(CloudConnectClientConfig p_Config) {
    }

    public void register() throws CloudConnectException {
        throw refused();
    }

    public List<Entitlement> getEntitlements(String p_CustomerId, String p_UserId, String p_EntitlementId)
            throws CloudConnectException {
        throw refused();
    }

    /**
     * Opens a usage session for the feature and returns its handle.
     */
    public String login(String p_CustomerId, String p_UserId, String p_FeatureId, String p_MachineId,
                        String p_NodeId) throws CloudConnectException {
        throw refused();
    }

    /**
     * Closes the session, reporting the usage made in it.
     */
    public void logout(String p_SessionHandle, long p_Usage, String p_MachineId) throws CloudConnectException {
        throw refused();
    }

    public void destroy() throws CloudConnectException {
    }

    private static CloudConnectException refused() {
        return new CloudConnectException(ErrorCode.WS_LICENSE_NOT_FOUND, "License not found");
    }
}
