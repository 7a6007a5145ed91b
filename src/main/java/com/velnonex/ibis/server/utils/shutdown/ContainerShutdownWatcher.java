package com.velnonex.ibis.server.utils.shutdown;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Waits until the Catalina Server MBean is no longer registered in JMX. If the
 * process is still alive at that point, it is terminated after a short delay.
 */
public class ContainerShutdownWatcher extends TimerTask
{
    public static final int SECONDS_TO_WAIT_FOR_EVENTUAL_KILL = 5;

    /**
     * One formatter per watcher instance, because SimpleDateFormat is not thread-safe.
     */
    private final SimpleDateFormat logFormat;

    private final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

    public ContainerShutdownWatcher()
    {
        logFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
    }

    /**
     * Periodically check if the Catalina Server (Tomcat) MBean is absent in JMX.
     */
    @Override
    public void run()
    {
        // Polls every 5 seconds. The loop ends only when the MBean lookup fails, so a container
        // that never unregisters the MBean keeps this task running.
        while (verifyCatalinaPresence()) {
            delayInSeconds(SECONDS_TO_WAIT_FOR_EVENTUAL_KILL);
        }

        // Reached only after the MBean is gone, while this thread is still alive.
        handleFailedShutdown();
    }

    /**
     * Starts the fateful kill of Tomcat from this thread 
     */
    private void killSystem()
    {
        log("Terminating Tomcat process to complete the shutdown.");
        // System.exit runs any registered shutdown hooks before halting, with exit status -1.
        System.exit(-1);
    }

    /**
     * Log method
     * @param msg  the message to be logged on console
     */
    protected void log(final String msg)
    {
        String date = logFormat.format(new Date());
        String prefix = date + " - ContainerShutdownWatcher - ";
        System.out.println(prefix + msg);
    }

    /**
     * Verify if the Catalina Server bean is present. This indicates that the Tomcat container is still running.
     * @throws IllegalStateException if the name of the Catalina Server bean is malformed
     */
    protected boolean verifyCatalinaPresence()
    {
        boolean isMBeanPresent;

        try {
            ObjectName mBeanName = new ObjectName(ShutdownHelper.CATALINA_SERVER_MBEAN_NAME);
            platformMBeanServer.getMBeanInfo(mBeanName);
            log("Catalina Server MBean is still available");
            isMBeanPresent = true;
        } catch (InstanceNotFoundException | IntrospectionException | ReflectionException e) {
            isMBeanPresent = false;
        } catch (MalformedObjectNameException e){
            log("Wrong name for Catalina Server MBean defined: "+e.getMessage());
            throw new IllegalStateException("Wrong name for Catalina Server MBean defined: "+e.getMessage());
        }
        return isMBeanPresent;
    }

    /**
     * Waits another 5 seconds to give the container time to finish on its own, then forces the
     * exit.
     */
    private void handleFailedShutdown()
    {
        log("Detected a failed container shutdown: Catalina Server MBean is unloaded but container process is still "
                        + "alive. Process will be killed soon.");
        delayInSeconds(SECONDS_TO_WAIT_FOR_EVENTUAL_KILL);
        killSystem();
    }

    private void delayInSeconds(int seconds)
    {
        try {
            // 5 seconds * 1000 = 5000 ms.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException ignored) {
            // An interrupt aborts the watcher before the kill. The uncaught exception also ends
            // the Timer thread that runs this task.
            throw new IllegalStateException("Watcher interrupted");
        }
    }
}
