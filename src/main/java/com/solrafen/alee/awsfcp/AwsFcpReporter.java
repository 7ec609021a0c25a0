/*
 * Meters data-transfer usage to AWS Marketplace. Usage that the license server approved is added
 * to a ReportingState, which a StateStore persists. A Timer task then periodically sends the
 * pending amount, in whole GiB units, with a volume tier chosen from the period's aggregate usage.
 * Every customer identity seen in a request is passed to the state first. Feature-list requests
 * are refused once reporting has failed and the last success is older than REPORTING_TOLERANCE.
 * The public methods and reportUsage synchronize on the instance, so the timer thread and the
 * request threads never change the state at the same time.
 */
package com.solrafen.alee.awsfcp;

import com.amazonaws.util.EC2MetadataUtils;
import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DateTimeSpec;
import com.castify.common.datatype.DurationSpec;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.ExceptionHelper;
import com.castify.common.util.FileHelper;
import com.castify.common.util.clock.Clock;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.types.json.CustomerIdentity;
import models.types.json.FeatureListRequest;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsFcpReporter
    {
    /////////////////////////// Static Members ///////////////////////////

    private static final Logger LOG = LoggerFactory.getLogger(AwsFcpReporter.class);

    /**
     * Feature key whose value, in MB, is the transfer usage metered here and queried from SafeNet
     * for aggregates.
     */
    static final String USAGE_MB_TOTAL = "usage_mb_total";
    /**
     * One reported unit is 1024^3 = 1073741824 bytes, so the AWS quantity counts GiB.
     */
    static final ByteSizeSpec REPORTING_UNIT = new ByteSizeSpec(1024 * 1024 * 1024L);
    static final DurationSpec REPORTING_TOLERANCE = DurationSpec.from("3d");

    /**
     * Ordered by ascending threshold, because getDimension picks the first tier whose threshold
     * exceeds the aggregate. A threshold that fails to parse throws while the class is being
     * initialized.
     */
    static final Dimension[] DIMENSIONS = {
            dim("VolumeTier_1", "500 GB"),
            dim("VolumeTier_2", "1 TB"),
            dim("VolumeTier_3", "2 TB"),
            dim("VolumeTier_4", "3 TB"),
            dim("VolumeTier_5", "4 TB"),
            dim("VolumeTier_6", "5 TB"),
            dim("VolumeTier_7", "10 TB"),
            dim("VolumeTier_8", "unlimited")};

    /////////////////////////// Members ///////////////////////////

    private ReportingState m_ReportingState;

    private final AwsFcpReportingConfig m_Config;
    private final StateStore m_StateStore;
    private final AwsFcpClient m_Client;
    private final AggregateUsageProvider m_AggregateUsageProvider;

    private final Timer m_Timer;
    private final Clock m_Clock;

    /**
     * Set only by initAccountId during construction. It stays null when the lookup is skipped or
     * fails, and it is passed to every identity check.
     */
    private String m_AwsAccountId;

    /////////////////////////// Constructor(s) ///////////////////////////

    public AwsFcpReporter(
            final AwsFcpReportingConfig p_Config, final StateStore p_StateStore,
            final AwsFcpClient p_Client, final AggregateUsageProvider p_AggregateUsageProvider,
            final Clock p_Clock, final Timer p_Timer)
        {
        super();

        m_Config = p_Config;
        m_StateStore = p_StateStore;
        m_Client = p_Client;
        m_AggregateUsageProvider = p_AggregateUsageProvider;
        m_Clock = p_Clock;
        m_Timer = p_Timer;

        try
            {
            // A load failure is logged and handled like having no saved state, so the reporter
            // starts from an empty ReportingState.
            m_ReportingState = m_StateStore.load();
            }
        catch (final IOException ex)
            {
            LogHelper.warn(LOG, "Failed to load AWS FCP state store", ex);
            }

        if (m_ReportingState == null)
            {
            m_ReportingState = new ReportingState();
            }
        // The account ID is looked up only for account-level aggregation, and before the first
        // task is scheduled.
        if (m_Config.getUsageAggregation() == AwsFcpReportingConfig.UsageAggregation.ACCOUNT)
            {
            initAccountId();
            }

        // The first run is timed from the last saved report, so a restart does not restart the
        // reporting period.
        final long delay = getStartDelay(
                m_Clock.currentTimeMillis(), m_Config.getReportingPeriod(),
                m_ReportingState.getLastReportTs());
        LOG.info("First usage report in [" + DurationSpec.formatAlternate(delay) + "]");

        // Runs reportUsage once per reporting period on the timer's thread.
        m_Timer.scheduleAtFixedRate(
                new ReportingTask(), delay, m_Config.getReportingPeriod().getMillis());
        }

    /////////////////////////// Methods ///////////////////////////

    static long getStartDelay(
            final long p_Now, final DurationSpec p_ReportingPeriod, final DateTimeSpec p_LastReportTs)
        {
        long delay = p_ReportingPeriod.getMillis();

        if (p_LastReportTs != null)
            {
            final long since = p_Now - p_LastReportTs.getMillis();

            // Example: with a period of 3600000 ms and a last report 1200000 ms ago, the delay is
            // 2400000. With no last report, the first run waits a full period. A last report at
            // least one period old, or not before now, gives 0 and the first report runs at once.
            if (since > 0 && since < delay)
                {
                delay -= since;
                }
            else
                {
                delay = 0;
                }
            }

        return delay;
        }

    public synchronized void recordUsage(
            final FeatureUsageRequest p_Request, final FeatureUsageResponse p_Response)
            throws Exception
        {
        acceptIdentity(p_Request);

        // Usage arrives in MB under USAGE_MB_TOTAL; absent, zero or negative values are ignored.
        final Long usage = p_Request.usage.get(USAGE_MB_TOTAL);

        if (usage != null && usage > 0)
            {
            // Only usage the license server accepted is metered; a failure response leaves the
            // state unchanged.
            if ("success".equals(p_Response.usage.get(USAGE_MB_TOTAL)))
                {
                // usage is a Long, so the product is computed in long: 3 MB gives 3145728 bytes.
                final long bytes = usage * 1024 * 1024;

                m_ReportingState.recordUsage(bytes);

                // Saved after every recorded usage, so the usage is persisted before the next
                // timed report.
                saveState();
                }
            }
        }

    public synchronized void acceptFeatureListRequest(final FeatureListRequest p_Request)
            throws Exception
        {
        acceptIdentity(p_Request);

        // Refuse if reporting has failed and the last successful report is older
        // than REPORTING_TOLERANCE

        if (m_ReportingState.hasFailure())
            {
            final long now = m_Clock.currentTimeMillis();

            // This check applies only after a failed report, so a failure within the tolerance
            // still lets feature lists through.
            if (now - m_ReportingState.getLastSuccessTs().getMillis() > REPORTING_TOLERANCE
                    .getMillis())
                {
                throw new Exception("AWS FCP usage reporting did not succeed in the last " +
                        DurationSpec.formatAlternate(REPORTING_TOLERANCE.getMillis()));
                }
            }
        }

    public synchronized void adaptUsageRequest(final FeatureUsageRequest p_Usages) throws Exception
        {
        // The identity is checked first, so a reporting entity bound by this call is already the
        // one used below.
        acceptIdentity(p_Usages);

        // Report under the user ID of the reporting entity

        p_Usages.access_key_id = m_ReportingState.getReportingEntity().getUserId();
        }

    /**
     * Called by the three request methods above. The state is saved only when ReportingState says
     * the identity changed.
     */
    public synchronized void acceptIdentity(final CustomerIdentity p_Identity) throws Exception
        {
        if (m_ReportingState.acceptIdentity(p_Identity, m_AwsAccountId))
            {
            // Customer reporting identity changed

            saveState();
            }
        }

    private synchronized void reportUsage()
        {
        // Integer division keeps whole units. For example, 2.5 GiB pending gives 2, and only 2 *
        // REPORTING_UNIT bytes are passed to success below, so the half unit is not counted as
        // reported here. A result of zero is still sent to AWS.
        long pending = m_ReportingState.getUsage().getPending().getSize() / REPORTING_UNIT
                .getSize();

        // The value is clamped before the int cast below, which would otherwise wrap it to a wrong
        // quantity.
        if (pending > Integer.MAX_VALUE)
            {
            // The AWS usage quantity is an integer, so report at most its max value
            LOG.warn("AWS FCP usage reporter: usage to be reported [" + pending
                    + "] is larger than possible max value [" + Integer.MAX_VALUE
                    + "]! Reporting max value.");
            pending = Integer.MAX_VALUE;
            }

        final String usageString = "usage [" + pending + " * " + REPORTING_UNIT.toShortString() + "]";

        try
            {
            // The aggregate decides the tier. A non-null aggregate is stored so that a later null
            // from the provider can fall back to it.
            ByteSizeSpec aggregate = m_AggregateUsageProvider.getAggregateUsage(m_ReportingState);

            if (aggregate == null)
                {
                aggregate = m_ReportingState.getLastAggregateUsage();
                LOG.debug("Calculating dimension on previous total usage [" + aggregate + "]");
                }
            else
                {
                LOG.debug("Calculating dimension on total usage [" + aggregate + "]");
                m_ReportingState.setLastAggregateUsage(aggregate);
                }

            final String dimension = this.getDimension(aggregate);

            m_Client.report((int) pending, dimension);
            LOG.info("Reported " + usageString + " dimension [" + dimension + "]");
            // The success time and the reported byte count are recorded only after the AWS call
            // returns.
            m_ReportingState.success(
                    m_Clock.currentTimeMillis(), pending * REPORTING_UNIT.getSize());
            }
        catch (final Exception ex)
            {
            // Any failure, including one from the provider or from the dimension lookup, is
            // recorded as an error with its time and message; acceptFeatureListRequest checks
            // these errors.
            LogHelper.warn(LOG, "Failed to report " + usageString + " to AWS FCP", ex);
            m_ReportingState.error(m_Clock.currentTimeMillis(), ExceptionHelper.toString(ex));
            }

        // Saved on both paths, so success, error and any rebase done by the provider are
        // persisted.
        saveState();
        }

    /**
     * Save failures are only logged; the in-memory state stays current and is written again on the
     * next save.
     */
    private void saveState()
        {
        try
            {
            m_StateStore.save(m_ReportingState);
            }
        catch (final IOException ex)
            {
            LogHelper.warn(LOG, "Failed to store AWS FCP reporting state", ex);
            }
        }

    private void initAccountId()
        {
        // If a user ID is already stored, no metadata lookup is made and m_AwsAccountId stays
        // null. Without a bound entity (no saved state yet) the lookup is made.
        if (m_ReportingState.getReportingEntity() != null
                && m_ReportingState.getReportingEntity().getUserId() != null)
            {
            // already known
            return;
            }

        try
            {
            LOG.debug("Retrieving account AWS ID");

            // The EC2 instance metadata service returns IAM info that contains the instance
            // profile ARN. Its host is the SDK's, which the system property
            // com.amazonaws.sdk.ec2MetadataServiceEndpointOverride can point elsewhere.
            final String info = new String(FileHelper.readURLContents(
                    new URL(EC2MetadataUtils.getHostAddressForEC2MetadataService()
                            + "/latest/meta-data/iam/info/")), "UTF-8");

            // Null when the response does not contain the instance-profile ARN pattern.
            m_AwsAccountId = parseAwsAccountId(info);
            }
        catch (final Exception ex)
            {
            LOG.warn("Failed to retrieve account ID: {}", ExceptionHelper.toString(ex));
            }
        }

    static String parseAwsAccountId(final String p_IamRoleInfo)
        {
        String accountId = null;

        // DOTALL lets .* span line breaks in the response. The lazy group takes the text between
        // "arn:aws:iam::" and the first ":instance-profile" after it; for example,
        // "arn:aws:iam::123456789012:instance-profile/web" gives "123456789012".
        final Matcher m = Pattern.compile(
                ".*arn:aws:iam::(.*?):instance-profile.*", Pattern.DOTALL)
                .matcher(p_IamRoleInfo);

        if (m.matches())
            {
            accountId = m.group(1);
            }

        return accountId;
        }

    /**
     * Derives a byte unit from a feature name that ends in the form _<digits><k|m|g|t>b, matched
     * case-insensitively. For example, usage_mb_total has no digits, so the number defaults to 1
     * and "1mb" is parsed; usage_10gb parses "10gb". Names without such a part, or whose part
     * fails to parse, give 1 MB (1048576 bytes).
     */
    static long determineUnit(final String p_FeatureName)
        {
        // Because the leading .* is greedy, the last underscore followed by a unit is the one
        // matched.
        final Pattern p = Pattern.compile(".*_(\\d*)((k|m|g|t)b).*",
                Pattern.CASE_INSENSITIVE);

        final Matcher m = p.matcher(p_FeatureName);

        String reason = "no or incorrect unit specification";

        if (m.matches())
            {
            String num = m.group(1);

            if (num == null || num.length() == 0)
                {
                num = "1";
                }

            try
                {
                final String unit = m.group(2);

                return ByteSizeSpec.parse(num + (unit == null ? "" : unit));
                }
            catch (final ParseException ex)
                {
                // no need to throw this exception further
                reason = ex.toString();
                }
            }

        LOG.info("Unable to parse reporting unit from feature name [" + p_FeatureName + "]: " +
                reason + ". Setting unit to '1 MB'");
        // default to 1 MB
        return 1024 * 1024;
        }

    /**
     * Example: an aggregate of 700 GB is not below 500 GB but is below 1 TB, so the result is
     * VolumeTier_2. An aggregate at or above every threshold falls through to the last tier.
     */
    private String getDimension(final ByteSizeSpec p_TotalUsage)
        {
        for (final Dimension dimension : DIMENSIONS)
            {
            if (p_TotalUsage.getSize() < dimension.getThreshold())
                {
                return dimension.getId();
                }
            }

        return DIMENSIONS[DIMENSIONS.length - 1].getId();
        }

    /**
     * A parse failure becomes a RuntimeException. Thrown while DIMENSIONS is being initialized, it
     * stops the class from loading.
     */
    private static Dimension dim(final String p_Id, final String p_Threshold)
        {
        try
            {
            return new Dimension(ByteSizeSpec.parse(p_Threshold), p_Id);
            }
        catch (final ParseException ex)
            {
            LOG.error("Invalid dimension threshold [" + p_Threshold + "]", ex);
            throw new RuntimeException(ex);
            }
        }

    /////////////////////////// Public Members ///////////////////////////

    public class ReportingTask extends TimerTask
        {
        /**
         * Inner, not static, so each task reports for the reporter that scheduled it.
         */
        @Override
        public void run()
            {
            reportUsage();
            }
        }

    /////////////////////////// Nested Classes ///////////////////////////

    static class Dimension
        {
        /////////////////////////// Members ///////////////////////////

        private long m_Threshold;
        private String m_Id;

        /**
         * The threshold is in bytes, as parsed by dim, and the id is the AWS usage dimension name.
         */
        public Dimension(final long p_Threshold, final String p_Id)
            {
            super();

            m_Threshold = p_Threshold;
            m_Id = p_Id;
            }

        public long getThreshold()
            {
            return m_Threshold;
            }

        public String getId()
            {
            return m_Id;
            }
        }

    /**
     * Saves the state first and then cancels the supplied Timer, which stops every task scheduled
     * on it, not only this reporter's. Last, it shuts down the AWS client.
     */
    public synchronized void destroy()
        {
        saveState();
        m_Timer.cancel();
        m_Client.destroy();
        }
    }
