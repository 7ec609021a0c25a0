/*
 * Builds AwsFcpReporter from controlled parts. A fake metering client logs "units dimension" or
 * throws m_Refusal. The state is stored on disk in a temp folder, the clock reads m_Now, and a
 * Timer only captures the task and delay it is given. A test runs a reporting round by moving
 * m_Now and calling m_Task.run(), then reads the saved state back through a fresh store. The tests
 * cover identity binding, counting acked usage, whole-unit tiered reports, recording failures and
 * the three-day allowance, account aggregation through a local metadata server, the first delay, a
 * state round trip, and parsing helpers.
 */
package com.solrafen.alee.awsfcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.castify.common.datatype.ByteSizeSpec;
import com.castify.common.datatype.DateTimeSpec;
import com.castify.common.datatype.DurationSpec;
import com.castify.common.util.clock.Clock;
import com.amazonaws.SDKGlobalConfiguration;
import com.solrafen.alee.config.AleeConfig;
import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import models.safenet.SafeNetLicenseServer;
import models.types.json.FeatureListRequest;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AwsFcpReporter with the test's own metering client, a state file in a temp folder, a set clock
 * and a timer that only keeps the task it is given.
 */
public class AwsFcpReporterTest
{
    /**
     * Also used by AggregateUsageProviderTest.
     */
    static final long GIB = 1024L * 1024 * 1024;
    static final long HOUR = 3600_000L;
    /** 2026-12-16 12:00 GMT */
    static final long NOON = 1797422400000L;

    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    /**
     * The clock reads this field on every call, so a test moves time by assigning it.
     */
    private long m_Now = NOON;
    private final Clock m_Clock = () -> m_Now;
    private final List<String> m_Reports = new ArrayList<>();
    private Exception m_Refusal;
    /**
     * Once m_Refusal is set, every report throws it, simulating a refused metering call.
     */
    private final AwsFcpClient m_Client = new AwsFcpClient()
    {
        @Override
        public void report(int p_Usage, String p_Dimension) throws Exception
        {
            if (m_Refusal != null) throw m_Refusal;
            m_Reports.add(p_Usage + " " + p_Dimension);
        }

        @Override
        public void destroy()
        {
        }
    };

    private TimerTask m_Task;
    private long m_Delay;
    /**
     * Scheduling only records the task and delay, so nothing runs on the timer thread and rounds
     * run only when a test calls m_Task.run(). The timer is cancelled after each test.
     */
    private final Timer m_Timer = new Timer(true)
    {
        @Override
        public void scheduleAtFixedRate(TimerTask p_Task, long p_Delay, long p_Period)
        {
            m_Task = p_Task;
            m_Delay = p_Delay;
        }
    };

    /**
     * A new store on the same file each time, so load sees only what was saved, as after a
     * restart.
     */
    private StateStore.Disk store()
    {
        return new StateStore.Disk(new File(m_Folder.getRoot(), "var/run/local-store.json"));
    }

    private AwsFcpReporter reporter()
    {
        // A one-hour reporting period; the test clock steps by HOUR between rounds.
        AwsFcpReportingConfig config = AwsFcpReportingConfig.builder().withProductCode("p")
                .withReportingPeriod(DurationSpec.from("1h")).build();
        return new AwsFcpReporter(config, store(), m_Client, new AggregateUsageProvider.Local(m_Clock, config),
                m_Clock, m_Timer);
    }

    @After
    public void cancelTimer()
    {
        m_Timer.cancel();
    }

    static FeatureListRequest listRequest(String p_Customer, String p_License)
    {
        FeatureListRequest req = new FeatureListRequest();
        req.customer_id = p_Customer;
        req.license_id = p_License;
        req.node_id = "node-1";
        return req;
    }

    private static FeatureUsageRequest usage(long p_Mb)
    {
        FeatureUsageRequest req = new FeatureUsageRequest();
        req.customer_id = "c1";
        req.license_id = "l1";
        req.usage.put(AwsFcpReporter.USAGE_MB_TOTAL, p_Mb);
        return req;
    }

    private static FeatureUsageResponse ack(String p_Ack)
    {
        FeatureUsageResponse res = new FeatureUsageResponse();
        res.usage.put(AwsFcpReporter.USAGE_MB_TOTAL, p_Ack);
        return res;
    }

