/*
 * Accepts a PUT of feature usages at /usage. It rejects the request with 400 unless customer_id,
 * license_id and a non-empty usage map are present, then hands it to the factory's shared license
 * server to record.
 */
package controllers;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import models.LicenseServerFactory;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

@Path("/usage")
public class UsageManager
{

    /**
     * Update usage for all the specified features
     */
    @PUT
    @Consumes( MediaType.APPLICATION_JSON )
    @Produces( MediaType.APPLICATION_JSON )
    public FeatureUsageResponse updateUsage( final FeatureUsageRequest p_Usages ) throws Exception
    {
        // The checks run in order, so only the first missing field is reported.
        ResponseHelper.ensureNotEmpty( "customer_id", p_Usages.customer_id );
        ResponseHelper.ensureNotEmpty( "license_id", p_Usages.license_id );
        ResponseHelper.ensureNotEmpty( "usage", p_Usages.usage );

        return LicenseServerFactory.getInstance().recordUsages( p_Usages );
    }

}
