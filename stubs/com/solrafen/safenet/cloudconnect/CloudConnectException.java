// Stand-in for the SafeNet Sentinel Cloud Connect client (no registry serves it). It stands for a
// licence server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.cloudconnect;

public class CloudConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode m_ErrorCode;

    public CloudConnectException(ErrorCode p_ErrorCode, String p_Message) {
        super(p_Message);
        m_ErrorCode = p_ErrorCode;
    }

    public ErrorCode getErrorCode() {
        return m_ErrorCode;
    }
}
