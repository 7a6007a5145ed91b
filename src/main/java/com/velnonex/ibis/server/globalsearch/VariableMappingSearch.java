/*
 * Finds variable mappings in the user's workflows whose source or target text matches the search
 * string. doSearch walks every module of each workflow from getWorkflowsForUser and tests each
 * data assignment. For Workflow Connector modules it also checks each entry of the
 * OutputVariablesMap property. Each entry is turned into a temporary assignment so the same
 * matching and result-building code applies. Each hit becomes a VariableMappingResult naming the
 * workflow, module, owner, source and target.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.VariableMappingResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.assignments.DefaultSingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class VariableMappingSearch extends AbstractGlobalSearch
{
   /** TRACER for this class **/
   private static final IBISTracer Tracer = IBISTracer.getTracer(VariableMappingSearch.class);

   public VariableMappingSearch(String[] searchTexts, short searchType)
   {
      super(searchTexts, searchType);
   }

   @Override
   public List<? extends GlobalSearchResult> doSearch()
   {
      Tracer.debug("Start Global search for variable mappings for user : " + this.user);
      List<GlobalSearchResult> variableMappingResultList = new ArrayList<GlobalSearchResult>();
      // Unlike the group-aware searches, this iterates the inherited getWorkflowsForUser once
      // rather than looping over userAndUserGroups.
      for (WorkflowData workflowData : getWorkflowsForUser())
      {
         // The module list is copied into a new ArrayList first, so the loop works on a snapshot
         // of the workflow's list.
         ArrayList<WorkflowModuleData> moduleList = new ArrayList<WorkflowModuleData>(workflowData.getModuleList());
         for (WorkflowModuleData moduleData : moduleList)
         {
            I_Assignments assignments = moduleData.getDataAssignments();
            List<I_SingleAssignment> assignmentList = assignments.getAssignmentList();
            for (I_SingleAssignment assignment : assignmentList)
            {
               if (searchInAssignment(assignment))
               {
                  createMappingResult(variableMappingResultList, workflowData, moduleData.getModuleNameObject().getName(), assignment);
               }
            }
            // A Workflow Connector module is searched through its regular assignments above and
            // through its output variable map. A mapping present in both places yields two
            // results.
            if ("Workflow Connector".equals(moduleData.getPluginName()))
            {
               searchInWorkflowConnector(moduleData, variableMappingResultList, workflowData);
            }
         }
      }
      Tracer.debug("End Global search for variable mappings for user : " + this.user);
      return variableMappingResultList;
   }

   @Override
   public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID, String switchUserGroup) throws VelnonexException
   {
      // Variable mappings have no repository part, and the returned list is immutable.
      return Collections.emptyList();
   }

   private boolean searchInAssignment(I_SingleAssignment assignment)
   {

      // Each side is matched on getStringForSearch when StringUtil.isSet accepts it, otherwise on
      // its toString. The assignment counts as a hit if either side matches.
      String fromValue = StringUtil.isSet(assignment.getFrom().getStringForSearch()) ? assignment.getFrom().getStringForSearch() : assignment.getFrom().toString();
      String toValue = StringUtil.isSet(assignment.getTo().getStringForSearch()) ? assignment.getTo().getStringForSearch() : assignment.getTo().toString();
      return (globalSearchMatcher.match(fromValue) || globalSearchMatcher.match(toValue));
   }

   /**
    * Appends one result to the given list. The module name is passed in separately because
    * connector entries use a temporary assignment.
    */
   private void createMappingResult(List<GlobalSearchResult> variableMappingResultList, WorkflowData workflowData, String moduleName, I_SingleAssignment assignment)
   {
      VariableMappingResult mappingResult = new VariableMappingResult();
      mappingResult.setWorkflowName(workflowData.getWorkflowNameObject().getName());
      mappingResult.setModuleName(moduleName);
      mappingResult.setOwner(workflowData.getUser());
      mappingResult.setSource(assignment.getFrom());
      mappingResult.setTarget(assignment.getTo());
      variableMappingResultList.add(mappingResult);

   }

   /**
    * Gets the global search area.
    *
    * @return the global search area
    */
   @Override
   public String getGlobalSearchArea()
   {
      return "Variable Mapping";
   }

   /**
    * Searches the output variable mappings of a workflow connector module.
    */
   @SuppressWarnings("unchecked")
   private void searchInWorkflowConnector(WorkflowModuleData moduleData, List<GlobalSearchResult> variableMappingResultList, WorkflowData workflowData)
   {
      // Modules with no property handler contribute nothing here. The same holds when
      // OutputVariablesMap is absent or not a MapProperty.
      if (moduleData.getWFModulePropertyHandler() != null)
      {
         IBISProperty outputVariableMap = moduleData.getWFModulePropertyHandler().get("OutputVariablesMap");
         if (outputVariableMap instanceof MapProperty)
         {
            MapProperty outputVariable = (MapProperty) outputVariableMap;
            Map<String, String> variableMap = outputVariable.toMap();
            Set<Entry<String, String>> entrySet = variableMap.entrySet();
            for (Entry<String, String> entry : entrySet)
            {
               // Each map entry is read as output variable name to target variable. For example,
               // the entry result=orderId becomes an assignment from workflow output variable
               // result to variable orderId.
               String from = entry.getKey();
               String to = entry.getValue();
               FromWorkflowOutputVariable fromAssignment = new FromWorkflowOutputVariable(from);
               ToVariable toAssignment = new ToVariable(to, null, null);
               DefaultSingleAssignment defaultAssignments = new DefaultSingleAssignment(fromAssignment, toAssignment);
               if (searchInAssignment(defaultAssignments))
               {
                  createMappingResult(variableMappingResultList, workflowData, moduleData.getModuleNameObject().getName(), defaultAssignments);
               }

            }

         }
      }
   }

}
