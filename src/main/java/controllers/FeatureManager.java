package controllers;

import com.castify.common.slf4j.LogHelper;

import java.util.ArrayList;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import models.LicenseServerFactory;
import models.types.json.FeatureList;
import models.types.json.FeatureListRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both list endpoints build a FeatureListRequest and go through listAll, so validation and error
 * mapping happen in one place.
 */
@Consumes( MediaType.APPLICATION_JSON )
@Produces( MediaType.APPLICATION_JSON )
@Path( "/features" )
public class FeatureManager
{
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(FeatureManager.class);

    /**
     * List available features for the specified license
     *
     * @param p_CustomerId  Customer ID.
     * @param p_LicenseId   License ID.
     * @param p_NodeId      Optional machine ID.
     * @return              Available features.
     * @throws Exception    General error on list operation.
     */
    @GET
    public FeatureList getAllFeatures(@QueryParam( "customer_id" ) final String p_CustomerId,
                                             @QueryParam( "license_id" ) final String p_LicenseId,
                                             @QueryParam( "node_id" ) final String p_NodeId) throws Exception
    {
        // node_id may be null here; listAll checks only customer_id and license_id.
        final FeatureListRequest req = new FeatureListRequest();
        req.customer_id = p_CustomerId;
        req.license_id = p_LicenseId;
        req.node_id = p_NodeId;
        return listAll(req);
    }


    /**
     * List available features for the specified license
     *
     * @param p_ListRequest Lookup request parameters.
     * @return              Available features.
     * @throws Exception    General error on list operation.
     */
    @PUT
    public FeatureList listAll( final FeatureListRequest p_ListRequest ) throws Exception
    {
        // Missing ids are rejected with 400 before getInstance runs, so a bad request never
        // creates the license server.
        ResponseHelper.ensureNotEmpty( "customer_id", p_ListRequest.customer_id );
        ResponseHelper.ensureNotEmpty( "license_id", p_ListRequest.license_id );

        try
        {
            // The first call may build and initialize the license server from configuration.
            final FeatureList features = LicenseServerFactory.getInstance().getFeatures(p_ListRequest);
            LOG.info("Available features for license ID [" + p_ListRequest.license_id + "]: " + features.toString());
            return features;
        }
        catch( final Exception ex )
        {
            LogHelper.warn(LOG, "Cannot retrieve license information", ex);
            // A WebApplicationException is passed back unchanged and rethrown here. Any other
            // failure is mapped to an HTTP status and thrown inside error().
            throw ResponseHelper.error( "Cannot retrieve features from entitlement system", ex );
        }
    }


    /**
     * List available feature using the specified license information
     *
     * @param p_FeatureName Feature name.
     * @param p_CustomerId  Customer ID.
     * @param p_LicenseId   License ID.
     * @param p_NodeId      Optional machine ID.
     * @return              Available features.
     * @throws Exception    General error on list operation.
     */
    @GET
    @Path( "/{feature_name}" )
    public FeatureList getFeature( @PathParam( "feature_name" ) final String p_FeatureName,
                                  @QueryParam( "customer_id" ) final String p_CustomerId,
                                  @QueryParam( "license_id" ) final String p_LicenseId,
                                  @QueryParam( "node_id" ) final String p_NodeId ) throws Exception
    {
        final FeatureListRequest req = new FeatureListRequest();
        req.customer_id = p_CustomerId;
        req.license_id = p_LicenseId;
        req.node_id = p_NodeId;
        // This restricts the request to the one feature named in the path.
        req.features = new ArrayList<>();
        req.features.add(p_FeatureName);
        return listAll(req);
    }

}
