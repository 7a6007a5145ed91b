/*
 * Drives the server lifecycle from servlet container events. On context start it prepares the
 * environment and shutdown hooks, builds and starts the runtime, backs up ibis.xml and registers a
 * container listener. That listener triggers WS connector deployment once the container reports
 * STARTED, but only on a single-node cluster. Any startup failure restores ibis.xml from its
 * temporary copy, marks the failure, shuts the node down and rethrows. On context stop the runtime
 * is shut down, and after a failed startup the node is also shut down when its configuration asks
 * for it.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISRuntime;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.utils.shutdown.ShutdownHelper;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.commons.io.FileUtils;

/**
 * Implements a context listener to startup / shutdown the ibis server as
 * a servlet within a
 * servlet container
 *
 * The Servlet context listener is called before and after the container
 * (resp. any configured servlet)
 * are started or stopped
 *
 */
public class IBISServletContextListener implements ServletContextListener {

  private static final IBISTracer Tracer =
      IBISTracer.getTracer(IBISServletContextListener.class);

  private IBISRuntime runtime;

  /**
   * Set only in the startup catch block; contextDestroyed reads it to decide whether the node must
   * also be shut down.
   */
  private boolean startupFailureOccurred = false;

  /**
   * The JVM hook, the PID file and the shutdown watcher all use this one instance, so they share
   * its state.
   */
  private final ShutdownHelper shutdownHelper = new ShutdownHelper();

  public void contextInitialized(ServletContextEvent servletContextEvent) {
    try {
      DefaultEnvironment.init();

      // a JVM shutdown hook allows to catch a SIGTERM signal...
      shutdownHelper.addJvmShutdownHook();

      shutdownHelper.createPidFileOnWindows();

      ServletContext sc = servletContextEvent.getServletContext();
      // System.setProperty throws on a null value, so a missing init parameter aborts startup
      // through the catch block below.
      System.setProperty("ibis.root.directory",
          sc.getInitParameter("ibis.root.directory"));
      runtime = new IBISRuntime(sc);
      runtime.init();

      // Startup must finish before the node configuration is logged and before the container
      // listener is registered, because later steps rely on the initialised IBISController.
      runtime.startup(true);
      logStarted(runtime.getNodeConfiguration());
      registerServletContainerStartLifecyleListener();
      // The ibis.xml backup is taken only after a fully successful startup; any earlier failure
      // jumps to the restore in the catch block instead.
      runtime.backupIbisXml();
    } catch (Throwable t) {
      // Any Throwable, including errors, triggers the restore, the node shutdown and a rethrow so
      // the container treats the deployment as failed.
      retainIBISXmlFile();
      startupFailureOccurred = true;
      final String errorMsg =
          "Error during startup, the velnonex Server will be shut down now! Error: "
              + t.getMessage();
      Tracer.error(errorMsg, t);
      DefaultEnvironment.deinit();
      shutdownNode();
      throw new RuntimeException(t);
    }
  }

  /**
   * Copies ibis.xml.tmp over ibis.xml and then deletes the temporary file. If the temporary file
   * does not exist, copyFile throws and the IOException is only logged, leaving ibis.xml
   * unchanged.
   */
  private void retainIBISXmlFile() {
    File ibisXml = Paths.get(IBISController.getIBISConfDirectory(), "ibis.xml")
        .toFile();
    File ibisTempFile = Paths
        .get(IBISController.getIBISConfDirectory(), "ibis.xml.tmp").toFile();
    try {
      Tracer.error("Recovering the ibis.xml content from ibis.xml.tmp file ");
      // Copy the content of ibis.xml.tmp to ibis.xml
      FileUtils.copyFile(ibisTempFile, ibisXml);
      if (ibisTempFile.exists()) {
        // Delete the ibis.xml.tmp file.
        Files.delete(Paths.get(ibisTempFile.getPath()));
      }
    } catch (IOException e) {
      Tracer.error(
          "Failed to copy from or delete the ibis temp file " + e.getMessage());
    }
    Tracer.debug("Deleted ibis.xml.tmp file ");
  }

