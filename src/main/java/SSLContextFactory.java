import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import util.Base64;

/**
 * Builds the server SSL context from an embedded self-signed certificate and its
 * Base64 encoded PKCS#8 private key.
 */
public class SSLContextFactory
{

    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIDTTCCAjWgAwIBAgIUep2kn4Q8KEmFrnuoAYcREFLQwv4wDQYJKoZIhvcNAQELBQAwJzERMA8G\n"
            + "A1UECgwIU29scmFmZW4xEjAQBgNVBAMMCWxvY2FsaG9zdDAgFw0yNjEyMTYxNzE4MjRaGA8yMTI2\n"
            + "MTEyMjE3MTgyNFowJzERMA8GA1UECgwIU29scmFmZW4xEjAQBgNVBAMMCWxvY2FsaG9zdDCCASIw\n"
            + "DQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKmI9P9X8HAloWlUwp0MnzL8Q3sCKoLszJcpZ7pE\n"
            + "mbjCsxzSRkKXruYCH1OcI27OgVrmONo1CwKwhBc0JuyFVKojxvdlARYZzujsNPQlftBIaibnfswZ\n"
            + "d50Mvt4WZfoPCV3eK4VR9+UL3VJAMgC8mpO4eABQ9yxxJGJhNhIcQrLoQsh1gHT7SCZ3ByZKjo7k\n"
            + "6Xj4tJV7cJut9EIHVIB343NAqLTA5gGNmLqYqUWwmuQYxMB5YLI7/LOCk8MiXVyrkah4YZF7mJxu\n"
            + "z3Zd9U3Nt0Ctn/mvBItGdLh38Sfc5imIhliBuu/n8rvnL60Pqc69kzrSjCBoJX6oOVZn03Rf66kC\n"
            + "AwEAAaNvMG0wHQYDVR0OBBYEFEw9bxLOmYKB7Oi0Z1g3vC0ubbp1MB8GA1UdIwQYMBaAFEw9bxLO\n"
            + "mYKB7Oi0Z1g3vC0ubbp1MA8GA1UdEwEB/wQFMAMBAf8wGgYDVR0RBBMwEYIJbG9jYWxob3N0hwR/\n"
            + "AAABMA0GCSqGSIb3DQEBCwUAA4IBAQACetKy3mSH7B/DF+y4A8Fz0CrrPR+RZ/qLke1+XQOzNGaq\n"
            + "t1zGQN4quxX8+rj+AAZ6Ca3WHT5skVN+hUO3HZMDvBB8THdix8ZMh6NpC8E8g+hAIcF5whSx84Jq\n"
            + "Po/WercrCoIqTlCUy6Zsz0hQw2RzeKx3d0rwDy3gr2I1l4gHsllbOyZlpjT8ZPKAYaling6bStR3\n"
            + "cEi/GubE/E65jjeYWlOZX9Iwp7ZbWF7DnjkxEuZ4FwNXqsEZ5dIEa2a7t33yskJI4flw4cORywuH\n"
            + "yQ4A+9dTu6Ccduz/QMGpP3mC2cRr1Al3Qzt+SNE55WyJwTW00VcRR99o1Eeq29La94L0\n"
            + "-----END CERTIFICATE-----\n";
    private static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCpiPT/V/BwJaFpVMKdDJ8y/EN7\n"
            + "AiqC7MyXKWe6RJm4wrMc0kZCl67mAh9TnCNuzoFa5jjaNQsCsIQXNCbshVSqI8b3ZQEWGc7o7DT0\n"
            + "JX7QSGom537MGXedDL7eFmX6Dwld3iuFUfflC91SQDIAvJqTuHgAUPcscSRiYTYSHEKy6ELIdYB0\n"
            + "+0gmdwcmSo6O5Ol4+LSVe3CbrfRCB1SAd+NzQKi0wOYBjZi6mKlFsJrkGMTAeWCyO/yzgpPDIl1c\n"
            + "q5GoeGGRe5icbs92XfVNzbdArZ/5rwSLRnS4d/En3OYpiIZYgbrv5/K75y+tD6nOvZM60owgaCV+\n"
            + "qDlWZ9N0X+upAgMBAAECggEAAxiySNulU5cMXK0kpNOvMLI01VFTz3JdxkEGWPuZxysfNF6O0/aL\n"
            + "Rj4xrkhCyWpSKIPd8/ZWDiWFNBtKvrUst7LRloEsxOeRxOVTjkYFC+7WqYE+6qFocuDht5K3KBsQ\n"
            + "M7u0FcpKec9+qlrrzuGi/SG4Z2ETMqeaX4WhBDGp8jSOHwYTTRqqvKLLoQmACUmn0rX8+XITKpYR\n"
            + "zwKulpSndAz/t7g4BXhbvMD2bjRcLln9PrejJ5QbhjXvateNTQGUm7AiOTSttkpv/K+ZmtjRnHID\n"
            + "Qvl7vqqbPRIhZWrSHtkChDzVm28rvmFEuGQZ7xhRyBQN6ThYXDVxRlpnQRJxEQKBgQDtP5EbGs9d\n"
            + "/PPPyoMw3pAuwrrdReHiPiGPax+eqVmr8/smBFQHdhaPvOTS+kSAtjdT9TaCRaqvmrHNNckzeRSe\n"
            + "li9FWGquyIdyfeYrePUjo2ee2qwiBrRaWpAZqjwB8udKov+TUYUOOcyeSh2KXvi3w6VH/VhFScKa\n"
            + "jOtT4NChNQKBgQC270r7qby8weL48eLwcpbKdbGcZ4rh2K+ZAZLj+sg8DS7j2G6ium9Kn+DsgEre\n"
            + "yRzEsWiJeOp2Ti8rwmTlVPcPB9x79pL2c9hVPrR2+AsqVbVHRcaiU05TwKI8Gv0q3FmCckdfzvtX\n"
            + "qk7xsy84NAusixoFM3mdygFR1pnh2qEDJQKBgAITBTTEdj2vIX6WmbEKsR4Hi9S1cLUmr+puGFet\n"
            + "yV/sgSyi6w0ppibZkvKZR5IMhc1RHonjDAv/AUD3EGxHybtdOsqTbFNc43pHyYRlyVbnbdeAt/KQ\n"
            + "NnF3yzy+NUobEpSfejaShuRJ8xULNtjn3arVphNMDsKEU5RAWSphk9FlAoGBAIJAWWxdC+R+TKSi\n"
            + "XcqEXHdlW4QYeVubVFQmObeXzVBstpFGfmfhRPKmaZkbM7PzEEfAZcVUUeTQgGew7vQXDh4mo8ej\n"
            + "5joSe9seXZJDxHdtNTi9JtRXanLZuun+8Xm+EQF/avB9yJo/yhvwUFO9Qv6kwG8pmpNNzKi/myuj\n"
            + "5nb9AoGAJ7BJqb66NE5Dnn1rGMO2ecChN7TtDdUWJoozC2b5pqU9Oix/ds8IKno1IQaI1UW5eRMP\n"
            + "TzK2tkkMOZF5i4TiachO6EP+wtBUbKNHvaVNk3B7OEgJk0hueYrnYOho9kgwvFEgF+8cWxa8shAa\n"
            + "tXbLgJG5jtykZrcpUgiE3OXi44A=";

