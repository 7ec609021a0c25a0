/*
 * Adapts Service to the Commons Daemon lifecycle. init builds the service from the daemon
 * arguments. start starts it and leaves a thread blocked until it shuts down. stop and destroy end
 * the JVM with System.exit(0), which runs the shutdown hook that Service registered. main calls
 * init and start directly with a plain loader context, so the wrapper can run without a daemon
 * launcher.
 */
import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.daemon.support.DaemonLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.JvmInfo;

public class DaemonWrapper implements Daemon
{

    private DaemonContext m_DaemonContext;
    private Service m_Service;

    private static Logger getLogger()
    {
        return LoggerFactory.getLogger(DaemonWrapper.class);
    }

    @Override
    public void init(DaemonContext p_DaemonContext) throws DaemonInitException, Exception
    {
        Thread.currentThread().setName("main-" + JvmInfo.ID);
        m_DaemonContext = p_DaemonContext;
        try
        {
            m_Service = new Service(m_DaemonContext.getArguments());
        }
        catch (Exception ex)
        {
            // Any failure in the Service constructor, including server and SSL setup, reaches the
            // daemon framework as an init error.
            throw new DaemonInitException("Cannot initialize daemon", ex);
        }

    }

    @Override
    public void start() throws Exception
    {
        try
        {
            m_Service.start();
        }
        catch (Exception ex)
        {
            getLogger().error("Cannot start daemon!", ex);
            // A failed start ends the JVM with status 98, before the wait thread below is created.
            System.exit(98);
        }
        // The thread blocks in waitUntilShutDown, so start can return to its caller while the
        // service keeps running.
        Thread daemonMain = new Thread()
        {

            @Override
            public void run()
            {
                setName("DaemonMain-" + JvmInfo.ID);
                m_Service.waitUntilShutDown();
            }
        };
        daemonMain.start();
    }

    @Override
    public void stop() throws Exception
    {
        destroy();
    }

    @Override
    public void destroy()
    {
        System.exit(0);
    }

    public static void main(String[] p_Args) throws Exception
    {
        DaemonWrapper w = new DaemonWrapper();
        DaemonLoader.Context daemonContext = new DaemonLoader.Context();
        daemonContext.setArguments(p_Args);
        w.init(daemonContext);
        w.start();
    }
}
