package com.velnonex.ibis.server;
import com.velnonex.ibis.plugins.bsias4.I_IBIS_Security_PluginInterface;
import com.velnonex.ibis.portal.PermissionSystemFactory;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.cronJob.MidnightTask;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.applicationprofiles.ApplicationProfilesUtil;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.messages.ISMessageHandler;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.NameChecker;
import com.velnonex.ibis.server.workflow.SystemConnectionsProvider;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.dom4j.Element;

public class IBISController  implements Serializable {

   /**
    * Field Tracer
    */
   private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

   private ServerComponentRegistry registry;
   private RequestDispatcher requestDispatcher;


   /**
    * whenever map properties are edited, there is a possibility of 
    * a map key being deleted. In this case this method will fill up the new property with the key-value pairs 
    * of the old property
    * 
    * @param prop
    * @param oldProp
    */

   private void mapIBISProperty(IBISProperty prop, IBISProperty oldProp) {
      if(prop.getName().equals("UserPasswordLimitPattern")) {
         IBISRegExp.match(prop.getValue().toString(), "velnonex");
      }
      if(prop.getName().equals("PortalServer") || prop.getName().equals("ProcessUserServer")) {
         // Keys present in the old map but dropped from the edited one are copied back, so
         // deleting a key while editing PortalServer or ProcessUserServer keeps the old entry.
         Iterator it = ((Map)oldProp.getValue()).keySet().iterator();        
         while (it.hasNext()) {
            String oldPropName = it.next().toString();
            if(!((Map)prop.getValue()).keySet().contains(oldPropName)) {
               ((MapProperty)prop).setProperty(((MapProperty)oldProp).get(oldPropName));
            }                         
         }
      }
   }
   
   /**
    * whenever map properties are edited, encrypted values like passwords that 
    * were left empty need to be retained from the old property.
    * 
    * @param prop
    * @param oldProp
    */
   private void validateEmptyEncryptedProperty(IBISProperty prop, IBISProperty oldProp) {
      // When prop is a MapProperty, oldProp is cast the same way. Each entry is then checked with
      // its old counterpart, which may be null.
      if (prop instanceof MapProperty) {
         IBISProperty[] propertyArray = ((MapProperty) prop).getPropertyArray();
         for (IBISProperty p : propertyArray) {
            retainOldValue(p, ((MapProperty) oldProp).get(p.getName()));
         }
      }
      retainOldValue(prop, oldProp);
   }
   
   /**
    * method to retain old value of encrypted property
    * 
    * @param prop
    * @param oldProp
    */
   private void retainOldValue(IBISProperty prop, IBISProperty oldProp) {
      if (prop instanceof PasswordProperty) {
         String newValue = ((AbstractEncryptedStringProperty) prop).getStringValue();
         // An empty new password is replaced by the stored one, so leaving the field blank never
         // clears a password. Only PasswordProperty is handled here.
         if (oldProp != null && oldProp.getStringValue() != null && StringUtil.isNotSet(newValue)) {
            ((AbstractEncryptedStringProperty) prop).setValue(oldProp.getStringValue());
         }
      }
   }
   
