/*
 * Sends one metered usage quantity, together with a pricing dimension, to the AWS Marketplace
 * Metering service, and releases the client on destroy. Default builds the SDK client once at
 * construction. It points the client at a configured endpoint, or else at the EC2 region it runs
 * in, and stamps each request with the configured product code and the injected clock's time.
 */
package com.solrafen.alee.awsfcp;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClient;
import com.amazonaws.services.marketplacemetering.model.MeterUsageRequest;
import com.amazonaws.services.marketplacemetering.model.MeterUsageResult;
import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.castify.common.util.clock.Clock;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Interface for sending usage to AWS FCP
*/

public interface AwsFcpClient
    {
    /**
     * Failures of the metering call propagate to the caller, which records them as reporting
     * errors.
     */
    void report(int p_Usage, String p_Dimension) throws Exception;

    void destroy();

    public static class Default implements AwsFcpClient
        {
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);
        private final AwsFcpReportingConfig m_Config;
        private final AWSMarketplaceMeteringClient m_Client;
        private final Clock m_Clock;

        /**
         * With no credentials, the SDK's default credential lookup is used.
         */
        public Default(final AwsFcpReportingConfig p_Config, final Clock p_Clock)
            {
            this(p_Config, p_Clock, null);
            }

        public Default(
                final AwsFcpReportingConfig p_Config, final Clock p_Clock,
                final AWSCredentials p_Credentials)
            {
            m_Config = p_Config;
            m_Clock = p_Clock;

            m_Client = p_Credentials == null
                    ? new AWSMarketplaceMeteringClient()
                    : new AWSMarketplaceMeteringClient(p_Credentials);

            // A configured endpoint takes precedence. Otherwise the current EC2 instance's region
            // is used; outside EC2, getCurrentRegion returns null and the SDK's default region
            // stays.
            if (p_Config.getEndpoint() != null)
                {
                m_Client.setEndpoint(p_Config.getEndpoint());
                }
            else
                {
                final Region region = Regions.getCurrentRegion();
                if (region != null)
                    {
                    m_Client.setRegion(region);
                    }
                }
            }

        @Override
        public void report(final int p_Usage, final String p_Dimension) throws Exception
            {
            final MeterUsageRequest req = new MeterUsageRequest();

            req.setProductCode(m_Config.getProductCode());
            req.setUsageDimension(p_Dimension);
            req.setUsageQuantity(p_Usage);
            // The timestamp comes from the injected clock, not from the system time.
            req.setTimestamp(new Date(m_Clock.currentTimeMillis()));

            final MeterUsageResult res = m_Client.meterUsage(req);

            if (LOG.isDebugEnabled())
                {
                LOG.debug("Reported [" + req + "], response [" + res + "]");
                }
            }

        @Override
        public void destroy()
            {
            // After shutdown the client cannot send further reports.
            m_Client.shutdown();
            }
        }
    }
