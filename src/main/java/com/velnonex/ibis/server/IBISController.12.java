package com.velnonex.ibis.server;

import com.google.gson.Gson;
import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentUtils;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.PermissionSystemInterface;
import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.external.systems.PortletArchiveDescription;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.plugins.bsias4.I_IBIS_Security_PluginInterface;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnector;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.plugins.inubitis.ISConnector;
import com.velnonex.ibis.plugins.jca.generator.model.JCATemplateModel;
import com.velnonex.ibis.plugins.reflection.generator.model.ReflectionTemplateModel;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.sap.SapConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.vr.execution.rulequery.RuleQueryServerSide;
import com.velnonex.ibis.portal.PermissionSystemFactory;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.portal.PortletDeployment;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.portal.bpc.PortalBPC;
import com.velnonex.ibis.portal.bpc.pojo.BPCAPIKeyPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCDeployedInstancesPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCIdentityProviderPOJO;
import com.velnonex.ibis.portal.bpc.service.BPCBackendConnectionPOJO;
import com.velnonex.ibis.processUser.LdapConfigurationVerifier;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.cluster.ClusterService;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.compare.CompareDiagramHelper;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleNameWithVersion;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowNameWithVersion;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.diagrams.organigram.OrganigramConverter;
import com.velnonex.ibis.server.globalsearch.GlobalSearchHelper;
import com.velnonex.ibis.server.globalsearch.RepositorySearchForNamespace;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.messages.ISMessageHandler;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.rules.TaskDelegation;
import com.velnonex.ibis.server.unittest.TWFUnitTestExecutionConfiguration;
import com.velnonex.ibis.server.unittest.TWFUnitTestExecutor;
import com.velnonex.ibis.server.user.LDAPHandler;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.PortalAccessServerHelper;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.server.utils.SchemaPool;
import com.velnonex.ibis.server.utils.multilanguage.ReportLabelImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.WorkflowLabelImportHandler;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.export.TaskTextExportHandler;
import com.velnonex.ibis.server.utils.multilanguage.tasktexts.importer.TaskTextImportHandler;
import com.velnonex.ibis.server.versioning.RevisionUtil;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModelDataImporter;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.NameChecker;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.server.workflow.WorkflowUpdater;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.keymanager.KeyManagerUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Central controller for IBIS.
 */
public class IBISController implements Serializable
{

