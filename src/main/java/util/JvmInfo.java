/*
 * Builds one identifier per JVM when the class loads, from the daemon process and parent ID
 * properties, or else a random UUID.
 */
package util;

public class JvmInfo {
    
    private static final String UNKNOWN = "n/a"; 
    
    public static final String UUID = java.util.UUID.randomUUID().toString();
  
    public static final String PID = System.getProperty("commons.daemon.process.id", UNKNOWN);

    public static final String PARENT_PID = System.getProperty("commons.daemon.process.parent", UNKNOWN);
  
    /**
     * With no process-id property, ID is the UUID; otherwise it is "pid/parent", where the parent
     * may be "n/a".
     */
    public static final String ID = UNKNOWN.equals(PID) ? UUID : PID + "/" + PARENT_PID;

}
