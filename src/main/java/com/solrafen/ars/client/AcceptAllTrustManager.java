/*
 * Supplies a trust manager whose client and server checks return without throwing, so every
 * certificate chain passes; ArsClient installs it in its TLS context when certificate verification
 * is turned off in its config.
 */
package com.solrafen.ars.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class AcceptAllTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] p_Chain, String p_AuthType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] p_Chain, String p_AuthType)
            throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
