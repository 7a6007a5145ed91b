/*
 * Connects the SAP connector to the server's plugin and transaction contracts. execute reads the
 * plugin and workflow properties and picks IDoc or BAPI mode from ConnectionMode. It then hands
 * the messages to a connector for that mode, created on first use and kept on the instance. Before
 * handing off, it registers one shared static listener that drops a module's connection
 * destination when the module changes, and it resets the module's JCo repository when metadata
 * caching is off. Static explorer helpers each open an unpooled connection, query SAP metadata,
 * return XML and disconnect in a finally block. setBeforeExecution marks the instance
 * transactional, and that flag is passed on to later BAPI executions.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.sap.base.ConnectionDestinationDataProvider;
import com.velnonex.ibis.plugins.sap.base.ConnectionSettings;
import com.velnonex.ibis.plugins.sap.base.JCoBAPIConnection;
import com.velnonex.ibis.plugins.sap.base.JCoBase;
import com.velnonex.ibis.plugins.sap.base.ResponseProcessor;
import com.velnonex.ibis.plugins.sap.base.RfcFunction;
import com.velnonex.ibis.plugins.sap.base.RfcFunctionCollection;
import com.velnonex.ibis.plugins.sap.base.RfcFunctionIntrospector;
import com.velnonex.ibis.plugins.sap.explorer.MessageType;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.server.transaction.I_IBIS_TransactionPlugin;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.About;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation of the Sap Connector plugin
 *
 */
public class SapConnector implements I_IBIS_SC_PluginInterface, I_IBIS_TransactionPlugin {

  private static final IBISTracer Tracer = IBISTracer.getTracer(SapConnector.class);
  /**
   * Changed only when a plugin property message arrives, so a call without one keeps the mode from
   * the previous call.
   */
  private boolean isModeIdoc = false;
  /**
   * Both connectors are created the first time their mode runs and are then reused by later
   * executions of this instance.
   */
  private IBISSapJcoIDocConnector idocConnector;
  private IBISSapJCoConnector bapiConnector;
  /**
   * Must hold properties by the time execute reaches the cache check, which reads it directly; it
   * keeps the last received value across calls.
   */
  private IBISPluginPropertyHandler propertyHandler = null;
  /**
   * Supplies ISModuleName, which drives listener registration and the repository reset.
   */
  private IBISPropertyHandler workflowPropertyHandler = null;
  /**
   * Static, so a single listener object is registered for every module name by all connector
   * instances.
   */
  private static ModuleChangeListener moduleChangeListener = new MyModuleChangeListener();

  private IBISTransaction transaction;
  /**
   * Set by setBeforeExecution and never cleared, then passed to each BAPI execution of this
   * instance.
   */
  private boolean isTransactional = false;

  /**
   * Creates a new SAP connector instance.
   */
  public SapConnector(){
    Tracer.debug("**************** New SapConnector instance created ****************");
  }//end of constructor

  /** 
   * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
   */
  @Override
  public void execute(InputStream[] inputMessages,InputStream[] propertyMessages, OutputStream[] outputMessages, 
      OutputStream[] propertyOutputMessages) throws VelnonexException {
    Tracer.debug("execute(...)");
    // Slot 0 carries the plugin properties; null means the listener engine restarted the
    // connector, and the handler and mode from the last call stay in effect.
    if (propertyMessages[0] != null) {
      propertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);
      propertyMessages[0] = null; // clear memory
      isModeIdoc = isIDocMode(propertyHandler);
    } else {
      Tracer.debug("Listener engine restarted the sap connector listener.");
    }
    // Slot 1 carries the workflow properties; a null keeps the handler from an earlier call, and
    // if none was ever set, moduleName stays null.
    if (propertyMessages[1] != null) {
      workflowPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
      propertyMessages[1] = null; // clear memory
    }
    String moduleName = null;
    if (workflowPropertyHandler != null) {
      moduleName = workflowPropertyHandler.getProperty("ISModuleName");
    }
    
    // Registration needs both a module name and a running controller; the name is lower-cased, the
    // same form the listener uses to remove a destination.
    if (StringUtil.isSet(moduleName) && IBISController.isControllerCreated()) {
      ServerComponentRegistry.getInstance().getEventManager()
          .getModuleChangeInformer().addModuleChangeListenerByName(moduleName.toLowerCase(), moduleChangeListener);
    }
    
    // Runs on every execute, before either connector is started.
    resetRepositoryWhenCacheDisabled();

