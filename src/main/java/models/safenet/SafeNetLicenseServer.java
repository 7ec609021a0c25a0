/*
 * Implements LicenseServer on top of two lazily created clients: a Cloud Connect client for
 * entitlements and login/logout usage reporting, and an EMS client for adding user IDs and reading
 * aggregate usage. Construction always checks the auto-restart period and, if it is positive,
 * starts a thread that later calls restartJvm. When asked, construction also registers the Cloud
 * Connect client. recordUsages and getFeatures both fetch entitlements through GetEntitlementsCall
 * and execute. recordUsages then reports each feature by logging in and out; getFeatures passes
 * the entitlements to EntitlementAnalyzer. The client fields are read and reset only inside
 * synchronized accessors, and destroy releases both clients.
 */
package models.safenet;

import com.solrafen.alee.awsfcp.ReportingEntity;
import com.solrafen.alee.config.AleeConfig;
import com.solrafen.safenet.cloudconnect.CloudConnectClient;
import com.solrafen.safenet.cloudconnect.CloudConnectException;
import com.solrafen.safenet.cloudconnect.ErrorCode;
import com.solrafen.safenet.cloudconnect.util.FeatureHelper;
import com.solrafen.safenet.ems.EmsClient;
import com.solrafen.safenet.ems.EmsException;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.slf4j.LogHelper;
import com.sfnt.saas.common.entitlement.Entitlement;
import com.sfnt.saas.common.entitlement.Feature;
import com.sfnt.saas.common.entitlement.Product;
import com.sfnt.saas.ems.UsageRecord;
import com.sfnt.saas.ems.UsageResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import models.LicenseServer;
import models.safenet.entitlements.EntitlementAnalyzer;
import models.types.json.CustomerIdentity;
import models.types.json.FeatureList;
import models.types.json.FeatureListRequest;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeNetLicenseServer implements LicenseServer
{
    //~ Static fields/initializers ---------------------------------------------

    /** Class logger */
    private static final Logger LOG = LoggerFactory.getLogger(SafeNetLicenseServer.class);

    //~ Instance fields --------------------------------------------------------

    private CloudConnectClient m_Client;
    /**
     * Created on first use by getEmsClient and set back to null by destroyEmsClient, just like
     * m_Client.
     */
    private EmsClient m_EmsClient;
    private final EntitlementAnalyzer m_EntitlementAnalyzer = new EntitlementAnalyzer();

    /**
     * System property that overrides the configured auto-restart period; its value is in
     * milliseconds.
     */
    private static final String AUTO_RESTART_PERIOD_PROP = "auto.restart.period";

    private final AleeConfig m_Config;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new instance of SafeNetLicenseServer
     */
    public SafeNetLicenseServer()
    {
        // The no-argument form registers the client immediately.
        this(true);
    }

    /**
     * Creates a new instance of SafeNetLicenseServer
     */
    public SafeNetLicenseServer(boolean p_InitRuntime)
    {
        this(AleeConfig.builder().build(), p_InitRuntime);
    }

    /**
     * Creates a new instance of SafeNetLicenseServer
     */
    public SafeNetLicenseServer(AleeConfig p_Config,
                                boolean p_InitRuntime)
    {
        m_Config = p_Config;
        // Auto-restart is set up before, and apart from, client registration, so an instance built
        // with p_InitRuntime false still starts the restart thread when the period is positive.
        initAutoRestart();
        if (p_InitRuntime)
        {
            initRuntime();
        }
    }

    //~ Methods ----------------------------------------------------------------

    private void initAutoRestart()
    {
        // Long.getLong returns the config's period when the property is missing or not a valid
        // number. For example, -Dauto.restart.period=0 takes the disabled branch below.
        long autoRestartPeriod = Long.getLong(
            AUTO_RESTART_PERIOD_PROP,
            m_Config.getAutoRestartPeriod().getMillis());
        if (autoRestartPeriod <= 0)
        {
            LOG.warn("Auto-restart disabled: [" + autoRestartPeriod + "]");
        }
        else
        {
            LOG.info("Scheduling auto restart in [" + autoRestartPeriod + "] ms");
            new AutoRestartThread(autoRestartPeriod).start();
        }
    }

    /**
     * Registers the SafeNet Cloud Connect client
     */
    public void initRuntime()
    {
        LOG.info("Initializing SafeNet Cloud Connect client...");
        try
        {
            // Registration errors are only logged. If creating the client failed, m_Client stays
            // null and the next getCloudConnectClient call tries again.
            getCloudConnectClient().register();
            LOG.info("Runtime initialized.");
        }
        catch (Exception ex)
        {
            LogHelper.warn(LOG, "Cannot initialize SafeNet Cloud Connect client", ex);
        }
    }

    @Override
    public void destroy()
    {
        try
        {
            // Each client is released in its own try block, so a failure on the first does not
            // stop the second from being released.
            destroyCloudConnectClient();
        }
        catch (CloudConnectException ex)
        {
            LOG.info("Cannot release license client", ex);
        }
        try
        {
            destroyEmsClient();
        }
        catch (EmsException ex)
        {
            LOG.info("Cannot release license client", ex);
        }
    }

    /* (non-Javadoc)
     * @see models.LicenseServer#recordUsages(models.types.json.FeatureUsageRequest)
     */
    @Override
    public FeatureUsageResponse recordUsages(FeatureUsageRequest p_UsageRequest)
    {
        LOG.info("Recording usage: " + p_UsageRequest);

        HashMap<String, String> featureMap = null;
        try
        {
            // Any failure leaves featureMap null, which the loop below turns into "failure" for
            // every requested feature.
            featureMap = mapFeatures(p_UsageRequest);
        }
        catch (Exception ex)
        {
            LogHelper.warn(LOG, "Failed to retrieve features for usage recording", ex);
        }
        FeatureUsageResponse result = new FeatureUsageResponse();
        // Every key of the request's usage map gets exactly one entry in the result, either
        // "success" or "failure", so one bad feature does not stop the others.
        for (Map.Entry<String, Long> element : p_UsageRequest.usage.entrySet())
        {
            String featureName = element.getKey();
            if (featureMap == null)
            {
                //failed to map features
                result.usage.put(featureName, "failure");
                continue;
            }
            String featureId = featureMap.get(featureName);
            if (featureId == null)
            {
                LOG.warn("Unknown feature [" + featureName + "] in usage report: " + p_UsageRequest);
                result.usage.put(featureName, "failure");
                continue;
            }
            recordUsage(featureId, featureName, element.getValue(), p_UsageRequest, result);
        }
        return result;
    }

    /**
     * Returns map of (feature name >> feature ID) for the generated usage report
     */
    private HashMap<String, String> mapFeatures(CustomerIdentity p_Identity) throws Exception
    {
        // Collects feature name to feature ID across every product of every entitlement. The first
        // ID seen for a name is always stored. For example, unusable A/id1 then usable A/id2 gives
        // id2, while usable A/id1 then unusable A/id2 keeps id1.
        HashMap<String, String> featureMap = new HashMap<String, String>();
        GetEntitlementsCall call = new GetEntitlementsCall(p_Identity);
        // execute rethrows any error from the call, so on failure this method throws instead of
        // returning an empty map.
        execute(call);
        List<Entitlement> entitlements = call.getResult();
        for (Entitlement entitlement : entitlements)
        {
            for (Product product : entitlement.getProducts())
            {
                for (Feature feature : product.getFeatures())
                {
                    //a later feature of the same name replaces the earlier one only if it is usable
                    if (featureMap.get(feature.getName()) == null
                        || FeatureHelper.isUsable(feature))
                    {
                        featureMap.put(feature.getName(), feature.getId());
                    }
                }
            }
        }
        return featureMap;
    }

    private void recordUsage(String p_FeatureId,
                             String p_FeatureName,
                             Long p_Usage,
                             FeatureUsageRequest p_UsageRequest,
                             FeatureUsageResponse p_UsageResponse)
    {
        // Missing, zero or negative usage counts as success without contacting the server.
        if (p_Usage == null || p_Usage <= 0)
        {
            //no usage to report
            p_UsageResponse.usage.put(p_FeatureName, "success");
            return;
        }
        // machineId falls back to "localhost", but the raw node_id, which may be null, is still
        // passed as the last login argument.
        String machineId = ((p_UsageRequest.node_id != null) ? p_UsageRequest.node_id : "localhost");
        // The access key identifies the user when present; otherwise the license ID is used.
        String userId = ((p_UsageRequest.access_key_id != null)
                         ? p_UsageRequest.access_key_id
                         : p_UsageRequest.license_id);
        try
        {
            String sessionHandle = null;
            // The loop logs in at most twice. On attempt 0, a web service error with an access key
            // present adds the user through EMS and retries. Any other error, or a second failure,
            // leaves through the throw below.
            for (int i = 0; ; i++)
            {
                try
                {
                    sessionHandle =
                        getCloudConnectClient().login(p_UsageRequest.customer_id,
                            userId,
                            p_FeatureId,
                            machineId,
                            p_UsageRequest.node_id);
                    break;
                }
                catch (CloudConnectException ex)
                {
                    if (p_UsageRequest.access_key_id != null
                        && ex.getErrorCode().isWebServiceError()
                        && i == 0)
                    {
                        //on the first web service error, add the access key as user via EMS and retry once
                        getEmsClient().addUserId(p_UsageRequest.license_id,
                            p_UsageRequest.access_key_id);
                        continue;
                    }
                    // The exception reaches the outer catch, which marks only this feature as
                    // "failure".
                    throw ex;
                }
            }
            // Usage is reported as the count passed to logout of the session just opened; the log
            // line and "success" follow only if logout does not throw.
            getCloudConnectClient().logout(sessionHandle, p_Usage.longValue(), machineId);
            LOG.info("Reported usage for customer [" + p_UsageRequest.customer_id
                + "] entitlement [" + p_UsageRequest.license_id + "] access key ["
                + p_UsageRequest.access_key_id + "] feature [" + p_FeatureName + "/"
                + p_FeatureId + "] usage [" + p_Usage + "]");
            p_UsageResponse.usage.put(p_FeatureName, "success");
        }
        catch (Exception ex)
        {
            LogHelper.warn(LOG, "Cannot report usage for feature [" + p_FeatureName + "]: ", ex);
            p_UsageResponse.usage.put(p_FeatureName, "failure");
        }
    }

    /* (non-Javadoc)
     * @see models.LicenseServer#getFeatures(models.types.json.FeatureListRequest)
     */
    @Override
    public FeatureList getFeatures(FeatureListRequest p_Request) throws Exception
    {
        // null means every feature is wanted; the two cases differ only in the log message and in
        // what the analyzer is asked for.
        String[] requestedFeatureNames = getRequestedFeatureNames(p_Request);
        if (requestedFeatureNames == null)
        {
            LOG.info("Requesting all features for license ID [" + p_Request.license_id + "]");
        }
        else
        {
            LOG.info("Requesting partial feature list for license ID [" + p_Request.license_id
                + "]: " + Arrays.toString(requestedFeatureNames));
        }
        FeatureList result = new FeatureList();
        GetEntitlementsCall call = new GetEntitlementsCall(p_Request);
        try
        {
            execute(call);
        }
        catch (CloudConnectException ex)
        {
            // License-state errors come back as a normal result holding a single "failure" key
            // with the exception message. Any other Cloud Connect error, and any other exception,
            // reaches the caller.
            if (isLicenseError(ex.getErrorCode()))
            {
                //forward license errors in the result
                result.features.put("failure", ex.getMessage());
                return result;
            }
            throw ex;
        }

        List<Entitlement> entitlements = call.getResult();
        // The analyzer's map replaces the result's features map rather than being merged into it.
        result.features = m_EntitlementAnalyzer.getFeatures(entitlements, requestedFeatureNames);
        return result;
    }

    /**
     * Only the first product of the first entitlement is used. Its name must have the form
     * "name^version": "X^Y" splits into "X" and "Y". A name without "^" throws
     * ArrayIndexOutOfBoundsException, which the catch turns into null. The method returns null
     * when the lookup or the EMS query fails, and zero bytes when no record matches. Otherwise it
     * returns the first record matching both user and feature, with its consumption multiplied by
     * 1048576, so 3 becomes 3145728 bytes.
     */
    public ByteSizeSpec getAggregateUsage(ReportingEntity p_Entity,
                                          String          p_FeatureName,
                                          String          p_Start,
                                          String          p_End)

    {
        String productName = null;
        String productVersion = null;
        UsageResponse res;
        try
        {
            // Unlike getEntitlements below, this passes the entity's user ID as the second
            // argument and goes straight to the client instead of through execute.
            List<Entitlement> entitlements = getCloudConnectClient().getEntitlements(
                p_Entity.getCustomerId(),
                p_Entity.getUserId(),
                p_Entity.getEntitlementId());
            if (entitlements == null || entitlements.isEmpty())
            {
                throw new Exception("No entitlements returned by SafeNet API");
            }
            List<Product> products = entitlements.get(0).getProducts();
            if (products == null || products.isEmpty())
            {
                throw new Exception("No products in entitlement");
            }
            String[] nameAndVersion = products.get(0).getName().split(Pattern.quote("^"));
            productName = nameAndVersion[0];
            productVersion = nameAndVersion[1];
        }
        catch (Exception ex)
        {
            LogHelper.warn(LOG, "Failed to determine product name and version for " + p_Entity, ex);
            return null;
        }
        try
        {
            res = getEmsClient().getUsage(
                p_Entity.getEntitlementId(),
                productName,
                productVersion,
                p_Start,
                p_End);
        }
        catch (Exception ex)
        {
            LogHelper.warn(LOG, "Failed to retrieve usage for " + p_Entity, ex);
            return null;
        }

        for (UsageRecord rec : res.getUsageRecords())
        {
            if (p_Entity.getUserId().equals(rec.getUserId())
                && p_FeatureName.equals(rec.getFeatureName()))
            {
                ByteSizeSpec usage = new ByteSizeSpec(rec.getTotalConsumption() * 1048576L);
                LOG.debug("Current usage for " + p_Entity + ": " + usage);
                return usage;
            }
        }
        LOG.debug("No usage reported yet for " + p_Entity);
        return new ByteSizeSpec(0L);
    }

    /**
     * Returns true only for the six license-state codes listed; null and every other code give
     * false.
     */
    private boolean isLicenseError(ErrorCode p_ErrorCode)
    {
        if (p_ErrorCode == null)
        {
            return false;
        }
        switch (p_ErrorCode)
        {
        case WS_LICENSE_NOT_ACTIVE:
        case WS_LICENSE_EXPIRED:
        case WS_LICENSE_DISABLED:
        case WS_LICENSE_REVOKED:
        case WS_USAGE_EXCEEDED:
        case WS_LICENSE_NOT_FOUND:
            return true;
        default:
            return false;
        }
    }

    /**
     * @return null if no specific features were requested (return all), list of features otherwise
     */
    private String[] getRequestedFeatureNames(FeatureListRequest p_Identity)
    {
        // A null or empty list, or a list holding only "", means all features and gives null.
        // Otherwise each name is passed through FeatureMap, so ["a", "b"] gives a two-element
        // array and ["", "a"] keeps the empty string.
        String[] requestedFeatureNames = null;
        ArrayList<String> requestedFeatures = p_Identity.features;
        if (requestedFeatures != null
            && requestedFeatures.size() > 0)
        {
            if (requestedFeatures.size() == 1
               && requestedFeatures.get(0).equals(""))
            {
                return null;
            }
            requestedFeatureNames = new String[requestedFeatures.size()];
            for (int i = 0; i < requestedFeatures.size(); i++)
            {
                requestedFeatureNames[i] = FeatureMap.getSafeNetFeatureName(requestedFeatures.get(i));
            }
        }
        return requestedFeatureNames;
    }

    /**
     * Returns the list of entitlements for the given customer and license ID
     */
    protected List<Entitlement> getEntitlements(CustomerIdentity p_Identity) throws Exception
    {
        // The license ID is passed as both the second and the third argument.
        return getCloudConnectClient().getEntitlements(
            p_Identity.customer_id, p_Identity.license_id, p_Identity.license_id);
    }

    protected String getJsonForm(Object p_Entitlements) throws Exception ,
        IOException
    {
        // Serialises any object to indented JSON with a new Jackson ObjectMapper on each call.
        return new ObjectMapper()
                .writerWithDefaultPrettyPrinter()
                .writeValueAsString(p_Entitlements);
    }

    /**
     * Returns the SafeNet Cloud Connect client, creating it on first use
     */
    protected synchronized CloudConnectClient getCloudConnectClient() throws Exception
    {
        // The lazy creation runs under the instance lock, so concurrent callers share one client.
        // If creation throws, the field stays null and the next call tries again.
        if (m_Client == null)
        {
            m_Client = createCloudConnectClient();
        }
        return m_Client;
    }

    protected CloudConnectClient createCloudConnectClient() throws IOException
    {
        // Without a client config the no-argument constructor is used.
        return m_Config.getCloudConnectClientConfig() == null
               ? new CloudConnectClient()
               : new CloudConnectClient(m_Config.getCloudConnectClientConfig());
    }

    /**
     * Uses the same lock as getCloudConnectClient, so releasing and creating never interleave.
     * Clearing the field lets the next getter call build a fresh client.
     */
    protected synchronized void destroyCloudConnectClient() throws CloudConnectException
    {
        if (m_Client != null)
        {
            // If destroy throws, the field is not cleared and keeps the old client.
            m_Client.destroy();
            m_Client = null;
        }
    }

    /**
     * Returns the SafeNet EMS client, creating it on first use
     */
    protected synchronized EmsClient getEmsClient() throws Exception
    {
        if (m_EmsClient == null)
        {
            m_EmsClient = createEmsClient();
        }
        return m_EmsClient;
    }

    protected EmsClient createEmsClient() throws IOException
    {
        return m_Config.getEmsClientConfig() == null
               ? new EmsClient()
               : new EmsClient(m_Config.getEmsClientConfig());
    }

    /**
     * Mirrors destroyCloudConnectClient for the EMS client, under the same instance lock.
     */
    protected synchronized void destroyEmsClient() throws EmsException
    {
        if (m_EmsClient != null)
        {
            m_EmsClient.destroy();
            m_EmsClient = null;
        }
    }

    /**
     * Runs the configured restart script and exits the JVM
     */
    protected void restartJvm(String p_Msg)
    {
        // The message goes both to the log and to standard output.
        LOG.warn(p_Msg);
        System.out.println(new Date() + " " + p_Msg);
        String restartScript = System.getProperty("safenet.failure.restart.script");
        if (restartScript != null)
        {
            try
            {
                LOG.debug("Executing restart script [" + restartScript + "]");
                // exec starts the script without waiting for it, and the JVM then exits at once
                // with status -99.
                Runtime.getRuntime().exec(restartScript);
                LOG.debug("Restart script executed.");
                LOG.debug("Calling System.exit()!");
                System.exit(-99);
            }
            catch (Exception exRestart)
            {
                // If the script cannot be started, the JVM keeps running and no further restart is
                // scheduled.
                LOG.warn("Failed to execute restart script [" + restartScript + "]", exRestart);
            }
        }
        else
        {
            // Without the property nothing is restarted; the call only logs.
            LOG.warn("Restart script not configured! Add system property safenet.failure.restart.script.");
        }
    }

    /**
     * Every failure is handed to the call's onError. A CloudConnectException is logged first.
     * GetEntitlementsCall rethrows, so the net effect for it is log and propagate.
     */
    private void execute(SafeNetCall p_Call) throws CloudConnectException, Exception
    {
        try
        {
            p_Call.execute();
        }
        catch (CloudConnectException ex)
        {
            LOG.warn("SafeNet LicenseException while " + p_Call.getDescription() + ": " + ex);
            p_Call.onError(ex);
        }
        catch (Exception ex)
        {
            p_Call.onError(ex);
        }
    }

    //~ Inner Interfaces -------------------------------------------------------

    private interface SafeNetCall
    {
        //~ Methods ------------------------------------------------------------

        public void execute() throws CloudConnectException, Exception;

        /**
         * Decides what a failure means for the caller: throw to propagate, or return to swallow
         * it.
         */
        public void onError(Exception p_Ex) throws Exception;

        /**
         * Phrase inserted into the warning logged by execute.
         */
        public String getDescription();
    }

    //~ Inner Classes ----------------------------------------------------------

    private class GetEntitlementsCall implements SafeNetCall
    {
        private final CustomerIdentity m_Identity;
        /**
         * Set by execute; stays null if the lookup throws.
         */
        private List<Entitlement> m_Result;

        public GetEntitlementsCall(CustomerIdentity p_Identity)
        {
            m_Identity = p_Identity;
        }

        public List<Entitlement> getResult()
        {
            return m_Result;
        }

        @Override
        public String getDescription()
        {
            return "requesting features";
        }

        @Override
        public void execute() throws CloudConnectException, Exception
        {
            m_Result = SafeNetLicenseServer.this.getEntitlements(m_Identity);
        }

        @Override
        public void onError(Exception p_Ex) throws Exception
        {
            // The original exception is rethrown unchanged, so getFeatures can still read a
            // CloudConnectException's error code.
            throw p_Ex;
        }
    }

    /**
     * One-shot timer that sleeps for the period and then calls restartJvm.
     */
    public class AutoRestartThread extends Thread
    {
        private long m_Period;

        public AutoRestartThread(long p_Period)
        {
            super("AutoRestart");
            m_Period = p_Period;
        }

        /*
           * (non-Javadoc)
           *
           * @see java.lang.Thread#run()
         */
        @Override
        public void run()
        {
            try
            {
                // Sleeps only once. An interrupt lands in the catch below, so no restart happens.
                Thread.sleep(m_Period);
                restartJvm("Auto-restart of JVM");
            }
            catch (Exception ex)
            {
                LOG.warn("Error in auto-restart thread", ex);
            }
        }
    }
}
