package com.velnonex.ibis.server;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.portal.PortletDeployment;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.rules.TaskDelegation;
import com.velnonex.ibis.server.utils.ProcessModelReportGenerator;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.server.utils.queue.QueueManagerProcessFactory;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.keymanager.KeyManagerFacade;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashSet;
import java.util.StringTokenizer;
import org.dom4j.Element;

/**
 * Server-side entry point that turns modify requests, keyed by an objectType string, into calls on
 * the matching engine, facade or queue operation.
 */
public class IBISController
    implements Serializable
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

  private ServerComponentRegistry registry;

  private RequestDispatcher requestDispatcher;

  /**
   * Returns the boolean that follows the marker "shallDeleteUserReferences" in objectType. For
   * example, "x_shallDeleteUserReferencestrue" yields true. It is false when the marker is absent
   * or sits at index 0, and for any text other than "true" (ignoring case). A null objectType
   * throws NullPointerException.
   */
  private boolean deleteReference(String objectType)
  {
    boolean result = false;
    if (!objectType.isEmpty())
    {
      int index = objectType.indexOf("shallDeleteUserReferences");
      if (index > 0)
      {
        // Everything after the marker is parsed, so any text appended after "true" makes the
        // result false.
        result = Boolean.parseBoolean(objectType.substring(index).replace("shallDeleteUserReferences" , ""));
      }
    }

    return result;
  }

  /**
   * Modifies an item based on the parameters below
   * objectType wich is the datatype
   * objectName wich is the previous objectname (e.g. renaming an object)
   * dataXMLString wich which is used to pass arbitrary data
   * 
   * @param objectType
   * @param objectName
   * @param dataXMLString
   * @param user
   * @param newObjectName
   * @throws VelnonexException
   */
  public void modifyObject(String suParentUserName, String user, String objectName,
                           String objectType, String newObjectName, String dataXMLString)
  throws VelnonexException
  {
    Tracer.log("modifyObject(user=" + user + ", objectName=" + objectName +
               ", objectType=" + objectType + ", newObjectName=" + newObjectName + ", dataXMLString=" + dataXMLString);

    /* Check, if disc space is low ... */
    if (objectType.equals("suspend") || objectType.equals("delete") || objectType.equals("deleteMany")
        || objectType.equals("stopProcess") || objectType.equals("stopProcessImmediately")
        || objectType.equals("suspendProcess") || objectType.equals("suspendProcessImmediately")
        || objectType.equals("startAllFiltered") || objectType.equals("suspendAllFilteredProcessImmediately")
        || objectType.equals("suspendAllFilteredProcess"))
    {
      // This check runs outside the try block, so anything it throws is not logged or wrapped into
      // "IError" like failures from the branches below.
      checkFreeDiscSpace();
    }

    try
    {
      // The client id is derived from objectType, not from objectName.
      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      ModelChangeContext context = new ModelChangeContext(user, clientUID);
      // Branches are tried top to bottom, and most match by prefix. Any objectType beginning with
      // an earlier prefix, such as "user", "tag_" or "Repository", is taken by that branch even if
      // a later exact match exists. A new type must be placed or named so no earlier prefix
      // captures it.
      if (objectType.startsWith("user") || objectType.startsWith("user_group"))
      {
        IBISUserEntity userEntity = IBISUserEntity.createFromXMLString(dataXMLString);
        ServerComponentRegistry.getInstance().getModelChangeFacade()
            .renameUserOrUserGroup(suParentUserName, context, objectName, newObjectName, userEntity);
      }
      else if(objectType.equals("plugin") || objectType.equals("plugin_group"))
      {
        registry.getPluginEngine().renamePluginOrPluginGroup(objectName, newObjectName, objectType);
      }
      else if (objectType.startsWith("module_name"))
      {
        registry.getModelChangeFacade().renameModule(suParentUserName, objectName, newObjectName, context);
      }
      else if (objectType.startsWith("favourite_module"))
      {
        registry.getModelChangeFacade().favouriteModule(suParentUserName, objectName, context, dataXMLString);
      }
      else if (objectType.startsWith("workflow_name"))
      {
        registry.getModelChangeFacade().renameWorkflow(suParentUserName, objectName, newObjectName, context, dataXMLString);
      }
      else if (objectType.startsWith("adapt_wf_saxon10"))
      {
        registry.getModelChangeFacade().migrateWorkflowAdaptSaxon10(suParentUserName, user, context, dataXMLString);
      }
      else if (objectType.startsWith("adapt_module_saxon10"))
      {
        registry.getModelChangeFacade().migrateModuleAdaptSaxon10(suParentUserName, user, context, dataXMLString);
      }
      else if (objectType.startsWith("workflow_group_name"))
      {
        registry.getModelChangeFacade().renameWorkflowGroup(suParentUserName, objectName, newObjectName, context, dataXMLString);
      }
      else if (objectType.startsWith("workflows_move") || objectType.startsWith("workflowgroups_move"))
      {
        registry.getModelChangeFacade().moveWorkflows(suParentUserName, dataXMLString, newObjectName, context);
      }
      else if (objectType.startsWith("module_move"))
      {
        registry.getModelChangeFacade().moveModules(suParentUserName, dataXMLString, newObjectName, context);
      }
      else if (objectType.startsWith("Release_Module"))
      {
        registry.getModelChangeFacade().releaseModule(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("Unlock_Module"))
      {
        registry.getModelChangeFacade().forcedUnlockModule(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("Release_Workflow"))
      {
        registry.getModelChangeFacade().releaseWorkflow(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("updateworkflowCache"))
      {
        registry.getDataFacade().getModelDataFacade().updateWorkflowCache(newObjectName);
      }
      /** Global Variables **/
      else if (objectType.startsWith("updateGlobalVariableCache"))
      {
        GlobalVariableDefinition gvData = new GlobalVariableDefinition();
        gvData.populateGlobalVariableData(WorkflowVariableDefinitionFactory.newInstance(
                XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement(), null));
        registry.getDataFacade().getModelDataFacade().setGlobalVariableData(gvData);

        // The event carries the variable name read from the parsed XML, so the cache must be
        // updated first.
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            context.getClientUID(), new EventData("GlobalVariableEvent",
                "ObjectModification", gvData.getGlobalVariableName().getName(),
                "-1", user, "", context.getClientUID()));
        /** Audit Log Entry for create **/
        if(objectName != null && objectName.equals("New"))
        {
          getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogCreateGlobalVariable",
              gvData.getGlobalVariableName().getName(), System.currentTimeMillis(), true, "",
              context.getLoginUser(), null);
        }
        /** Audit Log Entry for modify **/
        else if (objectName != null && objectName.equals("Update"))
        {
          getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyGlobalVariable",
              gvData.getGlobalVariableName().getName(), System.currentTimeMillis(), true, "",
              context.getLoginUser(), null);
        }
      }
      else if (objectType.startsWith("Unlock_Workflow"))
      {
        registry.getModelChangeFacade().forcedUnlockWorkflow(suParentUserName, context, objectName);
      }
      else if (objectType.startsWith("set_active_tag"))
      {
        // The versioning permission is checked before the active tag is changed.
        registry.getProfileEngine().checkVersioningPermission(IBISUserEngine.getInstance(),
            user, "tag_setasactive",
            objectName);
        registry.getModelChangeFacade().setActiveTag(suParentUserName, context, newObjectName, objectName, 
            new HashSet<>(), new HashSet<>());
      }
      else if (objectType.startsWith("renameTags###"))
      {
        String userOrUserGroupName = user;
        // For tag renaming, the permission is checked against the requesting user's own name.
        registry.getProfileEngine().checkVersioningPermission(IBISUserEngine.getInstance(),
            user, "tag_rename",
            userOrUserGroupName);
        registry.getModelChangeFacade().renameTags(suParentUserName, context, objectName, newObjectName);
      }
      else if (objectType.startsWith("tag_"))
      {
        registry.getModelChangeFacade().createTag(suParentUserName, user, objectName, objectType,
            newObjectName, dataXMLString);
      }
      else if (objectType.startsWith("removeTagFrom"))
      {
        // Only "removeTagFromDiagram..." removes tags from a workflow. Every other
        // "removeTagFrom..." type removes them from a module.
        if(objectType.startsWith("removeTagFromDiagram"))
        {
          registry.getModelChangeFacade().removeTagsFromWorkflow(suParentUserName, context, newObjectName, objectName);
        }
        else
        {
          registry.getModelChangeFacade().removeTagsFromModule(suParentUserName, context, newObjectName, objectName);

        }
      }
      else if (objectType.equalsIgnoreCase("task_logout"))
      {
        registry.getTaskGenerator().logoutPortalUser(objectName, newObjectName, dataXMLString);
      }
      else if (objectType.equalsIgnoreCase("task_lock") || objectType.equalsIgnoreCase("task_unlock"))
      {
        // This branch differs from the next one only in its final flag, which is true here and
        // false for the "_without_license_check" variants. Matching ignores case.
        registry.getTaskGenerator().setTaskLockState(user, objectName, objectType, dataXMLString,
            newObjectName, true);
      }
      else if (objectType.equalsIgnoreCase("task_lock_without_license_check") || objectType.equalsIgnoreCase("task_unlock_without_license_check"))
      {
        registry.getTaskGenerator().setTaskLockState(user, objectName, objectType, dataXMLString,
            newObjectName, false);
      }
      /** TASK_CANCEL_BEGIN **/
      else if (objectType.equalsIgnoreCase("task_cancel"))
      {
        // The last two flags select the cancel variant: both false here, (false, true) for
        // task_cancel_form, and (true, false) for task_cancel_owner.
        registry.getTaskGenerator().executeTaskCancel(suParentUserName, user, objectName, objectType, dataXMLString, newObjectName, null, false, false);
      }
      /** TASK_CANCEL_BEGIN_FORM **/
      else if (objectType.equalsIgnoreCase("task_cancel_form"))
      {
        registry.getTaskGenerator().executeTaskCancel(suParentUserName, user, objectName, objectType, dataXMLString, newObjectName, null, false, true);
      }
      /** TASK_CANCEL_BEGIN_OWNER **/
      else if (objectType.equalsIgnoreCase("task_cancel_owner"))
      {
        registry.getTaskGenerator().executeTaskCancel(suParentUserName, user, objectName, objectType, dataXMLString, newObjectName, null, true, false);
      }
      else if (objectType.equals("delegateToUnits"))
      {
        new TaskDelegation().delegateToUnits(objectName, XmlUtil.parseTextAsDocument(dataXMLString));
      }
      else if (objectType.equals("suspend"))
      {
        IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(new ModuleName(objectName));
        moduleProperties.setProperty("IsSchedulerSuspended" ,true);
        IBISCore.getAACModelDataFacade().setModuleProperties(new ModuleName(objectName), moduleProperties);
        // The suspended flag is written both to the current module properties and to the last
        // version in the module's version history. The scheduler job is suspended only after both
        // writes.
        IBISCore.getAACModelDataFacade().setModulePropertiesForVersion(new ModuleName(objectName), moduleProperties, IBISCore.getAACModelDataFacade().getModuleVersionHistory(new ModuleName(objectName), false).getLastVersion());
        getInstance().getCronJobInstance().suspendJob(objectName,suParentUserName, user );
      }
      else if (objectType.equals("unsuspend"))
      {
        IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(new ModuleName(objectName));
        moduleProperties.setProperty("IsSchedulerSuspended" ,false);
        IBISCore.getAACModelDataFacade().setModuleProperties(new ModuleName(objectName), moduleProperties);
        IBISCore.getAACModelDataFacade().setModulePropertiesForVersion(new ModuleName(objectName), moduleProperties, IBISCore.getAACModelDataFacade().getModuleVersionHistory(new ModuleName(objectName), false).getLastVersion());
        getInstance().getCronJobInstance().unsuspendJob(objectName,suParentUserName, user);
      }
      else if (objectType.equals("delete"))
      {
        IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(newObjectName));

        // An empty dataXMLString, or one starting with "@@@@@", deletes one workflow instance
        // whose id is read from the "WFID" property of newObjectName. Any other value is passed to
        // removeRetry instead. A null dataXMLString fails here and is wrapped as "IError".
        if (dataXMLString.equals("") || dataXMLString.indexOf("@@@@@") == 0)
        {
          //delete a specific workflow instance
          this.deleteProcess(suParentUserName, user, objectName, ph.getProperty("WFID"), dataXMLString,
              false, 0, null);
        }
        else
        {
          //cancel a scheduled workflow (e.g. a retry of a failed wf)!
          getInstance().getCronJobInstance().removeRetry(dataXMLString);
        }
      }
      else if (objectType.equals("forceTagChange"))
      {
        // objectName holds process ids separated by whitespace. For example, "12 34" updates the
        // tags of processes 12 and 34. Each id must parse as a long. A non-numeric token throws at
        // that point, and ids before it have already been updated.
        StringTokenizer st = new StringTokenizer(objectName);

        while(st.hasMoreTokens())
        {
          String processId = st.nextToken();

          //update the screen monitoring logs
          this.getLoggerInstance().logsDAO.updateTags(Long.parseLong(processId), newObjectName);

          //update the process data tracking model
          IBISCore.getAACJobDataFacade().updateTimeoutTagName(processId, newObjectName);
        }
      }
      else if (objectType.equals("deleteMany"))
      {

        QueueManager.deleteFromQueue(suParentUserName, user, XmlUtil.getDocument(new StringReader(dataXMLString)));
      }
      else if (objectType.equals("startMany"))
      {
        //start some queue entries
        QueueManager.startFromQueue(QueueManagerProcessFactory.getInstance(XmlUtil.getDocument(new StringReader(dataXMLString))));
      }
      else if (objectType.equals("stopProcess"))
      {
        //stop the running workflow instance
        QueueManager.stopProcess(suParentUserName, user, objectName, newObjectName);
      }
      else if (objectType.equals("stopProcessById"))
      {
        //stop the running workflow instance
        QueueManager.stopProcessById(suParentUserName, user, objectName);
      }
      else if (objectType.equals("startErrorProcessById"))
      {
        QueueManager.startErrorProcessById(user, objectName);
      }
      else if (objectType.equals("stopProcessImmediately"))
      {
        // The arguments here are in the opposite order to the stopProcess branch: dataXMLString
        // comes before objectName, and objectName is the last argument.
        QueueManager.stopProcess(suParentUserName, user, dataXMLString, objectName);

        // A value containing "(" is parsed as a module name with an id, and only the module name
        // is kept. Any other value is used unchanged as the module name.
        String moduleName = newObjectName.contains("(") ?
                WorkflowModuleNameAndId.createFromModuleNameAndIdString(newObjectName).getModuleName() : newObjectName;
        //stop the process execution
        IBISCore.getAACJobDataFacade().stopExecution(objectName, moduleName, "");
        //remove waiting processes from queue immediately
        getSchedulerInstance().deleteQueued(null, objectName, 0);
        /** WS Correlation **/
        CorrelationRegistry.getInstance().unregisterWorkflowInstance(objectName, dataXMLString);
        
      }
      else if (objectType.equals("suspendProcess"))
      {
        QueueManager.suspendProcess(dataXMLString, false);
      }
      else if (objectType.equals("suspendProcessImmediately"))
      {
        QueueManager.suspendProcessImmediately(dataXMLString);
      }
      else if (objectType.equals("suspendProcessById"))
      {
        QueueManager.suspendProcessById(user, objectName);
      }
      else if (objectType.equals("resumeProcess"))
      {
        //resume a workflow process
        QueueManager.resumeProcess(dataXMLString);

      }
      else if (objectType.equals("resumeProcessById"))
      {
        QueueManager.resumeProcessById(user, objectName);
      }
      else if (objectType.equals("retryErrorProcessById"))
      {
        QueueManager.retryErrorProcessById(user, objectName);
      }
      else if (objectType.equals("startProcessForInputOutputLog"))
      {
        QueueManager.startProcessWorkflowNowForInputOutputMessageLog(user, objectName);
      }
      else if (objectType.equals("startSchedulerNow"))
      {
        //start a process immediately
        QueueManager.startProcess(dataXMLString, newObjectName);

      }
      else if (objectType.equals("ActivateWatchTestMode"))
      {

        registry.getEventManager().subscribeWatchWorkflow(objectName, newObjectName, dataXMLString);
      }
      else if (objectType.equals("DeactivateWatchTestMode"))
      {
        registry.getEventManager().unsubscribeWatchWorkflow(objectName, newObjectName);
      }
      else if (objectType.equals("deleteConnection"))
      {
        registry.getConnectionController().removeRemoteConnector(objectName, false);
      }
      else if (objectType.equals("restartRemoteConnection"))
      {
        registry.getConnectionController().callRemoteConnector(objectName, "restart");
      }
      else if (objectType.equals("stopRemoteConnection"))
      {
        registry.getConnectionController().stopRemoteConnector(objectName);
      }
      else if (objectType.equals("addConnection"))
      {
        registry.getConnectionController().addRemote(dataXMLString);
      }
      else if (objectType.equals("modifyConnection"))
      {
        registry.getConnectionController().modifyConnection(objectName, dataXMLString);
      }
      else if (objectType.equals("cancelReportCalculation"))
      {
        IBISChartHandler.cancelCalculation(objectName);
      }
      else if (objectType.equals("cancelReportGeneration"))
      {
        ProcessModelReportGenerator.cancelGeneration(objectName);
      }
      else if (objectType.equals("modifyKeyManager"))
      {
        KeyManagerFacade.changeKey(suParentUserName,user, objectName,
            new IBISPropertyHandler(new StringReader(dataXMLString)));
      }
      else if (objectType.equals("modifyKeyManagerTime"))
      {
        KeyManagerFacade.addUpdateTask( suParentUserName,user, objectName, dataXMLString);
      }
      else if (objectType.equals("modifyKeyManagerTimeDelete"))
      {
        KeyManagerFacade.deleteUpdateTask( suParentUserName,user, objectName, newObjectName);
      }
      else if (objectType.equals("synchronizeSystemJars"))
      {
        registry.getConnectionController().synchronizeSystemJars(user, dataXMLString);
      }
      else if (objectType.equals("uploadJar"))
      {
        registry.getConnectionController().uploadJars(user, objectName, dataXMLString);
      }
      else if (objectType.equalsIgnoreCase("portletDeployment"))
      {
        PortletDeployment.getInstance().deploy(suParentUserName, user);
      }
      else if (objectType.equalsIgnoreCase("changeWorkflowMemoryUsage"))
      {
        // newObjectName must be a decimal int. Anything else throws NumberFormatException, which
        // is wrapped as "IError".
        this.getSchedulerInstance().changeWorkflowMemoryUsage(objectName, Integer.parseInt(newObjectName));
      }
      else if (objectType.startsWith("Repository"))
      {
        IBISWorkspaceHandler wsh = null;

        // The workspace handler exists only after a successful login. If parsing dataXMLString
        // fails first, wsh stays null and no logoff is attempted.
        try
        {
          Element requestElement = XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement();
          // Login
          wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName,clientUID);
          new IBISRequestProcessor(wsh).processRequest(requestElement);
        }
        catch (VelnonexException ex)
        {
          // VelnonexException is rethrown here without logging. Only other exceptions are traced and
          // wrapped. Both are wrapped again by the outer catch.
          throw ex;
        }
        catch (Exception ex)
        {
          IBISTracer.getTracer(IBISController.class).log(ex);
          throw new VelnonexException("Repository request error.", ex);
        }
        finally
        {
          // Logoff runs whether or not the request succeeded, so each successful login is paired
          // with a logoff.
          if(wsh != null){
            wsh.logoff();
          }
        }
      }
      else if (objectType.startsWith("cancelUpload"))
      {
        registry.getConnectionController().cancelUploaderOnCluster(dataXMLString);
      }
      else if (objectType.startsWith("update_log_tables_inCache"))
      {
        getInstance().getLoggerInstance().logsDAO.updateLogsTableNameInDBCache();
        Tracer.debug("update_log_tables_inCache ");
      }
      else if(objectType.startsWith("alias"))
      {
        registry.getModelChangeFacade().updateAlias(context, dataXMLString);
      }
      else if(objectType.equals("retryFaultyWebservice"))
      {
        retryFaultyWebservice(objectName);
      }
      else if(objectType.equals("renameGlobalVariable"))
      {
        registry.getModelChangeFacade().renameGlobalVariable(objectName, newObjectName, context);
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            context.getClientUID(), new EventData("GlobalVariableEvent",
                "ObjectModification", objectName,
                "-1", user, "", context.getClientUID()));
      }


      //******BEGIN Scheduled Jobs/Queue*****
      else if(objectType.equals("startAllFiltered"))
      {
        QueueManager.startAllFilteredFromQueue(user,objectName);
      }
      else if(objectType.equals("suspendAllFilteredProcessImmediately"))
      {
        QueueManager.suspendAllFilteredProcesses(objectName, true);
      }
      else if(objectType.equals("suspendAllFilteredProcess"))
      {
        QueueManager.suspendAllFilteredProcesses(objectName, false);
      }
      else if (objectType.equals("RenameEDIRule"))
      {
        // The rename happens first. The change event and the audit entry then refer to the new
        // rule name.
        ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().renameRule(objectName, newObjectName);
        // EventBus change event
        EDIUtils.updateEDIRuleMetaDataEvent( newObjectName, user );
        String auditLogIdentifier = "AuditLogRenameEDIRules";
        // Audit Log entry for modify EDI-Rules
        getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditLogIdentifier, newObjectName, true, "", user, null);
      }
      else
      {
        // All other requests are dispatched via a dedicated dispatcher
        IbisResourceRequest ibisResourceRequest = new IbisResourceRequest(suParentUserName, user,
                objectType, objectName);
        // Reached only when no branch above matched objectType.
        requestDispatcher.dispatchModify(ibisResourceRequest);
      }
    }
    catch (Exception ex)
    {
      Tracer.error("modifyObject(): exception caught ...", ex);

      // Every failure leaves this method as an VelnonexException with the message "IError" and the
      // original cause. That includes VelnonexExceptions thrown or rethrown by the branches above,
      // so callers never see them unwrapped.
      throw new VelnonexException("IError", ex);
    }
  }
}