    try {
      // The mode check is case-insensitive: ConnectionMode "idoc" or "IDOC" selects IDoc, and any
      // other value or a missing one selects BAPI.
      if (isModeIdoc) {
        Tracer.debug("Starting SAP Connector with IDoc mode...");
        if (idocConnector == null) {
          idocConnector = new IBISSapJcoIDocConnector();
        }
        idocConnector.execute(
            moduleName, inputMessages, propertyHandler,
            workflowPropertyHandler, outputMessages);// start sapIdoc connector
        Tracer.debug("Finished SAP Connector with IDoc mode.");
      } else {
        Tracer.debug("Starting SAP Connector with BAPI mode...");
        if (bapiConnector == null) {
          bapiConnector = new IBISSapJCoConnector();
        }
        bapiConnector.execute(
            moduleName, inputMessages, propertyHandler,
            workflowPropertyHandler, outputMessages, isTransactional );// start sapJCo connector
        Tracer.debug("Finished SAP Connector with BAPI mode.");
      }
    } catch (ExceptionInInitializerError | NoClassDefFoundError ex) {
      Tracer.error("Wrong installation:", ex);
      throw new VelnonexException("SAPLibrariesNotInstalled", ex);
    } catch (VelnonexException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new VelnonexException("InternalModuleError", ex, "SAP Connector");
    }
  }

  /**
   * Resets the JCo repository of this module if the metadata cache is disabled
   * on server or module level.
   */
  private void resetRepositoryWhenCacheDisabled() {
    // Resets when the server flag is off or the module property is exactly "false"; a missing
    // property counts as "true". Example: server on and module "false" resets, but module "FALSE"
    // does not, because equals is case-sensitive.
    if (ServerConfiguration.getBoolProperty(ServerConfiguration.ServerSAPMetadataCacheEnabled) == false
        || "false".equals(propertyHandler.getProperty(
            "ModuleLevelMetadataCacheSwitch", "true"))) {

      // Only the workflow properties identify the module's connection, so without them nothing is
      // reset and only an error is logged.
      if (workflowPropertyHandler != null) {
        resetPooledJcoConnectionRepository(workflowPropertyHandler);

      } else {
        // should not happen...
        Tracer.error("resetRepositoryWhenCacheDisabled() workflowPropertyHandler is null");
      }
    }
  }// end of method

  /**
   * A missing ConnectionMode defaults to the empty string, which never matches and so selects BAPI
   * mode.
   */
  private static boolean isIDocMode(IBISPropertyHandler propertyHandler) {
    return "IDoc".equalsIgnoreCase(propertyHandler.getProperty(
        "ConnectionMode", ""));
  }

  /**
   * test a Connection with the parameters of the given propertyHandler,
   * throws an exception if the connection fails
   * 
   * @param propertyHandler
   * @throws VelnonexException
   */
  @Override
  public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    Tracer.debug("testConnection(propertyHandler=...)");

    // The connection attempt and any failure exception both come from JCoBase; this method adds
    // only the trace line.
    JCoBase.testConnection(propertyHandler);
  }

  /** 
   * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#getSystemConnectionIdentifier(java.lang.String, java.lang.String, com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
   */
  @Override
  public String getSystemConnectionIdentifier(String moduleId, String moduleName,
      IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    // Example: HostName "sap01", SystemNumber "00", ClientNumber "100" gives "SAP_sap01_00_100".
    // An unset part is skipped together with its underscore, and with neither host set the result
    // is "SAP_" plus moduleId.
    StringBuilder scIdentifier = new StringBuilder("SAP_");
    String serverHostName = propertyHandler.getProperty("HostName");
    String messageServerHostName = propertyHandler.getProperty("MessageServerHostName");
    // HostName wins when both hosts are set; the message server host and its system number are
    // used only without it.
    if (StringUtil.isSet(serverHostName)) {
      scIdentifier.append(serverHostName);
      String systemNumber = propertyHandler.getProperty("SystemNumber");
      if (StringUtil.isSet(systemNumber)) {
        scIdentifier.append("_").append(systemNumber);
      }
      String clientNumber = propertyHandler.getProperty("ClientNumber");
      if (StringUtil.isSet(clientNumber)) {
        scIdentifier.append("_").append(clientNumber);
      }
    } else if (StringUtil.isSet(messageServerHostName)) {
      scIdentifier.append(messageServerHostName);
      String messageSystemNumber = propertyHandler.getProperty("MessageServerSystemNumber");
      if (StringUtil.isSet(messageSystemNumber)) {
        scIdentifier.append("_").append(messageSystemNumber);
      }
      String clientNumber = propertyHandler.getProperty("ClientNumber");
      if (StringUtil.isSet(clientNumber)) {
        scIdentifier.append("_").append(clientNumber);
      }
    }else{
      scIdentifier.append(moduleId);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier);
    }
    return scIdentifier.toString();
  }// end of method getSystemConnectionIdentifier

  /**
   * collects details for one system connection
   * 
   * @param propertyHandler
   * @return the server details, with the host name as "serverUrl" if set
   * @throws VelnonexException
   */
  @Override
  public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
    // Only the application server host is reported, so a module configured with just a message
    // server gets an empty map.
    HashMap<String, String> serverDetails = new HashMap<>();

    String serverName = propertyHandler.getProperty("HostName");
    if (StringUtil.isSet(serverName)) {
      serverDetails.put("serverUrl", serverName);
    }
    return serverDetails;
  }
  
  
  /**
   * Parses the parameter text as properties holding both the connection settings and MessageType.
   * It calls IDOCTYPES_FOR_MESTYPE_READ with the upper-cased type, turns each PT_MESSAGES row into
   * a MessageType and returns the list as XStream XML.
   */
  public static String  searchMessageTypes( String parameters) throws Exception {
    Tracer.debug("searchMessageTypes(parameters=" + parameters + ")");
    JCoBAPIConnection bapiConnection = null;
    try {
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler( new StringReader(parameters));
      String searchFor = propertyHandler.getProperty( "MessageType");
      ConnectionSettings connectionSettings = new ConnectionSettings( propertyHandler);
      connectionSettings.useConnectionPool( false); // don't use pool here!
      bapiConnection = new JCoBAPIConnection ( connectionSettings);
      bapiConnection.connect();
      ArrayList<MessageType> messageTypes = new ArrayList<> ();
      // do introspection
      JCoFunction functionSearch = bapiConnection.createFunction( "IDOCTYPES_FOR_MESTYPE_READ");
      try {
        functionSearch.getImportParameterList().setValue("P_MESTYP", searchFor.toUpperCase());
        bapiConnection.execute( functionSearch);
        JCoTable resultTable = functionSearch.getTableParameterList().getTable("PT_MESSAGES");
        // The row count check keeps an empty table from being read, and the do-while reads the
        // current row before nextRow advances, stopping when it returns false.
        if( resultTable.getNumRows() > 0) {
          do {
            String messageType = resultTable.getString( "MESTYP");
            String idocType = resultTable.getString( "IDOCTYP");
            String cimType = resultTable.getString( "CIMTYP");
            String released = resultTable.getString( "RELEASED");
            String description = resultTable.getString( "DESCRP");
            messageTypes.add( new MessageType( messageType, idocType, cimType, released, description));
          } while( resultTable.nextRow());
        }
      } catch( AbapException e) {
        throw new VelnonexException( e.getLocalizedMessage(), e);
      } catch( JCoException e) {
        throw new VelnonexException( e.getLocalizedMessage(), e);
      } catch( Exception e) {
        throw new VelnonexException( e.getLocalizedMessage(), e);
      }
      XStream xstream = new XStream( new Dom4JDriver());
      return xstream.toXML( messageTypes);
    } catch (Exception ex) {
      Tracer.error("Exception in searchMessageTypes(...)", ex);
      throw ex;// VelnonexException has already ex.getLocalizedMessage() for more details!
    } catch (Throwable th) {
      Tracer.error("Throwable in searchMessageTypes(...):" + th.toString());
      throw new Exception(th.toString());// throw a proper Exception from Throwable!
    } finally {
      if (bapiConnection != null) {
        bapiConnection.disconnect();
      }
    }
  }
  
  /**
   * Calls IDOCTYPE_READ_COMPLETE with the upper-cased IDoc type and an empty release. CIM type is
   * sent only when set and is not upper-cased. ResponseProcessor collects the executed function
   * and renders it as XML in the server encoding.
   */
  public static String getIDocStructure( String parameters) throws Exception {
    Tracer.debug("getIDocStructure(parameters=" + parameters + ")");
    JCoBAPIConnection bapiConnection = null;
    try {
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler( new StringReader(parameters));
      String idocType = propertyHandler.getProperty( "IDocType");
      String cimType = propertyHandler.getProperty("CIMType");
      ConnectionSettings connectionSettings = new ConnectionSettings( propertyHandler);
      connectionSettings.useConnectionPool( false); // don't use pool here!
      bapiConnection = new JCoBAPIConnection ( connectionSettings);
      bapiConnection.connect();
      ResponseProcessor response = new ResponseProcessor();
      // do introspection
      JCoFunction functionSearch = bapiConnection.createFunction( "IDOCTYPE_READ_COMPLETE");
      try {
        functionSearch.getImportParameterList().setValue("PI_IDOCTYP", idocType.toUpperCase());
        // The release parameter is always sent as the empty string; no property sets it.
        functionSearch.getImportParameterList().setValue("PI_RELEASE", "");
        if (StringUtil.isSet(cimType)) {
          functionSearch.getImportParameterList().setValue("PI_CIMTYP", cimType);
        }
        bapiConnection.execute( functionSearch);
        response.append( functionSearch);
      } catch( AbapException e) {
        throw new VelnonexException( e.getLocalizedMessage(), e);
      } catch( JCoException e) {
        throw new VelnonexException( e.getLocalizedMessage(), e);
      } catch( Exception e) {
        throw new VelnonexException( e.getLocalizedMessage(), e);
      }
      return response.asXML(ServerConfiguration.getServerEncoding());
    } catch (Exception ex) {
      Tracer.error("Exception in searchMessageTypes(...)", ex);
      throw ex;// VelnonexException has already ex.getLocalizedMessage() for more details!
    } catch (Throwable th) {
      Tracer.error("Throwable in searchMessageTypes(...):" + th.toString());
      throw new Exception(th.toString());// throw a proper Exception from Throwable!
    } finally {
      if (bapiConnection != null) {
        bapiConnection.disconnect();
      }
    }   
  }
  /**
   * Passes FunctionName, FunctionGroup and Language to the introspector's search and serialises
   * the resulting collection with XStream; error handling and disconnect follow the same pattern
   * as the other explorer helpers.
   */
  public static String  searchFunction( String parameters) throws Exception {
    Tracer.debug("searchFunction(parameters=" + parameters + ")");
    JCoBAPIConnection bapiConnection = null;
    try {
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler( new StringReader(parameters));
      String functionName = propertyHandler.getProperty( "FunctionName");
      String functionGroup = propertyHandler.getProperty("FunctionGroup");
      String functionLang = propertyHandler.getProperty("Language");
      ConnectionSettings connectionSettings = new ConnectionSettings( propertyHandler);
      connectionSettings.useConnectionPool( false); // don't use pool here!
      bapiConnection = new JCoBAPIConnection ( connectionSettings);
      bapiConnection.connect();
      RfcFunctionIntrospector introspector = new RfcFunctionIntrospector( bapiConnection);
      RfcFunctionCollection rfcFunctionCollection = introspector.search(functionName, functionGroup, functionLang);
      XStream xstream = new XStream( new Dom4JDriver());
      return xstream.toXML( rfcFunctionCollection);
    } catch (Exception ex) {
      Tracer.error("Exception in getSearchResults(...)", ex);
      throw ex;// VelnonexException has already ex.getLocalizedMessage() for more details!
    } catch (Throwable th) {
      Tracer.error("Throwable in getSearchResults(...):" + th.toString());
      throw new Exception(th.toString());// throw a proper Exception from Throwable!
    } finally {
      if (bapiConnection != null) {
        bapiConnection.disconnect();
      }
    }
  }// end of method

  /**
   * Builds an RfcFunction from four properties, lets the introspector fill it over the open
   * connection, and serialises the filled object. The language is read from FunctionLanguage, not
   * from the Language key that searchFunction uses.
   */
  public static String getFunctionDetails(String parameters) throws Exception {
    Tracer.debug("getFunctionDetails(parameters=" + parameters + ")");
    JCoBAPIConnection bapiConnection = null;
    try {
      IBISPropertyHandler propertyHandler = new IBISPropertyHandler( new StringReader(parameters));
      String functionName = propertyHandler.getProperty( "FunctionName");
      String functionGroup = propertyHandler.getProperty("FunctionGroup");
      String functionShortDescr = propertyHandler.getProperty("FunctionShortDescription");
      String functionLanguage = propertyHandler.getProperty("FunctionLanguage");
      ConnectionSettings connectionSettings = new ConnectionSettings( propertyHandler);
      connectionSettings.useConnectionPool( false); // don't use pool here!
      bapiConnection = new JCoBAPIConnection ( connectionSettings);
      bapiConnection.connect();
      RfcFunctionIntrospector introspector = new RfcFunctionIntrospector( bapiConnection);
      RfcFunction rfcFunction = new RfcFunction( functionName, functionGroup, functionShortDescr, functionLanguage);
      introspector.introspect( rfcFunction);
      // The JCo version and the full introspected function are traced only when debug logging is
      // on.
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getFunctionDetails() SAP JCO info:" + About.getFullVersion());
        Tracer.debug("getFunctionDetails() introspected SAP function: \n" + rfcFunction.toString());
      }
      XStream xstream = new XStream( new Dom4JDriver());
      return xstream.toXML( rfcFunction);
      
    } catch (Exception ex) {
      Tracer.error("Exception in introspectRfcFunction(...)", ex);
      throw ex;// VelnonexException has already ex.getLocalizedMessage() for more details!
    } catch (Throwable th) {
      Tracer.error("Throwable in introspectRfcFunction(....):" + th.toString());
      throw new Exception(th.toString());// throw a proper Exception from Throwable!
    } finally {
      if (bapiConnection != null) {
        bapiConnection.disconnect();
      }
    }

  }// end of method
  
  
  
  /**
   * Finds SAP modules by the exact plugin name "SAP Connector", the name SapConnectorClient
   * reports, and resets the repository of each with that module's properties.
   */
  public void clearAllSapCaches() {
    Tracer.log("clearAllSapCaches");
    IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    
    Enumeration<GlobalModuleData> modules = workflowEngine.getAllModules();
    List<GlobalModuleData> sapModules = Collections.list(modules).stream().filter(module -> module.getPluginName().equals("SAP Connector")).toList();
    sapModules.forEach((GlobalModuleData sapModule) -> {
      resetPooledJcoConnectionRepository(workflowEngine.getPropertyHandlerForModule(sapModule));
    });
  }
  
  /**
   * Listener connectors are left alone. A reset failure is only logged as a warning, so in
   * clearAllSapCaches one failing module does not stop the others.
   */
  public static void resetPooledJcoConnectionRepository(IBISPropertyHandler moduleProperties) {
    // listener connectors are skipped
    if (moduleProperties.getBoolProperty( "ListenerConnector",
        false) ) {
      return;
    }
    try {
      JCoBase.resetRepository(moduleProperties);
    } catch (VelnonexException e) {
      Tracer.warn("Error resetting jco repository", e);
    }
  }
  
  
  
  
  
  /**
   * Holds no state, so the single static instance can serve every registered module name.
   */
  private static class MyModuleChangeListener implements ModuleChangeListener {
    
    
    
    /** 
     * @see com.velnonex.ibis.server.utils.ModuleChangeListener#notifyModuleChange(java.lang.String, int)
     */
    @Override
    public void notifyModuleChange(String moduleName, int type) {
      // The change type is only logged; every kind of change leads to the same removal.
      Tracer.debug("hasChanged(moduleName=" + moduleName + ", type=" + type +")");

      if (StringUtil.isSet(moduleName)) {
        
        // Lower-cased to match the form used when execute registers this listener.
        String connectionDestinationName = moduleName.toLowerCase();

        ConnectionDestinationDataProvider.getInstance().removeDestination(connectionDestinationName);
      }
    }
    
    /** 
     * @see com.velnonex.ibis.server.utils.ModuleChangeListener#isExecuteOnAllNodes()
     */
    @Override
    public boolean isExecuteOnAllNodes() {
      // Returning true asks for the notification on every node, so each node removes its own
      // destination entry.
      return true;
    }
    
    @Override
    public String toString() {
      return "[ModuleChangeListener in SapConnector]";
    }
    
    
  }

  /**
   * Stores the transaction for getAfterExecution and switches this instance to transactional mode
   * for all later executes, since nothing resets the flag.
   */
  @Override
  public void setBeforeExecution(IBISTransaction transaction) {
    if(Tracer.isInfoEnabled())Tracer.info("setBeforeExecution() - transaction: " + transaction);
    this.isTransactional =true;
    this.transaction = transaction;
  }


  /**
   * Returns the object stored by setBeforeExecution, or null if that was never called on this
   * instance.
   */
  @Override
  public IBISTransaction getAfterExecution() {
    Tracer.info("getAfterExecution() - transaction: " + transaction);
    return transaction;
  }

}// end of class
