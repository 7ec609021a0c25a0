/*
 * Checks that recordUsages reports one feature's usage per request and gives a success or failure
 * status for it. The overridden CloudConnect client returns one entitlement with usable transfers
 * and usage_mb_total features. Its login and logout, and the EMS client's addUserId, append to
 * m_Calls so each test can assert the exact call order. m_RefusedLogins makes the next logins
 * throw a web service error, which drives the access key retry path.
 */
package models.safenet;

import static java.util.Collections.singletonMap;
import static models.safenet.SafeNetFeatureRulesTest.entitlement;
import static models.safenet.SafeNetFeatureRulesTest.feature;
import static models.safenet.SafeNetFeatureRulesTest.product;
import static org.junit.Assert.assertEquals;

import com.solrafen.alee.config.AleeConfig;
import com.solrafen.safenet.cloudconnect.CloudConnectClient;
import com.solrafen.safenet.cloudconnect.CloudConnectException;
import com.solrafen.safenet.cloudconnect.ErrorCode;
import com.solrafen.safenet.ems.EmsClient;
import com.sfnt.saas.common.entitlement.Entitlement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import models.types.json.FeatureUsageRequest;

import org.junit.Test;

/**
 * recordUsages behind the licence check, through the test's own licence client.
 */
public class SafeNetUsageTest
{
    /** What the licence and EMS clients were asked, in order. */
    private final List<String> m_Calls = new ArrayList<>();
    /** How many of the next logins the licence client refuses with a web service error. */
    private int m_RefusedLogins;

    /**
     * JUnit builds a new test instance per method, so each test gets a fresh server, an empty
     * m_Calls and m_RefusedLogins at zero.
     */
    private final SafeNetLicenseServer m_Server = new SafeNetLicenseServer(AleeConfig.builder().build(), false)
    {
        @Override
        protected CloudConnectClient createCloudConnectClient()
        {
            return new CloudConnectClient()
            {
                @Override
                public List<Entitlement> getEntitlements(String p_CustomerId, String p_UserId, String p_EntitlementId)
                {
                    // Both features have a null status, so they are usable, with ids
                    // "transfers-id" and "usage_mb_total-id".
                    return Arrays.asList(entitlement(product(feature("transfers", null), feature("usage_mb_total", null))));
                }

                @Override
                public String login(String p_CustomerId, String p_UserId, String p_FeatureId, String p_MachineId,
                                    String p_NodeId) throws CloudConnectException
                {
                    // The tests expect the user to be the access key when one is sent and the
                    // licence id otherwise, with machine "localhost".
                    m_Calls.add("login " + p_UserId + " " + p_FeatureId + " " + p_MachineId);
                    // Post-decrement: a count of 2 refuses the next two logins. The counter then
                    // goes below zero, which lets later logins through.
                    if (m_RefusedLogins-- > 0)
                        throw new CloudConnectException(ErrorCode.WS_INVALID_PARAM_USER, "unknown user");
                    // The handle carries the feature id, so each logout entry shows which
                    // feature's session it closed.
                    return "session-" + p_FeatureId;
                }

                @Override
                public void logout(String p_SessionHandle, long p_Usage, String p_MachineId)
                {
                    // The usage logged here lets tests check that the requested amount reaches
                    // logout unchanged.
                    m_Calls.add("logout " + p_SessionHandle + " " + p_Usage);
                }
            };
        }

        @Override
        protected EmsClient createEmsClient()
        {
            return new EmsClient()
            {
                @Override
                public void addUserId(String p_LicenseId, String p_UserId)
                {
                    m_Calls.add("addUserId " + p_LicenseId + " " + p_UserId);
                }
            };
        }
    };

    private HashMap<String, String> record(String p_AccessKeyId, String p_Feature, long p_Usage)
    {
        FeatureUsageRequest req = new FeatureUsageRequest();
        req.customer_id = "c1";
        req.license_id = "l1";
        req.access_key_id = p_AccessKeyId;
        // Each request carries exactly one feature, so the returned map has one entry.
        req.usage.put(p_Feature, p_Usage);
        return m_Server.recordUsages(req).usage;
    }

    @Test
    public void aPositiveUsageIsReportedByLoginAndLogout()
    {
        assertEquals(singletonMap("transfers", "success"), record(null, "transfers", 7));
        // One login, then one logout with the usage of 7.
        assertEquals(Arrays.asList("login l1 transfers-id localhost", "logout session-transfers-id 7"), m_Calls);
    }

    @Test
    public void zeroUsageSucceedsWithoutLoginAndAnUnknownFeatureFails()
    {
        // Zero usage succeeds without any login.
        assertEquals(singletonMap("transfers", "success"), record(null, "transfers", 0));
        // mobile_enabled is missing from the entitlement, so it fails, again with no calls.
        assertEquals(singletonMap("mobile_enabled", "failure"), record(null, "mobile_enabled", 3));
        assertEquals(new ArrayList<String>(), m_Calls);
    }

    @Test
    public void aRefusedLoginWithAnAccessKeyAddsTheKeyThroughEmsAndLogsInOnceMore()
    {
        // The first login is refused; after addUserId, the second login succeeds.
        m_RefusedLogins = 1;
        assertEquals(singletonMap("usage_mb_total", "success"), record("key1", "usage_mb_total", 2));
        assertEquals(Arrays.asList("login key1 usage_mb_total-id localhost", "addUserId l1 key1",
                "login key1 usage_mb_total-id localhost", "logout session-usage_mb_total-id 2"), m_Calls);

        // a second refusal, or a refusal without an access key, is a failure
        m_Calls.clear();
        // Both logins are refused, so there is no logout and the status is failure.
        m_RefusedLogins = 2;
        assertEquals(singletonMap("transfers", "failure"), record("key1", "transfers", 2));
        // Without an access key, a refusal fails at once, with no addUserId and no retry, logging
        // in as l1.
        m_RefusedLogins = 1;
        assertEquals(singletonMap("transfers", "failure"), record(null, "transfers", 2));
        assertEquals(Arrays.asList("login key1 transfers-id localhost", "addUserId l1 key1",
                "login key1 transfers-id localhost", "login l1 transfers-id localhost"), m_Calls);
    }
}
