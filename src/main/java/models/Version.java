/*
 * Gathers, once when the class loads, a description of the running engine. It holds the name, the
 * version read from a version.properties resource, the Java runtime and vendor, the OS name,
 * version and architecture, and the JVM ids from JvmInfo. The result is serialized as JSON or
 * joined into one line by toString.
 */
package models;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.bind.annotation.XmlRootElement;

import util.JvmInfo;

@XmlRootElement
public class Version
{
    // Details about myself
    public static final Version VERSION = new Version();

    public final String name;
    public final String version;
    public final String java;
    public final String os;
    public final String pid;
    public final String ppid;
    public final String jvmUuid;

    /**
     * Instantiates a new Version.
     */
    private Version()
    {
        this.name = "Solrafen License Entitlement Engine";
        this.version = getVersion();
        this.java = "Java " + System.getProperty( "java.runtime.version" ) + " " + System.getProperty( "java.vendor" );
        this.os = System.getProperty( "os.name" ) + ", " + System.getProperty( "os.version" ) + ", "
                        + System.getProperty( "os.arch" );
        this.jvmUuid = JvmInfo.UUID;
        this.pid = JvmInfo.PID;
        this.ppid = JvmInfo.PARENT_PID;
    }


    @Override
    public String toString()
    {
        return this.name + " / " + this.version + " / " + this.java + " / " + this.os + " / "
                        + "JVM uuid=" + jvmUuid
                        + " pid=" + pid
                        + " ppid=" + ppid;
    }


    /**
     * Loads version.properties from the classpath and returns its version entry; the resource path
     * depends on the JVM vendor and architecture.
     */
    private static String getVersion()
    {
        try
        {
            // IBM JVMs on ppc need a relative resource path
            InputStream is = null;
            final String vendor = System.getProperty( "java.vendor" );
            final String arch = System.getProperty( "os.arch" ).toLowerCase();
            // For example, vendor "IBM Corporation" on os.arch "ppc64" takes the relative path;
            // any other pair uses the root path.
            if( vendor.startsWith("IBM") && arch.indexOf( "ppc") != -1 )
            {
                is = Version.class.getResourceAsStream( "../version.properties" );
            }
            else
            {
                is = Version.class.getResourceAsStream( "/version.properties" );
            }

            // Load version properties
            final Properties props = new Properties();
            // The try-with-resources block closes the stream. A missing resource gives a null
            // stream, so load fails and the method returns "unknown".
            try( InputStream in = is )
            {
                props.load( in );
            }
            return props.getProperty( "version" );
        }
        catch( final Exception ex )
        {
            // Any failure, including a missing system property, yields "unknown" instead of
            // breaking construction of VERSION.
            return "unknown";
        }
    }

}