    /**
     * Parses the embedded key and certificate on every call and returns a new context; the chain
     * holds only the self-signed certificate.
     */
    static SSLContext createSSLContext() throws Exception
    {
        return createSSLContext(getPrivateKey(), new Certificate[]
                {
                    getCertificate()
                });
    }

    private static X509Certificate getCertificate() throws Exception
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // CERT is PEM text, so the BEGIN and END lines are part of what the factory parses.
        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(CERT.getBytes("ASCII")));
        return cert;
    }

    private static PrivateKey getPrivateKey() throws Exception
    {
        // The decoded bytes must be a PKCS#8 encoded RSA key, or generatePrivate throws.
        byte[] bytes = Base64.decode(PRIVATE_KEY.getBytes("ASCII"));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(spec);
    }

    private static SSLContext createSSLContext(PrivateKey p_PrivateKey, Certificate[] p_CertificateChain) throws Exception
    {
        final char[] password = "my@sup1$dup1^pass%w0rd".toCharArray();

        final KeyStore ks = KeyStore.getInstance("JCEKS");
        // A null stream creates an empty in-memory keystore; nothing is read from disk.
        ks.load(null, password);
        // The same password protects the key entry and is given to kmf.init, which must recover
        // the key with it.
        ks.setKeyEntry("server", p_PrivateKey, password, p_CertificateChain);

        final String vendor = System.getProperty("java.vendor");
        final String arch = System.getProperty("os.arch").toLowerCase();
        KeyManagerFactory kmf = null;

        // IBM JDKs on PowerPC use the platform default key manager algorithm
        if (vendor.startsWith("IBM") && arch.indexOf("ppc") != -1)
        {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        }
        else
        {
            // All other runtimes request SunX509 by name; a runtime without it throws
            // NoSuchAlgorithmException.
            kmf = KeyManagerFactory.getInstance("SunX509");
        }

        kmf.init(ks, password);

        final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");

        // Trust material comes from the same keystore as the key, so no other certificates are
        // configured as trusted here.
        tmf.init(ks);

        final SSLContext sslContext = SSLContext.getInstance("TLS");

        // Service requires client authentication, so clients are checked against this trust
        // material.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        return sslContext;
    }

    /**
     * Prints the embedded certificate.
     */
    public static void main(String[] p_Args) throws Exception
    {
        // Prints the parsed certificate's toString form, which shows what CERT contains.
        System.out.println(getCertificate());
    }

}
