// Stand-in for the SafeNet Sentinel Cloud Connect client (no registry serves it). It stands for a
// licence server, so it always refuses: no setting, data file or flag makes it grant anything.
package com.solrafen.safenet.cloudconnect;

/**
 * Connection settings of the Cloud Connect client; the stand-in reads none.
 */
public class CloudConnectClientConfig {
}
