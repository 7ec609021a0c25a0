/*
 * Starts the real Service on a free port before each test and runs its waitUntilShutDown on a
 * separate thread, as main would. After each test it stops the server and checks that this thread
 * ends. The call helper makes HTTPS requests with the context from SSLContextFactory and returns
 * the status with the parsed JSON body; ok and badRequest assert on that result. With the default
 * configuration set by reset, the license server refuses every license, so the feature and usage
 * answers are its refusals. The shared static state (the cached license server, AleeConfig and the
 * jlee.server.port property) is reset on both sides of each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrafen.alee.config.AleeConfig;
import com.solrafen.ars.client.AcceptAllTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import models.LicenseServerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service started as main starts it, called over HTTPS with the certificate and key in etc/.
 */
public class ServiceTest
{
    /**
     * One mapper parses every response body.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private Service m_Service;
    private Thread m_Main;
    private int m_Port;

    /**
     * The socket is closed before the service binds the port, so the port is only likely, not
     * certain, to still be free.
     */
    static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Drops the cached license server and installs a default-built configuration.
     * WindowsServiceTest uses this too, so every service start sees the same defaults.
     */
    static void reset()
    {
        LicenseServerFactory.setLicenseServer(null);
        AleeConfig.set(AleeConfig.builder().build());
    }

    @Before
    public void startService() throws Exception
    {
        reset();
        m_Port = freePort();
        // Set before the Service is built and started so that it listens on the chosen port.
        System.setProperty("jlee.server.port", String.valueOf(m_Port));
        m_Service = new Service();
        m_Service.start();
        // waitUntilShutDown blocks, so it runs on its own thread. This leaves the test thread free
        // to make calls, and stopService can later check that the method returns.
        m_Main = new Thread(m_Service::waitUntilShutDown);
        m_Main.start();
    }

    @After
    public void stopService() throws Exception
    {
        // stopServer must release waitUntilShutDown. join waits at most five seconds, and the
        // assertion fails if the thread is still running.
        m_Service.stopServer();
        m_Main.join(5000);
        assertTrue("waitUntilShutDown returns once the server stopped", !m_Main.isAlive());
        System.clearProperty("jlee.server.port");
        reset();
    }

