package com.solrafen.ars.client;

/**
 * Reports a failed client call with its HTTP status code, where 0 means no code is known, as with
 * the wrapped serialisation and transport errors in ArsClient.
 */
public class ArsClientException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int m_StatusCode;

    // These constructors do not have defined status codes
    public ArsClientException(String p_Message, Throwable p_Cause) {
        super(p_Message, p_Cause);
        m_StatusCode = 0;
    }

    public ArsClientException(Throwable p_Cause) {
        super(p_Cause);
        m_StatusCode = 0;
    }

    public ArsClientException(int p_StatusCode, String p_Message, Throwable p_Cause) {
        super(p_Message, p_Cause);
        m_StatusCode = p_StatusCode;
    }

    public ArsClientException(int p_StatusCode, String p_Message) {
        super(p_Message);
        m_StatusCode = p_StatusCode;
    }

    public ArsClientException(int p_StatusCode, Throwable p_Cause) {
        super(p_Cause);
        m_StatusCode = p_StatusCode;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }

    @Override
    public String getMessage() {
        // Code 500 with message "report usage failed" gives "status code [500]  report usage
        // failed" with two spaces, because each part adds its own separator; code 0 and a null
        // message give an empty string.
        return ((m_StatusCode == 0) ? "" : "status code [" + m_StatusCode + "] ")
                + ((super.getMessage() == null) ? "" : " " + super.getMessage());
    }

}
