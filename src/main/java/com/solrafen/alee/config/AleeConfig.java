/*
 * Holds the application settings: HTTP port and bind address, two reporting sub-configs, an
 * auto-restart period and two client configs. Callers normally reach one shared instance through
 * get(), which on first use reads the JSON file that ApplicationPaths locates and falls back to a
 * default instance if reading throws IOException. set() replaces that shared instance. New or
 * altered instances come from a Builder that mutates one delegate object and hands it over on
 * build(). equals and hashCode both cover the same seven fields.
 */
package com.solrafen.alee.config;

import com.solrafen.common.utils.JsonProcessor;
import com.solrafen.safenet.cloudconnect.CloudConnectClientConfig;
import com.solrafen.safenet.ems.EmsClientConfig;
import com.castify.common.datatype.DurationSpec;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AleeConfig implements Cloneable{

    private static final Logger LOG = LoggerFactory.getLogger(AleeConfig.class);

    /**
     * Shared instance returned by get(); null until the first get() or set(), and a set(null)
     * makes the next get() load from disk again.
     */
    private static AleeConfig s_Instance;

    private int m_HttpPort = 40090;

    private String m_HttpBindAddress = "localhost";

    /**
     * Both reporting sub-configs default to disabled here, overriding the enabled-by-default flag
     * each of those classes has on its own.
     */
    private AwsFcpReportingConfig m_AwsFcpReportingConfig = AwsFcpReportingConfig.builder().withEnabled(false).build();

    private ArsReportingConfig m_ArsReportingConfig = ArsReportingConfig.builder().withEnabled(false).build();

    /**
     * Default restart period parsed from the text "1d" when the instance is created.
     */
    private DurationSpec m_AutoRestartPeriod = DurationSpec.from("1d");

    /**
     * Both client configs stay null unless set, so callers of their getters must handle null;
     * equals and hashCode already treat null as a value.
     */
    private CloudConnectClientConfig m_CloudConnectClientConfig = null;
    private EmsClientConfig m_EmsClientConfig = null;

    /**
     * Loads lazily on the first call and returns the same object afterwards until set() replaces
     * it.
     */
    public static AleeConfig get() {
        if (s_Instance == null) {
            s_Instance = load();
        }
        return s_Instance;
    }

    public static void set(AleeConfig p_Config) {
        s_Instance = p_Config;
    }

    /**
     * Reads etc/alee.conf under the installation folder. Only IOException is caught: the warning
     * is logged and a default instance is returned. Any other exception thrown by deserialization
     * reaches the caller of get().
     */
    private static AleeConfig load(){
        File configFilePath = new ApplicationPaths().getConfigFilePath();

        try {
            return JsonProcessor.DEFAULT.deserialize(configFilePath, AleeConfig.class);
        } catch (IOException ex) {
            LOG.warn("Failed to load config file [" + configFilePath + "]", ex);
            return new AleeConfig();
        }
    }

    public int getHttpPort() {
        return m_HttpPort;
    }

    /**
     * Private, so outside this class only the nested Builder can change the port and bind address.
     */
    private void setHttpPort(int p_HttpPort) {
        this.m_HttpPort = p_HttpPort;
    }

    public String getHttpBindAddress() {
        return m_HttpBindAddress;
    }

    private void setHttpBindAddress(String p_HttpBindAddress) {
        this.m_HttpBindAddress = p_HttpBindAddress;
    }

    public AwsFcpReportingConfig getAwsFcpReportingConfig() {
        return m_AwsFcpReportingConfig;
    }

    public void setAwsFcpReportingConfig(AwsFcpReportingConfig p_AwsFcpReportingConfig) {
        m_AwsFcpReportingConfig = p_AwsFcpReportingConfig;
    }

    public ArsReportingConfig getArsReportingConfig() {
        return m_ArsReportingConfig;
    }

    public void setArsReportingConfig(ArsReportingConfig p_ArsReportingConfig) {
        m_ArsReportingConfig = p_ArsReportingConfig;
    }

    public DurationSpec getAutoRestartPeriod() {
        return m_AutoRestartPeriod;
    }

    public void setAutoRestartPeriod(DurationSpec p_AutoRestartPeriod) {
        m_AutoRestartPeriod = p_AutoRestartPeriod;
    }

    public CloudConnectClientConfig getCloudConnectClientConfig() {
        return m_CloudConnectClientConfig;
    }

    public void setCloudConnectClientConfig(CloudConnectClientConfig p_CloudConnectClientConfig) {
        m_CloudConnectClientConfig = p_CloudConnectClientConfig;
    }

    public EmsClientConfig getEmsClientConfig() {
        return m_EmsClientConfig;
    }

    public void setEmsClientConfig(EmsClientConfig p_EmsClientConfig) {
        m_EmsClientConfig = p_EmsClientConfig;
    }

    /**
     * Standard 31-multiplier combination in which a null field adds 0. It uses the same fields as
     * equals, so equal configs hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_ArsReportingConfig == null) ? 0 : m_ArsReportingConfig.hashCode());
        result = prime * result + ((m_AutoRestartPeriod == null) ? 0 : m_AutoRestartPeriod.hashCode());
        result = prime * result + ((m_AwsFcpReportingConfig == null) ? 0 : m_AwsFcpReportingConfig.hashCode());
        result = prime * result + ((m_CloudConnectClientConfig == null) ? 0 : m_CloudConnectClientConfig.hashCode());
        result = prime * result + ((m_EmsClientConfig == null) ? 0 : m_EmsClientConfig.hashCode());
        result = prime * result + ((m_HttpBindAddress == null) ? 0 : m_HttpBindAddress.hashCode());
        result = prime * result + m_HttpPort;
        return result;
    }

    /**
     * Requires the exact same runtime class, so an instance of a subclass never equals an
     * AleeConfig. Nullable fields match only when both sides are null or both are equal.
     */
    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj)
            return true;
        if (p_Obj == null)
            return false;
        if (getClass() != p_Obj.getClass())
            return false;
        AleeConfig other = (AleeConfig) p_Obj;
        if (m_ArsReportingConfig == null) {
            if (other.m_ArsReportingConfig != null)
                return false;
        } else if (!m_ArsReportingConfig.equals(other.m_ArsReportingConfig))
            return false;
        if (m_AutoRestartPeriod == null) {
            if (other.m_AutoRestartPeriod != null)
                return false;
        } else if (!m_AutoRestartPeriod.equals(other.m_AutoRestartPeriod))
            return false;
        if (m_AwsFcpReportingConfig == null) {
            if (other.m_AwsFcpReportingConfig != null)
                return false;
        } else if (!m_AwsFcpReportingConfig.equals(other.m_AwsFcpReportingConfig))
            return false;
        if (m_CloudConnectClientConfig == null) {
            if (other.m_CloudConnectClientConfig != null)
                return false;
        } else if (!m_CloudConnectClientConfig.equals(other.m_CloudConnectClientConfig))
            return false;
        if (m_EmsClientConfig == null) {
            if (other.m_EmsClientConfig != null)
                return false;
        } else if (!m_EmsClientConfig.equals(other.m_EmsClientConfig))
            return false;
        if (m_HttpBindAddress == null) {
            if (other.m_HttpBindAddress != null)
                return false;
        } else if (!m_HttpBindAddress.equals(other.m_HttpBindAddress))
            return false;
        if (m_HttpPort != other.m_HttpPort)
            return false;
        return true;
    }

    /**
     * Object.clone copies fields shallowly, so the reporting and client config objects are shared
     * with the original. A with* call replaces a field on the clone only, but a public setter
     * called on a shared nested object affects both. CloneNotSupportedException cannot occur
     * because the class implements Cloneable.
     */
    public Builder copy() {
        try {
            return new Builder((AleeConfig) this.clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex); // Should never happen
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Single-use builder: build() returns the delegate and clears the field, so any with* or
     * second build() call afterwards hits a null delegate (NullPointerException on with*, null
     * from build()).
     */
    public static class Builder {
        private AleeConfig m_Delegate;

        private Builder() {
            this(new AleeConfig());
        }

        private Builder(AleeConfig p_Delegate) {
            m_Delegate = p_Delegate;
        }

        public AleeConfig build() {
            AleeConfig tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }

        /**
         * Each with* method writes straight into the delegate and returns this for chaining;
         * values are not validated.
         */
        public Builder withHttpPort(int p_HttpPort) {
            m_Delegate.setHttpPort(p_HttpPort);
            return this;
        }

        public Builder withAwsFcpReportingConfig(AwsFcpReportingConfig p_AwsFcpReportingConfig) {
            m_Delegate.setAwsFcpReportingConfig(p_AwsFcpReportingConfig);
            return this;
        }

        public Builder withHttpBindAddress(String p_HttpBindAddress) {
            m_Delegate.setHttpBindAddress(p_HttpBindAddress);
            return this;
        }

        public Builder withArsReportingConfig(ArsReportingConfig p_ArsReportingConfig) {
            m_Delegate.setArsReportingConfig(p_ArsReportingConfig);
            return this;
        }

        public Builder withAutoRestartPeriod(DurationSpec p_AutoRestartPeriod) {
            m_Delegate.setAutoRestartPeriod(p_AutoRestartPeriod);
            return this;
        }

        public Builder withCloudConnectClientConfig(CloudConnectClientConfig p_CloudConnectClientConfig) {
            m_Delegate.setCloudConnectClientConfig(p_CloudConnectClientConfig);
            return this;
        }

        public Builder withEmsClientConfig(EmsClientConfig p_EmsClientConfig) {
            m_Delegate.setEmsClientConfig(p_EmsClientConfig);
            return this;
        }
    }
}
