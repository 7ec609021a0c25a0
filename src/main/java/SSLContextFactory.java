import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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

import com.solrafen.alee.config.ApplicationPaths;

import util.Base64;

/**
 * Builds the server SSL context from a self-signed certificate and its PKCS#8 private key, both
 * read from PEM files.
 */
public class SSLContextFactory
{

    /**
     * PEM files in the configuration folder (etc under the installation folder), so every
     * installation holds its own pair.
     */
    private static final String CERT_FILE = "alee-cert.pem";
    private static final String PRIVATE_KEY_FILE = "alee-key.pem";

    /**
     * Reads and parses the key and certificate files on every call and returns a new context; the
     * chain holds only the self-signed certificate.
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
        // The file is PEM text, so the BEGIN and END lines are part of what the factory parses.
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(read(CERT_FILE)));
    }

    private static PrivateKey getPrivateKey() throws Exception
    {
        // Without the PEM BEGIN and END lines, the decoded bytes must be a PKCS#8 encoded RSA key,
        // or generatePrivate throws.
        byte[] bytes = Base64.decode(new String(read(PRIVATE_KEY_FILE), "ASCII").replaceAll("-----[^-]*-----", ""));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(spec);
    }

    private static byte[] read(String p_FileName) throws IOException
    {
        return Files.readAllBytes(new File(new ApplicationPaths().getConfigFolderPath(), p_FileName).toPath());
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
     * Prints the server certificate.
     */
    public static void main(String[] p_Args) throws Exception
    {
        // Prints the parsed certificate's toString form, which shows what the certificate file
        // contains.
        System.out.println(getCertificate());
    }

}
