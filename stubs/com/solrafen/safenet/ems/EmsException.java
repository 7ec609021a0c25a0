// Stand-in for the SafeNet Sentinel EMS client (no registry serves it). It stands for a licence
// server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.ems;

public class EmsException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmsException(String p_Message) {
        super(p_Message);
    }
}
