// Stand-in for the SafeNet Sentinel Cloud Connect client (no registry serves it). It stands for a
// licence server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.cloudconnect;

/**
 * Error codes of the licence server: UNKNOWN and the web service (WS_) errors this project names.
 */
public enum ErrorCode {
    UNKNOWN,
    WS_AUTHORIZATION_HEADER_MISSING,
    WS_DATE_HEADER_MISSING,
    WS_INVALID_PARAM,
    WS_INVALID_PARAM_CUSTOMER,
    WS_INVALID_PARAM_ENTITLEMENT_ID,
    WS_INVALID_PARAM_FEATURE_ID,
    WS_INVALID_PARAM_MACHINE_ID,
    WS_INVALID_PARAM_PRODUCT_NAME,
    WS_INVALID_PARAM_SESSION_HANDLE,
    WS_INVALID_PARAM_USAGE,
    WS_INVALID_PARAM_USER,
    WS_INVALID_PARAM_VENDOR_DATA,
    WS_INVALID_PARAM_VENDOR_ID,
    WS_INVALID_PARAMETER_FORMAT,
    WS_INVALID_REQUEST_MSG,
    WS_INVALID_WS_URI,
    WS_WRONG_VERSION,
    WS_XML_NOT_WELL_FORMED,
    WS_LICENSE_NOT_FOUND,
    WS_LICENSE_DISABLED,
    WS_LICENSE_EXPIRED,
    WS_LICENSE_NOT_ACTIVE,
    WS_LICENSE_REVOKED,
    WS_USAGE_EXCEEDED;

    /**
     * 0 for UNKNOWN, 1000 and up for the web service errors.
     */
    public int getCode() {
        return isWebServiceError() ? 1000 + ordinal() : 0;
    }

    public boolean isWebServiceError() {
        return name().startsWith("WS_");
    }
}
