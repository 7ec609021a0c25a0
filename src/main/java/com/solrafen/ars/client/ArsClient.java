/*
 * Sends JSON usage reports by HTTP POST to a configured endpoint. Each constructor resolves an
 * ArsClientConfig, from the classpath properties file, a Properties object or a ready config, and
 * then createHttpClient builds one pooled client with timeouts, basic-auth credentials for the
 * URL's host and port, and a TLS setup chosen by the verify flag. reportUsage serialises a report
 * and passes it to post, which sends it, reads and logs the response and checks its status. The
 * client lives as long as this object and is closed by destroy.
 */
package com.solrafen.ars.client;

import com.solrafen.ars.client.model.TransferUsageReport;
import com.solrafen.common.utils.JsonProcessor;
import com.castify.common.util.PropertiesHelper;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArsClient {

    private static final Logger LOG = LoggerFactory.getLogger(ArsClient.class);

    private final ArsClientConfig m_Config;
    private final CloseableHttpClient m_HttpClient;

    private final JsonProcessor m_Json = JsonProcessor.DEFAULT;

    public ArsClient() throws Exception {
        // Reads the classpath properties file and moves its keys under the client prefix, so the
        // file may use bare names such as "url"; a missing file fails construction with an
        // IOException.
        this(loadProperties());
    }

    /**
     * Build an ArsClient from the given properties
     * @param p_Props A Properties object with keys prefixed with "ars.client."
     * @throws Exception
     */
    public ArsClient(Properties p_Props) throws Exception {
        this(ArsClientConfig.from(p_Props).build());
    }

    public ArsClient(ArsClientConfig p_Config) throws Exception {
        m_Config = p_Config;
        // createHttpClient reads m_Config, so m_Config must be assigned before this call.
        m_HttpClient = createHttpClient();
    }

    private CloseableHttpClient createHttpClient() throws Exception {
        X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        // By default, the platform's default TLS context and browser-compatible hostname checks
        // are used.
        SSLContext sslContext = SSLContexts.createDefault();

        // Both checks are replaced together: hostnames are no longer compared, and the context is
        // re-initialised with a trust manager that accepts any chain; the null key managers and
        // random source leave those to the platform defaults.
        if (!m_Config.isVerifyCertificates()) {
            hostnameVerifier = SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
            sslContext.init(null, new TrustManager[]{new AcceptAllTrustManager()}, null);
        }

        // This one factory serves both the connection manager's registry and the builder.
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

        // The pool looks up the socket factory for each connection by URL scheme, so only http and
        // https URLs can be opened.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                // default plain socket factory
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                // https scheme with non-default SSLSocketFactory
                .register("https", sslSocketFactory)
                .build();

        PoolingHttpClientConnectionManager connectionManager =
                new PoolingHttpClientConnectionManager(
                        registry, ManagedHttpClientConnectionFactory.INSTANCE);

        // A missing or malformed url makes construction fail here with a MalformedURLException.
        URL url = new URL(m_Config.getUrl());
        HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

        // Handle basic authentication
        BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
        // Credentials are offered only to this host and port; other targets get none.
        credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
                new UsernamePasswordCredentials(m_Config.getUsername(), m_Config.getPassword()));

        return HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(m_Config.getHttpConnectTimeout().getMillisAsInt())
                        .setSocketTimeout(m_Config.getHttpReadTimeout().getMillisAsInt())
                        .build())
                .setSSLSocketFactory(sslSocketFactory)
                .setConnectionManager(connectionManager)
                .setDefaultCredentialsProvider(credsProvider)
                .addInterceptorLast((HttpRequestInterceptor) (p_Request, p_Context) -> {
                    if (p_Request instanceof HttpEntityEnclosingRequest) {
                        log((HttpEntityEnclosingRequest) p_Request, p_Context);
                    }
                })
                .build();
    }

    public void reportUsage(TransferUsageReport p_Report) throws ArsClientException {
        try {
            post(m_Config.getUrl() + "/usage",
                    m_Json.toString(p_Report),
                    "report usage",
                    HttpStatus.SC_CREATED);
        } catch (JsonProcessingException ex) {
            // A serialisation failure is wrapped with status code 0, as nothing was sent.
            throw new ArsClientException("Failed to send request", ex);
        }
    }

    public void destroy() {
        // Closing the client also shuts down its connection pool; close errors are logged and not
        // rethrown.
        LOG.info("Destroying cloud connect client");
        try {
            m_HttpClient.close();
        } catch (IOException ex) {
            LOG.info("Exception while closing HTTP client", ex);
        }
    }

    /**
     * Returns the response body, or null if the response has no entity; a status other than
     * p_ExpectedStatusCode raises ArsClientException carrying the actual code.
     */
    private String post(String p_Uri, String p_Request, String p_Operation, int p_ExpectedStatusCode)
            throws ArsClientException {
        String resBody = null;
        try {
            HttpPost httpPost = createPost(p_Uri);
            httpPost.setEntity(new StringEntity(p_Request, ContentType.APPLICATION_JSON));
            // Transport failures thrown here, such as a timeout or a refused connection, reach the
            // generic catch below and are wrapped with status code 0.
            CloseableHttpResponse httpRes = m_HttpClient.execute(httpPost);
            try {
                // This will load the entire response into memory
                if (httpRes.getEntity() != null) {
                    // The body is read before the status check, so it is logged even when the call
                    // fails; reading it to the end also consumes the entity.
                    resBody = EntityUtils.toString(httpRes.getEntity(), "UTF-8");
                }
                log(httpRes, resBody);

                int statusCode = httpRes.getStatusLine().getStatusCode();
                if (statusCode != p_ExpectedStatusCode) {
                    throw new ArsClientException(statusCode, p_Operation + " failed");
                }
            } finally {
                // Closing in finally releases the response even when the status check throws.
                httpRes.close();
            }
            return resBody;
        } catch (ArsClientException ex) {
            // Rethrown unchanged so its status code is not lost by the generic catch wrapping it
            // again.
            throw ex;
        } catch (Exception ex) {
            throw new ArsClientException(ex);
        }
    }

    private HttpPost createPost(String p_Uri) {
        HttpPost httpPost = new HttpPost(p_Uri);
        httpPost.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        return httpPost;
    }

    /**
     * Builds the request log only at debug level; a body that cannot be read is logged as an error
     * text rather than thrown, so logging cannot abort the request.
     */
    static void log(HttpEntityEnclosingRequest p_Request, HttpContext p_Context) {
        if (LOG.isDebugEnabled()) {
            // adapt gives typed access to the target host kept in the execution context.
            HttpCoreContext coreCtx = HttpCoreContext.adapt(p_Context);

            StringBuilder sb = new StringBuilder();
            String body = null;
            try {
                body = EntityUtils.toString(p_Request.getEntity());
            } catch (Exception ex) {
                body = "Body not available: " + ex;
            }
            sb.append("Request ").append(coreCtx.getTargetHost()).append("\n");
            sb.append(p_Request.getRequestLine()).append("\n");
            toString(sb, p_Request.headerIterator());
            sb.append("\n").append(body);
            LOG.debug(sb.toString());
        }
    }

    /**
     * Takes the body as an already-read string because post has consumed the response entity
     * before logging.
     */
    static void log(HttpResponse p_Response, String p_Body) {
        if (LOG.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Response\n").append(p_Response.getStatusLine()).append("\n");
            toString(sb, p_Response.headerIterator());
            sb.append("\n").append(p_Body);
            LOG.debug(sb.toString());
        }
    }

    private static Properties loadProperties() throws IOException {
        URL resource = ArsClient.class.getResource("/SentinelCloudRuntime.properties");
        if (resource == null) {
            throw new IOException("SentinelCloudRuntime.properties file not found on classpath");
        }

        // The properties are loaded from the URL found above, not by file path.
        Properties props = PropertiesHelper.LoadProperties(resource);

        // move keys without the ARS client prefix under that prefix
        Set<String> names = props.stringPropertyNames();
        for (String prop : names) {
            // A bare key "url" becomes "ars.client.url"; if both forms are present, the bare value
            // overwrites the prefixed one, because prefixed keys are skipped while bare keys are
            // copied over them.
            if (!prop.startsWith(ArsClientConfig.PROP_PREFIX)) {
                String value = props.getProperty(prop);
                props.setProperty(ArsClientConfig.PROP_PREFIX + prop, value);
                props.remove(prop);
            }
        }

        return props;
    }

    /**
     * Appends each header as "Name: value" on its own line.
     */
    private static void toString(StringBuilder p_Builder, HeaderIterator p_HeaderIterator) {
        while (p_HeaderIterator.hasNext()) {
            Header header = p_HeaderIterator.nextHeader();
            p_Builder.append(header.getName()).append(": ").append(header.getValue()).append("\n");
        }
    }

}
