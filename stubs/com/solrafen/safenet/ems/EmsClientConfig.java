// Stand-in for the SafeNet Sentinel EMS client (no registry serves it). It stands for a licence
// server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.ems;

/**
 * Connection settings of the EMS client; the stand-in reads none.
 */
public class EmsClientConfig {
}
