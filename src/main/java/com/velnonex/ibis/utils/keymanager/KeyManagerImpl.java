/*
 * Keeps key manager entries for the SSL keys, keystores and truststores configured on active
 * system connector modules and on the partner management settings of system diagram workflows. For
 * each key it stores the validity and certificate details through the logs DAO, and it stores and
 * schedules timed key update tasks. On the coordinator node, initialize deletes every entry and
 * rebuilds them from all active or head workflows; other nodes only schedule the stored tasks
 * locally. Workflow and module changes are applied as a removal followed by re-adding, and every
 * public method except initialize first checks that the cluster lock is held on the coordinator.
 * Key changes and scheduled updates write the changed key properties back, through the workflow
 * engine's links helper when partner management data can be built for the module name, and into
 * the stored module properties otherwise, then record an audit log entry.
 */
package com.velnonex.ibis.utils.keymanager;

import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.KeyData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.workflow.CoordinatedClusterLock;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineLinks;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IllegalValueException;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Entries and update tasks are both written per module name and key property name. Workflow
 * modules use plain module names, and partner entries use names built from a partner management
 * key, which is why every removal clears tasks and entries together by the same name.
 */
public class KeyManagerImpl implements IBISKeyManager {

  private static final IBISTracer Tracer = IBISTracer.getTracer(KeyManagerImpl.class);

  private final IBISWorkflowEngine workflowEngine;
  /**
   * Maps protocol name to plugin name. It is filled lazily from the partner management
   * configuration XML on the first lookup of an unknown protocol and kept for the life of this
   * instance. It is read and written only on the path below registerPartnerManagementSSLKeys,
   * which is synchronized.
   */
  private final Map<String, String> partnerManagementProtocolDefinitions = new HashMap<>();
  private final IBISLogsDAO logsDAO;

  /**
   * Property path from which the remote connector key is actually read. Task and entry names use
   * the keystore name below instead, so insertKeyManagerKeys, addUpdateTask and updateScheduledKey
   * translate between the two. Example: a task requested for SSLKeyRemoteConnector is stored under
   * SSLKeyStoreRemoteConnector and mapped back when it runs.
   */
  public static final String SSL_KEY_REMOTE_CONNECTOR = "SSLKeyRemoteConnector";
  /**
   * Name under which addModuleInternal tests for the remote connector keystore and records its
   * entry.
   */
  private static final String SSL_KEYSTORE_REMOTE_CONNECTOR = "SSLKeyStoreRemoteConnector";

  /**
   * Both collaborators are required. A null argument fails here at construction with a
   * NullPointerException naming it, rather than later on first use.
   */
  public KeyManagerImpl(IBISWorkflowEngine workflowEngine, IBISLogsDAO logsDAO) {

    if (workflowEngine == null) {
      throw new NullPointerException("workflowEngine");
    }
    this.workflowEngine = workflowEngine;

    if (logsDAO == null) {
      throw new NullPointerException("logsDAO");
    }
    this.logsDAO = logsDAO;
  }

  @Override
  public void initialize() {
    // the coordinator rebuilds the key manager entries, other nodes schedule the stored update tasks locally
    if (ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator()) {
      // The lock must be held around the whole rebuild, because registerSSLKeys and everything it
      // calls check throwExceptionIfNotLockedOrNotOnCoordinator. The finally block releases the
      // lock even if deletion or registration throws.
      CoordinatedClusterLock.lock.lock();
      try {
        // Every existing entry is dropped first, so entries of workflows that are no longer active
        // or head do not survive the rebuild. The deletion goes through the controller's logger
        // DAO rather than the injected logsDAO field.
        IBISController.getInstance().getLoggerInstance().logsDAO.deleteAllKeyManager();
        registerSSLKeys();
      } finally {
        CoordinatedClusterLock.lock.unlock();
      }
    } else {
      Set<String> updateTaskKeys = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getKeyManagerUpdateTaskKeys();
      for (String key : updateTaskKeys) {
        // Each stored task is fetched by its key and given to scheduleLocal. Unlike
        // addAndScheduleUpdateKeysTask, nothing is persisted or scheduled through the job data
        // facade here.
        UpdateTaskData updateTaskData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getKeyManagerUpdateTaskData(key);
        IBISController.getInstance().getCronJobInstance().scheduleLocal(updateTaskData);
      }
    }
  }

