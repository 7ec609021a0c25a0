import com.castify.common.jmx.JmxThreadMonitor;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry points for running {@link Service} as a Windows service.
 */
public class WindowsService
{
   private static final String NAME = "Alee";
   
   // -----------------------------------------------------------------------------------------------
   
   private static WindowsService s_Service = new WindowsService();
   
   // -----------------------------------------------------------------------------------------------
   
   private static final long WAIT_BEFORE_DESTROY = Long.getLong("shutdown.timeout", 3000);
   
   /**
    * Called when the service is started; delegates to {@link #start(String[])}.
    * 
    * @param  p_Args  Startup arguments.
    */
   public static void windowsServiceStart(String[] p_Args) 
   {
      s_Service.start(p_Args);
   }
   
   // -----------------------------------------------------------------------------------------------
   
   /**
    * Called when the service is stopped; delegates to {@link #stop()}.
    * 
    * @param  p_Args  Stop arguments.
    */
   public static void windowsServiceStop(String[] p_Args)
   {
      s_Service.stop();
   }
   
   // -----------------------------------------------------------------------------------------------
   
   private static Logger getLogger()
   {
      return LoggerFactory.getLogger(WindowsService.class);
   }
   
   // -----------------------------------------------------------------------------------------------
   
   private Semaphore m_MainThreadSemaphore = new Semaphore(0);
    
   /**
    * Both semaphores start with no permits; a release made before the matching acquire is kept, so
    * neither side misses the other's signal.
    */
   private Semaphore m_StopThreadSemaphore = new Semaphore(0);
   
   /**
    * Non-null only while start() builds and starts the Service; stop() interrupts this thread in
    * that window.
    */
   private volatile Thread m_MainThread;
   
   // -----------------------------------------------------------------------------------------------
   
   void start(String[] p_Args)
   {
      m_MainThread = Thread.currentThread();
      
      final Service service;
      
      try
      {
         service = new Service(p_Args);
         
         getLogger().debug("Initializing Alee.");
         
         service.start();
         
         m_MainThread = null;
         
         getLogger().debug("Alee starting..");
      }
      catch (InterruptedException ex)
      {
         // Means stop was called before start finished
         m_StopThreadSemaphore.release();
         return;
      }
      catch (Throwable ex)
      {
         getLogger().error("Cannot start Alee service: " + ex);
         getLogger().debug("Full stacktrace: ", ex);
         // Released on failure too, or stop() would block forever on m_StopThreadSemaphore.
         m_StopThreadSemaphore.release();
         return;
      }

      // Blocks until stop() is called.
      m_MainThreadSemaphore.acquireUninterruptibly();
      // Clears an interrupt from a stop() during start-up, so the join below waits.
      Thread.interrupted();
      
      try
      {
         // Stopping runs on its own thread so this thread can bound the wait.
         Thread destroyer = new Thread("Alee-destroyer")
         {
            @Override
            public void run()
            {
               getLogger().debug("Alee stopping server..");
               service.stopServer();
            }
         };

         getLogger().debug("Starting destroyer..");
         destroyer.start();

         // wait at most WAIT_BEFORE_DESTROY milliseconds for the server to stop
         try
         {
            // WAIT_BEFORE_DESTROY reads the same shutdown.timeout property as Service, default
            // 3000 ms; 0 waits without limit.
            destroyer.join(WAIT_BEFORE_DESTROY);
         }
         catch (InterruptedException e)
         {
         }

         // if destroyer is still running, dump the threads and exit anyway
         if (destroyer.isAlive())
         {
            getLogger().warn("Alee shutdown not complete. Exiting anyway");
            StringBuilder sb = new StringBuilder();
            // The dump records what is still running; start() returns afterwards and stop() is
            // released in finally.
            JmxThreadMonitor.dumpThreadInfo(sb);
            getLogger().warn(sb.toString());
         }
         else
         {
            getLogger().info("Alee main thread exiting");
         }

      }
      finally
      {
         // lets stop() return
         m_StopThreadSemaphore.release();
      }
   }
   
   // -----------------------------------------------------------------------------------------------
   
   /**
    * Wakes the thread blocked in {@link #start(String[])} and waits until it
    * has stopped the server. If start is still initializing, its thread is
    * interrupted.
    */
   void stop() 
   {
      getLogger().info("Alee stopping");
      final Thread mainThread = m_MainThread;
      if (mainThread != null)
      {
         // start() is still initializing, so interrupt its thread
         getLogger().warn("Alee was not completely initialized, stopping anyway.");
         mainThread.interrupt();
      }

      // Releases the permit start() waits for; if start() has not reached its acquire yet, the
      // permit is kept for it.
      m_MainThreadSemaphore.release();

      // Returns once start() has stopped the server or failed, since each exit path of start()
      // releases this semaphore; if start() was never called, this blocks forever.
      m_StopThreadSemaphore.acquireUninterruptibly();
   }
}
