package com.solrafen.alee.ars;

import com.solrafen.ars.client.ArsClient;
import com.solrafen.ars.client.ArsClientException;
import com.solrafen.ars.client.model.TransferUsageReport;
import com.castify.common.slf4j.LogHelper;

import java.util.Map;

import models.safenet.SafeNetLicenseServer;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Reports transfer usage to ARS and records the usages with SafeNet.
*/

public class ArsReporter
    {
    /**
     * Keys in the request's usage map whose values are megabytes. getUsage turns them into bytes
     * before they go to ARS.
     */
    static final String USAGE_MB_IN = "usage_mb_in";
    static final String USAGE_MB_OUT = "usage_mb_out";

    /////////////////////////// Members ///////////////////////////

    private static final Logger LOG = LoggerFactory.getLogger(ArsReporter.class);

    private final SafeNetLicenseServer m_SafeNet;

    private final ArsClient m_ArsClient;

    /**
     * Constructor.
     *
     * @param p_SafeNet   SafeNet license server.
     * @param p_ArsClient an ARS client.
     */
    public ArsReporter(SafeNetLicenseServer p_SafeNet, ArsClient p_ArsClient)
        {
        m_SafeNet = p_SafeNet;
        m_ArsClient = p_ArsClient;
        }

    public void destroy()
        {
        if (m_ArsClient != null)
            {
            m_ArsClient.destroy();
            }
        }

    /**
     * Reports usage.
     *
     * @param p_Request     usage request.
     * @return              usage response.
     */
    public FeatureUsageResponse recordUsage(FeatureUsageRequest p_Request)
        {
        // With no ARS client, every feature in the request is marked "failure" and SafeNet is not
        // called at all.
        if (m_ArsClient == null)
            {
            LOG.error("Failed to create ARS client (see error message at startup) - no usage reported");
            return failAll(p_Request);
            }

        FeatureUsageResponse res = new FeatureUsageResponse();

        // This must run before SafeNet. A failed ARS report removes the in/out keys from the
        // request, so SafeNet no longer sees them. Any key ARS sets in res takes precedence over
        // the SafeNet result below.
        reportToArs(p_Request, res);

        // Record the remaining usages with SafeNet
        FeatureUsageResponse snRes = m_SafeNet.recordUsages(p_Request);

        // Copy over results not already set by ARS reporting
        for (Map.Entry<String, String> entry : snRes.usage.entrySet())
            {
            // The ARS outcome wins over SafeNet for the same key.
            if (!res.usage.containsKey(entry.getKey()))
                {
                res.usage.put(entry.getKey(), entry.getValue());
                }
            }

        return res;
        }

    /**
     * Report usages to ARS
     */
    private void reportToArs(FeatureUsageRequest p_Request, FeatureUsageResponse p_Response)
        {
        long in = getUsage(p_Request, USAGE_MB_IN);
        long out = getUsage(p_Request, USAGE_MB_OUT);

        // If both directions are zero, absent or negative, nothing is sent to ARS and no key is
        // set here. The SafeNet result for these keys is then used.
        if (in <= 0 && out <= 0)
            {
            return;
            }

        final TransferUsageReport.Builder builder
                = TransferUsageReport.builder()
                .withEntitlementId(p_Request.license_id)
                .withAccessKeyId(p_Request.access_key_id)
                .withClusterId(p_Request.node_id);

        // Both values are already in bytes, for example 5 MB becomes 5242880.
        builder.withBytesIn(in);
        builder.withBytesOut(out);

        final TransferUsageReport report = builder.build();

        LOG.info("Reporting usage to ARS [" + report + "]");

        try
            {
            m_ArsClient.reportUsage(report);
            // One call covers both directions, so both get the same outcome. Only keys present in
            // the request are marked.
            success(p_Request, p_Response, USAGE_MB_IN);
            success(p_Request, p_Response, USAGE_MB_OUT);
            }
        catch (ArsClientException ex)
            {
            LogHelper.warn(LOG,
                    "Failed to report usage to ARS " +
                            "[" + report + "]", ex);
            // Failure also removes the key from the request, so SafeNet does not record it
            // afterwards.
            failure(p_Request, p_Response, USAGE_MB_IN);
            failure(p_Request, p_Response, USAGE_MB_OUT);
            }
        }

    /**
     * Returns the usage for the given feature in bytes.
     *
     * @param p_Request     usage request
     * @param p_Feature     feature name
     * @return the usage in bytes, or 0 if none
     */
    private long getUsage(FeatureUsageRequest p_Request, String p_Feature)
        {
        final Long usage = p_Request.usage.get(p_Feature);
        if (usage != null && usage > 0)
            {
            // For example, 3 MB gives 3 * 1048576 = 3145728 bytes.
            return usage * 1048576L;
            }
        return 0;
        }

    /**
     * Records the succes of usage reporting (or treat it as success).
     *
     * @param p_Request     usage request.
     * @param p_Response    usage response.
     * @param p_Feature     feature name.
     */
    private void success(
            FeatureUsageRequest p_Request, FeatureUsageResponse p_Response, String p_Feature)
        {
        // A key absent from the request is never added to the response.
        if (p_Request.usage.containsKey(p_Feature))
            {
            p_Response.usage.put(p_Feature, "success");
            }
        }

    /**
     * Records the failure of usage reporting.
     *
     * @param p_Request     usage request.
     * @param p_Response    usage response.
     * @param p_Feature     feature name.
     */
    private void failure(FeatureUsageRequest p_Request, FeatureUsageResponse p_Response, String p_Feature)
        {
        if (p_Request.usage.containsKey(p_Feature))
            {
            p_Response.usage.put(p_Feature, "failure");
            // This mutates the caller's request map.
            p_Request.usage.remove(p_Feature);
            }
        }

    /**
     * Marks failure of all reporting for the given request.
     *
     * @param     p_Request usage request.
     * @return    failed response.
     */
    private FeatureUsageResponse failAll(FeatureUsageRequest p_Request)
        {
        // Every requested feature is marked "failure", including ones ARS does not handle.
        FeatureUsageResponse res = new FeatureUsageResponse();

        for (Map.Entry<String, Long> element : p_Request.usage.entrySet())
            {
            String featureName = element.getKey();

            res.usage.put(featureName, "failure");
            }

        return res;
        }
    }