   /**
    * This method describes the changed values when admin modifies the server
    * properties, to store in audit log. Password and API key values are masked.
    * 
    * @param oldProp
    * @param newProp
    */
   private String getTheChangedValuesForAuditLog(IBISProperty oldProp, IBISProperty newProp) {
      if(Tracer.isDebugEnabled()) {
         Tracer.debug("getTheChangedValuesForAuditLog");
      }
      String oldDisplayValue = null;
      String newDisplayValue = null;
      String propertyName = newProp.getName();
      if(oldProp instanceof MapProperty) {
          LinkedHashMap<String, IBISProperty> oldValueMap = (LinkedHashMap<String, IBISProperty>) oldProp.getValue();
          LinkedHashMap<String, IBISProperty> newValueMap = (LinkedHashMap<String, IBISProperty>)newProp.getValue();
          StringBuilder builder = new StringBuilder();
          for (Map.Entry<String, IBISProperty> entrySet : newValueMap.entrySet()) {
             String newkey = entrySet.getKey();
             String newValue = entrySet.getValue().getStringValue();
             newDisplayValue = StringUtil.isSet(newValue) ? newValue : "";
             for (Map.Entry<String, IBISProperty> oldSet : oldValueMap.entrySet()) {
                // Keys are matched ignoring case. Keys that exist only in the old map are never
                // reported, because the loop runs over the new map.
                if (!newkey.equalsIgnoreCase(oldSet.getKey())) {
                   continue;
                }
                String oldValue = oldSet.getValue().getStringValue();
                oldDisplayValue = StringUtil.isSet(oldValue) ? oldValue : "";
                // Values are also compared ignoring case, so a change only in letter case produces
                // no audit line.
                if (!newDisplayValue.equalsIgnoreCase(oldDisplayValue)) {
                   // Both sides are masked, so secret values never reach the audit text. The
                   // masking only happens for entries that actually differ.
                   if (entrySet.getValue().getType() != null && (entrySet.getValue().getType().equals(PasswordProperty.class)
                            || entrySet.getValue().getType().equals(BPCAPIKeyProperty.class))) {
                      newDisplayValue = "******";
                      oldDisplayValue = "******";
                   }
                   builder.append(newkey).append(" Value:- ").append(oldDisplayValue).append(" changed to :- ").append(newDisplayValue).append("\n ");
                }

             }
          }
          if(StringUtil.isNotSet(builder.toString())) {
             return "";
          } else {
             // For example "PortalServer :- \n host Value:- a changed to :- b\n ". An empty result
             // means no entry differed.
             return new StringBuilder(propertyName).append(" :- \n ").append(builder).toString();
          }
       }
      // Non-map values are compared as strings, so a null value shows as "null". When oldProp is a
      // map, newProp is cast as a map too.
      oldDisplayValue = String.valueOf(oldProp.getValue());
      newDisplayValue = String.valueOf(newProp.getValue());
      if (!newDisplayValue.equalsIgnoreCase(oldDisplayValue)) {
         return propertyName + " Value:- " + oldDisplayValue + " changed to :-" + newDisplayValue;
      }
       
      return  "";
   }

   /**
    * method to post process the properties
    *
    * @param propertyName
    */
   private void postProcessPropertyChange(String propertyName) {
      // ProcessUserServer and ServerTasksMultitenancy reset the process user and permission
      // systems. CRLExpiryTime reconfigures the CRL cache. PortalServer resets the portal and
      // permission systems. Any other name does nothing.
      if (!"ProcessUserServer".equals(propertyName)
               && !ServerConfiguration.ServerTasksMultitenancy.getName().equals(propertyName)) {
         if (ServerConfiguration.CRLExpiryTime.getName().equals(propertyName)) {
            try {
               Optional<I_IBIS_Security_PluginInterface> bsiPluginObject =
 ServerComponentRegistry.getInstance().getBSIAS4PluginObject();
               // Without the security plugin, a CRL expiry change has no cache to refresh.
               if (bsiPluginObject.isPresent()) {
                  try {
                     bsiPluginObject.get().configureCache(I_IBIS_Security_PluginInterface.CacheType.CRL);
                  } catch (VelnonexException e) {
                     Tracer.error("Exception during CRL cache initialization.",e);
                  }
               }
            } catch (Exception e) {
               Tracer.error("Exception during cache refresh");
            }
         } else if ("PortalServer".equals(propertyName)) {
            PortalFactory.getInstance().setPortalSystemInitialized(false);
            PermissionSystemFactory.setPermissionSystemInitialized(false);
         }
      } else {
         ProcessUserSystemFactory.getInstance().setProcessUserSystemInitialized(false);
         PermissionSystemFactory.setPermissionSystemInitialized(false);
      }
   }

