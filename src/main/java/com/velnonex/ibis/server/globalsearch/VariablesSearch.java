/*
 * Collects a VariablesResult for the variable names that the inherited globalSearchMatcher
 * accepts, across the workflows returned by getWorkflowsForUser. For each workflow it checks the
 * workflow's variable definitions first, then the Variables sections of Scope modules found in the
 * workflow's frame elements. doSearch creates one result list and passes it down through every
 * helper, so results arrive workflow by workflow, with definitions before scope variables.
 * Repository search adds nothing for this area.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.VariablesResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Handles global search for variables
 * 
 */
public class VariablesSearch extends AbstractGlobalSearch {

    private static final IBISTracer Tracer = IBISTracer.getTracer(VariablesSearch.class);

    /**
     * Names of child elements of a Scope module element, compared case-sensitively with each
     * child's name as the children are walked.
     */
    private static final String ELEMENT_NAME_MODULENAME = "ModuleName";
    
    private static final String ELEMENT_NAME_MODULEID = "ModuleId";

    /**
     * The search texts and search type go to AbstractGlobalSearch; globalSearchMatcher and user
     * used below are inherited from it.
     */
    public VariablesSearch(String[] searchTexts, short searchType) {
        super(searchTexts, searchType);
    }

    @Override
    public List<? extends GlobalSearchResult> doSearch() {

        Tracer.debug(" Start global search for variables for user : " + user);
        List<GlobalSearchResult> variableResultList = new ArrayList<GlobalSearchResult>();
        for (WorkflowData workflowData : getWorkflowsForUser()) {

            WorkflowVariableDefinitions wfVariableDefinitions = workflowData.getVariableDefinitions();

            // The loading call runs before getVariableDefinitionsList, so the list is read only
            // after that step has run for this workflow.
            wfVariableDefinitions.ensureModuleVariableInfosAreLoaded();
            List<VariableDefinition> workflowVariableDefinitions = wfVariableDefinitions.getVariableDefinitionsList();
            getVariableResults(workflowData, workflowVariableDefinitions, variableResultList);
        }

        return variableResultList;
    }