  private String shared = "shared";
  /** unique (private) tracer object for this class. */
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);
  
  public static String myServerBuildBranch = null;

  /** server component registry reference */
  private ServerComponentRegistry registry;

  private RequestDispatcher requestDispatcher;




  /**
   * Generic method for getting values from the server.
   * 
   * @param sUParentUserName
   * @param userName
   * @param objectName
   *          unique object identifier
   * @param objectType
   *          a type definition for objectName
   * @throws VelnonexException
   */
  public String getObject(String sUParentUserName, String userName, String objectName, String objectType)
      throws VelnonexException
  {
    if (Tracer.isDebugEnabled())
    {
      // the master password is passed as object name and must not be logged
      String loggedObjectName = "validateMasterPassword".equals(objectType) ? "***" : objectName;
      Tracer.debug("getObject(user=" + userName + ", objectName=" + loggedObjectName + ", objectType=" + objectType + ")");
    }
    String returnString = null;

    ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectName);

    ModelChangeContext context = new ModelChangeContext(userName, clientUID);

    final String objectNameWithoutClientUID = ClientUID.removeToolsetClientUID(objectName);
    final String switchUserGroup = extractAndCheckSwitchUserGroup(userName, objectName);
    
    try
    {
      //Definition of all methods for the WatchDog  
      if (userName.equals("watchdog"))
      {
        Tracer.debug("modifyObject: watchdog");
        if (objectName.isEmpty() && objectType.isEmpty())
        {
          Tracer.debug("getObject: we are on watched iS, call from master to testConnection, return emptyString");
          return "";
        } else if (!objectName.isEmpty())
        {
          Tracer.debug("getObject: we are on master iS, call from WatchDogController.Ping from watched iS url = "
              + objectName
              + ", licenseInformation = "
              + objectType);
          return registry.getConnectionController().updateRemoteConnector(objectName, objectType);
        } else
        {
          Tracer
              .debug("getObject: we are on watched iS, call from master iS to configure watchDog: removeRemoteConnector or modifyConnection or addRemoteServer or uploadToServer, propertyHandler = "
                  + objectType);
          return registry.getConnectionController().configureWatchDog(objectType);
        }
      } else if (objectType.equals("testRemoteLoginWithVersion"))
      {
        String[] tokens = StringUtil.tokenize(objectName, "@@@");
        String url = tokens[0];
        String user = tokens[1];
        String password = PropertyHelper.decipherPassword(tokens[2]);

        // test login and version
        try
        {
          getInstance().getWorkflowEngine().getHelper2().testLoginOnRemoteSystem(url, user, password);
        } catch (VelnonexException ibisEx)
        {
          // check whether the failure is only a version mismatch
          getInstance().getWorkflowEngine().getHelper2().checkVersionIgnorePatchLevel(ibisEx, url);
        }

        returnString = "";
      } else if (objectType.equals("getRemoteUserGroups"))
      {
        String[] tokens = StringUtil.tokenize(objectName, "@@@");
        String url = tokens[0];
        String user = tokens[1];
        String password = PropertyHelper.decipherPassword(tokens[2]);

        returnString = getInstance().getWorkflowEngine().getHelper2().getRemoteUserGroups(url, user, password);
      } else if (objectType.equals("getRemoteUserGroupsRequest"))
      {
        returnString = getInstance().getWorkflowEngine().getHelper2().getRemoteUserGroupsRequest(objectName);
      } else if ( objectType.startsWith("ISMessage") )
      {
        IBISWorkspaceHandler wsh = null;
        try
        {
          wsh = registry.getRepositoryHandler().loginIBIS(userName, sUParentUserName, clientUID);
          ISMessageHandler isMessageHandler = new ISMessageHandler(wsh);

          if ( "ISMessageUser".equals(objectType) )
          {  //single message
            ISMessage msg = isMessageHandler.getMessage(userName, objectName);

            return PropertyHelper.toDocumentString(msg.toMapProperty(false));
          }
          else if ( "ISMessagesUser".equals(objectType) )
          { //index
            ListProperty listProp = new ListProperty("Messages");
            List<ISMessage> list = isMessageHandler.getMessageIndex(userName);
            for ( ISMessage msg: list )
            {
              listProp.addProperty(msg.toMapProperty(true));
            }
            return PropertyHelper.toDocumentString(listProp);
          }
          else if ( "ISMessageStatsUser".equals(objectType) )
          { 
            //statistics
            int unread = 0, count = 0;
            
            List<ISMessage>  list = isMessageHandler.getMessageIndex(userName);
            for ( ISMessage msg: list )
            {
              if ( ! "fetched".equals(msg.getStatus()) )
              {
                unread++;
              }
              count++;
            }
            return "<Statistics><Count>" + count + "</Count><Unread>" + unread + "</Unread></Statistics>";
          }
        }
        finally
        {
          if ( null != wsh )
          {
            wsh.logoff();
          }
        }
      } else if ("getUser".equals(objectType))
      {
        return IBISUserEngine.getInstance().getUserWithCheck(objectName).toXMLString();
      } else if ("getUserOrUserGroup".equals(objectType))
      {
        IBISUserEntity entity = IBISUserEngine.getInstance().getUserOrUserGroup(objectName);
        if (entity != null)
        {
          return entity.toXMLString();
        } else
        {
          return "";
        }
      } else if ("getUserOrUserGroupWithCheck".equals(objectType))
      {
        IBISUserEntity entity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(objectName);
        return entity.toXMLString();
      } else if ("checkIfUsersExists".equals(objectType))
      {
        try
        {
          IBISUserEntity ibisUserEntity = IBISUserEngine.getInstance().getUserWithCheck(objectName);
          return String.valueOf(!ibisUserEntity.isGroup());
        } catch (VelnonexException exception)
        {
          return String.valueOf(Boolean.FALSE);
        }
      } else if ("taglist".equals(objectType))
      {
        return getInstance().getTaggingEngine().getUserTagsDocumentXMLString(objectName);
      } else if (objectType.startsWith("workflowsByTag@@@"))
      {
        String tagName = StringUtils.substringAfter(objectType, "@@@");
        IBISWorkflowEngine we = getInstance().getWorkflowEngine();
        Vector<WorkflowData> wfs = we.getWorkflowsForUserOrUserGroup(objectName);

        final ArrayList<String> workflowNames = new ArrayList<String>();

        // 1) fetch all workflows for given user (from ibis and repo)
        // 2) filter by given tag
        // 3) return list of filtered workflow names
        
        for (int i = 0; i < wfs.size(); i++)
        {
          WorkflowData workflowData = wfs.elementAt(i);
          workflowData = we.getWorkflowDataForTag(workflowData.getWorkflowName(),
              tagName, false);
          if (workflowData != null  && !workflowNames.contains(workflowData.getWorkflowName()))
          {
            workflowNames.add(workflowData.getWorkflowName());
          }
        }
        return StringUtil.implode(",", workflowNames);
      } else if (objectType.startsWith("convertOrganigramToHierarchicalForm@@@"))
      {
        int index = objectType.indexOf("@@@");
        String organigramName = objectType.substring(index + 3, objectType.length());
        ByteArrayInputStream bais = new ByteArrayInputStream(objectName.getBytes(ServerConfiguration
            .getServerEncoding()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OrganigramConverter.convertOrganigramToHierarchicalForm(organigramName, bais, baos);
        return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
      } else if (objectType.equalsIgnoreCase("get_server_system_info"))
      {

        final Runtime runtime = Runtime.getRuntime();
        final Locale defLoc = Locale.getDefault();

        returnString = "<?xml version=\"1.0\" encoding=\"" + ServerConfiguration.getServerEncoding() + "\"?><SystemInfo><Time currentTimeMillis=\""
            + System.currentTimeMillis()
            + "\" startTimeMillis=\""
            + IBISUtilsHandler.startupTimestamp
            + "\" timeZoneId=\""
            + Calendar.getInstance().getTimeZone().getID()
            + "\" language=\""
            + defLoc.getLanguage()
            + "\" country=\""
            + defLoc.getCountry()
            + "\" variant=\""
            + defLoc.getVariant()
            + "\" /><Memory free=\""
            + runtime.freeMemory()
            + "\" max=\""
            + runtime.maxMemory()
            + "\" total=\""
            + runtime.totalMemory()
            + "\"/></SystemInfo>";
      } else if (objectType.equalsIgnoreCase("Edit_Module"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        returnString = registry.getModelChangeFacade().lockModule(sUParentUserName, context, objectName);
      } else if (objectType.equalsIgnoreCase("Edit_Workflow"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        returnString = registry.getModelChangeFacade().lockWorkflow(sUParentUserName, context, objectName);
      } else if (objectType.equalsIgnoreCase("MODULE_PROPERTIES_FOR_SC_LOGIN"))
      {
        String moduleNameAsString = getInstance().getWorkflowEngine().getSystemUserToModuleMap()
            .getModuleForSystemUser(objectName);

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("getObject for MODULE_PROPERTIES_FOR_SC_LOGIN: moduleName=" + moduleNameAsString);
        }

        ModuleName moduleName = new ModuleName(NameChecker.check(moduleNameAsString));
        // get module property string for system connector login
        String modulePropertiesString = getUnencryptedModulePropertyString(moduleName);
        returnString = (modulePropertiesString != null) ? modulePropertiesString : "";
      } else if (objectType.equals("user_format"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String moduleNameWithOptionalVersion = removeXMLSuffixFromModulePropertiesObjectName(objectName);
        returnString = getModulePropertiesFromCache(context, moduleNameWithOptionalVersion, userName);
      } else if (objectType.contains("user_format_group_"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        int index = objectType.indexOf("_group_");
        String userGroupName = objectType.substring(index + 7, objectType.length());
        String moduleNameWithOptionalVersion = removeXMLSuffixFromModulePropertiesObjectName(objectName);
        returnString = getModulePropertiesFromCache(context, moduleNameWithOptionalVersion, userGroupName);
      } else if ("refreshRepo".equals(objectType))
      {
        returnString = RepositoryUtils.syncRepositoryFolder(objectName);
      } else if (objectType.equals("module_user_version") || objectType.contains("module_user_version_group_"))
      {
        ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(objectNameWithoutClientUID);
        VersionHistory versionHistory = IBISCore.getAACModelDataFacade().getModuleVersionHistory(
            moduleNameWithVersion.getModuleNameObject(), false);

        if (versionHistory == null)
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionHistory not found, return empty string");
          }
          returnString = "";
        } else
        {
          returnString = versionHistory.saveToString();
        }
      } else if (objectType.equals("workflow_user_version") || objectType.contains("workflow_user_version_group_"))
      {
        WorkflowNameWithVersion workflowName = new WorkflowNameWithVersion(objectNameWithoutClientUID);

        VersionHistory versionHistory = IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(
            workflowName.getWorkflowNameObject());

        if (versionHistory != null)
        {
          returnString = versionHistory.saveToString();
        } else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionHistory not found, return empty string");
          }
          returnString = "";
        }
      } else if (objectType.equals("module_user_version_data") || objectType.contains("module_user_version_data_group_"))
      {

        ModuleNameWithVersion moduleNameWithVersion = new ModuleNameWithVersion(objectNameWithoutClientUID);

        ModuleVersionData versionData = IBISCore.getAACModelDataFacade().getModuleVersionData(
            moduleNameWithVersion.getModuleNameObject(),
            moduleNameWithVersion.getVersion(), true);

        if (versionData != null)
        {
          returnString = versionData.saveToString();
        } else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionData not found, return empty string");
          }
          returnString = "";
        }
      } else if (objectType.equals("workflow_user_version_data") || objectType.contains("workflow_user_version_data_group_"))
      {
        WorkflowNameWithVersion workflowNameWithVersion = new WorkflowNameWithVersion(objectNameWithoutClientUID);
        WorkflowName workflowName = new WorkflowName(NameChecker.check(workflowNameWithVersion.getWorkflowName()));

        WorkflowVersionData versionData = IBISCore.getAACModelDataFacade()
            .getWorkflowVersionData(workflowName, workflowNameWithVersion.getVersion());

        if (versionData != null)
        {
          if (null != versionData.getWorkflowData() && null != versionData.getWorkflowData().getModuleList())
          {
            for (WorkflowModuleData moduleData : versionData.getWorkflowData().getModuleList())
            {
              if (moduleData.isOriginalNameSet())
              {
                moduleData.setOriginalModuleName(moduleData.getWorkflowModuleOriginalName());
                moduleData.setOriginalNameSet(false);
              }
            }
          }
          returnString = versionData.saveToString();
        } else
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer.debug("versionData not found, return empty string");
          }
          returnString = "";
        }
      }else if (objectType.contains("workflow_user_taggedversion_data") || objectType.contains("workflow_user_taggedversion_data_group_"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String workflowAndTagName = objectName;
        int indexVersionSeparator = workflowAndTagName.indexOf(".@@@.");
        if(indexVersionSeparator == -1)
          throw new IllegalArgumentException("workflowAndTagName does not contain separator: " + workflowAndTagName);

        String workflowName = workflowAndTagName.substring(0, indexVersionSeparator);
        String tagName = workflowAndTagName.substring(indexVersionSeparator + ".@@@.".length(), workflowAndTagName.length());
        WorkflowName diagramName = new WorkflowName(NameChecker.check( workflowName ));

        String workflowVersion = IBISCore.getAACModelDataFacade().getWorkflowVersionForTag(diagramName, tagName, true);

        WorkflowData workflowData = getWorkflowEngine().getVersionEngine().getWorkflowDataForVersionAndTag(diagramName, workflowVersion, tagName);
        if (workflowData == null)
          Tracer.warn("getWorkflowAndModuleDataForTag: workflowData == null");

        Hashtable<String, WorkflowData> wfs = new Hashtable<String, WorkflowData>();
        if (workflowData != null)
          wfs.put(workflowName.toLowerCase(), workflowData);

        returnString = StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(wfs, getWorkflowEngine().getWorkflowGroups()));
      }else if (objectType.indexOf("@@@@@@") == 0)
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String localUser = objectType.substring("@@@@@@".length());
        String moduleNameWithOptionalVersion = removeXMLSuffixFromModulePropertiesObjectName(objectName);
        returnString = getModulePropertiesFromCache(context, moduleNameWithOptionalVersion, localUser);
      } else if (objectType.equals("getQueuedProcessingSize"))
      {
        int poolsSize = getSchedulerInstance().getPoolSize();

        int processingSize = IBISTransactionManager.getInstance().getRunningSize();

        int sum = poolsSize + processingSize;

        returnString = poolsSize + " " + processingSize + " " + sum;
      } else if (objectType.startsWith("getErrorsWaitingSize"))
      {
        long startTime = extractNumberParameter(objectType, "getErrorsWaitingSize");

        long errorsSize = getLoggerInstance().logsDAO.getErrorsCount(objectName, startTime);

        long waitsSize = (int) getLoggerInstance().logsDAO.getWaitsCount(objectName, startTime);

        returnString = errorsSize + " " + waitsSize;
      } else if (objectType.equals("check_module_deactivation"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        String workflowName = objectName.substring(0, objectName.indexOf("@@@"));
        String moduleName = objectName.substring(objectName.indexOf("@@@") + 3);
        return checkModuleDeactivation(workflowName, moduleName);
        
      } else if (objectType.equalsIgnoreCase("tasklist"))
      {
        return registry.getTaskGenerator().getTaskList(userName);
      } else if (objectType.equalsIgnoreCase("portaltasklist"))
      {
        String tenant = null;
        return registry.getTaskGenerator().getPortalTaskList(objectName, tenant);
      } else if (objectType.equalsIgnoreCase("portaltesttasklist"))
      {
        String tenant = null;
        return registry.getTaskGenerator().getPortalTestTaskList(objectName, tenant);
      } else if (objectType.equalsIgnoreCase("portalrolelist"))
      {
        IBISUserEngine userEngine = IBISUserEngine.getInstance();
        String tenant = userEngine.getTenant(userName, switchUserGroup);
        return registry.getTaskGenerator().getPortalRoleList(tenant);
      } else if (objectType.equalsIgnoreCase("portalhasPermission"))
      {
        return registry.getTaskGenerator().hasPortalPermission(objectName);
      } else if (objectType.equalsIgnoreCase("portaluserlist"))
      {
        return PortalAccessServerHelper.getPortalUserList();
      } else if (objectType.startsWith("createPortalRole"))
      {
        String role = "";
        String updatedRoles = "";
        String[] tokens = StringUtil.tokenize(objectType, "@@@");
        role = tokens[1];
        updatedRoles = tokens[2];
        return PortalAccessServerHelper.createPortalRole(role, updatedRoles);
      } else if (objectType.startsWith("assignPortalRoleToUsers"))
      {
        String role = "";
        String[] tokens = StringUtil.tokenize(objectType, "@@@");
        role = tokens[1];

        List<String> users = new ArrayList<String>();
        users.addAll(Arrays.asList(tokens).subList(2, tokens.length));

        PortalAccessServerHelper.assignPortalRoleToUsers(role, users);
        return "";
      } else if (objectType.startsWith("ClearSchemaPoolAction"))
      {
        SchemaPool.getInstance().reset();
        return "";
      } else if (objectType.startsWith("ClearStaleDataAction"))
      {

        long milliseconds = Long.parseLong(objectType.substring(objectType.lastIndexOf("@") + 1));
        QueueManager.deleteStaleData(milliseconds);
      } else if (objectType.startsWith("ClearCrlCacheAction"))
      {
        performClearCrlCacheAction();
      } else if (objectType.startsWith("RefreshCertificateCacheAction"))
      {
        performRefreshCertificateCacheActionInBsiAs4();

        performRefreshCertificateCacheActionInVelnonex();
      } else if (objectType.startsWith("delegateTargets"))
      {
        String[] tokens = StringUtil.tokenize(objectType, "@@@");
        String tenant = null;
        return XmlUtil.serialize(new TaskDelegation().getAllowedDelegateTargetUnits(null,
            tokens[1],
            objectName,
            tenant));
      } else if (objectType.equals("delegateToAll"))
      {
        Element request = XmlUtil.parseTextAsElement(objectName);
        String tenant = null;
        Integer result = new TaskDelegation()
            .delegateToAll(
                null,
                request.attributeValue("user"),
                request.attributeValue("unit"),
                request.attributeValue("type"),
                request.attributeValue("form"),
                tenant);
        return result.toString();
      } else if ("getGlobalVariable".equals(objectType))
      {
        return getGlobalVariablesAsXMLString();
      } else if (objectType.equals("getModule"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        GlobalModuleData modData = getInstance().getWorkflowEngine().getModuleData(objectName);
        if (modData != null)
        {
          IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
          return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections
              .singleton(modData)));
        } else
        {
          return "";
        }
      } else if (objectType.equals("getWorkflow"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);

        WorkflowData wfData = getInstance().getWorkflowEngine().getWorkflowData(objectName);
        if (wfData != null)
        {
          Hashtable<String, WorkflowData>  wfs = new Hashtable<String, WorkflowData>();
          wfs.put(objectName.toLowerCase(), wfData);
          return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(wfs,
              getWorkflowEngine().getWorkflowGroups()));
        } else
        {
          return "";
        }
      } else if (objectType.startsWith("getModuleForUser"))
      {
        String tagNameFromObjectType = objectType.indexOf("@TagName:")>0 ? objectType.substring(objectType.indexOf("@TagName:")+9) : null;
        return getModuleXMLStringForUser(userName,
            objectName,
            tagNameFromObjectType);
      } else if (objectType.startsWith("getWorkflowForUser"))
      {
        String tagNameFromObjectType = objectType.indexOf("@TagName:")>0 ? objectType.substring(objectType.indexOf("@TagName:")+9) : null;
        return getWorkflowXMLStringForUser(userName, objectName, tagNameFromObjectType);
      } else if (objectType.startsWith("last_import_object"))
      {
        return ModelDataImporter.getLastImportUser(userName);
      } else if (objectType.startsWith("last_moved_modules_for_publish"))
      {
        return WorkflowUpdater.getLastMovedModulesForPublish(ClientUID.removeToolsetClientUID(objectName));
      } else if (objectType.equals("systemLog") || objectType.equals("queueLog") || objectType.equals("auditLog")
          || objectType.startsWith("alltables") || objectType.equals("connectionLog")
          || objectType.equals("schedulerLog")
          || objectType.equals("keyManagerLog")
          || objectType.equals("businessLog")
          || objectType.equals("webserviceManager")
          || objectType.equals("ediUserLog"))

      {

        returnString = getInstance().getLoggerInstance().logsDAO.getLogResponse(objectName, objectType, userName);

      } else if (objectType.equals("systemLogDetails"))
      {

        String[] params = objectName.split("@");
        String processId = params[0];
        String sectionId = params[1];
        String tagName = params[2];
        returnString = getInstance().getLoggerInstance().logsDAO
            .getWorkflowLogDetails(processId, sectionId, tagName);

      } else if (objectType.equals("systemLogErrorMessage"))
      {

        returnString = getInstance().getLoggerInstance().logsDAO.getErrorMessage(objectName);
      } else if (objectType.equals("inputOutputMessageDetails"))
      {
        returnString = getInstance().getWorkflowEngine().getInputOutputMessageDetails(objectName);
      }

      else if (objectType.equals("CheckIfWorkflowExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        boolean workflowExists = getInstance().getWorkflowEngine().getWorkflowData(objectName) != null;
        returnString = Boolean.toString(workflowExists);
      } else if (objectType.equals("CheckIfWorkflowModuleExistsIS"))
      {
        ISConnector connector = new ISConnector();
        connector.validateWorkflowModule(new IBISPluginPropertyHandler(new StringReader(objectName)));
      } else if (objectType.equals("GetUserWhereWorkflowExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        WorkflowData tmpWFData = getInstance().getWorkflowEngine().getWorkflowData(objectName);
        if (tmpWFData != null)
        {
          returnString = tmpWFData.getUser();
        } else
        {
          returnString = "";
        }
      } else if (objectType.equals("GetUserWhereModuleExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        GlobalModuleData tmpModuleData = getInstance().getWorkflowEngine().getModuleData(objectName);
        if (tmpModuleData != null)
        {
          returnString = tmpModuleData.getUser();
        } else
        {
          returnString = "";
        }
      } else if (objectType.equals("CheckIfVariableExists"))
      {
        objectName = ClientUID.removeToolsetClientUID(objectName);
        WorkflowData tmpWFData = getInstance().getWorkflowEngine().getWorkflowDataForVariable(objectName);
        if (tmpWFData != null)
        {
          returnString = tmpWFData.getWorkflowNameObject().getName();
        } else
        {
          returnString = "";
        }
      } else if (objectType.equals("test_server_connection"))
      {
        returnString = "";
      } else if (objectType.equals("getConnection"))
      {
        returnString = registry.getConnectionController().getConnectionData(objectName);
      } else if (objectType.equals("chart_data"))
      {
        IBISChartHandler ch = new IBISChartHandler();
        ReportData data = ch.retrieveDBResult(objectName);
        if (data == null)
        {
          return "";
        }

        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
        xmlWriter.write(data.asXMLDocument());
        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();

      } else if (objectType.equals("getPortalCapabilities"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          final PortalCapabilities caps = portalInterface.getPortalCapabilities();
          return PortalUtil.xmlifyPortalCapabilities(caps);
        } else
        {
          return "";
        }

      } else if (objectType.equals("getBPCModuleDetails"))
      {
        return new PortalBPC().getBPCModuleDetails();
      } else if (objectType.equals("deployBPCJarsAndWars"))
      {
        PortalBPC pBpc = new PortalBPC();
        final Set<String> jarsAndWarsToDeploy = new HashSet<String>();
        if (objectName != null && !objectName.isEmpty())
        {
          String modulesToDeploy[] = objectName.split("::");
          for (String moduleToDeploy : modulesToDeploy)
          {
            switch (moduleToDeploy)
            {
            case "documentation":
              jarsAndWarsToDeploy.add("bpc-fe-documentation.war");
              jarsAndWarsToDeploy.add("bpc-be-documentation.jar");
              break;

            case "interaction":
              jarsAndWarsToDeploy.add("bpc-fe-interaction.war");
              jarsAndWarsToDeploy.add("bpc-be-interaction.jar");
              break;

            case "inubitwebapp":
              jarsAndWarsToDeploy.add("bpc-fe-inubitwebapp.war");
              jarsAndWarsToDeploy.add("bpc-be-inubitwebapp.jar");
              break;

            default:
              break;
            }
          }
        pBpc.deployBPCJarAndWar(clientUID.getUID(), userName, jarsAndWarsToDeploy);
        }
        return "";
      } else if (objectType.equals("BPCBackendTestConnection"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          try
          {

            portalInterface.testPortalAccessConnection();

          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("BPCVelnonexURLUpdateAndEnableIntegration"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            ((PortalBPC) portalInterface).enableVelnonexBPCIntegration();
            
            ((PortalBPC) portalInterface).updateVelnonexURLInBPC(objectName);
          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("updateBPCIdentityProviderSetting"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            ((PortalBPC) portalInterface).updateBPCIdentityProvider(objectName);
          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("BPCModuleInstanceDelete"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            String[] moduleInstanceStrArray = objectName.split("@@@@####");
            if ("interaction".equalsIgnoreCase(moduleInstanceStrArray[1].trim()))
            {
              ((PortalBPC) portalInterface).deleteProcessInteractionModuleInstance(moduleInstanceStrArray[0].trim());
            }else if ("documentation".equalsIgnoreCase(moduleInstanceStrArray[1].trim()))
            {
              ((PortalBPC) portalInterface).deleteDocumentationModuleInstance(moduleInstanceStrArray[0].trim());
            }
            else if ("inubitwebapp".equalsIgnoreCase(moduleInstanceStrArray[1].trim()))
            {
              ((PortalBPC) portalInterface)
                  .deleteBPCWebAppModuleInstance(moduleInstanceStrArray[0].trim());
            } else
            {
              Tracer.error("Invalid bpc module instance type when deleting:"
                  + Arrays.toString(moduleInstanceStrArray));
            }
          } catch ( VelnonexExternalException e )
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("RedeployBPCModuleInstance"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            String moduleInstanceStrArray[] = objectName.split("@@@@####");
            if ("documentation".equalsIgnoreCase(moduleInstanceStrArray[0].trim()))
            {
              ((PortalBPC) portalInterface)
                  .redeployDocumentationModuleInstance(moduleInstanceStrArray[1].trim(),
                      moduleInstanceStrArray[2].trim(), moduleInstanceStrArray[3].trim());
            } else if ("inubitwebapp".equalsIgnoreCase(moduleInstanceStrArray[0].trim()))
            {
              final PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();
              ((PortalBPC) portalInterface)
                  .redeployWebApplicationModuleInstance(moduleInstanceStrArray[1].trim(),moduleInstanceStrArray[2].trim(),
                      moduleInstanceStrArray[4].trim(), userName, clientUID.getUID(), newArchive);
            } else if ("interaction".equalsIgnoreCase(moduleInstanceStrArray[0].trim()))
            {
              ((PortalBPC) portalInterface).redeployInteractionModuleInstance(moduleInstanceStrArray[1].trim(),
                  moduleInstanceStrArray[2].trim(), moduleInstanceStrArray[3].trim());
            } else
            {
              Tracer.error("Invalid bpc module instance type when redeploying:"
                  + Arrays.toString(moduleInstanceStrArray));
            }
          } catch ( VelnonexExternalException e )
          {
            throw new VelnonexException(e.getMessage());
          }
        }
        return "";
      } else if (objectType.equals("BPCFetchBackendConnectionId"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
            List<BPCBackendConnectionPOJO> bpcBackendConnectionPOJOS = ((PortalBPC) portalInterface)
                .getPortalBackendConnectionIds(Boolean.valueOf(objectName));
            xmlWriter.write(BPCPortalUtil.buildBackendConnectionList(bpcBackendConnectionPOJOS));
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      }else if (objectType.equals("getIdentityProvidersFromBPC"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOS = ((PortalBPC) portalInterface)
                  .getIdentityProviderListFromBPC();
              xmlWriter.write(BPCPortalUtil.buildIdentityProviderList(bpcIdentityProviderPOJOS));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      }else if (objectType.equals("BPCCreateAPIKeyConnection"))//createNewAPIkeyInPortalBPC
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
              BPCAPIKeyPOJO bpcapiKeyPOJO = ((PortalBPC) portalInterface)
                  .createNewAPIkeyInPortalBPC(objectName);
              BPCPortalUtil.setAPIKeyList(bpcapiKeyPOJO.getId());
              BPCPortalUtil.persistAPIKeyList();
             xmlWriter.write(BPCPortalUtil.buildAPIKey(bpcapiKeyPOJO));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      } else if (objectType.equals("BPCGetAPIKeyConnection"))//getAPIkeyInPortalBPC
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              ((PortalBPC) portalInterface).getBpcPortalServerPOJO().setIsApiRequired(true);
              List<BPCAPIKeyPOJO> bpcapiKeyPOJO = ((PortalBPC) portalInterface)
                  .getAPIkeyInPortalBPC();
              bpcapiKeyPOJO.stream().forEach(c -> BPCPortalUtil.setAPIKeyList(c.getId()));
              BPCPortalUtil.persistAPIKeyList();
              xmlWriter.write(BPCPortalUtil.buildAPIKeyList(bpcapiKeyPOJO));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      }else if (objectType.equals("getIdentityProviderConfigInBPC"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

          if ( portalInterface instanceof PortalBPC )
          {
            try{
              List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOS = ((PortalBPC) portalInterface)
                  .getIdentityProviderFromBPCConfig();
              xmlWriter.write(BPCPortalUtil.buildIdentityProviderList(bpcIdentityProviderPOJOS));
            }catch (VelnonexExternalException e) {
              throw new VelnonexException(e.getMessage());
            }
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return returnString;
        }
      } else if (objectType.equals("deployBPCModules"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        PortletDeployment.selectedBPCModuleInstances = objectName;

        if ( portalInterface instanceof PortalBPC )
        {
          try
          {
            final PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();
            final PortletArchiveDescription[] archDescrs = new PortletArchiveDescription[1];
            archDescrs[0] = newArchive;
            boolean isDeployedWarAndJar = ((PortalBPC) portalInterface).
                deployBPCModules(clientUID.getUID(), userName, archDescrs);
            if(isDeployedWarAndJar)
            {
              return "DEPLOYED_INTERACTION_WAR_JAR";
            }else
            {
              final PortalCapabilities caps = portalInterface.getPortalCapabilities();
              return PortalUtil.xmlifyPortalCapabilities(caps);
            }
          } catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
        } else
          return "";
        
      } else if (objectType.equals("checkConnection"))
      {
        return checkConnection(objectName);
      } else if (objectType.equals("getUploadedInterfaceImpls"))
      {
        org.dom4j.Document xmlRepr = ProcessUserSystemFactory.getInstance().getUploadedImplementationsAsXml();
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
        xmlWriter.write(xmlRepr);
        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();
      } else if (objectType.equals("getUploadedInterfaceConfig"))
      {
        Pattern pInterface = Pattern.compile("^(.*)@@@(.*)@@@(.*)$");
        Matcher m = pInterface.matcher(objectName);
        if (m.matches())
        {
          String ifType = m.group(1);

          if (ifType != null)
          {
            SystemConfiguration sysConf = null;
            if (ifType.equals("ProcessUserPlugin"))
            {
              ProcessUserSystemInterface pusi = ProcessUserSystemFactory.getInstance().newInterface(null);
              sysConf = pusi.getProcessUserSystemConfiguration();
            } else if (ifType.equals("PortalAccessPlugin"))
            {
              PortalAccessInterface pai = PortalFactory.getInstance().newPortal();
              sysConf = pai.getPortalAccessSystemConfiguration();
            } else if (ifType.equals("PermissionServerPlugin"))
            {
              PermissionSystemInterface psi = PermissionSystemFactory.getInstance().newInterface();
              sysConf = psi.getPermissionSystemConfiguration();
            } else
            {
              return null;
            }
            JAXBContext jc = JAXBContext.newInstance(SystemConfiguration.class);
            Marshaller marsh = jc.createMarshaller();
            final StringWriter sw = new StringWriter(1024);
            marsh.marshal(sysConf, sw);
            return sw.toString();
          }
        }
        return null;
      } else if (objectType.equals("getPortalDeployedArchives"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
          try
          {
            Map<String, List<BPCDeployedInstancesPOJO>>  instancesMap = ((PortalBPC) portalInterface).
                getDeployedModuleInstancesFromBPC();
            xmlWriter.write(PortalUtil.buildBPCDeployedModuleInstances(instancesMap));
          }catch (VelnonexExternalException e)
          {
            throw new VelnonexException(e.getMessage());
          }
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return "";
        }
      } else if (objectType.equals("getPortalDeployNewArchiveDescription"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if ( portalInterface instanceof PortalBPC )
        {
          final PortletArchiveDescription newArchive = portalInterface.describeNewDeploymentArchive();

          final PortletArchiveDescription[] archDescrs = new PortletArchiveDescription[1];
          archDescrs[0] = newArchive;

          StringWriter writer = new StringWriter();
          XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
          xmlWriter.write(PortalUtil.buildBPCDocument(archDescrs));
          xmlWriter.flush();
          writer.flush();
          writer.close();
          return writer.toString();
        } else
        {
          return "";
        }
      } else if (objectType.equals("getPortalDeployNewArchiveProgress"))
      {

        String[] commandParams = null;
        String[] archiveNames = null;
        String command = null;
        if (objectName.contains("@@@"))
        {
          String[] params = objectName.split("@@@");
          if (params != null && params.length > 2)
          {
            command = params[0];
            int nrOfParams = Integer.parseInt(params[1]);
            commandParams = new String[nrOfParams];
            System.arraycopy(params, 2, commandParams, 0, 2 + nrOfParams - 2);

            archiveNames = new String[params.length - 2 - nrOfParams];
            for (int i = 2 + nrOfParams; i < params.length; i++)
            {
              archiveNames[i - 2 - nrOfParams] = params[i];
            }

          }

        }

        if (archiveNames == null)
        {
          return "";
        }
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());
        xmlWriter.write(PortalUtil.buildArchiveActionProgressDocument(archiveNames, command, commandParams));
        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();
      } else if (objectType.equals("getRepositoryDeployProgress"))
      {
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, XmlUtil.createPrettyPrintFormatServerEncoding());

        xmlWriter.write(DeploymentUtils.buildDeploymentProgressDocument(Integer.parseInt(objectName)));

        xmlWriter.flush();
        writer.flush();
        writer.close();
        return writer.toString();
      } else if (objectType.equals("resetDeployProgress"))
      {
        DeploymentUtils.updateDeploymentProgress(-1);
        DeploymentUtils.updateDeploymentResult("reset", "reset");
        return "true";
      } else if (objectType.equals("isPortalUserInRole"))
      {
        String[] tokens = StringUtil.tokenize(objectName, "@@@");
        String portalUserName = tokens[0];
        String portalRoleName = tokens[1];
        String ret = "false";
        ProcessUserSystemInterface portalInterface = ProcessUserSystemFactory.getInstance().newInterface(null);
        if (portalInterface != null && portalInterface.isUserInRole(portalUserName, portalRoleName))
        {
          ret = "true";
        }
        return ret;
      } else if (objectType.equals("validateMasterPassword"))
      {
        if(StringUtil.isSet(ServerConfiguration.getStringProperty(ServerConfiguration.ServerMasterPwd)))
        {
          if (objectName.equals(ServerConfiguration.getStringProperty(ServerConfiguration.ServerMasterPwd)))
          {
            return "true";
          } else
          {
            return "false";
          }
        } else
        {
          final String masterPassword = ServerComponentRegistry.getInstance()
              .getDataFacade()
              .getConfigurationDataFacade()
              .getAllProperties()
              .getProperty("ServerMasterPassword");

          if (objectName.equals(masterPassword))
          {
            return "true";
          } else
          {
            return "false";
          }
        }

      } else if (objectType.equals("initialPassword"))
      {
        return ServerComponentRegistry.getInstance()
            .getDataFacade()
            .getConfigurationDataFacade()
            .getAllProperties()
            .getProperty("UserInitialPasswordValue");
      } else if (objectType.equals("getAllPortalRolesForUser"))
      {
        String tenant = null;
        return registry.getTaskGenerator().getPortalRolesForUser(objectName, tenant);
      } else if (objectType.equals("ResetPortalEntityCacheAction"))
      {
        PortalAccessInterface portalInterface = PortalFactory.getInstance().newPortal();
        if (portalInterface != null)
        {
          portalInterface.resetEntityCache();
        }
        return "";
      } else if (objectType.equals("ResetProcessUserSystemEntityCacheAction"))
      {
        ProcessUserSystemInterface processUserInterface = ProcessUserSystemFactory.getInstance()
            .newInterface(null);
        if (processUserInterface != null)
        {
          processUserInterface.resetEntityCache();
        }
        return "";
      } else if (objectType.equals("ProcessUserTestConnection"))
      {
        ProcessUserSystemInterface processUserInterface = ProcessUserSystemFactory.getInstance()
            .newInterface(null);
        if (processUserInterface != null)
        {
          processUserInterface.testProcessUserSystemConnection();
        }
        return "";

      } else if (objectType.equals("getOrganigramSimpleFormat"))
      {
        WorkflowData organigramData = getInstance().getWorkflowEngine().getWorkflowDataByUID(objectName);
        if (organigramData != null)
        {
          TaskDelegation taskDelegation = new TaskDelegation();
          org.dom4j.Document organigramDocument = taskDelegation
              .getOrganigram(organigramData.getUser(), organigramData.getWorkflowName());
          if (organigramDocument != null)
          {
            return organigramDocument.asXML();
          }
        }
        return returnString;
      } else if (objectType.equals("getBPDObjectForTaskFormName"))
      {
        returnString = getInstance().getWorkflowEngine().getBPDObjectForTaskFormName(objectName);
      } else if (objectType.equals("getActiveModuleProperties"))
      {
        returnString = KeyManagerUtil.getActiveModuleProperties(objectName).saveToString();
      } 
      else if (objectType.equals("getHSMSecurityProviders"))
      {
        try
        {
          Optional<I_IBIS_Security_PluginInterface> bsiPluginObjectHolder = ServerComponentRegistry
              .getInstance().getBSIAS4PluginObject();
          if (bsiPluginObjectHolder.isPresent())
          {
            // load Providers from HSM
            returnString = bsiPluginObjectHolder.get().getHSMSecurityProviders();
            return returnString;
          }
          throw new VelnonexException("Loading of providers failed!");          
        } catch (Exception ex)
        {
          throw new VelnonexException("Loading of providers failed!");
        }
      } else if (objectType.equalsIgnoreCase("isUpdateIbisTools"))
      {
        returnString = registry.getConnectionController().isUpdateIbisTools(objectName);
      } else if (objectType.equalsIgnoreCase("getServerBuildBranch"))
      {
        returnString = myServerBuildBranch;
      } else if (objectType.equalsIgnoreCase("sapSearchMessageTypes"))
      {
        returnString = SapConnector.searchMessageTypes(objectName);
      } else if (objectType.equalsIgnoreCase("sapIDocStructure"))
      {
        returnString = SapConnector.getIDocStructure(objectName);
      } else if (objectType.equalsIgnoreCase("sapSearchFunction"))
      {
        returnString = SapConnector.searchFunction(objectName);
      } else if (objectType.equalsIgnoreCase("sapFunctionDetails"))
      {
        returnString = SapConnector.getFunctionDetails(objectName);
      } else if (objectType.equalsIgnoreCase("clearAllSapCaches"))
      {
        new SapConnector().clearAllSapCaches();
      } else if (objectType.equals("reflection_method_list"))
      {
        returnString = ReflectionServerUtil.getServerMethodList(objectName);
      } else if (objectType.equals("reflection_constructor_list"))
      {
        Class<?> clazz = ReflectionServerUtil.getServerClassInstance(objectName);
        returnString = ReflectionServerUtil.getServerConstructorList(clazz);
      } else if (objectType.equals("reflection_static_field_list"))
      {
        Class<?> clazz = ReflectionServerUtil.getServerClassInstance(objectName);
        returnString = ReflectionServerUtil.getServerStaticFields(clazz);

      }
      /*
       * Reflection webservice method names all start with reflection_, they
       * should possibly be renamed to make them more explicit.
       */
      else if (objectType.equals("reflection_class_instance"))
      {
        // only checks that the class can be loaded on the server
        ReflectionServerUtil.getServerClassInstance(objectName);
        returnString = "";
      } else if (objectType.equals("reflection_instance_of"))
      {
        boolean result = ReflectionServerUtil.getServerClassImplementsInterface(objectName);
        returnString = Boolean.toString(result);
      } else if (objectType.equals("reflection_ isprimitiveclass"))
      {
        boolean result = ReflectionServerUtil.getServerIsPrimitiveClass(objectName);
        returnString = Boolean.toString(result);
      } else if (objectType.equals("reflection_isarray"))
      {
        boolean result = ReflectionServerUtil.getServerIsArray(objectName);
        returnString = Boolean.toString(result);
      } else if (objectType.equals("reflection_array_component_type"))
      {
        returnString = ReflectionServerUtil.getServerArrayComponentType(objectName);
      } else if (objectType.equals("jrc_template_model"))
      {
        ReflectionTemplateModel model = new ReflectionTemplateModel(objectName);
        returnString = model.getTemplateDocument().asXML();
      } else if (objectType.equals("jca_template_model"))
      {
        JCATemplateModel model = new JCATemplateModel(objectName);
        returnString = model.getTemplateDocument().asXML();
      } else if (objectType.equals("ldap_user_list"))
      {
        LDAPHandler ldapHandler = null;
        try
        {
          ldapHandler = new LDAPHandler(new IBISPropertyHandler(new StringReader(objectName)).toMapProperty());
          ldapHandler.initializeLdapContext();
          List<String> userDNs = ldapHandler.getUserDNs();
          StringListProperty list = new StringListProperty("UserDNs", userDNs.toArray(new String[0]));
          returnString = PropertyHelper.toDocumentString(list);
        } catch (VelnonexException ex)
        {
          Tracer.error("Error doing LDAP connection test", ex);
          throw new VelnonexException("LDAPConnectionTestFailed", ex);
        } finally
        {
          if (ldapHandler != null)
          {
            ldapHandler.close();
          }
        }
      } else if (objectType.equals("RevisionTagReleaseAction"))
      {
        List<String> tokens = StringUtil.explode("@@@", objectName, true);
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug(tokens);
        }
        String tagUserOrUserGroup = tokens.get(0);
        String tagName = tokens.get(1);
        Revision.TagReleaseState newTagState = Revision.TagReleaseState.valueOf(tokens.get(2));
        String tagComment = tokens.get(3);
        String clientUIDStringForRevision = tokens.get(4);
        RevisionUtil.handleRevisionsProcess(sUParentUserName, userName, objectName, tagUserOrUserGroup, tagName, newTagState, tagComment, ClientUID
            .clientUIDFromObjectNameOrType(clientUIDStringForRevision));
      } else if (objectName != null && objectName.equals("executeUnittest"))
      {
        String repositoryRef = objectType;
        String tagName = null;
        if (objectType.contains("____"))
        {
          String[] objTypeSplit = objectType.split("____");
          repositoryRef = objTypeSplit[0];
          tagName = objTypeSplit[1];
        }
        File unitTestDir = new File(getUnitTestDir(userName));
        TWFUnitTestExecutionConfiguration configuration = new TWFUnitTestExecutionConfiguration();
        configuration.setController(this);
        configuration.setUser(userName);
        configuration.setUnitTestDirectory(unitTestDir);
        configuration.setTestCase(repositoryRef);
        configuration.setTagName(tagName);
        TWFUnitTestExecutor runner = new TWFUnitTestExecutor(configuration);
        runner.execute();

        returnString = runner.getReportAsString();

        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("getObject(): send unit test report:\n[" + returnString + "]");
        }
      } else if (objectType.equals("vr_server_valid"))
      {
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(objectName));
        RuleQueryServerSide ruleQueryServerSide = RuleQueryServerSide.createFromProperties(propertyHandler);

        String status = ruleQueryServerSide.getExecutionServerReachabilityAndAccessibilityStatus();

        Tracer.debug("getObject(): ruleServer says:" + status);
        returnString = status;
      } else if (objectType.equals("PrivilegedWorkflowList"))
      {

        List<String> workflowList = new ArrayList<String>();
        for (WorkflowData workflowData : getWorkflowEngine().getAllActiveOrHeadWorkflows())
        {
          if (workflowData.isPrivileged())
          {
            workflowList.add(workflowData.getWorkflowNameObject().getName());
          }
        }
        if (workflowList.isEmpty())
        {
          returnString = "At the moment there is no privileged workflow on the server.";
        } else
        {
          String txt = "Privileged workflows:\n\n";
          for (String wf : workflowList)
          {
            txt += wf + "\n";
          }
          returnString = txt;
        }
      } else if (objectName.equals("compare_information"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getCompareInformation(objectType);
      } else if (objectName.equals("compare_edi_files"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getEDIComparison(objectType);
      } else if (objectName.equals("compare_single_workflow"))
      {
        CompareDiagramHelper compareHelper = new CompareDiagramHelper();
        return compareHelper.getWorkflowComparisonData(objectType);
      } else if (objectName.equals("compare_module_data"))
      {
        CompareDiagramHelper compareHelper = new CompareDiagramHelper();
        return compareHelper.getModuleComparisonData(objectType);
      } else if (objectName.equals("fetch_user_details"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getUserDetailsFromRemoteSystem(objectType);
      } else if (objectName.equals("compareRepositoryObjects"))
      {
        CompareHelper compareHelper = new CompareHelper();
        return compareHelper.getCompareRepositoryObjects(objectType);
      } else if (objectType.equals("getBlockingQueueSize"))
      {
        return String.valueOf(registry.getLogging().getBlockingQueueLogsSize());
      } else if (objectName.equals("plugin_update"))
      {
        InputStream is = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
            .getLibExtJarInputStream(objectType);

        return DigestUtils.md5Hex(is);
      } else if (objectName.equals("ServerHostName"))
      {
        return InetAddress.getLocalHost().getHostName();
      } else if (objectName.equals("checksum"))
      {
        final String deployDirPath = getIBISRootDirectory() + File.separator + "conf" + File.separator + "deploy";
        if (objectType.equals("ibis_ibis_tools"))
        {

          String ibisChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis.jar"));

          String ibisToolsChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis_tools.jar"));

          Tracer.debug("Server Checksum ibis and ibis_tools -" + ibisChecksum + "@#@" + ibisToolsChecksum);

          return ibisChecksum + "@#@" + ibisToolsChecksum;
        } else if (objectType.equals("ibis_ibis_tools_plugins"))
        {
         
          String ibisChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis.jar"));

          String ibisToolsChecksum = String.valueOf(computeAdler32Checksum(deployDirPath + File.separator + "ibis_tools.jar"));

          StringBuilder finalChecksum = new StringBuilder(ibisChecksum + "@#@" + ibisToolsChecksum);

          String pathname = deployDirPath + File.separator + "plugins";
          String fileNames[] = new java.io.File(pathname).list();

          for (String filename : fileNames)
          {

            String checksum = String.valueOf(computeAdler32Checksum(pathname + File.separator + filename));

            finalChecksum = new StringBuilder(finalChecksum + "@#@" + checksum);

          }
                
          String sharedLibraryPathName = deployDirPath + File.separator + shared;
          String[] sharedFileNames = new File(sharedLibraryPathName).list();
          for (String sharedFileName : sharedFileNames)
          {
            String sharedFilesCheckSum = String.valueOf(computeAdler32Checksum(sharedLibraryPathName + File.separator + sharedFileName));
            finalChecksum = new StringBuilder(finalChecksum + "@#@" + sharedFilesCheckSum);
          }
          return finalChecksum.toString();
        } else
          return "";
      } else if ("getCallableIguasuFlows".equals(objectType))
      {
        try
        {
          IGUASUConnectorModel iguasuConnectorModel = new Gson().fromJson(objectName, IGUASUConnectorModel.class);
          return new IGUASUConnector().getCallableFlowsFromIGUASU(iguasuConnectorModel);
        } catch (Exception ex)
        {
          throw new IGUASUConnectorException(ex.getMessage());
        }
      } else
      {
        if (objectName.equals("deploy_library"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployLibraries(objectType);
        } else if (objectName.equals("deploy_server_config"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployServerConfig(objectType);
        } else if (objectName.startsWith("deploy_license"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployLicense(objectType);
        } else if (objectName.startsWith("deploy_keymanager"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployKeyManager(objectType);
        } else if (objectName.startsWith("deploy_edi"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployEDIRules(objectType);
        } else if (objectName.startsWith("deploy_report"))
        {
          returnString = getInstance().getWorkflowEngine().getHelper2().deployReport(objectType);
        } else if (objectName.startsWith("diagrams_labelImportReport"))
        {
          return new WorkflowLabelImportHandler().getImportReport(objectType);
        } else if (objectName.startsWith("reports_labelImportReport"))
        {
          return new ReportLabelImportHandler().getImportReport(objectType);
        } else if (objectName.startsWith("taskmodules_labelImportReport"))
        {
          return new TaskTextImportHandler(sUParentUserName, userName, "IMPORT_GET_REPORT").getImportReport(objectType);
        } else if (objectName.startsWith("taskmodules_used_languages"))
        {
          return new TaskTextExportHandler(userName, null, objectType).getUsedLanguages().toString();
        } else if (objectName.startsWith("TestConfiguration@@@"))
        {
          return new LdapConfigurationVerifier(objectName, objectType).getTestResults();
        } else if (objectName.startsWith("ReinitializeTask"))
        {
          IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
          taskGenerator.reinitializeExistingTask(objectType);
        } else if (objectName.startsWith("Repository"))
        {
          return getRepositoryElement(sUParentUserName, userName, objectType, clientUID, switchUserGroup);
        }
        else if(objectName.startsWith("Metadata"))
        {
          ServerComponentRegistry.getInstance().getMetadataServiceFactory().createInstance(userName, sUParentUserName, clientUID.getUID())
          .processGetObject(XmlUtil.getDocument(new StringReader(objectType)).getRootElement());
        }
        else if(objectName.startsWith("GlobalSearch"))
        {
          GlobalSearchHelper globalSearchHelper = new GlobalSearchHelper();
          return globalSearchHelper.performGlobalSearch(sUParentUserName, userName, objectType, clientUID, switchUserGroup);
        }
        else if(objectName.startsWith("RepoSearch"))
        {
          Map<String, List<Object>> resultMap = new HashMap<String, List<Object>>();
          String[] searchText = {objectType.substring(objectType.indexOf("<SearchText>") + 12, objectType.indexOf("</SearchText>"))};
          short searchType = 0;
          RepositorySearchForNamespace repositorySearchForNamespace = new RepositorySearchForNamespace(searchText, searchType );
          resultMap.put("Repository", repositorySearchForNamespace.doSearchRepo(sUParentUserName, userName, clientUID, switchUserGroup));
          return XStreamUtil.getSerializedObjectWithStaxDriver(resultMap);
        }
        else if (objectName.startsWith("Cluster")) 
        {
          ClusterService service = ServerComponentRegistry.getInstance().getClusterServiceFactory().createInstance(
                  userName, sUParentUserName, clientUID.getUID());
          
          return service.process(objectType);
        }
        else
        {
          IbisResourceRequest ibisResourceRequest = new IbisResourceRequest(sUParentUserName, userName, objectType, objectName);
          returnString = requestDispatcher.dispatchGet(ibisResourceRequest);
        }
      }
    } catch (OutOfMemoryError ex)
    {
      Tracer.error("getObject: OutOfMemoryError caught ...", ex);
      final VelnonexException ibisEx = new VelnonexException("OutOfMemoryError");
      throw ibisEx;
    } catch (NoClassDefFoundError ex)
    {
      Tracer.error("getObject():", ex);
      final VelnonexException ibisEx = new VelnonexException("ClassWasNotFound", ex, ex.getMessage());
      throw ibisEx;
    } catch (Exception ex)
    {
      // import data errors are not traced
      if (!(ex instanceof VelnonexException && "ImportData".equals(((VelnonexException) ex).getErrorKey())))
        Tracer.error("getObject: exception caught ...", ex);
      throw new VelnonexException("IError", ex);
    }

    return returnString;
  }

}