   /**
    * Returns stored properties. 
    * If a key is defined which is in the ServerConfiguration, the value will be returned. 
    * Otherwise special values will be returned or an empty string, if unknown key.
    *  
    * @param email email address of the user
    * @param propertyName name of the property to get
    * @return String representation of the property requested or an empty string, if unknown property
    * @throws VelnonexException 
    */
   public String getIBISProperty(String email, String propertyName) throws VelnonexException {
      Tracer.log("getIBISProperty(email="+email+", propertyName="+propertyName+")");
      IBISWorkflowEngine wfEngine = getInstance().getWorkflowEngine();
      String property = "";
      if(propertyName.equals("CurrentUsedSystemConnectors")) {
         
         return (new SystemConnectionsProvider(wfEngine,registry)).getSystemConnectorsForUser(email);
         
      } else if (propertyName.equals("ClusterSlaveIP")) {
         property = "0.0.0.0 1.2.3.4";
      } else if (propertyName.equals("BackupInfo")) {
         property = IBISBackup.getBackupInfo(IBISUserEngine.getInstance(),email);
      } else if (propertyName.indexOf("CronJobEngine.isSchedulerActive@") == 0) {
         boolean retVal = IBISController.getInstance().getCronJobInstance().isSchedulerActive(propertyName.substring("CronJobEngine.isSchedulerActive@".length()));
         return String.valueOf(retVal);

      } else if (propertyName.indexOf("RestoreUserTree@") == 0) {
         property = IBISBackup.getBackupInfoFile(propertyName.substring("RestoreUserTree@".length()));
      } else if (propertyName.equals("ServerConfiguration")) {
         property = ServerConfiguration.asXML();
      } else {
         // Unknown property names, and properties that fail to serialize, both yield an empty
         // string.
         IBISProperty prop = ServerConfiguration.getProperty(propertyName);
         if(prop != null) {
            try {
               property = PropertyHelper.toDocumentString(prop);
            } catch (Exception ex) {
               Tracer.error("Property cannot be serialized into xml:"+prop);
            }
         }
      }
      

      return property;
   }

   public IBISProperty getIBISConfigProperty(String name) {
      return ServerConfiguration.getProperty(name);
   }

