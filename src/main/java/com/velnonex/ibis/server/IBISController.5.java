package com.velnonex.ibis.server;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEvent;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEventType;
import com.velnonex.ibis.server.observation.ObservationEngine;
import com.velnonex.ibis.server.utils.MaintenanceModeManager;
import com.velnonex.ibis.utils.IBISFileEntity;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.keymanager.IBISKeyManager;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

/**
 *
 * The main control class for the IBIS server
 *
 */
public class IBISController implements Serializable
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

  /* registry holding the server components */
  private ServerComponentRegistry registry;

  /* set once the controller is being stopped */
  private static volatile boolean myShutdownFlag = false;

  public void startMaintenanceManager()
  {
    Tracer.debug("startMaintenanceManager:");
    // Created only once. Later calls keep the existing manager.
    if (registry.getMaintenanceModeManager() == null)
    {
      Tracer.debug("create MaintenanceManager");
      registry.setMaintenanceModeManager(new MaintenanceModeManager(registry.getDataFacade().getConfigurationDataFacade()));
    }
  }

  public void startActiveNodeCoordinatorProvider()
  {
    Tracer.debug("startActiveNodeCoordinatorProvider:");
    if (registry.getActiveNodeCoordinatorProvider() == null)
    {
      Tracer.debug("create ActiveNodeCoordinatorProvider");
      // Requires the data facade to be a CacheDataFacade, otherwise the cast throws
      // ClassCastException.
      ActiveNodeCoordinatorProvider activeNodeCoordinatorProvider = new ActiveNodeCoordinatorProvider((((CacheDataFacade) registry.getDataFacade()).getCacheManager()));
      // The node change listener is initialised before the provider is registered.
      activeNodeCoordinatorProvider.initNodeChangeListener();
      registry.setActiveNodeCoordinatorProvider(activeNodeCoordinatorProvider);
    }
  }

  private void createObservationEngine()
  {
    Tracer.debug("createObservationEngine:");
    if (registry.getObservationEngine() == null)
    {
      Tracer.debug("createObservationEngine: synchronized");
      registry.setObservationEngine(new ObservationEngine(registry.getLogging(), registry.getSystemScheduler()));
    }
  }

  private void stopObservation()
  {
    Tracer.warn("stopObservation: ");
    try
    {
      registry.destroyObservationEngine();
    }
    catch (Exception t)
    {
      Tracer.error("Error stopping observation engine", t);
    }
  }

  public void stopCronJobEngine()
  {
    Tracer.warn("stopCronJobEngine");
    try
    {
      registry.destroyCronJobEngine();
    }
    catch (Exception t)
    {
      Tracer.error("Error stopping cron job engine", t);
    }
  }


  public IBISCronJobEngine getCronJobInstance()
  {
    if (registry.getCronJobEngine() == null)
    {
    }
    return registry.getCronJobEngine();
  }


  public void stopListenerEngine()
  {
    Tracer.warn("stopListenerEngine:");
    try
    {
      registry.destroyListenerEngine();
    }
    catch (Exception t)
    {
      Tracer.error("Error stopping listener engine", t);
    }
  }

  public IBISListenerEngine getListenerEngineInstance()
  {
    // The listener engine is created on the first call and then reused.
    if (registry.getListenerEngine() == null)
    {
      registry.setListenerEngine(new IBISListenerEngine());
    }
    return registry.getListenerEngine();
  }

  public boolean keyManagerExists()
  {
    return registry.keyManagerExists();
  }

  public IBISKeyManager getKeyManager()
  {
    return registry.getKeyManager();
  }

  private Vector<String> convertFileEntityToStringList(Vector<IBISFileEntity> fileList)
  {
    Vector<String> returnFileList = new Vector<String>();
    for (IBISFileEntity fileEntity : fileList)
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("fileEntity = " + fileEntity.getFileName());
      }

      returnFileList.add(fileEntity.getFileName());
    }
    return returnFileList;
  }

  /**
   * Builds the path of a per-user or per-workflow directory and lists its plain files in ascending
   * order of modification time. A missing directory or any exception yields the files gathered so
   * far, possibly none.
   */
  private Vector<IBISFileEntity> getFileList(String email, String dirName, String workflowName)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getFileList" + " ---> email = " + email + " --- dirName = " + dirName + " --- workflowName = " + workflowName);
    }

    Vector<IBISFileEntity> returnVector = new Vector<IBISFileEntity>();
    TreeMap<Long, IBISFileEntity> sortedFileList = new TreeMap<Long, IBISFileEntity>();

    try
    {
      String userDir = IBISUserEngine.getInstance().getUserDirectory(email);
      // The "log" directory sits directly under the user directory. Every other directory name
      // goes under workflow/<lowercased workflow name>, for example <dir>/workflow/myflow/error.
      if (!dirName.equals("log"))
      {
        WorkflowData wData = getInstance().getWorkflowEngine().getWorkflowData(workflowName);
        if (wData != null)
        {
          // The workflow's own user directory takes precedence over the user's, when the workflow
          // is known.
          userDir = wData.getUserDirectory();
        }
        userDir = userDir + File.separator + "workflow" + File.separator + workflowName.toLowerCase();
      }
      userDir = userDir + File.separator + dirName;

      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("userDir = " + userDir);
      }

      File fileDir = new File(userDir);
      // list() returns null when the path is missing or is not a directory. The result is then
      // empty.
      String[] allFiles = fileDir.list();

      if (allFiles != null)
      {
        for (String fileName : allFiles)
        {
          File tmpFile = new File(userDir + File.separator + fileName);

          if (tmpFile.isFile())
          {
            long fileLength = tmpFile.length();
            long lastModified = tmpFile.lastModified();
            // Exposed in seconds, so 1234567 ms becomes 1234.
            long lastModifiedSeconds = lastModified / 1000;

            if (Tracer.isDebugEnabled())
            {
              Tracer.debug("Found file = " + fileName + " --- lastModified = " + lastModified);
            }

            // user.log is never reported, whatever the case of its name.
            if (!fileName.equalsIgnoreCase("user.log"))
            {
              IBISFileEntity fileEntity = new IBISFileEntity(fileName, String.valueOf(fileLength), String.valueOf(lastModifiedSeconds));
              Long lastModifiedAsLong = lastModified;
              // Keys are modification times in milliseconds, and two files with equal times would
              // share one key. The second file is moved one millisecond later, for example 5000
              // and 5001, so that it still appears.
              if (sortedFileList.get(lastModifiedAsLong) != null)
              {
                lastModifiedAsLong = lastModified + 1;
              }
              sortedFileList.put(lastModifiedAsLong, fileEntity);
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      Tracer.log(ex);
    }

    // TreeMap iteration is in ascending key order, so the oldest file comes first.
    for (Long lastModified : sortedFileList.keySet())
    {
      IBISFileEntity fileEntity = sortedFileList.get(lastModified);
      returnVector.add(fileEntity);
    }
    return returnVector;
  }

  public Vector<IBISFileEntity> getErrorFileList(String email, String workflowName)
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getErrorFileList");
    }
    return getFileList(email, "error", workflowName);
  }


  public synchronized void stopController()
  {
    Tracer.warn("stopController: ");
    try
    {
      // Set before anything is stopped, so shutdownInProgress() already reports true while the
      // components shut down. Nothing shown resets it.
      myShutdownFlag = true;
      // stop interface handler threads
      IBISInterfaceHandler.stopThreads();
      stopCustomLogging();
      stopRepositoryHandler();
      registry.stopWatchDog();
      stopExecutorService();
      stopListenerEngine();
      stopCronJobEngine();
      stopScheduler();
      stopObservation();
      IBISEventWorkerThread.stopThread();
      // Listeners hear SHUT_DOWN only after every component above has been stopped.
      registry.getIBISServerLifeCycleInformer().fireServerEvent(new IBISServerLifeCycleEvent(IBISServerLifeCycleEventType.SHUT_DOWN));
      Tracer.warn("stopController: server stopped");
    }
    catch (Exception t)
    {
      Tracer.error("stopController: ", t);
    }
  }

  public static boolean shutdownInProgress()
  {
    return myShutdownFlag;
  }

  @Override
    protected void finalize() throws Throwable
    {
      Tracer.warn("finalizeIBISController: ");
      // Garbage collection of the controller shuts the server down and drops the instance.
      stopController();
      destroyInstance();
      super.finalize();
    }

  /**
   * @param propertiesAsXMLString contains plugin properties
   */
  public void testConnection(String email, String pluginName, String propertiesAsXMLString) throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("testConnection -> email = " + email + " --- pluginName =" + pluginName);
    }

    IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(new StringReader(propertiesAsXMLString));

    // FTP tests with the Jsch module switched off get the server-wide JSCH_ settings added to
    // their properties.
    if (pluginName.equals("FTP Connector") 
        && Objects.nonNull(propertyHandler.getProperty("EnableModuleJsch")) 
        && propertyHandler.getProperty("EnableModuleJsch").equals("false"))
    {
      setPropertyHandlerWithJschConfiguration(propertyHandler);
    }

    if (pluginName.equals("Remote Connector"))
    {
      // URLs naming IBISSoapServlet are tested through the connection controller. All other URLs
      // go through a new remote connector.
      if (propertyHandler.getProperty("RemoteConnectorUrl").contains("IBISSoapServlet"))
      {
        registry.getConnectionController().testConnection(propertyHandler);
      }
      else
      {
        new IBISRemoteConnector().testConnection(propertyHandler);
      }
    }
    else if (!pluginName.equals("Remote Connector") && propertyHandler.getBoolProperty("RemoteConnector"))
    {
      new IBISRemoteConnector().testConnection(registry.getPluginEngine().getJavaServerClass(pluginName), propertyHandler);
    }
    else
    {

      try
      {
        String clName = registry.getPluginEngine().getJavaServerClass(pluginName);
        // Only the Mail Connector falls back to its hidden plugin class when its server class name
        // is empty.
        if (clName != null && clName.equals(""))
        {
          if (pluginName.equalsIgnoreCase("Mail Connector"))
          {
            clName = registry.getPluginEngine().getHiddenPluginJavaServerClass(pluginName);
          }
        }
        // The class is loaded and initialised through the main class loader. It must implement
        // I_IBIS_SC_PluginInterface.
        Class<?> clazz = Class.forName(clName, true, registry.getClassPathManager().getMainClassLoader());
        ((I_IBIS_SC_PluginInterface) clazz.newInstance()).testConnection(propertyHandler);
      }
      catch (ClassNotFoundException ex)
      {
        Tracer.error("testConnection: ", ex);
        // For JMS the missing-class error is wrapped in a JMS-specific error.
        if (pluginName.equals("JMS Connector"))
        {
          throw new VelnonexException("JMSClassWasNotFound", new VelnonexException("ClassWasNotFound", ex, pluginName));
        }
        else
          throw new VelnonexException("ClassWasNotFound", ex, pluginName);
      }
      catch (NoClassDefFoundError ex)
      {
        Tracer.error("testConnection: ", ex);
        if (pluginName.equals("JMS Connector"))
        {
          throw new VelnonexException("JMSClassWasNotFound", new VelnonexException("ClassWasNotFound", ex.getMessage()));
        }
        else
          throw new VelnonexException("ClassWasNotFound", ex.getMessage());
      }
      catch (Exception ex)
      {
        Tracer.error("testConnection: ", ex);
        throw new VelnonexException("IError", ex);
      }
    }
  }

  private void setPropertyHandlerWithJschConfiguration(IBISPluginPropertyHandler propertyHandler)
  {
    // Works on a copy of the configured map, so the setters below never touch the server
    // configuration.
    Map<String, Object> jschMap = (Map) ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy().getValue();
    if (jschMap != null)
    {
      for (Map.Entry<String, Object> entry : jschMap.entrySet())
      {
        if (entry.getValue() instanceof StringProperty)
        {
          // Each entry becomes a property named JSCH_ plus the map key.
          propertyHandler.setProperty("JSCH_" + entry.getKey(), String.valueOf(((StringProperty) entry.getValue()).getStringValue()));
        }
        else if (entry.getValue() instanceof IntegerProperty)
        {
          propertyHandler.setProperty("JSCH_" + entry.getKey(), String.valueOf(((IntegerProperty) entry.getValue()).integerValue()));
        }
        else if (entry.getValue() instanceof BooleanProperty)
        {
          String jschBooleanValue = "";
          // Booleans are written as "yes" or "no" instead of true and false.
          if (String.valueOf(((BooleanProperty) entry.getValue()).booleanValue()).equals("true"))
          {
            jschBooleanValue = "yes";
          }
          else
          {
            jschBooleanValue = "no";
          }
          propertyHandler.setProperty("JSCH_" + entry.getKey(), jschBooleanValue);
        }
        else if (entry.getValue() instanceof StringListProperty)
        {
          List<Object> jschValues = (List<Object>) entry.getValue();
          Iterator<Object> it = jschValues.iterator();
          Object jschValue = "";

          while (it.hasNext())
          {
            // Appends a comma after each element, so [a, b] builds "a,b," and is stored as "a,b".
            // An empty list stays "".
            jschValue = jschValue.toString() + it.next() + ",";
          }

          // drop the trailing comma, if any
          propertyHandler.setProperty("JSCH_" + entry.getKey(), jschValue.toString().isEmpty() ? "" : jschValue.toString().substring(0, jschValue.toString().length() - 1));
        }
      }
    }
  }
}
