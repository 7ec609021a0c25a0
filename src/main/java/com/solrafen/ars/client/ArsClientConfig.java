/*
 * Holds ArsClient's settings: endpoint URL, basic-auth credentials, a certificate-verification
 * flag and connect and read timeouts. The setters are private, so values enter only through
 * Builder, which builder() creates empty, from() fills from Properties and copy() starts from a
 * clone of an existing config. Builder writes straight into one config instance, and build() hands
 * that instance over and drops its own reference, so any with-call after build throws a
 * NullPointerException. equals and hashCode cover all six fields.
 */
package com.solrafen.ars.client;

import com.castify.common.datatype.DurationSpec;
import com.castify.common.util.PropertiesHelper;

import java.text.ParseException;
import java.util.Properties;

public class ArsClientConfig implements Cloneable {

    public static final String PROP_PREFIX = "ars.client.";

    private String m_Url;
    private String m_Username;
    private String m_Password;

    // Set to false to skip certificate verification.
    private boolean m_VerifyCertificates = true;

    /**
     * These defaults apply to configs made by builder() when no timeout is set; from() passes the
     * same "10s" for a missing property.
     */
    private DurationSpec m_HttpConnectTimeout = DurationSpec.from("10s");

    private DurationSpec m_HttpReadTimeout = DurationSpec.from("10s");

    public ArsClientConfig() {
    }

    public String getUrl() {
        return m_Url;
    }

    private void setUrl(String p_Url) {
        m_Url = p_Url;
    }

    public String getUsername() {
        return m_Username;
    }

    private void setUsername(String p_Username) {
        m_Username = p_Username;
    }

    public String getPassword() {
        return m_Password;
    }

    private void setPassword(String p_Password) {
        m_Password = p_Password;
    }

    public boolean isVerifyCertificates() {
        return m_VerifyCertificates;
    }

    private void setVerifyCertificates(boolean p_VerifyCertificates) {
        m_VerifyCertificates = p_VerifyCertificates;
    }

    public DurationSpec getHttpConnectTimeout() {
        return m_HttpConnectTimeout;
    }

    private void setHttpConnectTimeout(DurationSpec p_HttpConnectTimeout) {
        m_HttpConnectTimeout = p_HttpConnectTimeout;
    }

    public DurationSpec getHttpReadTimeout() {
        return m_HttpReadTimeout;
    }

    private void setHttpReadTimeout(DurationSpec p_HttpReadTimeout) {
        m_HttpReadTimeout = p_HttpReadTimeout;
    }

    /**
     * Each name is read under PROP_PREFIX, e.g. "url" from "ars.client.url"; a missing url,
     * username or password stays null, verification defaults to true and each timeout defaults to
     * "10s" before it is parsed.
     */
    public static Builder from(Properties p_Props) throws ParseException {
        return builder()
                .withPassword(prop(p_Props, "password"))
                .withUsername(prop(p_Props, "username"))
                .withUrl(prop(p_Props, "url"))
                .withVerifyCertificates(PropertiesHelper.getBooleanProp(p_Props, PROP_PREFIX + "verify_certificates", true))
                .withHttpConnectTimeout(new DurationSpec(prop(p_Props, "http_connect_timeout", "10s")))
                .withHttpReadTimeout(new DurationSpec(prop(p_Props, "http_read_timeout", "10s")));
    }

    private static String prop(Properties p_Props, String p_PropName) {
        return prop(p_Props, p_PropName, null);
    }

    private static String prop(Properties p_Props, String p_PropName, String p_Default) {
        // The prefix and the bare name are passed separately, and PropertiesHelper does the key
        // lookup and the fallback to p_Default.
        return PropertiesHelper.getProp(p_Props, PROP_PREFIX, p_PropName, p_Default);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field adds to a running total multiplied by 31, and a null field adds 0, so two
        // configs that are equal under equals get the same hash.
        result = prime * result + ((m_HttpConnectTimeout == null) ? 0 : m_HttpConnectTimeout.hashCode());
        result = prime * result + ((m_HttpReadTimeout == null) ? 0 : m_HttpReadTimeout.hashCode());
        result = prime * result + ((m_Password == null) ? 0 : m_Password.hashCode());
        result = prime * result + ((m_Username == null) ? 0 : m_Username.hashCode());
        result = prime * result + ((m_Url == null) ? 0 : m_Url.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (m_VerifyCertificates ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object p_Obj) {
        if (this == p_Obj)
            return true;
        if (p_Obj == null)
            return false;
        // Comparing exact classes means a subclass instance never equals a base instance.
        if (getClass() != p_Obj.getClass())
            return false;
        ArsClientConfig other = (ArsClientConfig) p_Obj;
        if (m_HttpConnectTimeout == null) {
            if (other.m_HttpConnectTimeout != null)
                return false;
        } else if (!m_HttpConnectTimeout.equals(other.m_HttpConnectTimeout))
            return false;
        if (m_HttpReadTimeout == null) {
            if (other.m_HttpReadTimeout != null)
                return false;
        } else if (!m_HttpReadTimeout.equals(other.m_HttpReadTimeout))
            return false;
        if (m_Password == null) {
            if (other.m_Password != null)
                return false;
        } else if (!m_Password.equals(other.m_Password))
            return false;
        if (m_Username == null) {
            if (other.m_Username != null)
                return false;
        } else if (!m_Username.equals(other.m_Username))
            return false;
        if (m_Url == null) {
            if (other.m_Url != null)
                return false;
        } else if (!m_Url.equals(other.m_Url))
            return false;
        if (m_VerifyCertificates != other.m_VerifyCertificates)
            return false;
        return true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * clone copies fields shallowly, so the copy shares its DurationSpec objects with this config,
     * while later builder calls change only the copy; since the class implements Cloneable, the
     * catch branch is not expected to run.
     */
    public Builder copy() {
        try {
            return new Builder((ArsClientConfig) clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static class Builder {
        /**
         * Set to null by build, which ends this builder's use.
         */
        private ArsClientConfig m_Delegate;

        private Builder() {
            this(new ArsClientConfig());
        }

        private Builder(ArsClientConfig p_Delegate) {
            m_Delegate = p_Delegate;
        }

        public ArsClientConfig build() {
            ArsClientConfig tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }

        public Builder withUrl(String p_Url) {
            m_Delegate.setUrl(p_Url);
            return this;
        }

        public Builder withUsername(String p_Username) {
            m_Delegate.setUsername(p_Username);
            return this;
        }

        public Builder withPassword(String p_Password) {
            m_Delegate.setPassword(p_Password);
            return this;
        }

        public Builder withVerifyCertificates(boolean p_VerifyCertificates) {
            m_Delegate.setVerifyCertificates(p_VerifyCertificates);
            return this;
        }

        public Builder withHttpConnectTimeout(DurationSpec p_HttpConnectTimeout) {
            m_Delegate.setHttpConnectTimeout(p_HttpConnectTimeout);
            return this;
        }

        public Builder withHttpReadTimeout(DurationSpec p_HttpReadTimeout) {
            m_Delegate.setHttpReadTimeout(p_HttpReadTimeout);
            return this;
        }
    }

}