   /**
    * Creates an object
    * 
    * @param suParentUserName - logged in interface user
    * @param user
    * @param objectName
    * @param objectType
    * @param dataXMLString
    * @throws VelnonexException 
    */
   public void createObject(String suParentUserName, String user, String objectName, String objectType, String dataXMLString)
                                                                                                             throws VelnonexException {

      Tracer.log("createObject(user=" + user + ", objectName="
                                   + objectName + ", objectType="
                                   + objectType + ", dataXMLString="
                                   + dataXMLString);
      // Free disk space is checked before any object is created.
      checkFreeDiscSpace();

      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      ModelChangeContext ctx = new ModelChangeContext(user, clientUID);
      // The switch user group is only passed on in the Repository branch.
      String switchUserGroup = extractAndCheckSwitchUserGroup(user, objectName);

      if (objectType.startsWith("user") || objectType.startsWith("user_group")) {

         boolean createUser = true;
         // startsWith("user") also matches "user_group", so this test decides between creating a
         // user and creating a group.
         if (objectType.startsWith("user_group")) {
            createUser = false;
         }
           
         registry.getModelChangeFacade().createUserOrUserGroup(suParentUserName, ctx, objectName, dataXMLString, createUser);

      } else if (objectType.startsWith("ISMessage")) {

         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(dataXMLString));
         ISMessage msg = new ISMessage(ph.toMapProperty());
         msg.setSender(user);
         IBISWorkspaceHandler wsh = null;
         try {
            // Messages are sent under a root login. logoff runs only if that login succeeded.
            wsh = registry.getRepositoryHandler().loginIBIS("root");
            (new ISMessageHandler(wsh)).sendMessage(msg);
         } finally {
            if (wsh != null)
               wsh.logoff();
         }

      } else if (objectType.startsWith("Repository")) {
         IBISWorkspaceHandler wsh = null;
         try {
            Element requestElement = XmlUtil.getDocument(new StringReader(dataXMLString)).getRootElement();
            wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID, switchUserGroup);
            IBISRequestProcessor rp = new IBISRequestProcessor(wsh);
            rp.processRequest(requestElement);
         } catch (VelnonexException ex) {
            throw ex;
         } catch (Exception ex) {
            Tracer.log(ex);
            throw new VelnonexException("Repository request error.", ex);
         } finally {
            if (wsh != null)
               wsh.logoff();
         }
      } else if (objectType.startsWith("copy_workflow")) {
         WorkflowName oldWorkflowName = new WorkflowName(NameChecker.check(objectName));
         
         registry.getModelChangeFacade().copyWorkflow(suParentUserName, ctx, oldWorkflowName, dataXMLString);
         
      } else if (objectType.startsWith("copy_module")) {
         
         ModuleName oldModuleName = new ModuleName(NameChecker.check(objectName));
         // For copy_module, dataXMLString carries the target module name, and it is checked like
         // the source name.
         ModuleName copyModuleName = new ModuleName(NameChecker.check(dataXMLString));
         registry.getModelChangeFacade().copyModule(suParentUserName, ctx, oldModuleName, copyModuleName);
         
      } else if (objectType.startsWith("alias")) {
         registry.getModelChangeFacade().createAlias(suParentUserName, ctx, objectName, dataXMLString, true);
      } else
         throw new VelnonexException("FunctionNotYetImplemented", "createObject");

   }

   
   /**
    * @param suParentUserName
    * @param user
    * @param objectName
    * @param objectType
    * @throws VelnonexException
    */
   public void deleteObject(String suParentUserName, String user, String objectName, String objectType) throws VelnonexException {
      Tracer.log("deleteObject(user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ")");
      ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
      ModelChangeContext ctx = new ModelChangeContext(user, clientUID);
      // This exact match must stay ahead of the startsWith("user") branch, because
      // "userORuser_group" also starts with "user". It only deletes when the name resolves to a
      // user or group, and it uses a context without a client UID.
      if (objectType.equals("userORuser_group")) {
         if (IBISUserEngine.getInstance().isUserOrUserGroup(objectName)) {
            IBISUserEntity userOrGroupToBeDeleted = IBISUserEngine.getInstance().getUserOrUserGroup(objectName);
            registry.getModelChangeFacade().deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, new ModelChangeContext(user));
         }
      } else if (objectType.startsWith("ISMessage")) {
         // Only ISMessageUser deletes a message. Other ISMessage types are ignored.
         if ("ISMessageUser".equals(objectType)) {
            IBISWorkspaceHandler wsh = null;
            try {
               wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, ClientUID.undefinedClientUID());
               (new ISMessageHandler(wsh)).deleteMessage(user, objectName);
            } finally {
               if (wsh != null)
                  wsh.logoff();
            }
         }
      } else if (objectType.startsWith("Repository")) {
         IBISWorkspaceHandler wsh = null;
         try {
            Element requestElement = XmlUtil.getDocument(new StringReader(objectName)).getRootElement();
            wsh = registry.getRepositoryHandler().loginIBIS(user, suParentUserName, clientUID);
            IBISRequestProcessor rp = new IBISRequestProcessor(wsh);
            rp.processRequest(requestElement);
         } catch (VelnonexException ex) {
            throw ex;
         } catch (Exception ex) {
            Tracer.debug(ex);
            throw new VelnonexException("Repository request error.", ex);
         } finally {
            if (wsh != null)
               wsh.logoff();
         }
      } else if (objectType.startsWith("user") || objectType.startsWith("user_group")) {
         IBISUserEntity userOrGroupToBeDeleted = IBISUserEngine.getInstance().getUserOrUserGroup(objectName);
         boolean deleteReferences = deleteReference(objectType);
         boolean deleteRepFile = deleteRepFiles(objectType);
         registry.getModelChangeFacade().deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, ctx, deleteReferences, deleteRepFile);
      } else if (objectType.equals("export") || objectType.equals("import") || (objectType.equals("error")) || objectType.equals("log")) {
         // objectName must have the form "workflow@@@file", e.g. "Order@@@in.xml" gives "Order"
         // and "in.xml". Without "@@@", indexOf returns -1 and substring throws.
         String workflowName = objectName.substring(0, objectName.indexOf("@@@"));
         Tracer.debug("deleteObject: workflowName = " + workflowName);
         String fileName = objectName.substring(objectName.indexOf("@@@") + 3);
         Tracer.debug("deleteObject: fileName = " + fileName);
         WorkflowData workflow = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
         String baseDir;
         if (objectType.equals("log")) {
            baseDir = workflow.getUserDirectory() + File.separator + objectType;
         } else {
            // Workflow folders use the lower-cased workflow name. Logs sit directly under the user
            // directory instead.
            baseDir = workflow.getUserDirectory() + File.separator + "workflow" + File.separator + workflowName.toLowerCase() + File.separator + objectType;
         }
         String dir = baseDir + File.separator + fileName;

         File file = new File(dir);
         Tracer.info("deleteObject: fileName = " + file.toString());
         Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
         Path filePath = file.toPath().toAbsolutePath().normalize();
         // Normalizing resolves "..", so a fileName that climbs out of baseDir fails the prefix
         // test and nothing is deleted. The equality test stops an empty fileName from deleting
         // the base directory itself.
         if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
            Tracer.log("... file is not located in directory " + baseDir + " ...");
         } else {
            boolean fileDeleted = file.delete();
            if (!fileDeleted) {
               Tracer.log("... error during file deletion ...");
            }
         }
      } else if (objectType.equals("application_profile")) {
         ApplicationProfilesUtil.deleteApplicationProfile(objectName);
      }
      
      else if (objectType.equals("deleteAllFromQueueManager")) {
         this.getLoggerInstance().logsDAO.deleteRowsFromQueueManager(suParentUserName, user, objectName);
         
      }
      else if (objectType.equals("retry")) {
         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(objectName));
         IBISController.getInstance().getCronJobInstance().removeRetry(ph.getProperty("fileName"));
      }
      
      else if (objectType.equals("queued")) {
         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(objectName));
         // Only "selectedEntry" passes the entry's start time, which defaults to 0 when absent.
         // Every other typeName passes 0.
         if (ph.getProperty("typeName").equalsIgnoreCase("selectedEntry")) {
            this.getSchedulerInstance().deleteQueued(ph.getProperty("workflowName"), ph.getProperty("WFID"), ph.getLongProperty("startTimeLong", 0L));
         }
         else
            this.getSchedulerInstance().deleteQueued(ph.getProperty("workflowName"), ph.getProperty("WFID"), 0L);
      }
      
      else if (objectType.equals("errorwaiting")) {
         IBISPropertyHandler ph = new IBISPropertyHandler(new StringReader(objectName));
         // Only "selectedEntry" passes module, node and start time. Every other typeName passes
         // null, null and 0.
         if (ph.getProperty("typeName").equalsIgnoreCase("selectedEntry")) {
            deleteProcess(suParentUserName, user, ph.getProperty("workflowName"), ph.getProperty("WFID"), ph.getProperty("moduleName"), false, ph.getLongProperty("startTimeLong", 0L), ph.getProperty("nodeName"));
         }
         else
            deleteProcess(suParentUserName, user, ph.getProperty("workflowName"), ph.getProperty("WFID"), null, false, 0L, null);
      }
      
      else if (objectType.equalsIgnoreCase("deleteProcessById")) {
         
         // objectName must be a decimal process id, otherwise parseLong throws
         // NumberFormatException.
         QueueManager.deleteProcessById(suParentUserName, user, Long.parseLong(objectName));
      }

      else if (objectType.equalsIgnoreCase("deleteTask")) {
         // objectName must be "processId@@@fileName". Without the separator nothing is deleted and
         // only a debug trace is written.
         int index = objectName.indexOf("@@@");
         if (index != -1) {
            String tmpProcessId = objectName.substring(0, index);
        String tmpFileName = objectName.substring(index + 3, objectName.length());
        registry.getTaskGenerator().deleteOneTaskForFileName(tmpProcessId, tmpFileName);
         } else if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteObject: objectName must contain   processId@@@fileName");
         }
      } else if (objectType.startsWith("deleteTag")) {

         String userOrUserGroupName = user;
         // The target user or group comes from objectType between "@@@" and "###", or runs to the
         // end. For example "deleteTag@@@sales###x" gives "sales". Without "@@@", the caller's own
         // name is used.
         int index = objectType.indexOf("@@@");

         if (index != -1) {
            int index2 = objectType.indexOf("###");
        if (index2 != -1) {
           userOrUserGroupName = objectType.substring(index + 3, index2);
        } else {
           userOrUserGroupName = objectType.substring(index + 3, objectType.length());
        }
         }

         // The versioning permission is checked for the target user or group before any tag is
         // removed.
         registry.getProfileEngine().checkVersioningPermission(IBISUserEngine.getInstance(), user, "tag_delete", userOrUserGroupName);

         registry.getModelChangeFacade().deleteTags(suParentUserName, ctx, userOrUserGroupName, objectName);
         
      }
      
      else if( objectType.equals("deleteProcessByStatus")) {

       
              this.getLoggerInstance().logsDAO.deleteRowsFromQueueManagerWithStatus(suParentUserName, user, objectName);
   }
      else if (objectType.startsWith("alias")) {
         registry.getModelChangeFacade().deleteAlias(ctx, objectName);
      }
      else if(objectType.equals("deleteObsoleteDataMidnightTask")) {
         MidnightTask midnightTask = new MidnightTask((IBISGenericLogsDAO)
               ServerComponentRegistry.getInstance().getLogging().logsDAO);
         try {
            // Runs the midnight cleanup on demand. Failures are logged as warnings and not passed
            // to the caller.
            midnightTask.executeMidnightTask();
         } catch (Exception t) {
            Tracer.warn("delete objects in Midnight task threw error ",t);
         }
      } else if(objectType.equals("deleteGlobalVariables")) {
         registry.getModelChangeFacade().deleteGlobalVariables(suParentUserName, objectName, ctx);

         // The audit log entry and the event follow the deletion, so neither is written if the
         // deletion throws.
         getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteGlobalVariable", objectName, System.currentTimeMillis(), true, "", ctx.getLoginUser(), null);
         ServerComponentRegistry.getInstance().getEventManager().publishEvent(ctx.getClientUID(), new EventData(
		"GlobalVariableEvent", "ObjectModification", objectName,
		"-1", user, "", ctx.getClientUID()));
      } else {
         //IBISResourceRequest
         IbisResourceRequest ibisResourceRequest =
             new IbisResourceRequest(suParentUserName, user, objectType, objectName);
         // Every object type not matched above is handed to the resource request dispatcher.
         requestDispatcher.dispatchDelete(ibisResourceRequest);
      }
   }

   // reads the clear-repository flag placed between "shouldClearRepo" and "###shallDeleteUserReferences"
   private boolean deleteRepFiles(String objectType) {
    if (!objectType.isEmpty()) {
       int index = objectType.indexOf("shouldClearRepo");
       // The test is index > 0, so a marker at the very start of objectType reads as false, just
       // like a missing marker.
       if (index > 0) {
      if (objectType.contains("###shallDeleteUserReferences")) {
        // Takes the text between "shouldClearRepo" and "###shallDeleteUserReferences", e.g.
        // "usershouldClearRepotrue###shallDeleteUserReferencesfalse" gives "true". The flag marker
        // must come before the references marker. Any text other than "true" in any case parses to
        // false.
        String clearRepositoryFlag = objectType.substring(index, objectType.indexOf("###shallDeleteUserReferences")).replace("shouldClearRepo", "");
        return Boolean.parseBoolean(clearRepositoryFlag);
      }
       }
    }
    return false;
 }
}
