package models;

import static org.junit.Assert.assertEquals;

import com.solrafen.alee.config.AleeConfig;
import com.solrafen.alee.config.ArsReportingConfig;
import com.solrafen.alee.config.AwsFcpReportingConfig;
import com.solrafen.ars.client.ArsClientConfig;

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
        LicenseServerFactory.destroy();
        LicenseServerFactory.setLicenseServer(null);
        AleeConfig.set(null);
        System.clearProperty("installation.dir");
    }

    private Class<?> modeOf(boolean p_AwsFcp, boolean p_Ars)
    {
        reset();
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
}