    private void expectRefused(String p_Customer, String p_Message)
    {
        try
        {
            reporter().acceptFeatureListRequest(listRequest(p_Customer, "l1"));
            fail("accepted " + p_Customer);
        }
        catch (Exception ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains(p_Message));
        }
    }

    @Test
    public void theFirstIdentityIsBoundAndSavedAndAnotherCustomerIsRefused() throws Exception
    {
        AwsFcpReporter reporter = reporter();
        reporter.acceptFeatureListRequest(listRequest("c1", "l1"));
        FeatureUsageRequest req = usage(1);
        // The bound node_id "node-1" is filled in as the access key of later usage requests.
        reporter.adaptUsageRequest(req);
        assertEquals("node-1", req.access_key_id);

        // the binding survives a restart
        assertEquals("c1", store().load().getReportingEntity().getCustomerId());
        // Once c1/l1 is bound, another customer is refused with a message naming the bound pair.
        expectRefused("c2", "does not match registered identity [c1, l1]");
    }

    @Test
    public void usageIsCountedOnlyWhenTheLicenseServerAcknowledgedIt() throws Exception
    {
        AwsFcpReporter reporter = reporter();
        // Only acked usage is counted: 2048 MB with "success" adds 2 GiB pending, and the 4096 MB
        // ack of "failure" adds nothing.
        reporter.recordUsage(usage(2048), ack("success"));
        reporter.recordUsage(usage(4096), ack("failure"));
        assertEquals(2 * GIB, store().load().getUsage().getPending().getSize());
    }

    @Test
    public void reportsSendWholeUnitsAtTheTierOfTheAggregateAndRecordFailures() throws Exception
    {
        AwsFcpReporter reporter = reporter();
        // 500 × 1024 + 512 MB is 500.5 GiB. The first round sends 500 whole units at tier 1 and
        // keeps 0.5 GiB pending. Adding 1024 MB makes 1.5 GiB pending. One period later, 1 unit
        // goes out at tier 2 because 500 GiB has already been reported. This leaves 0.5 GiB
        // pending and 501 GiB reported.
        reporter.recordUsage(usage(500 * 1024 + 512), ack("success"));
        m_Task.run();
        // exactly 500 GB reported is already the second tier
        reporter.recordUsage(usage(1024), ack("success"));
        m_Now += HOUR;
        m_Task.run();
        assertEquals(Arrays.asList("500 VolumeTier_1", "1 VolumeTier_2"), m_Reports);
        ReportingState state = store().load();
        assertEquals(GIB / 2, state.getUsage().getPending().getSize());
        assertEquals(501 * GIB, state.getUsage().getReported().getSize());

        // A refused round stores the exception message as the last error and leaves the pending
        // 0.5 GiB in place.
        m_Refusal = new Exception("not entitled");
        m_Now += HOUR;
        m_Task.run();
        state = store().load();
        assertTrue(state.getLastError(), state.getLastError().contains("not entitled"));
        assertEquals(GIB / 2, state.getUsage().getPending().getSize());

        // feature lists stay allowed for three days after the last success
        m_Now = NOON + HOUR + 3 * 24 * HOUR;
        reporter.acceptFeatureListRequest(listRequest("c1", "l1"));
        m_Now++;
        expectRefused("c1", "did not succeed in the last 3d");
    }

    @Test
    public void accountAggregationBindsTheAccountIdAndKeepsTheLastAggregateWhenTheLicenseServerRefuses()
            throws Exception
    {
        // A local server answers the instance-profile info request. The SDK metadata override
        // points at it, so the account id is read from its ARN without EC2.
        HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        metadata.createContext("/latest/meta-data/iam/info/", p_Exchange -> {
            byte[] body = "{\"InstanceProfileArn\" : \"arn:aws:iam::210987654321:instance-profile/alee\"}".getBytes("UTF-8");
            p_Exchange.sendResponseHeaders(200, body.length);
            p_Exchange.getResponseBody().write(body);
            p_Exchange.close();
        });
        metadata.start();
        System.setProperty(SDKGlobalConfiguration.EC2_METADATA_SERVICE_OVERRIDE_SYSTEM_PROPERTY,
                "http://127.0.0.1:" + metadata.getAddress().getPort());
        try
        {
            // The saved aggregate is 600 GiB, which is past the 500 GiB step. In this test the
            // license server refuses, so this saved value is the one the reporter uses.
            ReportingState state = new ReportingState();
            state.setLastAggregateUsage(new ByteSizeSpec(600 * GIB));
            store().save(state);
            AwsFcpReportingConfig config = AwsFcpReportingConfig.builder()
                    .withUsageAggregation(AwsFcpReportingConfig.UsageAggregation.ACCOUNT).build();
            AwsFcpReporter reporter = new AwsFcpReporter(config, store(), m_Client, new AggregateUsageProvider.Safenet(
                    m_Clock, new SafeNetLicenseServer(AleeConfig.builder().build(), false), config), m_Clock, m_Timer);

            FeatureUsageRequest req = usage(1);
            // With ACCOUNT aggregation, the access key becomes the account id parsed from the
            // profile ARN.
            reporter.adaptUsageRequest(req);
            assertEquals("210987654321", req.access_key_id);
            m_Task.run();
            // Nothing is pending, yet a round still reports 0 units, at the tier of the kept 600
            // GiB.
            assertEquals(Arrays.asList("0 VolumeTier_2"), m_Reports);
        }
        finally
        {
            System.clearProperty(SDKGlobalConfiguration.EC2_METADATA_SERVICE_OVERRIDE_SYSTEM_PROPERTY);
            metadata.stop(0);
        }
    }

    @Test
    public void theFirstReportIsTimedFromTheLastOne() throws Exception
    {
        // The last round, a failure, was 20 minutes ago and the period is an hour, so the first
        // round is scheduled 40 minutes out (2 × HOUR / 3).
        ReportingState state = new ReportingState();
        state.error(m_Now - HOUR / 3, "earlier");
        store().save(state);
        reporter();
        assertEquals(2 * HOUR / 3, m_Delay);

        DurationSpec hour = DurationSpec.from("1h");
        // With no last report the delay is one full period. A last report more than a period ago,
        // or one in the future, gives 0.
        assertEquals(HOUR, AwsFcpReporter.getStartDelay(m_Now, hour, null));
        assertEquals(0, AwsFcpReporter.getStartDelay(m_Now, hour, new DateTimeSpec(m_Now - 2 * HOUR)));
        assertEquals(0, AwsFcpReporter.getStartDelay(m_Now, hour, new DateTimeSpec(m_Now + 1)));
    }

    @Test
    public void aSavedStateIsReadBackEqual() throws Exception
    {
        ReportingState state = new ReportingState();
        // Fills every saved part (identity, pending usage, last success, last error and last
        // aggregate) so that equals checks each one after the disk round trip.
        state.acceptIdentity(listRequest("c1", "l1"), null);
        state.recordUsage(3 * GIB);
        state.success(m_Now, GIB);
        state.error(m_Now + 1, "refused");
        state.setLastAggregateUsage(new ByteSizeSpec(7));
        store().save(state);
        assertEquals(state, store().load());
    }

    @Test
    public void accountIdsAndReportingUnitsAreParsed()
    {
        // The account id is the number after "arn:aws:iam::" in InstanceProfileArn, and null when
        // that field is absent.
        assertEquals("123456789012", AwsFcpReporter.parseAwsAccountId(
                "{\n \"Code\" : \"Success\",\n \"InstanceProfileArn\" : \"arn:aws:iam::123456789012:instance-profile/x\"\n}"));
        assertEquals(null, AwsFcpReporter.parseAwsAccountId("{\"Code\" : \"Success\"}"));

        // The unit comes from the size in the feature name: "10gb" gives 10 GiB, "kb" gives 1024
        // and "mb" gives 1 MiB. A name without a size, such as transfers, also gives 1 MiB.
        assertEquals(10 * GIB, AwsFcpReporter.determineUnit("usage_10gb"));
        assertEquals(1024, AwsFcpReporter.determineUnit("usage_kb_in"));
        assertEquals(1024 * 1024, AwsFcpReporter.determineUnit("usage_mb_total"));
        assertEquals(1024 * 1024, AwsFcpReporter.determineUnit("transfers"));
    }
}