    /**
     * Adds a result for each matching definition, then always goes on to the Scope modules of the
     * same workflow, so scope matches follow definition matches. A matching definition that is not
     * a WorkflowVariableDefinition keeps every kind flag false.
     */
    private void getVariableResults(WorkflowData workflowData, List<VariableDefinition> workflowVariableDefinitions, List<GlobalSearchResult> variableResultList) {

        for (VariableDefinition variableDefinition : workflowVariableDefinitions) {
            if (globalSearchMatcher.match(variableDefinition.getName())) {
                VariablesResult variablesResult = new VariablesResult();
                variablesResult.setName(variableDefinition.getName());
                // Only the local part of the variable type's name is stored as the result type.
                variablesResult.setType(variableDefinition.getVariableType().getTypeName().getLocalPart());
                variablesResult.setOwner(workflowData.getUser());
                variablesResult.setVariableWorkflowName(workflowData.getWorkflowNameObject().getName());
                variableResultList.add(variablesResult);

                if (variableDefinition instanceof WorkflowVariableDefinition) {
                    WorkflowVariableDefinition workflowVariableDefinition = (WorkflowVariableDefinition) variableDefinition;
                    // The checks run in order: a system variable gets only the system flag and a
                    // global one only the global flag; the module, input and output flags are set
                    // only when neither applies.
                    if (workflowVariableDefinition.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
                        variablesResult.setSystemVariable(true);
                    } else if (workflowVariableDefinition.isGlobalVariable()) {
                        variablesResult.setGlobalVariable(true);
                    } else {
                        variablesResult.setModuleVariable(workflowVariableDefinition.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class));
                        variablesResult.setInputVariable(workflowVariableDefinition.isInputVariable());
                        variablesResult.setOutputVariable(workflowVariableDefinition.isOutputVariable());
                    }
                }
            }
        }
        searchScopeVariables(workflowData, variableResultList);
    }

    @Override
    public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID,
            String switchUserGroup) throws VelnonexException {
        // This area has no repository search; the returned list is the shared immutable empty
        // list, so callers cannot add to it.
        return Collections.emptyList();
    }

    /**
     * Frames with no content are skipped. For each other frame, the value of its first attribute
     * is taken as the module type, so such a frame needs at least one attribute, and the module
     * type must come first.
     */
    private void searchScopeVariables(WorkflowData workflowData, List<GlobalSearchResult> variableResultList) {
        List<Element> frameElements = workflowData.getFramesAsDom4JElements();
        for (Element wfModuleElement : frameElements) {
            if (!wfModuleElement.content().isEmpty()) {
                String moduleType = wfModuleElement.attributes().get(0).getValue();
                checkIfScopeElement(moduleType, wfModuleElement, variableResultList, workflowData);
            }

        }

    }

    private void checkIfScopeElement(String moduleType, Element wfModuleElement, List<GlobalSearchResult> variableResultList, WorkflowData workflowData) {
        /*
         * Only scope modules are inspected; their local variables are matched against the search texts.
         */
        String moduleName = "";
        String moduleID = "";
        if ("Scope".equals(moduleType)) {
            Tracer.info("Found scope element");
            List<Element> contentList = wfModuleElement.elements();
            // Children are read in document order, so a Variables element is searched with the
            // ModuleName and ModuleId values seen before it; if those come later or are absent,
            // the results get empty strings. Every Variables child is searched, not just the
            // first.
            for (Element moduleElement : contentList) {
                String elementName = moduleElement.getName();
                String elementValue = moduleElement.getText();
                if (ELEMENT_NAME_MODULENAME.equals(elementName)) {
                    moduleName = elementValue;
                }
                if(ELEMENT_NAME_MODULEID.equals(elementName)){
                    moduleID = elementValue;
                }
                if ("Variables".equals(elementName)) {
                    List<Element> elementList = moduleElement.elements();
                    matchForVariable(elementList, moduleName,moduleID, variableResultList, workflowData);
                }
            }
        }
    }
    /**
     * Only Variable children are checked, and one whose isGlobalVariable attribute is exactly
     * "true" is skipped. The name comes from the name attribute and the type from the type
     * attribute after StringUtil.substringAfterFirst with "xs:".
     */
    private void matchForVariable(List<Element> elementList, String moduleName,String moduleID, List<GlobalSearchResult> variableResultList, WorkflowData workflowData) {
        for (Element element : elementList) {
            if ("Variable".equals(element.getName())) {
                if ("true".equals(element.attributeValue("isGlobalVariable"))) {
                    continue;
                }
                String variableName = element.attributeValue("name");
                String variableType = StringUtil.substringAfterFirst(element.attributeValue("type"), "xs:");
                if (globalSearchMatcher.match(variableName)) {
                    setVariableSearchResult(variableName, variableType, moduleName, moduleID,workflowData.getWorkflowNameObject().getName(), workflowData.getUser(), variableResultList);
                }
            }
        }

    }

    /**
     * Builds a result flagged only as a scope variable, carrying the Scope module's name and id;
     * the other kind flags stay false. setVariableWorkflowName interns its argument, so a null
     * workflow name throws NullPointerException.
     */
    private void setVariableSearchResult(String variableName, String variableType, String moduleName, String moduleID,String workflowName, String user,List<GlobalSearchResult> variableResultList) {

        VariablesResult variablesResult = new VariablesResult();
        variablesResult.setScopeVariable(true);
        variablesResult.setName(variableName);
        variablesResult.setType(variableType);
        variablesResult.setOwner(user);
        variablesResult.setVariableWorkflowName(workflowName);
        variablesResult.setScopeModuleName(moduleName);
        variablesResult.setScopeModuleId(moduleID);
        variableResultList.add(variablesResult);

    }

    @Override
    public String getGlobalSearchArea() {
        return "Variables";
    }

}