  /**
   * Registers all SSL keys from all System Resource and Technical Workflows in the keymanager.
   */
  private void registerSSLKeys() {
    Tracer.debug("registerSSLKeys:");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // Only two workflow types carry keys. A "systemdiagram" workflow has the partner management
    // settings of its communication cloud modules registered, a "technical" workflow sends every
    // module through addModule, and any other type is skipped. The switch compares exact strings,
    // so case matters.
    for (WorkflowData workflow : workflowEngine.getAllActiveOrHeadWorkflows()) {
      switch (workflow.getWorkflowType()) {
        case "systemdiagram":
          registerPartnerManagementSSLKeys(workflow);
          break;
        case "technical":
          registerWorkflowSSLKeys(workflow);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Register Partner ManagementSSL keys for the passed in SystemDiagram workflow.
   *
   * @param systemDiagramWorkflowData the workflow to register Partner Management SSL keys from.
   */
  @Override
  public synchronized void registerPartnerManagementSSLKeys(WorkflowData systemDiagramWorkflowData) {
    // Synchronized on this instance because the lookups below can rebuild the shared protocol map.
    // The cluster lock on the coordinator is still required by the check that follows.
    Tracer.debug("registerPartnerManagementSSLKeys:");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    String systemResourceWorkflowName = systemDiagramWorkflowData.getWorkflowName();
    Vector<WorkflowModuleData> moduleList = systemDiagramWorkflowData.getModuleList();
    Tracer.debugf("registerPartnerManagementSSLKeys: systemResourceWorkflowName = %s, moduleList.size = %d",
            systemResourceWorkflowName, moduleList.size());
    for (WorkflowModuleData moduleData : moduleList) {
      // only communication cloud modules carry partner management settings
      if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdCommunicationCloud")) {
        // pmData is null when the partner settings are incomplete, and addPartnerManagement then
        // does nothing. Only VelnonexException is caught, so one failing connector does not stop the
        // rest.
        PartnerManagementData pmData = getPartnerManagementForSystemConnector(moduleData,
                systemDiagramWorkflowData, systemResourceWorkflowName);
        try {
          addPartnerManagement(pmData);
        } catch (VelnonexException ex) {
          Tracer.error("registerPartnerManagementSSLKeys: error adding entry for " + pmData, ex);
        }
      }
    }
  }

  /**
   * Gets the Partner Management data from a System Connector
   *
   * @param moduleData the data of the System Connector.
   * @param systemDiagramWorkflowData the parent system diagram workflow
   * @param systemResourceWorkflowName the name of the system diagram
   * @return partnerManagementData
   */
  private PartnerManagementData getPartnerManagementForSystemConnector(WorkflowModuleData moduleData,
                                                                       WorkflowData systemDiagramWorkflowData, String systemResourceWorkflowName) {
    Tracer.debug("getPartnerManagementForSystemConnector:");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
    // Each missing piece of the settings tree ends the lookup with null instead of an exception.
    // The path read is PartnerManagementSettings, then the ReferencableTWFs list, then
    // Partners/Partner with its Fields map, and finally ReferencedTWFs/ReferencedTWF.
    IBISPropertyHandler wfModulePH = moduleData.getWFModulePropertyHandler();
    if (wfModulePH == null) {
      return null;
    }
    MapProperty pmProperties = (MapProperty) wfModulePH.get("PartnerManagementSettings");
    if (pmProperties == null) {
      return null;
    }

    // list of all TWFs referenced by Partner Management from current System Diagram
    ListProperty referencableTWFs = (ListProperty) pmProperties.get("ReferencableTWFs");
    if (referencableTWFs == null) {
      return null;
    }

    //get all TechnicalWorkflows and PartnerManagement ModuleIds referenced by PartnerManagement
    Hashtable<String, TWFNameAndPartnerManagementModuleID> referencableTWFsList =
            getReferencedTechnicalWorkflows(referencableTWFs);

    // list of partners currently available/configured
    ListProperty partnersProperty = (ListProperty) pmProperties.get("Partners");
    MapProperty partnerMap = null;
    if (partnersProperty != null) {
      // Only the property named Partner is taken from the Partners list, so this yields a single
      // partner map per connector module.
      partnerMap = (MapProperty) partnersProperty.getProperty("Partner");
    }
    if (partnerMap == null) {
      return null;
    }

    // properties of current partner
    MapProperty fieldsMap = (MapProperty) partnerMap.get("Fields");
    // A missing Fields map is only traced. foundId and foundName stay null, and the method then
    // reaches the null return at its end.
    if (fieldsMap == null && Tracer.isDebugEnabled()) {
      Tracer.debug("getPartnerManagementForSystemConnector: fieldsMap == null");
    }

    String foundId = (fieldsMap != null) ? (fieldsMap.getStringPropertyValue("Id", null)) : null;
    String foundName = (fieldsMap != null) ? (fieldsMap.getStringPropertyValue("Name", null)) : null;

    // list of referenced TWFs reachable from current partner
    ListProperty referenceTWFs = (ListProperty) partnerMap.get("ReferencedTWFs");
    MapProperty referencedTWF = referenceTWFs != null ? (MapProperty)
            referenceTWFs.getProperty("ReferencedTWF") : null;
    if (referencedTWF == null) {
      return null;
    }
    String foundProtocol = referencedTWF.getAttribute("protocol");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getPartnerManagementForSystemConnector: foundProtocol=" + foundProtocol);
    }
    // When the protocol is not yet known, the whole map is filled again from the partner
    // management configuration document. A protocol absent from that document stays unknown, so
    // each later lookup of it parses the document again.
    if (partnerManagementProtocolDefinitions.get(foundProtocol) == null) {
      KeyManagerUtil.initializeProtocolPartnerManagementDefinition(partnerManagementProtocolDefinitions,
              KeyManagerUtil.getPartnerManagementConfigDocument(ServerComponentRegistry.getInstance().getDataFacade()
                      .getConfigurationDataFacade().getPartnermanagementConfigXMLString()));
    }
    // An unknown protocol gives an empty plugin name, which is carried into the partner management
    // data unchanged.
    String foundPluginName = (partnerManagementProtocolDefinitions
            .containsKey(foundProtocol)) ? partnerManagementProtocolDefinitions.get(foundProtocol) : "";

    // The referencableTWFId attribute joins this partner to one of the referencable TWFs collected
    // above.
    String twfRefId = referencedTWF.getAttribute("referencableTWFId");
    // Id, name and TWF reference are all required; without any one of them no data is produced for
    // this connector.
    if (foundId != null && foundName != null && twfRefId != null) {
      // Example: a ReferencableTWFs entry named OrderFlow with id 3 and moduleId pm1, together
      // with a ReferencedTWF whose referencableTWFId is 3, gives twfName OrderFlow and pMModuleId
      // pm1. An id with no match leaves both null, yet the data is still built.
      TWFNameAndPartnerManagementModuleID twfNameAndPartnerManagementModuleID =
              referencableTWFsList.get(twfRefId);
      String twfName = twfNameAndPartnerManagementModuleID != null ?
              twfNameAndPartnerManagementModuleID.getTwfName() : null;
      String pMModuleId = twfNameAndPartnerManagementModuleID != null ?
              twfNameAndPartnerManagementModuleID.getPMModuleId() : null;

      // protocol settings
      IBISPropertyHandler ph = new IBISPropertyHandler();
      // The handler gets only the ProtocolSettings of the referenced TWF, so key properties are
      // looked up there and not in the connector module's own properties. Without ProtocolSettings
      // the handler stays empty.
      MapProperty protocolSettings = (MapProperty) referencedTWF.get("ProtocolSettings");
      if (protocolSettings != null) {
        ph.setProperties(protocolSettings);
      }

      // The active tag is looked up by the lowercased module name, as in addModuleInternal.
      String tag = workflowEngine.getActiveModuleTag(moduleData.getModuleName().toLowerCase());

      // Module name, partner id, diagram name and TWF name form the key, and its buildModuleName
      // result becomes the entry and task name. removePartnerManagementForSystemDiagram depends on
      // that name containing "](" plus the diagram name plus ")(".
      PartnerManagementModuleKey partnerManagementModuleKey = new PartnerManagementModuleKey(moduleData.getModuleName(),
              foundId, systemResourceWorkflowName, twfName);
      PartnerManagementData pmData = new PartnerManagementData(partnerManagementModuleKey,
              foundName, foundPluginName, ph, moduleData, systemDiagramWorkflowData, tag);
      //save InBoundType information
      boolean isInboundType = IBISWorkflowEngineLinks.isPartnerManagementInboundTypeInTWF(
              workflowEngine.getActiveOrHeadWorkflowData(twfName), pMModuleId);
      // The direction is derived from the partner management module inside the TWF's active or
      // head version. Inbound and outbound are always set as opposites.
      pmData.setInboundType(isInboundType);
      pmData.setOutboundType(!isInboundType);
      return pmData;
    }
    return null;
  }

  /**
   * @param referencableTWFs the List of all TechnicalWorkflows referenced by PartnerManagement
   * @return A Hashtable with mappings from TWF Id's in Partner Management (of the System Resource Workflow)
   * to their corresponding TWF Names and partner managements of the TWF.
   */
  private Hashtable<String, TWFNameAndPartnerManagementModuleID> getReferencedTechnicalWorkflows(ListProperty referencableTWFs) {
    Tracer.debug("getReferencedTechnicalWorkflows: ");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
    Hashtable<String, TWFNameAndPartnerManagementModuleID> referencableTWFsList =
            new Hashtable<>();

    //setting all TechnicalWorkflowNames and PartnerManagement ModuleIds referenced by PartnerManagement of SystemResource
    for (IBISProperty property : referencableTWFs.getListValue()) {
      // Each list entry contributes its id attribute as the key, its property name as the TWF name
      // and its moduleId attribute as the partner management module id. A repeated id keeps only
      // the last entry. Because Hashtable rejects null keys, an entry without an id attribute
      // makes put throw a NullPointerException.
      String twfKeyId = property.getAttribute("id");
      String twfName = property.getName();
      String pMModuleId = property.getAttribute("moduleId");
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getReferencedTechnicalWorkflows: PartnerManagement Link found: twfName="
                + twfName + " , partnerManagementModuleId=" + pMModuleId);
      }
      TWFNameAndPartnerManagementModuleID twfNameAndPartnerManagementModuleID =
              new TWFNameAndPartnerManagementModuleID(twfName, pMModuleId);
      referencableTWFsList.put(twfKeyId, twfNameAndPartnerManagementModuleID);
    }
    return referencableTWFsList;
  }

    /**
   * Register the SSL keys from a workflow.
   *
   * @param workflowData
   *          is the workflow
   */
  @Override
  public void registerWorkflowSSLKeys(WorkflowData workflowData) {
    Tracer.debugf("registerWorkflowSSLKeys: workflow=%s, version=%s",
        workflowData, workflowData.getVersion());
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
      // Every exception, unchecked ones included, is caught per module and logged, so one failing
      // module leaves the others registered. The partner management path catches only the checked
      // exception type.
      try {
        addModule(workflowData, moduleData);
      } catch (Exception ex) {
        Tracer.error("registerWorkflowSSLKeys: error adding entry for module "
                + moduleData, ex);
      }
    }
  }

  /**
   * Remove the SSL keys from a workflow.
   *
   * @param workflowData
   *          is the workflow
   */
  @Override
  public void removeWorkflow(WorkflowData workflowData) {
    Tracer.debugf("removeWorkflow: workflow=%s", workflowData);
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // removeModule skips modules outside the System Connector group. No exception is caught here,
    // so a failing module stops the removal of the modules after it.
    for (WorkflowModuleData moduleData : workflowData.getModuleList()) {
      removeModule(moduleData);
    }
  }

  /**
   * Update the SSL keys from a workflow.
   *
   * @param oldWorkflowData
   *          the old worfklow
   * @param newWorkflowData
   *          the new workflow
   */
  @Override
  public void updateWorkflow(WorkflowData oldWorkflowData, WorkflowData newWorkflowData) {
    Tracer.debugf("updateWorkflow: workflow=%s", newWorkflowData);
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // Removal runs against the old module list first, so entries and update tasks of modules
    // dropped from the new version disappear. Kept modules are rebuilt from the new version's
    // data, and their tasks are scheduled again only from TimeUpdateProperties still present in
    // the new properties.
    removeWorkflow(oldWorkflowData);
    registerWorkflowSSLKeys(newWorkflowData);
  }

  @Override
  public void updateModule(WorkflowData workflowData, WorkflowModuleData moduleData) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateModule: module '" + moduleData.getModuleName() + "', workflow '"
              + workflowData.getWorkflowName() + "'");
    }
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // Removal only checks the plugin group, while adding is gated on active flags and stored
    // properties. An inactive module or workflow therefore ends up with no entries and no tasks.
    removeModule(moduleData);
    addModule(workflowData, moduleData);
  }

  /**
   * Adds a module from a workflow to the key manager.
   *
   * @param workflowData  the corresponding workflow
   * @param moduleData  the module
   * @throws VelnonexException
   */
  @Override
  public void addModule(WorkflowData workflowData, WorkflowModuleData moduleData) throws VelnonexException {
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
    //skip inactive modules
    if (!moduleData.getIsActive()) {
      Tracer.debugf("addModule: module '%s' is not active, return", moduleData);
      return;
    }

    // skip modules that are not (real) SystemConnectors
    if (!isSystemConnector(moduleData)) {
      Tracer.debugf("addModule: module '%s' is not a system connector", moduleData);
      return;
    }

    Tracer.debugf("addModule: module=%s, moduleVersion=%s, workflow=%s, workflowVersion=%s",
            moduleData, moduleData.getVersion(), workflowData, workflowData.getVersion());
    // Properties come from the stored global module data for its version rather than from the
    // workflow-local module settings. They are read before the workflow's active flag is checked,
    // and an inactive workflow returns without using them.
    IBISPropertyHandler ph = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().
            getModulePropertiesForVersion(moduleData.getGlobalModuleData());
    if (ph == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addModule: no properties for module, propertyHandler for module == null, nothing to do, return, moduleType="
                + moduleData.getPluginName() + ", moduleName=" + moduleData);
      }
      return;
    }
    if (!workflowData.getIsActive()) {
      //workflow not activated -> don't insert key manager informations
      Tracer.debug("addModule: !workflowData.getIsActive(), nothing to do, return");
      return;
    }

    addModuleInternal(workflowData, moduleData, ph);
  }

  @Override
  public void updatePartnerManagement(PartnerManagementData pmData) throws VelnonexException {
    Tracer.debugf("updatePartnerManagement: partnerManagementData = %s", pmData);
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // pmData must not be null here, because removePartnerManagement dereferences it directly; only
    // addPartnerManagement accepts null and returns.
    removePartnerManagement(pmData);
    addPartnerManagement(pmData);
  }

  /**
   * Add Partner Management from SystemDiagram to the key manager.
   *
   * @param pmData the <em>PartnerManagementData</em> object reference
   * @throws VelnonexException
   */
  @Override
  public void addPartnerManagement(PartnerManagementData pmData) throws VelnonexException {
    Tracer.debugf("addPartnerManagement: partnerManagementData = %s", pmData);
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // A null pmData, as getPartnerManagementForSystemConnector returns for incomplete settings,
    // registers nothing.
    if (pmData == null) {
      return;
    }
    String user = pmData.getModuleData().getUser();
    // This built name serves both as the entry name and as the module name of the update tasks,
    // which lets removePartnerManagement clear both by it.
    String moduleName = pmData.getPartnerManagementModuleKey().buildModuleName();
    // updateTasks
    if (pmData.getPropertyHandler().containsProperty("TimeUpdateProperties")) {
      // Each TimeUpdateProperties entry must be a map with Name and Time, and it is stored and
      // scheduled as a task with no superuser parent. Example: an entry with Name SSLKeyStore and
      // time t schedules a task for this module name and SSLKeyStore with time t. Tasks are
      // scheduled before the keys are registered, so they exist even when no plugin key interface
      // is found.
      ListProperty listProp = (ListProperty) pmData.getPropertyHandler().get("TimeUpdateProperties");
      for (IBISProperty prop : listProp.getListValue()) {
        MapProperty mp = (MapProperty) prop;
        String propertyName = mp.get("Name").getStringValue();
        long time = mp.get("Time").longValue();
        addAndScheduleUpdateKeysTask(moduleName, propertyName, user, null, time);
      }
    }
    // register keys
    I_IBIS_KeymanagerInterface pluginWithKeyManager = getPluginWithIBISKeyManagerInterface(pmData.getPluginName());
    // Null comes back when the plugin name has no server class or its class lacks the key
    // interface, and then no key entries are written. A class that cannot be loaded or
    // instantiated throws instead.
    if (pluginWithKeyManager != null) {
      insertKeyManager(pluginWithKeyManager, new IBISPluginPropertyHandler(pmData.getPropertyHandler()),
              pmData.getPluginName(), pmData.getWorkflowData(), pmData.getModuleData(), moduleName, pmData.getTag());
    }
  }

    /**
   * Insert the given <em>KeyManager</em> into the <em>KeyManagerDAO</em>.  The
   * <em>KeyManager</em> will be inserted based on the <em>Plugin</em> name to which
   * it is bound to and switching to specified handling when necessary.
   * <br/>
   * If the <em>Plugin</em> name is either of Web Services Connector, Invoke, Receive or OnMessage, then the
   * specific webservice key manager handling is used otherwise the default module
   * handling is used.
   *
   * @param keyManager the <em>KeyManager</em> reference
   * @param ph the <em>IBISPluginPropertyHandler</em> reference
   * @param pluginName the name of the <em>Plugin</em> as <em>String</em>
   */
  private void insertKeyManager(I_IBIS_KeymanagerInterface keyManager, IBISPluginPropertyHandler ph,
                                String pluginName, WorkflowData workflowData, WorkflowModuleData moduleData,
                                String moduleName, String tag) {
    Tracer.debug("insertKeyManager");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    List<I_IBIS_KeymanagerInterface.Key> keys = null;
    // The four web service plugin names keep their keys in endpoint properties, so the plugin is
    // asked for keys with a handler built from those endpoint properties. When the endpoint
    // properties are null, keys stay null and nothing is inserted. Every other plugin is asked
    // with its own handler.
    if (pluginName.equals("Web Services Connector")
            || pluginName.equals("Receive")
            || pluginName.equals("Invoke")
            || pluginName.equals("OnMessage")) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("insertKeyManager: special handling for webservice module:" + pluginName);
      }
      WSConnectorProperties wsConnectorProperties =
              new WSConnectorPropertiesImpl(ph, workflowData, moduleData, true);
      if (!wsConnectorProperties.isEndpointPropertiesNull()) {
        keys = keyManager.getActiveKeys(new IBISPluginPropertyHandler(wsConnectorProperties.
                getEndpointProperties().getEndpointPropertyHandler()));
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("insertKeyManager: use standard property handler");
      }
      keys = keyManager.getActiveKeys(new IBISPluginPropertyHandler(ph));
    }
    // The outer handler, not the endpoint one, is passed on, so key values are then read from it
    // by the property names the plugin returned.
    insertKeyManagerKeys(ph, pluginName, workflowData, moduleName, tag, keys);
  }

  /**
   * Insert keys and relevant information to the <em>KeyManagerDAO</em>.
   *
   * @param ph the <em>IBISPluginPropertyHandler</em> reference
   * @param pluginName the name of the <em>Plugin</em> as <em>String</em>
   * @param moduleName the name of the module
   * @param tag the tag name as <em>String</em>
   * @param keys the <em>List</em> of <em>Key</em> objects
   */
  private void insertKeyManagerKeys(IBISPluginPropertyHandler ph, String pluginName, WorkflowData workflowData,
                                    String moduleName, String tag, List<I_IBIS_KeymanagerInterface.Key> keys) {
    Tracer.debug("insertKeyManagerKeys:");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // Null means the plugin was never asked, because the endpoint properties were missing; nothing
    // is inserted.
    if (keys == null) {
      return;
    }
    for (I_IBIS_KeymanagerInterface.Key key : keys) {
      long date;
      String[] details;
      Tracer.debug("get Validity for property: " + key.keyStorePropteryName);
      String keyPropertyName = key.keyStorePropteryName;
      // the remote connector keystore is read via the key property name
      if (SSL_KEYSTORE_REMOTE_CONNECTOR.equals(key.keyStorePropteryName)) {
        keyPropertyName = SSL_KEY_REMOTE_CONNECTOR;
      }
      // A password is passed when opening the key only for this one named connector plugin, and
      // only when its password property is set. Every other plugin, and that plugin without a
      // password, is read with a null password. The entry keeps the original keyStorePropteryName:
      // an SSLKeyStoreRemoteConnector key is read at SSLKeyRemoteConnector but stored as
      // SSLKeyStoreRemoteConnector.
      if ("IGUASU Connector".equals(pluginName) && ph.getProperty(key.keyPasswordPropteryName) != null) {
        date = KeyManagerUtil.getValidity(
                PropertyHelper.getPropertyByMapPath(ph, keyPropertyName),
                ph.getProperty(key.keyPasswordPropteryName).toCharArray());
        details = KeyManagerUtil.getCertificateDetails(
                PropertyHelper.getPropertyByMapPath(ph, keyPropertyName),
                ph.getProperty(key.keyPasswordPropteryName).toCharArray());
      } else {
        date = KeyManagerUtil.getValidity(PropertyHelper.getPropertyByMapPath(ph, keyPropertyName), null);
        details = KeyManagerUtil.getCertificateDetails(PropertyHelper.getPropertyByMapPath(ph, keyPropertyName), null);
      }
      insertToKeyMangerDAO(pluginName, workflowData, moduleName, tag, date, details, key);
    }
  }

  /**
   * insert all the key details in keyManager table in Database
   *
   * @param pluginName
   * @param moduleName
   * @param tag
   * @param date
   * @param details
   * @param key
   */
  private void insertToKeyMangerDAO(String pluginName, WorkflowData workflowData, String moduleName, String tag,
                                    long date, String[] details, I_IBIS_KeymanagerInterface.Key key) {
    // The description key is the plugin's own keyDescriptionKey when set. Otherwise it is the
    // plugin name without spaces, a slash, the keystore property name and the alias property name
    // if set. Example: plugin Web Services Connector, keystore property SSLKeyStore and alias
    // property SSLAlias give WebServicesConnector/SSLKeyStoreSSLAlias.
    String ibisTextResourceDescriptionKey = "";
    if (!StringUtil.isNotSet(key.keyDescriptionKey)) {
      ibisTextResourceDescriptionKey = key.keyDescriptionKey;
    } else {
      ibisTextResourceDescriptionKey += StringUtil.replace(pluginName, " ", "")
              + "/"
              + key.keyStorePropteryName
              + (StringUtil.isSet(key.keyAliasPropertyName) ? key.keyAliasPropertyName : "");
    }
    // Certificate details are used only when exactly two values come back; any other length stores
    // empty strings for both. The key target becomes the entry's target, and the user comes from
    // the workflow rather than the module.
    if (details.length == 2) {
      KeystoreDetails keystoreDetails = new KeystoreDetails(
              key.keyTarget, date, details[0], details[1]);
      logsDAO.insertKeyManager(
              moduleName, key.keyStorePropteryName, ibisTextResourceDescriptionKey,
              tag, pluginName, keystoreDetails, workflowData.getUser());
    } else {
      KeystoreDetails keystoreDetails = new KeystoreDetails(key.keyTarget, date, "", "");
      logsDAO.insertKeyManager(
              moduleName, key.keyStorePropteryName, ibisTextResourceDescriptionKey,
              tag, pluginName, keystoreDetails, workflowData.getUser());
    }
  }

  /**
   * Remove Partner Management from SystemDiagram from the key manager.
   *
   * @param systemDiagramName identifier of the System Resource Workflow
   */
  @Override
  public void removePartnerManagementForSystemDiagram(String systemDiagramName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("removePartnerManagementForSystemDiagram(systemDiagramName=" + systemDiagramName + ")");
    }
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // Every entry is scanned and matched by name substring. Example: for diagram Sales, a name
    // containing "](Sales)(" is removed together with its update tasks. A name for diagram Sales2
    // does not match, because the closing parenthesis must follow the name directly.
    Vector<KeyData> keyDataList = logsDAO.getKeyManagerData(false);
    for (KeyData keyData : keyDataList) {
      String keyName = keyData.getName();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("removePartnerManagementForSystemDiagram: keyName=" + keyName);
      }
      // get partner management key names
      if (keyName.contains("](" + systemDiagramName + ")(")) {
        removeFromTasks(keyName);
        logsDAO.deleteKeyManager(keyName);
      }
    }
  }

  /**
   * Remove Partner Management from SystemDiagram from the key manager.
   *
   * @param pmData the <em>PartnerManagementData</em> object reference
   * @throws VelnonexException
   */
  @Override
  public void removePartnerManagement(PartnerManagementData pmData) throws VelnonexException {
    Tracer.debug("removePartnerManagement(...)");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    // The same built name is used for tasks and entries, so both are cleared, with the tasks going
    // first through the prefix match in removeFromTasks.
    String moduleName = pmData.getPartnerManagementModuleKey().buildModuleName();
    removeFromTasks(moduleName);
    logsDAO.deleteKeyManager(moduleName);
  }

