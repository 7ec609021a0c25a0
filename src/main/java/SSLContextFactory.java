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
            + "MIICNzCCAaACAwyMYTANBgkqhkiG9w0BAQQFADBiMQkwBwYDVQQGEwAxCTAHBgNVBAgTADELMAkG\n"
            + "A1UEBxMCVVMxFTATBgNVBAoTDEFzcGVyYSwgSW5jLjEJMAcGA1UECxMAMRswGQYDVQQDExJBc3Bl\n"
            + "cmEgU2VsZi1TaWduZWQwIBcNMTIwNTI5MTUwMDQ3WhgPMjUxMjA1MjkxNTAwNDdaMGIxCTAHBgNV\n"
            + "BAYTADEJMAcGA1UECBMAMQswCQYDVQQHEwJVUzEVMBMGA1UEChMMQXNwZXJhLCBJbmMuMQkwBwYD\n"
            + "VQQLEwAxGzAZBgNVBAMTEkFzcGVyYSBTZWxmLVNpZ25lZDCBnzANBgkqhkiG9w0BAQEFAAOBjQAw\n"
            + "gYkCgYEAluO/ry+rYS2wXHxuDmK69fxFPxqxOwrzkoGFHiLglmCpKQITj5G98jo8TVmvX4IjcXU/\n"
            + "0ZnF2nwoJUpQ5smPeS9V+9ku3cGK45FKOB89TTSUhtgor58YGqf51eJGub64wSELsP5w5yY/eCGn\n"
            + "Ue8L5fLPa1kv7NesvqZi5pZEtSUCAwEAATANBgkqhkiG9w0BAQQFAAOBgQAgAtJpnO7jOi5FbORs\n"
            + "20F21ubd/Qmr4Q8NhjLg1Q3Wf5Xcrg0G1pp4Ik8f0MPifSg9REmviJ2Zz/VfMkbL6UTvXcmEyTWc\n"
            + "Oq0kNX4TmGPg+mEvpD+qC25JaonmCLwOrotvxptkblzrVIk4vz/mr6ti6r7Q6vHh7bWLP0cPd7kT\n"
            + "mA==\n"
            + "-----END CERTIFICATE-----\n";
    private static final String PRIVATE_KEY = "MIIPcgERKXNGPouhgiyH2b4UDJBHUHNEYwAnzoVrMrOGHtKFZZdqt16ci1HzqHw7vt8jcnQ4OZ4p\n"
            + "sTsL47LBnZ4r2KKupXzUI7+HqaZ9SH5Qh1+KQ3I6I0VLsbt4JUNZIQgNf1wuUmwVGx2WbjHQCuan\n"
            + "PU01hZwLBZ+vBTot+eJmUhc+gIUhR9R+iIgnK6ecf3HlA+Wwi4hKJ+oGiO1zYlyEOIDhJdUXSJHB\n"
            + "gYAFRsy8rrmtNqqapj8KtuhMWd1iOJGDDqKPkfhgWETj/YbQlcDFUbwUKDN24icexBX36qEdGndw\n"
            + "sJGyAtosrDWH1am36mPnXuFSiDdleVkea9E4qTNFntdPq152tkLVWu5kQrBiCLbgbl8k0irobK/g\n"
            + "hxP+jw2JGR2av0X3vjFMIGYODOiONhAlsdEB+asfWsMa+63mZHUE09hArPXJ6JrNPK6rVQS9bEv9\n"
            + "sFco9+SnckVpMidBy41o5j2cXCB3Bt6BZCnOVURyf0SQtOCroEyVLes3SKusnHFnyN9XeS0U7Qh0\n"
            + "CEoP+nb5jAhbJvofpBwU+Zgd1WTXW1NWI3xHUPCsdW0wG+AyQsDXjUHDNHkDUDpSOn/THvum0IKK\n"
            + "KnsOA5DAI6prkzNk38V8nT2hGurlnjAFzcGR+awGjguJUWmnIRg4tWeU0ozduPDRCavegJ1FODaQ\n"
            + "JggiUWIphfnrOkF/uG7bFL60vETC5KUfu4WVpVeGGIrZ4u8uure1WyM3C9gYOH2/0TTaXshMRUPY\n"
            + "IsBzzgohlJHFznPldkTUKjL7QRmaPkQNTbe5SdeavgE+FTg6n2fWHincLInjmpCs/aVTatc3z/J9\n"
            + "ybEfFW7v9w==";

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
