/*
 * Checks that LicenseServerFactory.getInstance picks the server type from AleeConfig. Nothing
 * enabled gives plain SafeNet, and ARS alone gives ARS. AWS FCP wins whenever it is enabled, even
 * alongside ARS. A second test checks that two simultaneous first calls get the same instance. The
 * factory cache, the configuration and installation.dir are static, so they are cleared after
 * every test and before every mode setup.
 */
package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solrafen.alee.config.AleeConfig;
import com.solrafen.alee.config.ArsReportingConfig;
import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.solrafen.ars.client.ArsClientConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import models.safenet.SafeNetLicenseServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseServerFactoryTest
{
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();

    @After
    public void reset()
    {
        // destroy runs first; setLicenseServer(null) then drops the cached instance so the next
        // getInstance builds a new one from the current configuration.
        LicenseServerFactory.destroy();
        LicenseServerFactory.setLicenseServer(null);
        AleeConfig.set(null);
        System.clearProperty("installation.dir");
    }

    private Class<?> modeOf(boolean p_AwsFcp, boolean p_Ars)
    {
        reset();
        // Paths under the installation resolve into this test's temporary folder.
        System.setProperty("installation.dir", m_Folder.getRoot().getPath());
        AleeConfig.set(AleeConfig.builder()
                .withAwsFcpReportingConfig(AwsFcpReportingConfig.builder().withEnabled(p_AwsFcp)
                        .withEndpoint("http://127.0.0.1:9").withProductCode("p").build())
                .withArsReportingConfig(ArsReportingConfig.builder().withEnabled(p_Ars)
                        .withArsClientConfig(ArsClientConfig.builder().withUrl("http://127.0.0.1:9/ars").build()).build())
                .build());
        return LicenseServerFactory.getInstance().getClass();
    }

    @Test
    public void theConfigurationPicksTheReportingMode()
    {
        assertEquals(SafeNetLicenseServer.class, modeOf(false, false));
        assertEquals(LicenseServerFactory.ArsReportingEnabled.class, modeOf(false, true));
        assertEquals(LicenseServerFactory.AwsFcpEnabled.class, modeOf(true, false));
        assertEquals(LicenseServerFactory.AwsFcpEnabled.class, modeOf(true, true));
    }

    @Test
    public void concurrentFirstCallsShareOneServer() throws Exception
    {
        // Sets up the AWS FCP configuration, then drops the built instance but keeps the
        // configuration, so both threads make a first call.
        modeOf(true, false);
        LicenseServerFactory.destroy();
        LicenseServerFactory.setLicenseServer(null);
        // The barrier releases both threads at the same moment, so both calls race to create the
        // server; assertSame holds only if one instance ends up shared.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        final Callable<LicenseServer> first = () -> {
            barrier.await();
            return LicenseServerFactory.getInstance();
        };
        final ExecutorService pool = Executors.newFixedThreadPool(2);
        try
        {
            final Future<LicenseServer> one = pool.submit(first);
            final Future<LicenseServer> other = pool.submit(first);
            assertSame(one.get(), other.get());
        }
        finally
        {
            pool.shutdown();
        }
    }
}
