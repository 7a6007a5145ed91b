package com.velnonex.ibis.plugins.reportdatacollector;

import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedItemWithName;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedUser;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedUserGroup;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedWorkflow;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedWorkflowGroup;
import com.velnonex.ibis.plugins.reportdatacollector.model.SelectedWorkflowType;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Collects the workflows selected by the report properties.
 */
public class WorkflowCollector
{
   static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowCollector.class);
   /**
    * Names of workflows already looked at during the link search. Keeping them by name stops the
    * recursion on link cycles. It is instance state and is reset for each source workflow.
    */
   private final Set<String> alreadySearchedLinkedWorkflows = new HashSet<String>();

   /**
    * Collects the workflows selected in the given properties.
    * @param propertyHandler the properties holding the selected workflows, users, groups and types
    * @param addLinkedBWWorkflows whether linked workflows are added as well
    * @return the selected workflows
    * @throws VelnonexException if a selected user, group or workflow group is not available
    */
   public List<WorkflowData> getSelectedWorkflows(IBISPropertyHandler propertyHandler, boolean addLinkedBWWorkflows) throws VelnonexException
   {
      List<WorkflowData> workflows = new ArrayList<WorkflowData>();
      
      IBISWorkflowEngine we = IBISController.getInstance().getWorkflowEngine();
      
      Properties props = propertyHandler.toProperties();
      // Unknown prefixes are skipped without notice.
      for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
      {
         String name = (String) e.nextElement();
         Tracer.log("propName:" + name);

         // The trailing dot keeps "SelectedWorkflowGroup." and "SelectedWorkflowType." keys out of
         // this branch, so the order of the branches does not matter. The same holds for
         // "SelectedUser." against "SelectedUserGroup.".
         if (name.startsWith("SelectedWorkflow."))
         {
            SelectedWorkflow selectedWorkflow = new SelectedWorkflow(propertyHandler.get(name));
            WorkflowData workflowData = we.getWorkflowDataForTag(selectedWorkflow.getName(), selectedWorkflow.getTag());
            // A workflow name or tag that cannot be resolved gives null and is dropped silently,
            // unlike users and groups, which abort.
            if(workflowData != null && !workflows.contains(workflowData))
            {
               workflows.add(workflowData);
            }

         }
         else if (name.startsWith("SelectedUser.") || name.startsWith("SelectedUserGroup."))
         {
            SelectedItemWithName user;
            String userOrGroupName;
            if (name.startsWith("SelectedUser."))
            {
               user = new SelectedUser(propertyHandler.get(name));
               userOrGroupName = user.getName();
               
               // The first unknown user ends the whole collection with an exception, so no partial
               // list is returned.
               if(!IBISUserEngine.getInstance().checkIfEmailExists(userOrGroupName))
               {
                  throw new VelnonexException("ReportDataCollectorUserNotAvailable",userOrGroupName);
               }
            }
            else
            {
               user = new SelectedUserGroup(propertyHandler.get(name));
               userOrGroupName = user.getName();
               // Groups are checked with the same lookup as users.
               if(!IBISUserEngine.getInstance().checkIfEmailExists(userOrGroupName))
               {
                  throw new VelnonexException("ReportDataCollectorGroupNotAvailable",userOrGroupName);
               }
            }
            // The returned workflows are only used for their names. The entry added is the version
            // for the selected tag, and it is skipped if that tag does not exist.
            List<WorkflowData> wfs = we.getWorkflowsForUserOrUserGroup(userOrGroupName);
            //add them into workflows List which are not already added to this list
            for (WorkflowData headWFData : wfs)
            {
               // use the workflow data of the selected tag
               WorkflowData workflowData = we.getWorkflowDataForTag(headWFData.getWorkflowName(),
                     user.getTag(), false);
               if(workflowData != null && !workflows.contains(workflowData))
               {
                  workflows.add(workflowData);
               }
            }
         }
         else if (name.startsWith("SelectedWorkflowGroup."))
         {
            SelectedWorkflowGroup wg = new SelectedWorkflowGroup(propertyHandler.get(name));
            Vector<WorkflowData> wfs = new Vector<WorkflowData>();
            we.addWorkflowsForWFGroupAndTypeToGivenList(wg.getName(),wg.getOwner(),wg.getType(), wfs);
            // A group with no workflows is treated as not available and aborts the collection.
            if(wfs.isEmpty())
               throw new VelnonexException("ReportDataCollectorWorkflowGroupNotAvailable", wg.getName());

            for (WorkflowData headWFData : wfs)
            {
               // use the workflow data of the selected tag
               WorkflowData workflowData = we.getWorkflowDataForTag(headWFData.getWorkflowName(),
                     wg.getTag(), false);
               if(workflowData != null && !workflows.contains(workflowData))
               {
                  workflows.add(workflowData);
               }
            }
         }
         else if (name.startsWith("SelectedWorkflowType."))
         {
            SelectedWorkflowType wt = new SelectedWorkflowType(propertyHandler.get(name));
            // Type selection starts from all workflows of the owner and keeps only the tagged
            // versions whose type matches, ignoring case. A type with no match adds nothing and
            // does not throw.
            List<WorkflowData> wfs = we.getWorkflowsForUserOrUserGroup(wt.getOwner());
            // add them into workflows List which are not already added to this list
            for (WorkflowData headWFData : wfs)
            {
               // use the workflow data of the selected tag
               WorkflowData workflowData = we.getWorkflowDataForTag(headWFData.getWorkflowName(),
                     wt.getTag(), false);
               if(workflowData != null && (workflowData.getWorkflowType().equalsIgnoreCase(wt.getType())) && !workflows.contains(workflowData))
               {
                 workflows.add(workflowData);
               }
            }
         } 
      }      
      // Linked workflows are appended after all selected ones.
      if(addLinkedBWWorkflows)
         addLinkedWorkflows(workflows);//fetch all linked Workflows and add these and their linked Workflows

      return workflows;
   }
   /**
    * add all workflows which are linked (directly, or indirectly) by selected workflows
    * @param workflows the Workflows which modules will be searched
    */
   private void addLinkedWorkflows(List<WorkflowData> workflows)
   {
      Vector<WorkflowData> sourceWorkflows = new Vector<WorkflowData>();
      // A copy is iterated because the search adds to the list. Iterating the list itself would
      // throw ConcurrentModificationException.
      sourceWorkflows.addAll(workflows);
      for (WorkflowData workflowData : sourceWorkflows)
      {
         // For each source the searched names start again from only the selected ones. A workflow
         // reachable from several sources is therefore looked up again, but the contains check
         // still adds it only once.
         alreadySearchedLinkedWorkflows.clear();
         for (WorkflowData data : sourceWorkflows)
         {
            alreadySearchedLinkedWorkflows.add(data.getWorkflowName());
         }
         searchLinkedWorkflows(workflowData,workflows);
      }
   }
   /**
    * search for linked workflows and add them if not already present to the workflows
    * @param workflowData the workflow to search
    * @param alreadySelectedWorkflows the workflows which should not selected (already selected)
    */
   private void searchLinkedWorkflows(WorkflowData workflowData, List<WorkflowData> alreadySelectedWorkflows)
   {
      IBISWorkflowEngine we = IBISController.getInstance().getWorkflowEngine();
      Vector<WorkflowModuleData> mods = workflowData.getModuleList();
      
      for (int i = 0; i < mods.size(); i++)
      {
         final WorkflowModuleData moduleData = mods.elementAt(i);            
         final Vector<DefaultWorkflowLink> linkedWorkflows  = moduleData.getWorkflowLinkList();
         for (int j = 0; j < linkedWorkflows.size(); j++)
         {
            final DefaultWorkflowLink linkedWorkflow = linkedWorkflows.elementAt(j);
            if(!alreadySearchedLinkedWorkflows.contains(linkedWorkflow.getWorkflowName()))
            {
               // The name is marked before it is resolved, so a link back to this workflow or into
               // a cycle is not followed again.
               alreadySearchedLinkedWorkflows.add(linkedWorkflow.getWorkflowName());
               // Linked workflows are resolved by name only, not by the selected tag.
               final WorkflowData wd =  we.getWorkflowData(linkedWorkflow.getWorkflowName());
               if(wd != null && !alreadySelectedWorkflows.contains(wd))
               {
                  alreadySelectedWorkflows.add(wd);
                  searchLinkedWorkflows(wd, alreadySelectedWorkflows);
               }
            }
         } 
      }      
   }

}
