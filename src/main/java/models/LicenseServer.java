package models;

import models.types.json.FeatureList;
import models.types.json.FeatureListRequest;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

/**
 * Common interface to support multiple license providers
 */
public interface LicenseServer
{
    /**
     * These are the per-feature acknowledgement values in a usage response. AwsFcpEnabled sets
     * every feature to USAGE_ACK_FAILURE when it rejects a request.
     */
    public static final String USAGE_ACK_FAILURE = "failure";
    public static final String USAGE_ACK_SUCCESS = "success";

    /**
     * Request known features from the licensing server
     */
    public FeatureList getFeatures( final FeatureListRequest p_Request ) throws Exception;


    /**
     * Request usage be reported in the licensing server
     */
    public FeatureUsageResponse recordUsages( FeatureUsageRequest p_Usages ) throws Exception;


    /**
     * Destroy this server, shutting down any background threads and
     * releasing any resources
     */
    public void destroy();

}
