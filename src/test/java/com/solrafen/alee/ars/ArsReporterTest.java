/*
 * Runs ArsReporter against two fakes. The first is a local HttpServer on an ephemeral port that
 * logs each request to /ars/usage as its method and key-sorted JSON body and answers with
 * m_Status. The second is a SafeNetLicenseServer whose recordUsages keeps the usage it is given
 * and acks each feature "success". record sends one request with an inbound, an outbound and a
 * transfers feature. The tests then compare three things: what reached the ARS log, what reached
 * the license server, and the per-feature acks. They do so for an accepted report, a refused
 * report and a missing client.
 */
package com.solrafen.alee.ars;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrafen.alee.config.AleeConfig;
import com.solrafen.ars.client.ArsClient;
import com.solrafen.ars.client.ArsClientConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import models.safenet.SafeNetLicenseServer;
import models.types.json.FeatureUsageRequest;
import models.types.json.FeatureUsageResponse;

import org.junit.After;
import org.junit.Test;

/**
 * ArsReporter with an ArsClient against the test's own usage server.
 */
public class ArsReporterTest
{
    /**
     * One entry per request, e.g. "POST {accessKeyId=key-1, ...}".
     */
    private final List<String> m_Reports = new ArrayList<>();
    /**
     * The status the fake ARS answers with. 201 accepts; a test sets 401 to refuse.
     */
    private int m_Status = 201;
    /**
     * Created and started when the test instance is built, and stopped in stopServer.
     */
    private final HttpServer m_Server = createServer();

    /** Usage the licence server was given. */
    private final Map<String, Long> m_LicenseServerUsage = new TreeMap<>();
    /**
     * recordUsages is overridden so no real license server is needed. The usage goes into a
     * TreeMap so its toString is key-sorted and comparable as a string.
     */
    private final SafeNetLicenseServer m_SafeNet = new SafeNetLicenseServer(AleeConfig.builder().build(), false)
    {
        @Override
        public FeatureUsageResponse recordUsages(FeatureUsageRequest p_Request)
        {
            m_LicenseServerUsage.putAll(p_Request.usage);
            FeatureUsageResponse res = new FeatureUsageResponse();
            p_Request.usage.keySet().forEach(name -> res.usage.put(name, "success"));
            return res;
        }
    };

    private HttpServer createServer()
    {
        try
        {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/ars/usage", p_Exchange -> {
                try (Scanner body = new Scanner(p_Exchange.getRequestBody(), "UTF-8"))
                {
                    // The parsed body is copied into a TreeMap so the logged keys are in a fixed
                    // order.
                    m_Reports.add(p_Exchange.getRequestMethod() + " " + new TreeMap<>(
                            new ObjectMapper().readValue(body.useDelimiter("\\A").next(), Map.class)));
                }
                // -1 sends no response body; only the status matters to the client.
                p_Exchange.sendResponseHeaders(m_Status, -1);
                p_Exchange.close();
            });
            server.start();
            return server;
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @After
    public void stopServer()
    {
        m_Server.stop(0);
    }

    private HashMap<String, String> record(ArsClient p_Client) throws Exception
    {
        FeatureUsageRequest req = new FeatureUsageRequest();
        req.customer_id = "c1";
        req.license_id = "l1";
        req.node_id = "cluster-1";
        req.access_key_id = "key-1";
        req.usage.put("usage_mb_in", 3L);
        req.usage.put("usage_mb_out", 5L);
        req.usage.put("transfers", 1L);
        // The result is the per-feature ack map from the reporter's response.
        return new ArsReporter(m_SafeNet, p_Client).recordUsage(req).usage;
    }

    private ArsClient client() throws Exception
    {
        // The base URL ends in /ars, so reports arrive at the /ars/usage context. The fake server
        // does not check the credentials.
        return new ArsClient(ArsClientConfig.builder()
                .withUrl("http://127.0.0.1:" + m_Server.getAddress().getPort() + "/ars")
                .withUsername("user").withPassword("secret").build());
    }

    private static Map<String, String> acks(String p_In, String p_Out, String p_Transfers)
    {
        Map<String, String> map = new HashMap<>();
        map.put("usage_mb_in", p_In);
        map.put("usage_mb_out", p_Out);
        map.put("transfers", p_Transfers);
        return map;
    }

    @Test
    public void inAndOutGoInOneReportInBytes() throws Exception
    {
        assertEquals(acks("success", "success", "success"), record(client()));
        // Both megabyte values become one report in bytes, at 1024 × 1024 per MB: 3 → 3,145,728
        // and 5 → 5,242,880. node_id becomes clusterId and license_id becomes entitlementId, and
        // transfers is not part of the report.
        assertEquals("[POST {accessKeyId=key-1, bytesIn=3145728, bytesOut=5242880, clusterId=cluster-1, entitlementId=l1}]",
                m_Reports.toString());
    }

    @Test
    public void aRefusedReportFailsInAndOutAndKeepsThemFromTheLicenseServer() throws Exception
    {
        m_Status = 401;
        // After a 401, the inbound and outbound features are acked "failure" and never passed to
        // the license server. transfers still goes there and succeeds.
        assertEquals(acks("failure", "failure", "success"), record(client()));
        assertEquals("{transfers=1}", m_LicenseServerUsage.toString());
    }

    @Test
    public void withoutAClientEveryFeatureFails() throws Exception
    {
        // With no client, even transfers fails, and nothing reaches the license server.
        assertEquals(acks("failure", "failure", "failure"), record(null));
        assertEquals("{}", m_LicenseServerUsage.toString());
    }
}
