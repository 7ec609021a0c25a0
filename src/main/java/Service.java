/*
 * Runs an HTTPS Grizzly server that hosts Jersey resources and stops it on JVM shutdown. The
 * constructor installs logging and the shutdown hook and builds an unstarted server and listener.
 * start must follow it: start registers the handler, starts the server and then attaches the
 * traffic probes. m_ShutdownMonitor links waitUntilShutDown and stopServer. A caller blocks in the
 * first until the shutdown hook's worker thread runs the second, clears m_HttpServer and notifies.
 * The hook gives that worker SHUTDOWN_TIMEOUT milliseconds to finish and otherwise halts the JVM.
 */
import com.solrafen.alee.config.AleeConfig;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;

import controllers.FeatureManager;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import models.LicenseServerFactory;
import models.Version;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.http.ContentEncoding;
import org.glassfish.grizzly.http.HttpCodecFilter;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpHeader;
import org.glassfish.grizzly.http.HttpPacket;
import org.glassfish.grizzly.http.HttpProbe;
import org.glassfish.grizzly.http.TransferEncoding;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import providers.JsonObjectMapperProvider;

import util.JvmInfo;

public class Service
{

    final static Logger LOG = LoggerFactory.getLogger(Service.class);
    final static Logger HTTP_LOG = LoggerFactory.getLogger("HTTP");

    /**
     * Long.getLong falls back to 3000 ms when the property is absent or not a number.
     */
    private static final long SHUTDOWN_TIMEOUT = Long.getLong("shutdown.timeout", 3000);

    private final Object m_ShutdownMonitor = new Object();
    private volatile HttpServer m_HttpServer;
    private URI m_HttpServerUri;
    private NetworkListener m_Listener;

    public static void main(String[] p_Args) throws Exception
    {
        final Service service = new Service(p_Args);
        service.start();
        service.waitUntilShutDown();

        System.out.println("done!");
    }

    public Service(String... p_Args) throws Exception
    {
        LOG.warn("Starting " + Version.VERSION);
        // Routes java.util.logging output through SLF4J, so library logs reach the same loggers.
        SLF4JBridgeHandler.install();
        disableQuartzUpdateCheck();

        // The hook is registered before the server exists. If the JVM exits early, stopServer
        // finds m_HttpServer null and only logs.
        addShutdownHook();

        createServer();
    }

    public void start() throws Exception
    {
        registerJerseyHandler();

        // create the license server instance eagerly
        LicenseServerFactory.getInstance();

        m_HttpServer.addListener(m_Listener);
        m_HttpServer.start();

        configureHttpLogging();

        LOG.info("HTTP server started.");
    }

