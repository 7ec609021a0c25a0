/*
 * Runs WindowsService.windowsServiceStart on its own thread and polls GET / until the service
 * answers. It then calls windowsServiceStop from the test thread and checks that the start thread
 * ends within five seconds, proving that start blocks until stop is called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WindowsServiceTest
{
    @Test
    public void startRunsTheServiceUntilStopIsCalledFromAnotherThread() throws Exception
    {
        ServiceTest.reset();
        int port = ServiceTest.freePort();
        System.setProperty("jlee.server.port", String.valueOf(port));
        Thread procrunStart = new Thread(() -> WindowsService.windowsServiceStart(new String[0]));
        procrunStart.start();
        try
        {
            Object[] res = null;
            // Up to 100 tries, 100 ms apart, which is about ten seconds; before the port is bound,
            // each try fails with an IOException. If the service never answers, res stays null and
            // the assertion throws NullPointerException.
            for (int i = 0; i < 100 && res == null; i++)
            {
                try
                {
                    res = ServiceTest.call(port, "GET", "/", null);
                }
                catch (java.io.IOException notYet)
                {
                    Thread.sleep(100);
                }
            }
            assertEquals(200, res[0]);
        }
        finally
        {
            // Stop runs in finally so the start thread is released even when the assertion fails.
            WindowsService.windowsServiceStop(new String[0]);
            procrunStart.join(5000);
            System.clearProperty("jlee.server.port");
            ServiceTest.reset();
        }
        assertFalse("windowsServiceStart returned", procrunStart.isAlive());
    }
}
