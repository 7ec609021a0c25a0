package models;

import com.solrafen.alee.ars.ArsReporter;
import com.solrafen.alee.awsfcp.AggregateUsageProvider;
import com.solrafen.alee.awsfcp.AwsFcpClient;
import com.solrafen.alee.awsfcp.AwsFcpReporter;
import com.solrafen.alee.awsfcp.StateStore;
import com.solrafen.alee.config.AleeConfig;
import com.solrafen.alee.config.ApplicationPaths;
import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.solrafen.ars.client.ArsClient;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.clock.Clock;

import java.util.Map;
import java.util.Timer;

import models.safenet.SafeNetLicenseServer;
import models.types.json.FeatureList;
import models.types.json.FeatureListRequest;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the license server according to the configuration:
 * 1. SafeNet direct connect: the SafeNet server handles features and usage.
 * 2. AwsFcp mode: SafeNet is used to read feature values, while the AwsFcp reporter
 *    reports usage.
 * 3. ARS mode: SafeNet is used to read feature values, while usage goes through ARS.
 */
public class LicenseServerFactory
{
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(LicenseServerFactory.class);

    /**
     * Volatile, so a server assigned by setLicenseServer or getInstance is visible to other
     * threads.
     */
    private static volatile LicenseServer s_LicenseServer;

    /** Sets the license server instance to use. */
    public static void setLicenseServer( final LicenseServer p_LicenseServer )
    {
        // Replaces the current server without calling destroy on it.
        s_LicenseServer = p_LicenseServer;
    }

    /**
     * Get the instance of the underlying license server
     *
     * @return Instance of LicenseServer
     */
    public static synchronized LicenseServer getInstance()
    {
        // The first caller builds the server from AleeConfig; synchronized, so concurrent first
        // calls build only one. Later calls reuse it until setLicenseServer replaces it.
        if( s_LicenseServer == null )
        {
            final AleeConfig config = AleeConfig.get();
            final SafeNetLicenseServer safeNetLicenseServer = new SafeNetLicenseServer(
                    config,
                    false );
            // The runtime is initialized before wrapping because every mode reads features through
            // SafeNet.
            safeNetLicenseServer.initRuntime();

            // a single reporting mode is used: AwsFcp first, then ARS, otherwise SafeNet alone
            if( config.getAwsFcpReportingConfig() != null
                    && config.getAwsFcpReportingConfig().isEnabled() )
            {
                // When both are enabled, AwsFcp wins and the ARS config is ignored.
                s_LicenseServer = new AwsFcpEnabled( safeNetLicenseServer, config );
            }
            else if( config.getArsReportingConfig() != null && config.getArsReportingConfig().isEnabled() )
            {
                s_LicenseServer = new ArsReportingEnabled( safeNetLicenseServer, config );
            }
            else
            {
                s_LicenseServer = safeNetLicenseServer;
            }
        }

        return s_LicenseServer;
    }

    /**
     * s_LicenseServer is not cleared, so a later getInstance returns the same destroyed instance.
     */
    public static void destroy()
    {
        // Read once into a local so the null check and the call use the same reference.
        final LicenseServer server = s_LicenseServer;
        if( server != null )
        {
            server.destroy();
        }
    }

    /**
     * Use the AwsFcp reporter:
     *
     * - requests are checked by the AwsFcp reporter first
     * - features are provided by SafeNet
     * - usage is recorded in SafeNet and then reported through AwsFcp
     */
    public static class AwsFcpEnabled implements LicenseServer
    {
        private final SafeNetLicenseServer m_SafeNet;
        private final AwsFcpReporter m_AwsFcp;

        /**
         * Creates AwsFcpEnabled.
         *
         * @param p_SafeNetLicenseServer SafeNet server.
         * @param p_AleeConfig Config.
         **/
        public AwsFcpEnabled( final SafeNetLicenseServer p_SafeNetLicenseServer, final AleeConfig p_AleeConfig )
        {
            final Clock clock = new Clock.Default();
            // Daemon thread, so it never keeps the JVM alive at shutdown.
            final Timer timer = new Timer("AWS-FCP-usage-reporter", true );
            final ApplicationPaths ap = new ApplicationPaths();

            m_SafeNet = p_SafeNetLicenseServer;

            final AwsFcpReportingConfig fcpConfig = p_AleeConfig.getAwsFcpReportingConfig();

            // ACCOUNT aggregation reads totals through SafeNet. Any other setting aggregates
            // locally.
            final AggregateUsageProvider aggregateUsageProvider = fcpConfig.getUsageAggregation() == AwsFcpReportingConfig.UsageAggregation.ACCOUNT
                    ? new AggregateUsageProvider.Safenet( clock, p_SafeNetLicenseServer, fcpConfig )
                    : new AggregateUsageProvider.Local( clock, fcpConfig );

            // Reporter state is persisted on disk under the AwsFcp state store path.
            m_AwsFcp = new AwsFcpReporter(
                    fcpConfig,
                    new StateStore.Disk( ap.getAwsFcpStateStorePath() ),
                    new AwsFcpClient.Default( fcpConfig, clock ),
                    aggregateUsageProvider,
                    clock,
                    timer );
        }