    public void waitUntilShutDown()
    {
        synchronized (m_ShutdownMonitor)
        {
            // The check runs under the same lock that stopServer holds while it clears the field
            // and notifies. A stop that has already happened therefore returns at once instead of
            // waiting forever. A stop that comes later is not lost, because wait releases the
            // lock.
            if (m_HttpServer == null)
            {
                return;
            }
            try
            {
                // An interrupt ends the wait silently, just as a notify does.
                m_ShutdownMonitor.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private void addShutdownHook()
    {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    private void disableQuartzUpdateCheck()
    {
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
    }

    private void createServer() throws IOException
    {
        LOG.info("Creating HTTP server...");

        int port = Integer.getInteger("jlee.server.port", AleeConfig.get().getHttpPort());
        String host = System.getProperty("jlee.server.host", AleeConfig.get().getHttpBindAddress());

        m_HttpServerUri = UriBuilder.fromUri("http://" + host + "/").port(port).build();

        try
        {
            // The flags set server mode, require client authentication and turn off the optional
            // request. A client must present a certificate that the context's trust managers
            // accept.
            final SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(SSLContextFactory.createSSLContext(),
                    false, true, false);

            HttpServer server = new HttpServer();

            NetworkListener listener = new NetworkListener("grizzly", m_HttpServerUri.getHost(), m_HttpServerUri.getPort());
            // The listener is only configured here. start adds it to the server, so nothing binds
            // the port before then.
            listener.setSecure(true);
            listener.setSSLEngineConfig(sslEngineConfigurator);

            listener.setTransport(TCPNIOTransportBuilder.newInstance().setReuseAddress(true)
                    .setConnectionTimeout(1000) // 1 second
                    .setServerSocketSoTimeout(1000) // 1 second
                    .setClientSocketSoTimeout(1000) // 1 second
                    .build());

            // The fields are assigned only after every step has succeeded. On failure both stay
            // null, and the cause is logged and rethrown as an IOException.
            m_Listener = listener;
            m_HttpServer = server;

            LOG.info("HTTP server URI: " + m_HttpServerUri);
        }
        catch (Exception ex)
        {
            LOG.warn("Cannot create web server", ex);
            throw new IOException(ex);
        }
    }

    public void stopServer()
    {
        LOG.warn("Stopping " + Version.VERSION);
        synchronized (m_ShutdownMonitor)
        {
            try
            {
                if (m_HttpServer != null)
                {
                    // The license server is destroyed only after the HTTP server has stopped.
                    // Nulling the field makes a second call only log, and it also makes later
                    // waitUntilShutDown calls return at once.
                    m_HttpServer.stop();
                    LicenseServerFactory.destroy();
                    LOG.warn("Done.");
                    m_HttpServer = null;
                }
                else
                {
                    LOG.warn("HTTP server not running (anymore).");
                }
            }
            finally
            {
                // The notify sits in finally, so a blocked waiter wakes even if stopping the
                // server or the license server throws.
                m_ShutdownMonitor.notify();
            }
        }
    }

    private void registerJerseyHandler() throws IOException
    {
        LOG.info("Registering Jersey handler...");

        // Jersey scans the package of FeatureManager for resource and provider classes. The JSON
        // mapper provider is added explicitly next to them.
        final ResourceConfig rc = new PackagesResourceConfig(getPackageName(FeatureManager.class));
        rc.getClasses().add(JsonObjectMapperProvider.class);
        final Map<String, Object> entries = new HashMap<>();
        entries.put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
        rc.setPropertiesAndFeatures(entries);

        final ServerConfiguration config = m_HttpServer.getServerConfiguration();
        final HttpHandler handler = ContainerFactory.createContainer(HttpHandler.class, rc);
        // Every request path under the root is served by the Jersey container.
        config.addHttpHandler(handler, "/");

        LOG.info("Jersey handler registered.");
    }

    private void configureHttpLogging()
    {
        // The lookup runs after the server has started, because it needs the filter chain of the
        // listener named grizzly that the server sets up for it.
        FilterChain filterChain = m_HttpServer.getListener("grizzly").getFilterChain();
        HttpCodecFilter codecFilter = (HttpCodecFilter) filterChain.get(filterChain.indexOfType(HttpCodecFilter.class));

        codecFilter.getMonitoringConfig().addProbes(new HttpProbe()
                {

                    @Override
                    public void onDataReceivedEvent(Connection p_Connection, Buffer p_Buffer)
                    {
                        // Only the raw received and sent buffers are logged, and only at debug
                        // level on the HTTP logger, so content is not turned into strings
                        // otherwise. Every other probe event is ignored.
                        if (HTTP_LOG.isDebugEnabled()) HTTP_LOG.debug("INCOMING\n" + p_Buffer.toStringContent());
                    }

                    @Override
                    public void onDataSentEvent(Connection p_Connection, Buffer p_Buffer)
                    {
                        if (HTTP_LOG.isDebugEnabled()) HTTP_LOG.debug("OUTGOING\n" + p_Buffer.toStringContent());
                    }

                    @Override
                    public void onHeaderParseEvent(Connection p_Connection, HttpHeader p_Header, int p_Size)
                    {
                    }

                    @Override
                    public void onHeaderSerializeEvent(Connection p_Connection, HttpHeader p_Header, Buffer p_Buffer)
                    {
                    }

                    @Override
                    public void onContentChunkParseEvent(Connection p_Connection, HttpContent p_Content)
                    {
                    }

                    @Override
                    public void onContentChunkSerializeEvent(Connection p_Connection, HttpContent p_Content)
                    {
                    }

                    @Override
                    public void onContentEncodingParseEvent(Connection p_Connection, HttpHeader p_Header, Buffer p_Buffer, ContentEncoding p_ContentEncoding)
                    {
                    }

                    @Override
                    public void onContentEncodingSerializeEvent(Connection p_Connection, HttpHeader p_Header, Buffer p_Buffer, ContentEncoding p_ContentEncoding)
                    {
                    }

                    @Override
                    public void onTransferEncodingParseEvent(Connection p_Connection, HttpHeader p_Header, Buffer p_Buffer, TransferEncoding p_TransferEncoding)
                    {
                    }

                    @Override
                    public void onTransferEncodingSerializeEvent(Connection p_Connection, HttpHeader p_Header, Buffer p_Buffer, TransferEncoding p_TransferEncoding)
                    {
                    }

                    @Override
                    public void onErrorEvent(Connection p_Connection, HttpPacket p_HttpPacket, Throwable p_Error)
                    {
                    }

                    public void onErrorEvent(Connection p_Connection, Throwable p_Error)
                    {
                    }
                });
    }

    /**
     * Returns the package name of the class, derived from the class name when
     * {@link Class#getPackage()} is <code>null</code>.
     */
    private static String getPackageName(final Class<?> p_Class)
    {
        // For example, controllers.FeatureManager yields controllers. A class name with no dot is
        // returned whole.
        String packageName = null;
        if (p_Class.getPackage() != null)
        {
            packageName = p_Class.getPackage().getName();
        }
        else
        {
            packageName = p_Class.getName();
            int dotIndex = packageName.lastIndexOf('.');
            if (dotIndex != -1)
            {
                packageName = packageName.substring(0, dotIndex);
            }
        }
        return packageName;
    }

    private class ShutdownHook extends Thread
    {

        private final Thread m_Worker;

        public ShutdownHook()
        {
            super("ShutdownHook-" + JvmInfo.ID);
            // The worker is created here but started only when the hook runs.
            m_Worker = new ShutdownWorker();
        }

        @Override
        public void run()
        {
            m_Worker.start();
            try
            {
                LOG.debug("Waiting [" + SHUTDOWN_TIMEOUT + "] ms for shutdown worker to return");
                // The join waits at most SHUTDOWN_TIMEOUT milliseconds. An interrupt ends the wait
                // early, and the check below then decides.
                m_Worker.join(SHUTDOWN_TIMEOUT);
            }
            catch (InterruptedException ex)
            {
                LOG.info("Interrupted during shutdown", ex);
            }
            if (m_Worker.isAlive())
            {
                LOG.error("Shutdown incomplete. Halting the JVM.");
                // halt ends the JVM at once without running other shutdown hooks, so a stuck
                // stopServer cannot keep the process alive.
                Runtime.getRuntime().halt(-1);
            }
            else
            {
                LOG.warn("Shutdown complete.");
            }
        }

    }

    private class ShutdownWorker extends Thread
    {

        public ShutdownWorker()
        {
            super("ShutdownWorker-" + JvmInfo.ID);
        }

        @Override
        public void run()
        {
            // stopServer runs on this separate thread so the hook can enforce the timeout; a stop
            // that hangs only blocks this thread.
            Service.this.stopServer();
        }
    }

}
