/*
 * Applies a batch of module definitions, keyed by module name, to the workflow engine and the
 * model store. For each module it rejects names owned by another user, then branches on plugin
 * group and plugin name to refresh listener, cron, key and system-connection registrations. It
 * then writes the active flag to the module properties, adds the module to the engine tables and
 * can record a new version with history. All changed modules are persisted, and the queued events
 * are published, only after the whole loop succeeds. A cache event, marked on the context, skips
 * persistence, versioning, auditing and events. updateModuleCacheEvent turns one cached module
 * into either a delete or a single-entry run of this update path.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.dom4j.Document;

/**
 * Keeps no per-call state in fields; everything a call needs comes from its arguments, the context
 * and the registry singletons.
 */
public class ModuleUpdater {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleUpdater.class);

  /**
   * Resolved once per instance from the component registry. Module lookups, table updates,
   * property handlers and system connections all go through this engine.
   */
  private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance()
      .getWorkflowEngine();

  /**
   * Delegates with isSaxonMigration false, so the ownership check on existing module names stays
   * active.
   */
  void updateModulesNoDelete(
      final String suParentUserName, final IBISUserEntity userEntity,
      final Hashtable<String, GlobalModuleData> updateModuleTable, final boolean doAuditLogging,
      final boolean clearCheckoutUser, final boolean createNewVersion,
      final ModelChangeContext context, final boolean sendEvents, final String additionalEventInfo)
      throws VelnonexException {
    updateModulesNoDelete(suParentUserName, userEntity, updateModuleTable, doAuditLogging,
        clearCheckoutUser, createNewVersion, context, sendEvents, additionalEventInfo, false);
  }

  /**
   * Requires the coordinated cluster lock in the given context. Any failure aborts the rest of the
   * batch and reaches the caller as a VelnonexException.
   */
  void updateModulesNoDelete(
      final String suParentUserName, final IBISUserEntity userEntity,
      final Hashtable<String, GlobalModuleData> updateModuleTable, final boolean doAuditLogging,
      final boolean clearCheckoutUser, final boolean createNewVersion,
      final ModelChangeContext context, final boolean sendEvents, final String additionalEventInfo,
      final boolean isSaxonMigration)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateModulesNoDelete(clearCheckoutUser=" + clearCheckoutUser
          + ", createNewVersion=" + createNewVersion + ", " + context + ", sendEvents=" + sendEvents
          + ", additionalEventInfo=" + additionalEventInfo + ", doAuditLogging=" + doAuditLogging
          + ")");
    }
    // Runs before anything is read or changed, so a call without the lock or off the coordinator
    // throws without touching any module.
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
    // When set, the call only refreshes in-memory state. It skips the ownership check, property
    // and model writes, version creation, audit entries and event publishing.
    boolean isCacheEvent = context.isCacheEvent();
    // Set when a cron job update throws IllegalStateException. The cron engine is then
    // reinitialized once, either in the catch block or after the try block.
    boolean isTimerCancel = false;
    try {
      String user = userEntity.getUserName();
      String userDir = ServerComponentRegistry.getInstance().getEventManager().getUserOrUserGroupDir(user);
      final String activeTag = ServerComponentRegistry.getInstance()
          .getDataFacade()
          .getModelDataFacade()
          .getActiveTag(user);
      // A null tag or "head" in any letter case counts as no active tag. With any other tag, the
      // cron, listener, key-file and system-connection updates below are skipped.
      boolean userHasActiveTag = activeTag != null && !activeTag.equalsIgnoreCase("head");
      boolean updateISEngines = true;
      // The match ignores case, so "edit_module" also turns the engine updates off. Those updates
      // are also skipped when the user has an active tag.
      if (additionalEventInfo != null && (additionalEventInfo.equalsIgnoreCase("Edit_Module")
          || additionalEventInfo.equalsIgnoreCase("Release_Module"))) {
        updateISEngines = false; // no updates to the IS engines on edit or release
      }
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateModulesNoDelete: user=" + user + ", userDir=" + userDir + ", updateISEngines=" + updateISEngines);
      }
      // Events are only queued inside the loop. If any module throws, none of them is published.
      List<EventData> eventDataList = new ArrayList<>();
      // Filled per module and written to the model store only after the loop. An exception
      // part-way through therefore persists none of the batch, while engine-side changes already
      // made for earlier modules stay in place.
      Hashtable<String, GlobalModuleData> changedModuleTable = new Hashtable<>();

      for (String moduleName : updateModuleTable.keySet()) {
        Tracer.debugf("updateModulesNoDelete: process module=%s", moduleName);
        String moduleNameLC = moduleName.toLowerCase();
        // The lookup uses the lowercase name, so names differing only in case resolve to the same
        // existing module.
        GlobalModuleData existingGlobalModuleData = workflowEngine.getModuleData(moduleNameLC);
        // Ownership check: an existing module owned by someone other than the calling user rejects
        // the whole batch. If the owner name does not resolve as a user, the group-specific error
        // key is used.
        if (!isCacheEvent && !isSaxonMigration && existingGlobalModuleData != null) {
          Tracer.debugf("updateModulesNoDelete: existingGlobalModuleData.getUser()=%s",
              existingGlobalModuleData.getUser());
          if (!existingGlobalModuleData.getUser().equals(user)) {
            IBISUserEntity uEntity = IBISUserEngine.getInstance().getUser(existingGlobalModuleData.getUser());
            if (uEntity == null) {
              throw new VelnonexException("ModuleNameAlreadyExistsForUserGroup",
                  existingGlobalModuleData.getModuleNameObject().getName(),
                  existingGlobalModuleData.getUser());
            }
            throw new VelnonexException("ModuleNameAlreadyExistsForUser",
                existingGlobalModuleData.getModuleNameObject().getName(),
                    existingGlobalModuleData.getUser());
          }
        }
        GlobalModuleData moduleData = updateModuleTable.get(moduleNameLC);
        // The incoming data is always treated as the head version, whatever version it carried.
        moduleData.setVersion("head");
        if (existingGlobalModuleData == null) {
          // For a new module a user mismatch only logs a warning with a stack trace; processing
          // continues with the user stored in moduleData.
          if (moduleData.getUser() == null || !moduleData.getUser().equals(user)) {
            Tracer.warn("updateModulesNoDelete: wrong user name set in moduleData: '"
                   + moduleData.getUser() + "'; given user is '"
                + user + "'\n" + IBISTracer.getStackTrace());
          }
        }
        // Read before clearCheckoutUser empties the checkout user, so the version history still
        // records the former checkout user. If none was set, the login user is used.
        String checkinUser = StringUtil.isSet(moduleData.getCheckoutUser()) ? moduleData.getCheckoutUser() : context.getLoginUser();
        String pluginName = moduleData.getPluginName();
        // The plugin group selects the System Connector branch. The Workflow Starter and Task
        // Generator checks below compare the plugin name and run independently of this branch.
        String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("updateModulesNoDelete: Found pluginName=" + pluginName + ", pluginGroup=" + pluginGroup
              + ", checkinUser=" + checkinUser + ", moduleData.getIsActive()=" + moduleData.getIsActive()
              + ", moduleData.getIsListenerConnector()=" + moduleData.getIsListenerConnector()
              + ", moduleData.getCheckinComment()=" + moduleData.getCheckinComment()
              + ", errorSuppression=" + moduleData.getErrorSuppression()); //NOSONAR
        }
        // Created lazily and at most once per module, then shared by all branches; each use checks
        // for null before creating it.
        IBISPropertyHandler modulePHandler = null;
        // Becomes true when the workflow copy's active state differs from moduleData or no
        // workflow copy exists. The IsActive property is then written further down.
        boolean updateActiveFlag = false;

        // --------------------------------------------------------------------------------------------------------
        // ---- Start update differentiated between plugin group (system connector, workflow starter, task generator)
        // --------------------------------------------------------------------------------------------------------
        if (clearCheckoutUser) {
          moduleData.setCheckoutUser("");
        }
        if (pluginGroup.equals("System Connector")) {
          Tracer.debugf("updateModulesNoDelete: System Connector pluginGroup found, userHasActiveTag=%s", userHasActiveTag);
          // Only an active HTTP listener connector is checked against other registered listener
          // modules. A module already using the same URL causes an exception naming its ServerName
          // property and the other module.
          if (moduleData.getIsListenerConnector() && moduleData.getIsActive() && pluginName.equals(
              "HTTP Connector")) {
            if (modulePHandler == null) {
              modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
            }
            String nameOfModuleWithSameURL =
                IBISController.getInstance()
                    .getListenerEngineInstance()
                    .getRegisteredHTTPListenerModuleNameForGivenURL(modulePHandler, moduleName);
            if (nameOfModuleWithSameURL != null) {
              throw new VelnonexException("URLAlreadyUsedByAnotherModule",
                  modulePHandler.getProperty("ServerName"), nameOfModuleWithSameURL);
            }
          }
          // Correct or refresh validation schema for webservicecall module
          if (updateISEngines && (pluginName.equals("Web Services Connector")
              || pluginName.equalsIgnoreCase("Security Token Service"))) {
            if (modulePHandler == null) {
              modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
            }
            boolean propertiesUpdated =
                com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil.recreateValidationSchemaFileAndUpdatePropertiesIfNeeded(
                    moduleData, modulePHandler);
            // The regenerated properties are stored only if the helper reports a change, and never
            // for cache events.
            if (propertiesUpdated && !isCacheEvent) {
              getModelDataFacade().setModuleProperties(moduleData.getModuleNameObject(), modulePHandler);
            }
          }
          // The module as it appears inside its workflow. This is null when no workflow contains
          // the module, and the else branch handles that case.
          Pair<WorkflowModuleData, WorkflowData> wfModuleAndWorkflow = getWfModuleDataAndWorkflow(moduleNameLC);
          if (wfModuleAndWorkflow != null) {
            WorkflowModuleData wfModuleData = wfModuleAndWorkflow.getLeft();
            WorkflowData workflowData = wfModuleAndWorkflow.getRight();
            // Compared before the setter below overwrites the workflow copy's flag.
            if (wfModuleData.getIsActive() != moduleData.getIsActive()) {
              updateActiveFlag = true;
            }
            wfModuleData.setIsActive(moduleData.getIsActive());
            wfModuleData.setIsScheduled(moduleData.getIsScheduled());
            wfModuleData.setIsListenerConnector(moduleData.getIsListenerConnector());
            wfModuleData.setComment(moduleData.getComment());
            if (StringUtil.isSet(moduleData.getWorkflowName())) {
              wfModuleData.setWorkflowName(moduleData.getWorkflowName());
            }
            // Once the engine has loaded its active modules, a module with no active entry makes
            // the workflow copy point at head.
            if (workflowEngine.isActiveWorkflowModulesInitialized()
                && workflowEngine.getActiveModuleData(moduleName) == null) {
              wfModuleData.setVersion("head");
              Tracer.debug("updateModulesNoDelete: setModuleVersion to Head");
            }
            if (moduleData.getIsListenerConnector() && moduleData.getIsActive()) {
              // refresh registrations at listener engine if required
              if ((pluginName.equals("Web Services Connector")
                  || pluginName.equalsIgnoreCase("Security Token Service"))) {
                if (modulePHandler == null) {
                  modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
                }
                if (updateISEngines) {
                  try {
                    IBISController.getInstance()
                        .getListenerEngineInstance()
                        .testRegisterWebService(wfModuleData, modulePHandler, workflowData);
                  } catch (VelnonexException ex) {
                    // A schema load error restores WsdlData from the stored ValidWsdlData and is
                    // rethrown. Any other VelnonexException from the registration test is ignored.
                    if (ex.getMessage().contains("error loading schema contained/referenced in WSDL for endpoint")) {
                      resetWsdlData(moduleData, modulePHandler);
                      throw ex;
                    }
                  }
                }
              }
            }
            // Engine registrations are refreshed only for head users and outside edit and release
            // requests. Retry settings are copied first so the cron engine sees them.
            if (!userHasActiveTag && updateISEngines) {
              // update CronJobEngine entries
              wfModuleData.setRetryNumber(moduleData.getRetryNumber());
              wfModuleData.setRetryInterval(moduleData.getRetryInterval());
              Tracer.debugf("updateModulesNoDelete: updateActiveFlag=%s, wfModuleData.getIsActive()=%s; Update CronJobs now...", updateActiveFlag, wfModuleData.getIsActive());
              // An IllegalStateException is not rethrown here; it only sets isTimerCancel so the
              // cron engine is reinitialized after the batch.
              try {
                IBISController.getInstance().getCronJobInstance().updateModule(wfModuleData, workflowData);
              } catch (java.lang.IllegalStateException ex) {
                Tracer.debug("updateModulesNoDelete: IBISCronJobEngine.updateModule failed", ex);
                isTimerCancel = true;
              }
              // update ListenerEngine entries
              try {
                IBISController.getInstance().getListenerEngineInstance().updateListenerModule(wfModuleData, workflowData);
              } catch (VelnonexException ex) {
                if (ex.getMessage().contains("error loading schema contained/referenced in WSDL for endpoint")) {
                  resetWsdlData(moduleData, modulePHandler);
                  throw ex;
                }
              }
              // update key file (for coordinator)
              if (ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator()) {
                IBISController.getInstance().getKeyManager().updateModule(workflowData, wfModuleData);
              }
              // Applies only to an active SAP Connector that is not a listener. The pooled
              // repository is reset with the module's current property handler.
              if (pluginName.equals("SAP Connector") && moduleData.getIsActive() && !moduleData.getIsListenerConnector()) {
                if (modulePHandler == null) {
                  modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
                }
                com.velnonex.ibis.plugins.sap.SapConnector.resetPooledJcoConnectionRepository(modulePHandler);
              }
            }
          } else {
            // With no workflow copy to compare against, the IsActive property is always written
            // for this module.
            updateActiveFlag = true; // set active flag property here
              Tracer.debug("updateModulesNoDelete: WorkflowModuleData not found for module '" + moduleName + "'");
          }
          if (!userHasActiveTag && updateISEngines) {
            // update system connection entries
            Tracer.debugf("updateModulesNoDelete: updateActiveFlag=%s, moduleData.getIsActive()=%s", updateActiveFlag, moduleData.getIsActive());
            if (modulePHandler == null) {
              modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
            }
            // A false result is reported as missing properties if no handler could be obtained,
            // otherwise as a licensed connector count mismatch. Either way the batch stops.
            boolean updateOK = this.workflowEngine.getSystemConnections().updateSCIdentifier(moduleData, modulePHandler, true, false);
            if (!updateOK) {
              if (modulePHandler == null) {
                Tracer.debug("updateModulesNoDelete: Missing module properties");
                throw new VelnonexException("MissingPropertyMessageFiles", moduleName);
              }
              Tracer.debug("updateModulesNoDelete: WrongLicenseConnectorCount");
              throw new VelnonexException("WrongLicenseConnectorCount");
            }
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("updateModulesNoDelete -> New myCurrentConnectors="
                      + workflowEngine.getSystemConnections().getCurrentUsedSystemConnectors()
                  + ", moduleName=" + moduleNameLC);
            }
          }
        }
        // Applies to a Workflow Starter in any plugin group, under the same head-user and
        // non-edit/release condition. Its retry and scheduling settings are copied to the workflow
        // copy before the cron entry is refreshed.
        if (pluginName.equals("Workflow Starter") && !userHasActiveTag && updateISEngines) {
          // update CronJobEngine entries
          Pair<WorkflowModuleData, WorkflowData> wfModuleAndWorkflow = getWfModuleDataAndWorkflow(moduleNameLC);
          if (wfModuleAndWorkflow != null) {
            WorkflowModuleData wfModuleData = wfModuleAndWorkflow.getLeft();
            WorkflowData workflowData = wfModuleAndWorkflow.getRight();
            wfModuleData.setRetryNumber(moduleData.getRetryNumber());
            wfModuleData.setRetryInterval(moduleData.getRetryInterval());
            wfModuleData.setIsScheduled(moduleData.getIsScheduled());
            if (workflowEngine.isActiveWorkflowModulesInitialized()
                && workflowEngine.getActiveModuleData(moduleName) == null) {
              wfModuleData.setVersion("head");
              Tracer.debug("updateModulesNoDelete: setModuleVersion to Head");
            }
            try {
              IBISController.getInstance().getCronJobInstance().updateModule(wfModuleData, workflowData);
            } catch (java.lang.IllegalStateException ex) {
              // Logged as a warning and flagged with isTimerCancel, the same way as the System
              // Connector cron update.
              Tracer.warnf(ex, "updateModulesNoDelete: error invoking CronJobInstance.updateModule(); module = %s", wfModuleData);
              isTimerCancel = true;
            }
          }
        }
        // Runs on every update of a Task Generator, including cache events and users with an
        // active tag.
        if (pluginName.equals("Task Generator")) {
          if (modulePHandler == null) {
            modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
          }
          IBISWorkflowEngine.createRoleDirectory(modulePHandler);
        }
        // Cache events never write the property file. Otherwise IsActive is stored with the value
        // from moduleData.
        if (updateActiveFlag && !isCacheEvent) {
          // update property file
          Tracer.debugf("updateModulesNoDelete: Update module property file...put active=%s", moduleData.getIsActive());
          if (modulePHandler == null) {
            modulePHandler = this.workflowEngine.getPropertyHandlerForModule(moduleData);
          }
          modulePHandler.setProperty("IsActive", moduleData.getIsActive());
          getModelDataFacade().setModuleProperties(moduleData.getModuleNameObject(), modulePHandler);
        }

        // ---------------------------------------
        // Add to module tables
        // ---------------------------------------
        boolean modifyFlag;
        // An existing module gets a modification event and audit entry after versioning. A new
        // module gets its creation event and audit entry right here.
        if (existingGlobalModuleData != null) {
          modifyFlag = true;
        } else {
          modifyFlag = false;
          if (sendEvents && !isCacheEvent) {
            eventDataList.add(IBISWorkflowEngine.createEventDataForUpdateModule("ObjectCreation", moduleData, additionalEventInfo, context.getClientUID()));
          }
          if (doAuditLogging && !isCacheEvent) {
            this.workflowEngine.writeAuditLogEntry("AuditLogCreateModule",
                  moduleData.getModuleNameObject().getName(), context.getLoginUser(), suParentUserName, user, true, null);
          }
        }
        // Runs for cache events too, so every node's in-memory tables reflect the module.
        // updateISEngines is passed through to the engine.
        this.workflowEngine.addToModuleTables(moduleData, updateISEngines);

        // Stays "head" unless a new version is created. The modification audit entry therefore
        // names the module followed by the new version in brackets.
        String newVersion = "head";
        if (createNewVersion && !isCacheEvent) {
          newVersion = getModelDataFacade().getNextModuleVersion(moduleData.getModuleNameObject());
          if (null != moduleData.getModuleNameObject()) {
            moduleData.setOriginalModuleName(moduleData.getModuleNameObject().getName());
          }

          IBISPropertyHandler moduleProperties = getModelDataFacade().
              getModuleProperties(moduleData.getModuleNameObject());
          // A module without stored properties still gets a version entry, backed by an empty
          // handler.
          if (moduleProperties == null) {
            Tracer.debugf("updateModulesNoDelete: createNewVersion: no module properties set for module '%s'", moduleName);
            moduleProperties = new IBISPropertyHandler();
          }
          // The version is stored with its own properties, module data and history entry. All
          // three are keyed by the module name object and newVersion.
          getModelDataFacade().setModulePropertiesForVersion(moduleData.getModuleNameObject(),
              moduleProperties.copy(),
              newVersion);

          getModelDataFacade().setModuleDataForVersion(new ModuleVersionData(moduleData, newVersion));

          VersionHistory versionHistory = getModelDataFacade().
              getModuleVersionHistory(moduleData.getModuleNameObject(), false);
          // With no version history, any leftover attic entry for the module is removed and a
          // fresh history is started. The new version then becomes its first entry.
          if (versionHistory == null) {
            VersionHistory atticVersionHistory = getModelDataFacade() .
                getAtticModuleVersionHistory(moduleData.getModuleNameObject());
            // ensure that the attic is cleaned up if the module is present there
            // while no version history exists
            if (atticVersionHistory != null) {
              getModelDataFacade().removeModuleFromAttic(moduleData.getModuleNameObject());
            }
            versionHistory = new VersionHistory();
          }

          // The timestamp is the current time formatted by TimestampValidatorUtil, and the
          // check-in user is the one chosen earlier.
          versionHistory.addVersion(new Version(newVersion, moduleData.getCheckinComment(),
                 checkinUser, TimestampValidatorUtil.getDateFormatted(new Date()), moduleData.getUserComment()));

          getModelDataFacade().setModuleVersionHistory(moduleData.getModuleNameObject(),
              versionHistory);
        }

        // Keyed by lowercase name, so a repeated name in the batch keeps only the last processed
        // data.
        changedModuleTable.put(moduleNameLC, moduleData);

        if (modifyFlag) {
          if (sendEvents && !isCacheEvent) {
            eventDataList.add(IBISWorkflowEngine.createEventDataForUpdateModule("ObjectModification", moduleData, additionalEventInfo, context.getClientUID()));
          }
          if (createNewVersion && doAuditLogging && !isCacheEvent) {
            this.workflowEngine.writeAuditLogEntry("AuditLogModifyModule",
                moduleData.getModuleNameObject().getName() + "[" + newVersion + "]",
                context.getLoginUser(), suParentUserName, moduleData.getUser(), true, null);
          }
        }
      }

      // Runs only after every module in the batch has passed, and never for cache events.
      if (!isCacheEvent) {
        for (GlobalModuleData changedModuleData : changedModuleTable.values()) {
          getModelDataFacade().setModuleData(changedModuleData);
        }
      }

      if (sendEvents && !isCacheEvent) {
        for (EventData eventData : eventDataList) {
          // The event time is reset to the moment of publishing rather than the moment it was
          // queued in the loop.
          eventData.setEventTimeDateToCurrentDate();
          ServerComponentRegistry.getInstance()
            .getEventManager()
            .publishEvent(context.getClientUID(), eventData);
        }
      }

    } catch (Exception e) {
      // Logs the failure and reinitializes the cron engine if a cron update failed. It then
      // rethrows, wrapping anything that is not a VelnonexException.
      Tracer.error("Exception in updateModulesNoDelete --> ", e);
      if (isTimerCancel) {
        IBISController.getInstance().getCronJobInstance().reinitializeCronJob();
      }
      if (e instanceof VelnonexException) {
        throw (VelnonexException)e;
      }
      else {
        // Other exceptions are wrapped with an empty message key so that callers only see
        // VelnonexException.
        throw new VelnonexException("", e);
      }
    }
    // Reached only on success. Together with the catch block, the cron engine is reinitialized
    // exactly once per call whenever isTimerCancel was set.
    if (isTimerCancel) {
      IBISController.getInstance().getCronJobInstance().reinitializeCronJob();
    }
  }

  /**
   * Returns the workflow module together with its workflow, or null when no workflow contains the
   * module.
   */
  private Pair<WorkflowModuleData, WorkflowData> getWfModuleDataAndWorkflow(
      String moduleNameLC) {
    return workflowEngine.getModuleAndWorkflowFromWorkflow(moduleNameLC);
  }

  /**
   * Handles a cache event for a single module by deleting or updating it.
   *
   * @param key the cache key
   * @param moduleData the module data
   * @param deleteFlag whether the module is to be deleted
   */
  public void updateModuleCacheEvent(String key, GlobalModuleData moduleData, boolean deleteFlag) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateModuleCacheEvent(key=" + key + ", deleteFlag=" + deleteFlag + " ...)");
    }
    // Only logs a warning; the event is still processed while initialization runs.
    if (workflowEngine.isInitInProgress()) {
      Tracer.warn("updateModuleCacheEvent called while init in progress");
    }

    try {
      String moduleUser = moduleData.getUser();
      IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(moduleUser);
      // The context names the module owner and is marked as a cache event, so the delete or update
      // below skips persistence, versioning, auditing and events.
      ModelChangeContext context = new ModelChangeContext(moduleUser);
      context.setCacheEvent(true);
      if (deleteFlag) {
        ModuleDeleter moduleDeleter = new ModuleDeleter();
        moduleDeleter.deleteModule(null, userEntity, moduleData.getModuleNameObject(),
            false, false, false, context, true, false);
      } else {
        //Update module
        ByteArrayInputStream tmpModuleTableInputStream = new ByteArrayInputStream(
            new IBISModuleXMLWriter().writeModulesAsXMLByteArray(Collections.singleton(moduleData)));

        Hashtable<String, GlobalModuleData> updateModuleTable =
            workflowEngine.readModuleDataFromInputStream(moduleUser, tmpModuleTableInputStream,
                true);
        ModuleUpdater moduleUpdater = new ModuleUpdater();
        // Passes no audit logging, no checkout clearing, no new version and no events. A fresh
        // updater is used for the call.
        moduleUpdater.updateModulesNoDelete(null, userEntity, updateModuleTable, false, false,
            false, context, false, null);
      }
    } catch (Exception ex) {
      Tracer.error("updateModuleCacheEvent: exception ignored ...", ex);
    }
  }

  /**
   * Looked up through the registry on every call instead of being stored in a field.
   */
  private ModelDataFacade getModelDataFacade() {
    return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  }

  /**
   * Reads the stored module properties and parses their ValidWsdlData. It writes the serialized
   * document into the given handler as WsdlData and persists that handler for the module.
   */
  private void resetWsdlData(GlobalModuleData moduleData,
      IBISPropertyHandler modulePHandler) throws VelnonexException {
    IBISPropertyHandler initialCacheEntry = this.getModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
    Document validWsdl = XmlUtil.getDocument(new StringReader(initialCacheEntry.getProperty("ValidWsdlData")));
    modulePHandler.setProperty("WsdlData", XmlUtil.serialize(validWsdl));
    getModelDataFacade().setModuleProperties(moduleData.getModuleNameObject(), modulePHandler);
  }
}
