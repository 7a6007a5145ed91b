package com.velnonex.ibis.server.utils.shutdown;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Timer;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class ShutdownHelper {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ShutdownHelper.class);
	
	private static final long WAIT_BEFORE_SHUTDOWN_RETRY_IN_MILLISECS = 5000;
	
	static final String CATALINA_SERVER_MBEAN_NAME = "Catalina:type=Server";
	
	private static final String M_BEAN_PORT = "port";
	private static final String M_BEAN_ADDRESS = "address";
	private static final String M_BEAN_SHUT_DOWN = "shutdown";
	
	private static final long FORCE_SHUTDOWN_THREAD_START_DELAY = 10; // seconds
	public static final String CATALINA_PID = "CATALINA_PID";
	
	public void createContainerShutdownWatcher() {
		// before the configuration is read (a start that failed early) the default applies
		if (!ServerConfiguration.isInitialized() || ServerConfiguration.getBoolProperty(ServerConfiguration.ServerForceContainerShutdown)) {
			ContainerShutdownWatcher containerShutdownWatcher = new ContainerShutdownWatcher();
			String watcherName = NamedThreadFactory.createThreadName("ContainerShutdownWatcher");
			// This is a daemon timer, so the watcher's thread alone does not keep the JVM alive.
			Timer timerForWatcher = new Timer(watcherName, true);
			
			// 10 s * 1000 = 10000 ms. The task is scheduled once and does its own polling.
			long startDelayInMillseconds = FORCE_SHUTDOWN_THREAD_START_DELAY * 1000;
			timerForWatcher.schedule(containerShutdownWatcher, startDelayInMillseconds);
			Tracer.debug("Scheduled task to observe the shutdown in " + FORCE_SHUTDOWN_THREAD_START_DELAY + " seconds");
		}
	}
	
	public void addJvmShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new JvmShutdownHook());
	}
	
	/**
	 * Method to create a PID text file for Tomcat on Windows.
	 * The PID file is written to the path given by the environment
	 * variable CATALINA_PID.
	 */
    public void createPidFileOnWindows()
    {
        if (SystemUtils.IS_OS_WINDOWS) {
            createPidFile();
        }
    }
	
    protected void createPidFile()
    {
        String catalinaPidFilePath = getPidFilePath();
        // getenv returns null when CATALINA_PID is unset, and the blank check also covers that
        // case.
        if (StringUtils.isNotBlank(catalinaPidFilePath)) {
            try {
                File pidFile = new File(catalinaPidFilePath);
                writePIDToFile(pidFile);
                // The PID file is removed on normal JVM termination, including the System.exit
                // from ContainerShutdownWatcher.
                pidFile.deleteOnExit();
            } catch (IOException e) {
                Tracer.warn("Failed to write file with own PID: " + e.getMessage());
            }
        } else {
            Tracer.debug("Will not write PID file as system property CATALINA_PID is not set");
        }
    }

    /**
     * Get OS environment variable for file path.
     * 
     */
    protected String getPidFilePath()
    {
        return System.getenv(CATALINA_PID);
    }

    /**
     * Write down own process ID (PID) of the Tomcat container to a file.
     * @param pidFile the PID file to write into
     * @throws IOException    if the file could not be written to
     */
    protected void writePIDToFile(File pidFile) throws IOException
    {
        int processId = getProcessId();
        FileUtils.writeStringToFile(pidFile, String.valueOf(processId));
    }

    /**
     * Determine own process id of the Tomcat container. It is the substring before the
     * @-sign of the name returned by the runtime MXBean.
     * @return the PID of the process of the Tomcat container (i.e. this application)
     * @throws IllegalStateException if no '@' character is in process name
     */
    protected int getProcessId()
    {
        String fullName = ManagementFactory.getRuntimeMXBean().getName();
        if (fullName.contains("@")) {
            // A runtime name such as "12345@host" yields 12345. A non-numeric prefix makes
            // parseInt throw NumberFormatException.
            String s = fullName.substring(0, fullName.indexOf("@"));
            return Integer.parseInt(s);
        } else {
            throw new IllegalStateException("Failed to retrieve own PID");
        }
    }

	/**
	 * Sends the shutdown command from its own thread. Only a refused connection is retried, every
	 * 5000 ms and without limit.
	 */
	class ShutdownThread extends Thread {
		private final String nodeName;
		
		public ShutdownThread(final String nodeName) {
			this.nodeName = nodeName;
		}

		@Override
		public void run() {
			boolean retry = true;
			while (retry) {
				try {
					doShutdownNode(nodeName);
					retry = false;
				} catch (ConnectException ex) {
					Tracer.error("management port for shutdown not available, retrying...");
					Tracer.info("waiting before initiating container shutdown, time [msecs]=" + WAIT_BEFORE_SHUTDOWN_RETRY_IN_MILLISECS);
					try {
						Thread.sleep(WAIT_BEFORE_SHUTDOWN_RETRY_IN_MILLISECS);
					} catch (InterruptedException ex2) {
						// An interrupt while waiting ends the retry loop and this thread.
						throw new RuntimeException(ex2);
					}
				} catch (IOException | AttributeNotFoundException ex) {
					Tracer.error("failed to initiate shutdown", ex);
					retry = false;
				}
			}
		}
	}	
	
	/*
	 * This method shuts down the Tomcat server itself. It is executed in a
	 * separate daemon thread so that the current execution can complete.
	 */
	public void shutdownNode(String nodeName) {
		Tracer.info("initiating shutdown of node " + nodeName);
		Thread shutdownThread = new ShutdownThread(nodeName);
		shutdownThread.setName("Ibis Shutdown Helper");
		// This is a daemon thread, so a retry loop that never succeeds does not keep the JVM
		// running.
		shutdownThread.setDaemon(true);
		shutdownThread.start();
	}

    /*
     * Reads the shutdown address, port and command from the Catalina Server MBean
     * and sends the command to that port.
     */
	protected void doShutdownNode(String nodeName) throws AttributeNotFoundException, IOException {
		
		Object host = getCatalinaServerMBeanAttribute(M_BEAN_ADDRESS);
		Object port = getCatalinaServerMBeanAttribute(M_BEAN_PORT);
		Object shutdown = getCatalinaServerMBeanAttribute(M_BEAN_SHUT_DOWN);
		
		// If an attribute could not be read (null) or has an unexpected type, nothing is sent and
		// the method returns normally, so ShutdownThread does not retry.
		if (port instanceof Integer && shutdown instanceof String && host instanceof String ) {
			Tracer.info("will shutdown now the node " + nodeName + " on host " + host + " port " + port);
			try (Socket clientSocket = new Socket((String) host, (int) port); OutputStream os = clientSocket.getOutputStream()) {
				// The command is sent as raw bytes in the platform default charset, without a line
				// terminator.
				os.write(((String) shutdown).getBytes());			
			}
		}
	}
	
	/**
	 * Only AttributeNotFoundException reaches the caller. Every other failure is logged and turns
	 * into null.
	 */
	private Object getCatalinaServerMBeanAttribute(String attributeName) throws AttributeNotFoundException {
		MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
		
		try {
			return platformMBeanServer.getAttribute(new ObjectName(CATALINA_SERVER_MBEAN_NAME), attributeName);
		} catch (AttributeNotFoundException ex) {
			// Lists the MBean's real attributes to help diagnose a wrong name. Errors while
			// listing are only logged, so the original exception is still thrown.
			if (Tracer.isDebugEnabled()) {
				try {
					MBeanInfo info = platformMBeanServer.getMBeanInfo(new ObjectName(CATALINA_SERVER_MBEAN_NAME));
					MBeanAttributeInfo[] ainfos = info.getAttributes();
					for(MBeanAttributeInfo i : ainfos) {
						Tracer.debug("Available attribute " + i.getName());
					}
				} catch (Throwable t2) {
					Tracer.warn(t2);
				}
			}
			throw ex;
		} catch (Throwable t) {
			Tracer.warn("Failed reading attribute.", t);
			
			return null;
		}
	}
	
}