/**
     * This method adds an given module to the keymanager data
     * @param workflowData
     * @param moduleData
     * @throws VelnonexException
     * @param ph : this can be a special property handler -> used by PartnerManagent
     * PartnerManagent assign properties from "special" locations to the IBISPropertyHandler so this can't
     * be created in this method
     */

    private void addModuleInternal(WorkflowData workflowData, WorkflowModuleData moduleData, IBISPropertyHandler ph) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addModuleInternal: module: " + moduleData + ", plugin: " + moduleData.getPluginName()
                    + ", isListenerConnector: " + moduleData.getIsListenerConnector()
                    + ", workflowName: " + workflowData.getWorkflowName());
        }
        // Update tasks are scheduled before the Task Generator check, so that plugin still gets
        // its timed tasks although it gets no key entries.
        processTimeUpdateProperties(moduleData, ph);
        //skip task generator
        if (moduleData.getPluginName().equalsIgnoreCase("Task Generator")) {
            return;
        }
        // This wrapper is used only for the remote connector checks below; insertKeyManager gets
        // its own fresh wrapper of the same handler.
        IBISPluginPropertyHandler moduleProperties = new IBISPluginPropertyHandler(ph);
        String tagName = workflowEngine.getActiveModuleTag(moduleData.getModuleName().toLowerCase());

        Tracer.debug("addModuleInternal: tagname = " + tagName + ", moduleName = " + moduleData.getModuleName());

        String moduleName = moduleData.getModuleName();
        String user = moduleData.getUser();
        String pluginName = moduleData.getPluginName();

        /* special handling for modules that hold more than one key */
        I_IBIS_KeymanagerInterface pluginWithKeyManager = getPluginWithIBISKeyManagerInterface(pluginName);

        // A module whose plugin implements the key interface and that is also a remote connector
        // gets both its plugin keys and the remote connector entries.
        if (pluginWithKeyManager != null) {
            insertKeyManager(pluginWithKeyManager, new IBISPluginPropertyHandler(ph), pluginName, workflowData, moduleData, moduleName, tagName);
        }



        //handling for remote connector module some extra steps are needed...
        if (moduleProperties.isRemoteConnector() //remote connector
                && ( moduleProperties.containsProperty("SSLTrustStoreRemoteConnector") //must contain a trust store or a key
                || moduleProperties.containsProperty(SSL_KEYSTORE_REMOTE_CONNECTOR))) {

          Tracer.debug("addModuleInternal: process remote connector");

          //special handling for trust store
          String url = moduleProperties.getProperty("RemoteConnectorUrl");
          // The connector URL read above is the target of both remote connector entries, which are
          // recorded under plugin name Remote Connector whatever the module's plugin is. The
          // truststore is opened without a password, and only a two-element details array fills
          // the certificate fields.
          if (moduleProperties.containsProperty("SSLTrustStoreRemoteConnector")) {
            long date = KeyManagerUtil.getValidity(PropertyHelper.getPropertyByMapPath(ph, "SSLTrustStoreRemoteConnector"), null);
            String[] details = KeyManagerUtil.getCertificateDetails(PropertyHelper.getPropertyByMapPath(ph, "SSLTrustStoreRemoteConnector"), null);
            if (details.length == 2) {
              KeystoreDetails keystoreDetails = new KeystoreDetails(url, date,
                      details[0], details[1]);
              logsDAO.insertKeyManager(moduleName, "SSLTrustStoreRemoteConnector",
                      "SSLTrustStoreRemoteConnector",
                      tagName, "Remote Connector", keystoreDetails, user);
            } else {
              KeystoreDetails keystoreDetails = new KeystoreDetails(url, date, "", "");
              logsDAO.insertKeyManager(moduleName, "SSLTrustStoreRemoteConnector",
                      "SSLTrustStoreRemoteConnector",
                      tagName, "Remote Connector", keystoreDetails, user);
            }
          }
          if (moduleProperties.containsProperty(SSL_KEYSTORE_REMOTE_CONNECTOR)) {
            // The keystore password is optional and is passed as chars when present. Presence is
            // tested under the keystore name, but the key is read at the SSLKeyRemoteConnector
            // path and the entry is named SSLKeyStoreRemoteConnector, matching the mapping in
            // addUpdateTask and updateScheduledKey.
            IBISProperty passwordProperty = moduleProperties.get("SSLKeyStorePasswordRemoteConnector");
            long date = KeyManagerUtil.getValidity(PropertyHelper.getPropertyByMapPath(ph, SSL_KEY_REMOTE_CONNECTOR),
              (passwordProperty != null)?passwordProperty.getStringValue().toCharArray():null);
            String[] details = KeyManagerUtil.getCertificateDetails(PropertyHelper.getPropertyByMapPath(ph, SSL_KEY_REMOTE_CONNECTOR),
              (passwordProperty != null)?passwordProperty.getStringValue().toCharArray():null);
            if (details.length == 2) {
              KeystoreDetails keystoreDetails = new KeystoreDetails(url, date,
                      details[0], details[1]);
              logsDAO.insertKeyManager(moduleName, SSL_KEYSTORE_REMOTE_CONNECTOR,
                      SSL_KEYSTORE_REMOTE_CONNECTOR,
                      tagName, "Remote Connector", keystoreDetails, user);
            } else {
              KeystoreDetails keystoreDetails = new KeystoreDetails(url, date, "", "");
              logsDAO.insertKeyManager(moduleName, SSL_KEYSTORE_REMOTE_CONNECTOR,
                      SSL_KEYSTORE_REMOTE_CONNECTOR ,
                      tagName, "Remote Connector", keystoreDetails, user);
            }
          }
        }
      }

    /**
     * creates a new instance of the plugin's server class if it implements the KeyManagerInterface
     * it returns null if the plugin not exists or was not implemented for this plugin
     * @param pluginName
     * @return
     * @throws VelnonexException
     */
    private I_IBIS_KeymanagerInterface getPluginWithIBISKeyManagerInterface(String pluginName) throws VelnonexException {
        Tracer.debug("getPluginWithIBISKeyManagerInterface:");
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
        // An unset plugin name, or a plugin without a server class, returns null without loading
        // anything.
        if (StringUtil.isSet(pluginName)) {
            String javaServerClass = ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);
            if (StringUtil.isSet(javaServerClass)) {
                Object pluginObject;
                try {
                    // The class is loaded and initialized through the main class loader, and a new
                    // instance is created on every call. This needs a public no-arg constructor,
                    // and any failure is wrapped in an VelnonexException carrying the plugin name.
                    Class<?> pluginClass = Class.forName(javaServerClass, true, ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader());
                    pluginObject = pluginClass.newInstance();
                } catch (Exception e) {
                    throw new VelnonexException("PluginCreationInKeymanagerFailed", e, pluginName);
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getPluginWithIBISKeyManagerInterface: o = " + pluginObject);
                }
                // A created instance that does not implement the interface is dropped and null is
                // returned, so the class is still loaded and instantiated for plugins without key
                // support.
                if (pluginObject instanceof I_IBIS_KeymanagerInterface) {
                    return (I_IBIS_KeymanagerInterface) pluginObject;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same scheduling as addPartnerManagement, but with the plain module name and the
     * module's user instead of a built partner management name.
     */
    private void processTimeUpdateProperties(WorkflowModuleData moduleData, IBISPropertyHandler properties) {
        if (properties.containsProperty("TimeUpdateProperties")) {
            ListProperty listProp = (ListProperty) properties.get("TimeUpdateProperties");
            for (IBISProperty prop : listProp.getListValue()) {
                MapProperty mp = (MapProperty) prop;
                String propertyName = mp.get("Name").getStringValue();
                long time = mp.get("Time").longValue();
                addAndScheduleUpdateKeysTask(moduleData.getModuleName(), propertyName, moduleData.getUser(), null, time);
            }
        }
    }

    /**
     * The task is persisted before it is scheduled. The stored copy is what non-coordinator nodes
     * schedule locally in initialize, and what removeFromTasks and deleteUpdateTask look up and
     * cancel. suParentUserName is null for the property-driven callers.
     */
    private void addAndScheduleUpdateKeysTask(String moduleName, String propertyName, String loginUser, String suParentUserName, long time) {
        Tracer.debug("addAndScheduleUpdateKeysTask:");
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
        UpdateTaskData updateTaskData = new UpdateTaskData(moduleName, propertyName, loginUser, suParentUserName, time);
        //store the task
        ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().setKeyManagerUpdateTaskData(updateTaskData);
        //And schedule the task
        ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade().schedule(updateTaskData);
    }

    private void removeFromTasks(String moduleName) {
        Tracer.debug("removeFromTasks:");
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
        ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        for (String key : modelDataFacade.getKeyManagerUpdateTaskKeys()) {

            // Stored tasks whose key begins with the module name are checked, and only those whose
            // module name matches exactly are cancelled.
            if (key.startsWith(moduleName)) {
                //cancel and remove the stored task
                UpdateTaskData updateTaskData = modelDataFacade.getKeyManagerUpdateTaskData(key);
                // Example: removing module Conn also sees the task key of Conn2, since it starts
                // with Conn, but that task's module name is Conn2, so it is skipped.
                if (updateTaskData != null && !moduleName.equals(updateTaskData.getModuleName())) {
                    continue;
                }
                ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade().cancel(updateTaskData);
                modelDataFacade.removeKeyManagerUpdateTaskData(key);
            }
        }
    }

    private boolean isSystemConnector(WorkflowModuleData workflowModuleData) {
        // Only plugins whose group is exactly System Connector count. addModule and removeModule
        // both use this check, so no other module gets entries added or removed there.
        String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(workflowModuleData.getPluginName());
        return pluginGroup.equals("System Connector");
    }

  private void removeModule(WorkflowModuleData moduleData) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("removeModule module=" + moduleData.getModuleName());
    }
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();

    if (!isSystemConnector(moduleData)) {
      return;
    }
    // Tasks are removed before the entries, and both are matched by the plain module name.
    String moduleName = moduleData.getModuleName();
    removeFromTasks(moduleName);
    logsDAO.deleteKeyManager(moduleName);
  }

  @Override
  public void deleteUpdateTask(String suParentUserName, String userName, String moduleName, String propertyName) throws VelnonexException {
    Tracer.debug("deleteUpdateTask:");
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
    ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    // The task is found by the key UpdateTaskData.buildKey derives from module and property name.
    // A missing task is tolerated, and the property list is still cleaned up.
    UpdateTaskData updateTaskData = modelDataFacade.getKeyManagerUpdateTaskData(
            UpdateTaskData.buildKey(moduleName, propertyName));
    if (updateTaskData != null) {
      //cancel and remove the stored task
      ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade().cancel(updateTaskData);
      modelDataFacade.removeKeyManagerUpdateTaskData(updateTaskData.getKey());
    }
    IBISPropertyHandler ph = KeyManagerUtil.getActiveModuleProperties(moduleName);

    // Only the first TimeUpdateProperties entry with the given Name is removed, and an emptied
    // list is dropped from the properties. Without a list, nothing is written back and no audit
    // entry is made.
    ListProperty listProp = (ListProperty) ph.get("TimeUpdateProperties");
    if (listProp != null) {
      for (IBISProperty prop : listProp.getListValue()) {
        MapProperty mp = (MapProperty) prop;
        if (propertyName.equals(mp.get("Name").getStringValue())) {
          listProp.removeProperty(mp);
          break;
        }
      }
      if (listProp.isEmpty()) {
        ph.removeProperty("TimeUpdateProperties");
      }
      // Whether partner management data can be built for the name decides where the cleaned
      // properties go, as in updateKeyStoreForModule.
      PartnerManagementData pmData = PartnerManagementData.buildPartnerManagementData(moduleName);

      updateKeyStoreForModule(moduleName, userName, modelDataFacade, ph, pmData);
      logsDAO.insertAuditLog("AuditLogKeyManagerDeleteUpdateKeysTask", moduleName, System.currentTimeMillis(), true, "", userName, suParentUserName);
    }
  }

  @Override
  public void addUpdateTask(String suParentUserName, String loginUserName, String partnerMgmtModuleName, String properties) throws VelnonexException {
    Tracer.debugf("addUpdateTask: moduleName = %s", partnerMgmtModuleName);
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
    IBISPropertyHandler oldPh;
    IBISPropertyHandler newPh;
    ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    // The properties text is parsed into its own handler. Only its TimeUpdateProperties list is
    // merged into the module's active properties, which get an empty list if they have none.
    newPh = new IBISPropertyHandler(new StringReader(properties));
    if (!newPh.containsProperty("TimeUpdateProperties")) {
      Tracer.debug("addUpdateTask: no TimeUpdateProperties, nothing to do");
      return;
    }
    oldPh = KeyManagerUtil.getActiveModuleProperties(partnerMgmtModuleName);
    if (!oldPh.containsProperty("TimeUpdateProperties")) {
      oldPh.setProperty(new ListProperty("TimeUpdateProperties"));
    }
    ListProperty moduleListProperty = (ListProperty) oldPh.get("TimeUpdateProperties");
    ListProperty newListProp = (ListProperty) newPh.get("TimeUpdateProperties");

    for (IBISProperty prop : newListProp.getListValue()) {
      MapProperty mp = (MapProperty) prop;

      String propertyName = mp.get("Name").getStringValue();
      long time = mp.get("Time").longValue();
      
      // Tasks for the remote connector key are stored under the keystore name, which
      // updateScheduledKey maps back. Example: an entry with Name SSLKeyRemoteConnector and time t
      // schedules a task keyed by this module and SSLKeyStoreRemoteConnector.
      if (SSL_KEY_REMOTE_CONNECTOR.equals(propertyName)) {
        propertyName = SSL_KEYSTORE_REMOTE_CONNECTOR;
      }
      //check if exists
      UpdateTaskData updateTaskData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().
              getKeyManagerUpdateTaskData(UpdateTaskData.buildKey(partnerMgmtModuleName, propertyName));

      // An existing task for the same property is cancelled and dropped, and the list entry with
      // that Name is replaced; otherwise the entry is appended. A new task is stored and scheduled
      // in both cases.
      if (updateTaskData != null) {
        //cancel and remove the stored task
        ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade().cancel(updateTaskData);
        modelDataFacade.removeKeyManagerUpdateTaskData(updateTaskData.getKey());
        updateProperties(moduleListProperty, mp, mp.get("Name").getStringValue());
      } else {
        Tracer.debug("addUpdateTask: add to update propertyName =  date = " + new Date(time));
        moduleListProperty.addProperty(mp);
      }
      addAndScheduleUpdateKeysTask(partnerMgmtModuleName, propertyName, loginUserName, suParentUserName, time);
    }
    // find all Modules that uses this key and set the values
    PartnerManagementData pmData = PartnerManagementData.buildPartnerManagementData(partnerMgmtModuleName);

    // For partner management modules the links helper gets newPh, which holds only the new
    // entries. Otherwise the merged oldPh is written as the properties of the active or head
    // module.
    if (pmData != null) {
      workflowEngine.getLinksHelper().updateKeyStoreFromKeyManager(pmData, loginUserName, newPh);
    } else {
      //if changes are made in Module props and modified workflow not deployed
      //check if this module is directly in workflow (not through PartnerManagement)
      GlobalModuleData moduleData = workflowEngine.getActiveOrHeadModuleData(partnerMgmtModuleName);
      modelDataFacade.setModulePropertiesForVersion(moduleData, oldPh);
    }
    logsDAO.insertAuditLog("AuditLogKeyManagerAddUpdateKeysTask", partnerMgmtModuleName, System.currentTimeMillis(), true, "", loginUserName, suParentUserName);
  }

    /**
     * The replaced entry is removed and the new one appended, so it moves to the end of the list.
     * When no entry has that Name, the new one is simply appended.
     */
    private void updateProperties(ListProperty listProp, MapProperty mpNew, String propertyName) {
        Tracer.debugf("updateProperties: propertyName = %s", propertyName);
        MapProperty mp = null;
        for (IBISProperty prop : listProp.getListValue()) {
            MapProperty candidate = (MapProperty) prop;
            if (propertyName.equals(candidate.get("Name").getStringValue())) {
                mp = candidate;
                break;
            }
        }
        if (mp != null) {
            listProp.removeProperty(mp);
        }
        listProp.addProperty(mpNew);
    }

    @Override
    public void changeKey(String suParentUserName, String loginUserName, String moduleName, IBISPropertyHandler newPh) throws VelnonexException {
        Tracer.debugf("changeKey: moduleName = %s", moduleName);
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
        // When partner management data can be built for the name, the key is written through the
        // links helper. Otherwise the module's own properties change and a new module version is
        // created. The audit entry is written only if no exception was thrown.
        PartnerManagementData pmData = PartnerManagementData.buildPartnerManagementData(moduleName);
        if (pmData != null) {
            workflowEngine.getLinksHelper().updateKeyStoreFromKeyManager(pmData, loginUserName, newPh);
        } else {
            //if changes are made in Module props and workflow not deployed (directly in workflow)
            changeModuleKey(moduleName, newPh, loginUserName); //add changed comment in moduleData
        }
        logsDAO.insertAuditLog("AuditLogKeyManagerChangeKey", moduleName, System.currentTimeMillis(), true, "", loginUserName, suParentUserName);
    }

    /**
     *
     * @param updateTaskData the <em>UpdateTaskData</em> of the schedule
     * @throws VelnonexException
     */
    @Override
    public void updateScheduledKey(UpdateTaskData updateTaskData) throws VelnonexException {
        Tracer.debugf("updateScheduledKey: updateTaskData = %s", updateTaskData);
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator();
        String partnerMgmtModuleName = updateTaskData.getModuleName();
        String propertyName = updateTaskData.getPropertyName();
        String loginUserName = updateTaskData.getLoginUserName();
        String suParentUserName = updateTaskData.getSuParentUserName();
        
        // The task was stored under the keystore name, but the key is read and written at the
        // SSLKeyRemoteConnector path, so the name is mapped back before the lookup.
        if (SSL_KEYSTORE_REMOTE_CONNECTOR.equals(propertyName)) {
          propertyName = SSL_KEY_REMOTE_CONNECTOR;
        }
        
        ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        try {
            // update keystore in module
            IBISPropertyHandler ph = KeyManagerUtil.getActiveModuleProperties(partnerMgmtModuleName);
            // Only the first TimeUpdateProperties entry whose Name equals the property is applied.
            // Its Value is set as the key at that map path, and when PasswordValue is present it
            // is written at the path named by PasswordName.
            ListProperty listProp = (ListProperty) ph.get("TimeUpdateProperties");

            for (IBISProperty prop : listProp.getListValue()) {
                MapProperty mp = (MapProperty) prop;
                if (!propertyName.equals(mp.get("Name").getStringValue())) {
                    continue;
                }
                IBISProperty key = mp.get("Value");
                IBISProperty password = mp.get("PasswordValue");

                long newTime;
                String[] details;
                PropertyHelper.setPropertyByMapPath(ph, propertyName, key.getValue());
                char[] passwordChars = null;
                try {
                    if (password != null) {
                        PropertyHelper.setPropertyByMapPath(ph, mp.get("PasswordName").getStringValue(), password.getValue());
                        passwordChars = password.getStringValue().toCharArray();
                    }
                } catch (IllegalValueException ex) {
                    Tracer.warn("Invalid entries of key details found !!" + ex.getMessage());
                    Tracer.warn("Clearing invalid entries..");
                } finally {
                    // The entry is removed in the finally block whether or not the password could
                    // be written, so a bad entry is logged and consumed instead of staying in the
                    // list.
                    listProp.removeProperty(mp);
                }
                // Validity and certificate details are recomputed from the new key value with the
                // password, if any, and the existing entry is updated in place. Only a two-element
                // details array fills the certificate fields.
                details = KeyManagerUtil.getCertificateDetails(key, passwordChars);
                newTime = KeyManagerUtil.getValidity(key, passwordChars);
                if (details.length == 2) {
                    logsDAO.updateKeyManager(partnerMgmtModuleName, propertyName, newTime, details[0], details[1]);
                } else {
                    logsDAO.updateKeyManager(partnerMgmtModuleName, propertyName, newTime, "", "");
                }
                break;
            }
            // An emptied list is dropped before the properties are written back, as in
            // deleteUpdateTask.
            if (listProp.isEmpty()) {
                ph.removeProperty("TimeUpdateProperties");
            }
            PartnerManagementData pmData = PartnerManagementData.buildPartnerManagementData(partnerMgmtModuleName);
            updateKeyStoreForModule(partnerMgmtModuleName, loginUserName, modelDataFacade, ph, pmData);
            logsDAO.insertAuditLog("AuditLogKeyManagerRunUpdateKeysTask", partnerMgmtModuleName, System.currentTimeMillis(), true, "", loginUserName, suParentUserName);
        } finally {
            //remove temporary task
            ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().removeKeyManagerUpdateTaskData(updateTaskData.getKey());
        }

    }

    /**
     * Partner management modules get the properties through the links helper. All other modules
     * have them written directly as the stored properties of their active or head module data.
     */
    private void updateKeyStoreForModule(String partnerMgmtModuleName, String loginUserName, ModelDataFacade modelDataFacade, IBISPropertyHandler ph, PartnerManagementData pmData) {
        if (pmData != null) {
            workflowEngine.getLinksHelper().updateKeyStoreFromKeyManager(pmData, loginUserName, ph);
        } else {
            // otherwise module within workflow not deployed
            //update Module directly in model data facade
            GlobalModuleData moduleData = workflowEngine
                    .getActiveOrHeadModuleData(partnerMgmtModuleName);
            modelDataFacade.setModulePropertiesForVersion(moduleData, ph);
        }
    }

    private void changeModuleKey(String moduleName, IBISPropertyHandler propertyHandler, String loginUserName) throws VelnonexException {
        Tracer.debugf("changeModuleKey: newPh = %s", propertyHandler);
        // The module is loaded through the registry's workflow engine, and its stored properties
        // are the base onto which the new key properties are laid.
        GlobalModuleData moduleData = ServerComponentRegistry.getInstance().getWorkflowEngine().getModuleData(moduleName);
        ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
        IBISPropertyHandler oldPh = modelDataFacade.getModulePropertiesForVersion(moduleData);
        //handle special cases, update remote connecor keyStore here
        if (oldPh.getBoolProperty("RemoteConnector", false)) {
            // For a remote connector, the keystore update runs on the old properties before the
            // new ones are merged over them.
            new IBISRemoteConnector().updateKeyStore(oldPh);
        }
        oldPh.setProperties(propertyHandler);
        // The merged properties become a new module version first. The module is then looked up in
        // the active workflow, falling back to any workflow, and updateModule rebuilds its entries
        // and tasks. A module found in neither is only warned about, after the version has already
        // been written.
        createNewModuleVersion(moduleName, moduleData, oldPh, loginUserName);
        // find all Modules that uses this key and set the values
        Pair<WorkflowModuleData, WorkflowData> moduleAndWorkflow =
                workflowEngine.getModuleAndWorkflowFromActiveWorkflow(moduleName);
        if (moduleAndWorkflow == null) {
            moduleAndWorkflow = workflowEngine.getModuleAndWorkflowFromWorkflow(moduleName);
        }
        if (moduleAndWorkflow == null) {
            Tracer.warn("changeModuleKey: module " + moduleName + " not found");
            return;
        }
        updateModule(moduleAndWorkflow.getRight(), moduleAndWorkflow.getLeft());
        Tracer.debugf("changeModuleKey: properties update was OK for module = %s and module version = %s",
                moduleName, moduleAndWorkflow.getLeft().getVersion());
    }

  /**
   * Order: next version number, properties for it, module data, then history. Head properties are
   * overwritten only when the new version is the last one in the history. Any failure is wrapped
   * in an VelnonexException with key KeyManagerException.
   */
  private void createNewModuleVersion(String moduleName, GlobalModuleData moduleData, IBISPropertyHandler oldPh, String loginUserName) throws VelnonexException {
    Tracer.info("Creating new module version for key change");
    // The comment key is set on the module data itself, so the history entry below reads it back
    // through getCheckinComment.
    moduleData.setCheckinComment("KeyManagerKeyChangedComment");

    try {
      // add new module version
      ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
      Tracer.debugf("createNewModuleVersion: moduleName = %s, props = %s", moduleName, oldPh);
      String newVersion = modelDataFacade.getNextModuleVersion(moduleData.getModuleNameObject());
      modelDataFacade.setModulePropertiesForVersion(moduleData.getModuleNameObject(), oldPh, newVersion);
      modelDataFacade.setModuleDataForVersion(new ModuleVersionData(moduleData, newVersion));
      VersionHistory versionHistory = modelDataFacade.getModuleVersionHistory(moduleData.getModuleNameObject(), false);
      if (versionHistory == null) {
        versionHistory = new VersionHistory();
      }
      // The history entry records the checkin comment set above, the login user, the current time
      // formatted by TimestampValidatorUtil and the module's user comment; a module without
      // history starts a fresh one holding only this version.
      versionHistory.addVersion(new Version(newVersion, moduleData.getCheckinComment(), loginUserName,
              TimestampValidatorUtil.getDateFormatted(new Date()), moduleData.getUserComment()));
      modelDataFacade.setModuleVersionHistory(moduleData.getModuleNameObject(), versionHistory);
      if (versionHistory.getLastVersion().equalsIgnoreCase(newVersion)) {
        modelDataFacade.setModulePropertiesForVersion(moduleData, oldPh);
        Tracer.debug("Updated keyManager changes in head version of module : " + moduleName);
      }
    } catch (Exception exception) {
      Tracer.error("Exception while creating new module version for " + moduleName);
      throw new VelnonexException("KeyManagerException", exception);
    }
  }

}
