/*
 * Renames a workflow group while holding a cluster-wide lock on the coordinator. call looks up the
 * workflow engine, then renameWorkflowGroup reads the group's folder, type and owner from the old
 * XML and gathers the group's workflows. If any of them is blocked by another user, it fails
 * before changing anything. Otherwise it replaces the group entry in the engine's group table,
 * then rewrites and stores each workflow one at a time. It ends by publishing an ObjectRenamed
 * workflow group event. The helpers use workflowEngine, so call must set it first.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class RenameWorkflowGroupCallable extends AbstractClusterLockCallable<Void>
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(RenameWorkflowGroupCallable.class);

   private static final long serialVersionUID = 1L;

   private final String suParentUserName;
   /**
    * XML of the group before renaming; the folder, type, user and userGroup attributes of its root
    * element identify the group, and the whole string is sent with the event.
    */
   private final String oldObject;
   private final String newName;
   private final ModelChangeContext context;
   /**
    * Property XML with the per-language group names; it reaches updateLanguageWorkflowgroupNames
    * under a different parameter name.
    */
   private final String dataXMLString;

   /**
    * Null until call assigns it.
    */
   private IBISWorkflowEngine workflowEngine;


   /**
    * Constructs a callable that can be sent to a coordinator to acquire a cluster-wide lock and rename the workflow
    * group afterwards
    *
    * @param suParentUserName             the parent user name
    * @param oldObject                    the workflow group representation of the workflow group before renaming
    * @param newName                      the new workflow group name
    * @param context                      the model change context for the current operation
    * @param dataXMLString                the attribute with the properties of the user data to be updated, e.g., language
    *                                     workflow group names
    */
   public RenameWorkflowGroupCallable(String suParentUserName, String oldObject, String newName, ModelChangeContext context, String dataXMLString)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("RenameWorkflowGroupCallable:");
      }
      this.suParentUserName = suParentUserName;
      this.oldObject = oldObject;
      this.newName = newName;
      this.context = context;
      this.dataXMLString = dataXMLString;
   }


   @Override public Void call() throws Exception
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("RenameWorkflowGroupCallable.call:begin");
      }

      // Assigned before renameWorkflowGroup runs, because it and both helpers dereference this
      // field.
      this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

      renameWorkflowGroup(suParentUserName, oldObject, newName, context, dataXMLString);

      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("RenameWorkflowGroupCallable.call:end");
      }

      return null;
   }

   private void renameWorkflowGroup(String suParentUserName, String oldObject, String newName, ModelChangeContext context, String languageWFGroupNamesPropertyXMLString)
      throws VelnonexException
   {
      // Runs first, so nothing is read or changed unless the lock check passes.
      CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);

      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("renameWorkflowGroup(oldObject=" + oldObject + ", newName=" + newName + ", " + context + ")");
      }

      String diagramGroup = null;
      String diagramType = null;
      String userOrUserGroupName = null;

      // A null root element skips the whole rename, including the event.
      Element rootElement = XmlUtil.getDocument(new StringReader(oldObject)).getRootElement();

      if (rootElement != null)
      {
         Attribute folderAttribute = rootElement.attribute("folder");
         Attribute typeAttribute = rootElement.attribute("type");
         Attribute userAttribute = rootElement.attribute("user");
         Attribute userGroupAttribute = rootElement.attribute("userGroup");

         // A missing type defaults to technical. A missing folder or owner stays null and becomes
         // the text null inside the group keys. Example: folder Sales, no user, userGroup Ops, no
         // type gives the key Sales@@@Ops@@@technical.
         diagramType = typeAttribute != null ? typeAttribute.getText() : "technical";
         diagramGroup = folderAttribute != null ? folderAttribute.getText() : null;
         userOrUserGroupName = userAttribute != null ? userAttribute.getText() : null;

         // The user attribute takes precedence; userGroup is used only when user is not set
         // according to StringUtil.isNotSet.
         if (StringUtil.isNotSet(userOrUserGroupName) && userGroupAttribute != null)
         {
            userOrUserGroupName = userGroupAttribute.getText();
         }

         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("renameWorkflowGroup: diagramGroup=" + diagramGroup + ", diagramType=" + diagramType
               + ", userOrUserGroupName=" + userOrUserGroupName);
         }

         // Rename all workflows of the current group ...
         Vector<WorkflowData> wfList = new Vector<WorkflowData>();
         // Fills wfList with the workflows that match this folder, owner and type.
         workflowEngine.addWorkflowsForWFGroupAndTypeToGivenList(diagramGroup, userOrUserGroupName, diagramType, wfList);
         // Checked before any change, so one blocked workflow aborts the rename with nothing
         // modified.
         throwIfAWorkflowIsBlocked(wfList, context);
         // The group table is switched to the new key before the workflows are stored, so each
         // update below already sees the new group in getWorkflowGroups().
         updateLanguageWorkflowgroupNames(newName, languageWFGroupNamesPropertyXMLString, diagramType, diagramGroup, userOrUserGroupName);
         for (WorkflowData wData : wfList)
         {
            if (Tracer.isDebugEnabled())
            {
               Tracer.debug("renameWorkflowGroup: rename workflowName=" + wData.getWorkflowName());
            }

            // Built before setWorkflowGroupName, so it still holds the old group name. Example:
            // new name Billing and old group Sales give
            // DefaultRenameWorkflowgroupCheckinComment@@@Billing/Sales@@@.
            wData.setCheckinComment("DefaultRenameWorkflowgroupCheckinComment@@@" + newName + "/" + wData.getWorkflowGroupName() + "@@@");
            wData.setWorkflowGroupName(newName);
            // move global variables restricted to the old group over to the new group
            for (VariableDefinition variableDefinition : wData.getVariableDefinitions().getVariableDefinitionsList())
            {
               // Every definition must be a WorkflowVariableDefinition; any other type throws
               // ClassCastException.
               WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition)variableDefinition;
               // Only global variables restricted to the old folder move to the new name. The
               // comparison with diagramGroup is case-sensitive, and a restricted global whose
               // group name is null throws here.
               if (workflowVariableDefinition.isGlobalVariable()
                  && workflowVariableDefinition.isRestrictedByWFG()
                  && workflowVariableDefinition.getWorkFlowGroupName().equals(diagramGroup))
               {
                  workflowVariableDefinition.setWorkFlowGroupName(newName);
               }

            }
            // A one-entry table keyed by the lower-cased workflow name, so each workflow is copied
            // and stored separately with its own owner's entity.
            Hashtable<String, WorkflowData> tmpWorkflowTable = new Hashtable<String, WorkflowData>();
            tmpWorkflowTable.put(wData.getWorkflowName().toLowerCase(), wData);

            // Resolves the owner of this workflow, not of the group, for the copy and update
            // calls.
            IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(wData.getUser());
            WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine.copyWorkflowTableBeforeUpdateWorkflows(tmpWorkflowTable, workflowEngine.getWorkflowGroups(), userEntity);

            WorkflowUpdater workflowUpdater = new WorkflowUpdater();
            // Stored once per workflow, so if a later store throws, the group table and the
            // earlier workflows already carry the new name.
            workflowUpdater.updateWorkflowsNoDelete(suParentUserName, userEntity, parsedWorkflowsContainer,
               true, false, true, context, false, null, false, false, null);
         }

         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("renameWorkflowGroup: send event ...");
         }

         // Publish an event that the workflow group has been renamed ...
         ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            context.getClientUID(),
            new EventData("WorkflowGroupEvent", "ObjectRenamed", newName, "-1", context.getLoginUser(), oldObject, context.getClientUID()));
      }
      else
      {
         if (Tracer.isDebugEnabled())
         {
            Tracer.debug("renameWorkflowGroup: rootElement == null");
         }
      }
   }

   /**
    * Throws at the first workflow blocked by a user other than the login user; an empty list
    * passes.
    */
   private void throwIfAWorkflowIsBlocked(Vector<WorkflowData> wfList, ModelChangeContext context) throws VelnonexException
   {
      for (WorkflowData workflowData : wfList)
      {
         ServerDiagramBlockedDetector blockedDetector = new ServerDiagramBlockedDetector(workflowData);
         blockedDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
      }
   }

   /**
    * Swaps the engine's group entry from the old key to the new one, keeping the process roles.
    */
   private void updateLanguageWorkflowgroupNames(String newName, String languageWFGroupNamesPropertyXMLString, String diagramType, String diagramGroup, String userOrUserGroupName)
      throws VelnonexException
   {
      // Parsed first, so a failure here throws before the group table is touched.
      final LanguageNames languageWorkflowGroupNames = LanguageNames.createFromPropertyXMLString(languageWFGroupNamesPropertyXMLString);

      // Remove the old workflow group name from workflowGroups and add the updated version
      final String oldWFGroupNameAndUserAndDiagramType = diagramGroup + "@@@" + userOrUserGroupName
         + "@@@" + diagramType;
      final String newWFGroupNameAndUserAndDiagramType = newName + "@@@" + userOrUserGroupName
         + "@@@" + diagramType;
      // Uses the same key layout as the table, name@@@owner@@@type, to fetch the old entry.
      final WorkflowGroupData oldWorkflowGroupData = workflowEngine.getWorkflowGroupData(oldWFGroupNameAndUserAndDiagramType);
      // Carries over the old process roles. If there is no old entry, the new group starts with an
      // empty role list.
      final Vector<String> wfGroupProcessRoles = oldWorkflowGroupData != null ? oldWorkflowGroupData.getProcessRoles() : new Vector<String>();
      final WorkflowGroupData newWorkflowGroupData = new WorkflowGroupData(newName, userOrUserGroupName, diagramType, wfGroupProcessRoles);
      // Language names are set only when the XML yields some. The old entry's language names are
      // not copied, so otherwise the new entry has none.
      if (!languageWorkflowGroupNames.isEmpty())
      {
         newWorkflowGroupData.setLanguageWorkflowGroupNames(languageWorkflowGroupNames.asMap());
      }
      // Keys are lower-cased. Removing before putting means a rename that changes only letter case
      // still leaves exactly one entry.
      workflowEngine.getWorkflowGroups().remove(oldWFGroupNameAndUserAndDiagramType.toLowerCase());
      workflowEngine.getWorkflowGroups().put(newWFGroupNameAndUserAndDiagramType.toLowerCase(), newWorkflowGroupData);
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("renameWorkflowGroup: update languageWorkflowGroupNames ...");
      }

   }
}