  /**
   * Register a lifecyle listener that can be used to find out when the
   * servlet container is fully started
   *
   */
  private void registerServletContainerStartLifecyleListener() throws Exception {
    Server server = getServer();
    server.addLifecycleListener(new LifecycleListener() {
      @Override
      public void lifecycleEvent(final LifecycleEvent lifecycleEvent) {
        // The listener receives every lifecycle event of the server; only events whose state is
        // STARTED trigger the connector deployment.
        if (LifecycleState.STARTED.equals(lifecycleEvent.getLifecycle().getState())) {
          Tracer.debug("Servlet container STARTED");
          onServletContainerStarted();
        }
      }
    });
  }

  private static Server getServer() throws Exception {
    // Takes the first registered MBeanServer and the Catalina Server MBean. If either is missing
    // this throws, which aborts startup through the catch in contextInitialized.
    final MBeanServer mBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
    final ObjectName name = new ObjectName("Catalina", "type", "Server");
    return (Server) mBeanServer.getAttribute(name, "managedResource");
  }

  private void onServletContainerStarted() {
    deployWSConnectorsIfFirstNode();
  }

  private void deployWSConnectorsIfFirstNode() {
    if (!IBISController.isControllerCreated()) {
      Tracer.error(
          "deployWSConnectorsIfFirstNode: IBISController is not initialized");
      return;
    }

    // Connectors are deployed only when this node is the only cluster member; nodes joining an
    // existing cluster skip this step.
    if (getCacheManager().getClusterSize() == 1) {
      boolean asyncWSDeployment = true;
      IBISController.getInstance().getListenerEngineInstance()
          .doWSDeploymentAtStartup(true);
    }
  }

  private void shutdownNode() {
    ShutdownHelper shutdownHelper = new ShutdownHelper();
    // runtime is null when the IBISRuntime constructor failed; the node name then passed to
    // shutdownNode is null.
    NodeConfiguration nodeConfiguration = runtime == null ? null : runtime.getNodeConfiguration();
    shutdownHelper.shutdownNode(nodeConfiguration == null ? null : nodeConfiguration.getNodeName());
  }

  private void logStarted(NodeConfiguration nodeConfiguration) {
    String node = nodeConfiguration.getNodeName();
    IBISController.getInstance().getLoggerInstance().logSystemMessage("OK",
        "System startup", "", "Start finished");
  }

  private static boolean isCoordinator() {
    return getCacheManager().isCoordinator();
  }

  private static CacheManager getCacheManager() {
    return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance()
        .getDataFacade()).getCacheManager();
  }

  /**
   * called when servlet container is to be shut down: shuts down the runtime
   * and, after a failed startup, the node if configured
   *
   * @param servletContextEvent
   */
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    Tracer.debug(
        "contextDestroyed, servletContextEvent: " + servletContextEvent);
    // runtime is null when the constructor failed or the context was already destroyed, and then
    // only the environment is deinitialised.
    if (runtime != null) {
      try {
        // The watcher is created before the runtime shutdown so that it is already in place while
        // shutdown runs.
        shutdownHelper.createContainerShutdownWatcher();
        runtime.shutdown();
        if (startupFailureOccurred) {
          NodeConfiguration nodeConfig = runtime.getNodeConfiguration();
          if (nodeConfig != null
              && nodeConfig.isContainerShutdownOnNodeFailure()) {
            shutdownHelper.shutdownNode(nodeConfig.getNodeName());
          }
        }
        // Cleared so that a repeated contextDestroyed call does not shut the runtime down twice.
        runtime = null;
      } catch (Throwable t) {
        Tracer.error(t);
        throw new RuntimeException(t);
      }
    }
    DefaultEnvironment.deinit();
    try {
      // Waits one second after deinit before returning control to the container; an interrupt only
      // cuts the wait short.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      // ignore: nothing to do as we want to wait...
    }
  }
}