        @Override
        public FeatureList getFeatures( final FeatureListRequest p_Request ) throws Exception
        {
            try {
                // A rejection comes back as an ordinary FeatureList with the failure key set to
                // the exception message, not as an error. SafeNet is not queried in that case.
                m_AwsFcp.acceptFeatureListRequest( p_Request );
            }
            catch( final Exception ex )
            {
                // request rejected, report the failure to the caller
                FeatureList res = new FeatureList();
                res.features.put(SolrafenFeatures.FAILURE.getName() , ex.getMessage());
                return res;
            }

            return m_SafeNet.getFeatures( p_Request );
        }


        @Override
        public FeatureUsageResponse recordUsages( final FeatureUsageRequest p_Usages ) throws Exception
        {
            try
            {
                // A rejection here skips both SafeNet recording and AwsFcp reporting.
                m_AwsFcp.adaptUsageRequest( p_Usages );

            }
            catch( final Exception ex )
            {
                // request rejected, mark every feature as failed
                final FeatureUsageResponse res = new FeatureUsageResponse();
                // Every requested feature is acknowledged as failure and nothing is recorded.
                // UsageManager has already ensured the usage map is non-empty.
                for (final Map.Entry<String, Long> element : p_Usages.usage.entrySet())
                {
                    final String featureName = element.getKey();
                    res.usage.put( featureName, USAGE_ACK_FAILURE);
                }
                return res;
            }

            // SafeNet records first, and AwsFcp then reports using SafeNet's per-feature
            // acknowledgements. If SafeNet throws, nothing reaches AwsFcp.
            final FeatureUsageResponse res = m_SafeNet.recordUsages( p_Usages );

            m_AwsFcp.recordUsage( p_Usages, res );

            return res;
        }

        @Override
        public void destroy()
        {
            // The reporter is stopped before SafeNet, because its ACCOUNT aggregation provider
            // reads from SafeNet.
            m_AwsFcp.destroy();
            m_SafeNet.destroy();
        }

    }

    /**
     * Use the ARS Connector:
     *
     * - features are provided by SafeNet
     * - usage is reported through the ARS reporter
     */
    public static class ArsReportingEnabled implements LicenseServer
    {
        private final SafeNetLicenseServer m_SafeNet;
        private final ArsReporter m_ArsReporter;

        /**
         * Creates ArsReportingEnabled.
         *
         * @param p_SafeNetLicenseServer SafeNet server.
         * @param p_AleeConfig Config.
         **/
        public ArsReportingEnabled( final SafeNetLicenseServer p_SafeNetLicenseServer,
                                    final AleeConfig p_AleeConfig )
        {
            // getInstance selects this mode only when the ARS reporting config is non-null.
            LOG.info("ARS reporting enabled, server [" + p_AleeConfig.getArsReportingConfig().getArsClientConfig().getUrl() + "]");

            m_SafeNet = p_SafeNetLicenseServer;
            m_ArsReporter = new ArsReporter( m_SafeNet, createClient( p_AleeConfig ) );
        }


        /**
         * A construction failure is logged, and null is passed on to ArsReporter.
         */
        private ArsClient createClient( final AleeConfig p_AleeConfig )
        {
            try
            {
                return new ArsClient( p_AleeConfig.getArsReportingConfig().getArsClientConfig() );
            }
            catch( final Exception ex )
            {
                LogHelper.warn( LOG, "Failed to create ARS client", ex );
                return null;
            }
        }

        @Override
        public FeatureList getFeatures( final FeatureListRequest p_Request ) throws Exception
        {
            // no filter in this case!
            return m_SafeNet.getFeatures( p_Request );
        }


        @Override
        public FeatureUsageResponse recordUsages( final FeatureUsageRequest p_Request ) throws Exception
        {
            // report usage through ARS
            return m_ArsReporter.recordUsage( p_Request );
        }

        @Override
        public void destroy()
        {
            LOG.info("Destroying ARS reporter");
            // The reporter is destroyed before the SafeNet server it was built on.
            m_ArsReporter.destroy();
            m_SafeNet.destroy();
        }

    }

}