    /** Status code and JSON body of a call with the pair in etc/. */
    static Object[] call(int p_Port, String p_Method, String p_Path, String p_Body) throws Exception
    {
        // The socket factory comes from SSLContextFactory's context, which holds the etc/
        // certificate and key. Without it the server refuses the handshake, as
        // aClientWithoutTheCertificateIsRefused shows.
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + p_Port + p_Path).openConnection();
        con.setSSLSocketFactory(SSLContextFactory.createSSLContext().getSocketFactory());
        con.setRequestMethod(p_Method);
        if (p_Body != null)
        {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream())
            {
                out.write(p_Body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        // For a status of 400 or above, the body can only be read from getErrorStream, because
        // getInputStream throws for those codes.
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8"))
        {
            // The \A delimiter makes next return the whole stream as one token; an empty body
            // makes next throw NoSuchElementException. The result is {Integer status, JsonNode
            // body}.
            return new Object[] {status, JSON.readTree(scanner.useDelimiter("\\A").next())};
        }
    }

    private JsonNode ok(String p_Method, String p_Path, String p_Body) throws Exception
    {
        Object[] res = call(m_Port, p_Method, p_Path, p_Body);
        // The body text is the assertion message, so a failure shows the server's error.
        assertEquals(res[1].toString(), 200, res[0]);
        return (JsonNode) res[1];
    }

    private void badRequest(String p_Method, String p_Path, String p_Body, String p_Message) throws Exception
    {
        Object[] res = call(m_Port, p_Method, p_Path, p_Body);
        assertEquals(400, res[0]);
        // path returns a missing node rather than null, so a body without error.user_message gives
        // "" and fails the comparison instead of throwing.
        assertEquals(p_Message, ((JsonNode) res[1]).path("error").path("user_message").asText());
    }

    @Test
    public void versionIsServed() throws Exception
    {
        JsonNode version = ok("GET", "/", null);
        assertEquals("Solrafen License Entitlement Engine", version.path("name").asText());
        // The version must start with digits, a dot and digits, as in "2.4" or "2.4.1-SNAPSHOT".
        assertTrue(version.path("version").asText(), version.path("version").asText().matches("\\d+\\.\\d+.*"));
        assertNotEquals("", version.path("jvmUuid").asText());
    }

    @Test
    public void featuresAnswerTheLicenseServersRefusalOr400() throws Exception
    {
        // The license server's refusal comes back with status 200 as a "failure" entry, not as an
        // error status. It is the same for the GET query, the PUT body and the single-feature
        // path.
        JsonNode refused = JSON.readTree("{\"features\":{\"failure\":\"License not found\"}}");
        assertEquals(refused, ok("GET", "/features?customer_id=c1&license_id=l1&node_id=n1", null));
        assertEquals(refused, ok("PUT", "/features", "{\"customer_id\":\"c1\",\"license_id\":\"l1\",\"features\":[\"a\"]}"));
        assertEquals(refused, ok("GET", "/features/connect_enabled?customer_id=c1&license_id=l1", null));

        // A missing identity field is rejected with 400, and user_message names that field.
        badRequest("GET", "/features?customer_id=c1", null, "license_id not specified!");
        badRequest("PUT", "/features", "{\"license_id\":\"l1\"}", "customer_id not specified!");
        badRequest("GET", "/features/connect_enabled?license_id=l1", null, "customer_id not specified!");
    }

    @Test
    public void usageIsAcknowledgedPerFeatureOr400() throws Exception
    {
        // Each reported feature gets its own ack; with the license refused, both are "failure"
        // while the status stays 200.
        assertEquals(JSON.readTree("{\"usage\":{\"usage_mb_total\":\"failure\",\"transfers\":\"failure\"}}"),
                ok("PUT", "/usage", "{\"customer_id\":\"c1\",\"license_id\":\"l1\",\"access_key_id\":\"k\","
                        + "\"usage\":{\"usage_mb_total\":5,\"transfers\":1}}"));

        badRequest("PUT", "/usage", "{\"customer_id\":\"c1\",\"usage\":{\"transfers\":1}}", "license_id not specified!");
        // An empty usage map and an absent one are both treated as "usage not specified".
        badRequest("PUT", "/usage", "{\"customer_id\":\"c1\",\"license_id\":\"l1\",\"usage\":{}}", "usage not specified!");
        badRequest("PUT", "/usage", "{\"customer_id\":\"c1\",\"license_id\":\"l1\"}", "usage not specified!");
    }

    @Test
    public void aClientWithoutTheCertificateIsRefused() throws Exception
    {
        // AcceptAllTrustManager trusts the server, so the only thing missing is a client
        // certificate. The refusal surfaces as an IOException when the response code is requested.
        SSLContext noCert = SSLContext.getInstance("TLS");
        noCert.init(null, new TrustManager[] {new AcceptAllTrustManager()}, null);
        HttpsURLConnection con = (HttpsURLConnection) new URL("https://localhost:" + m_Port + "/").openConnection();
        con.setSSLSocketFactory(noCert.getSocketFactory());
        try
        {
            con.getResponseCode();
            fail("answered without a client certificate");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void theKeyPairIsReadFromTheInstallationsEtcFolder() throws Exception
    {
        // An empty temporary directory has no etc/alee-cert.pem or etc/alee-key.pem, so building
        // the context must throw NoSuchFileException. The property is cleared in finally so that
        // the other tests use the real location.
        System.setProperty("installation.dir", Files.createTempDirectory("alee").toString());
        try
        {
            SSLContextFactory.createSSLContext();
            fail("a key pair without etc/alee-cert.pem and etc/alee-key.pem");
        }
        catch (NoSuchFileException expected)
        {
        }
        finally
        {
            System.clearProperty("installation.dir");
        }
    }
}
