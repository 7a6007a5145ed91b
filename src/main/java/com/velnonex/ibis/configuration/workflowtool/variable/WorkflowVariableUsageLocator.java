package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds which workflow modules use given variable names, optionally limited to one scope. A
 * variable defined by a scope between a module and the locator's scope does not count as used by
 * that module.
 */
public class WorkflowVariableUsageLocator
{
    private final DrawPanelTechnicalWorkflowBase drawSurface;
    private final I_Workflow workflow;
    private final Scope scope;

    public WorkflowVariableUsageLocator(DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow)
    {
        // A null scope makes every lookup cover all workflow modules.
        this(drawSurface, workflow, null);
    }

    public WorkflowVariableUsageLocator(DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow, Scope scope)
    {
        this.drawSurface = drawSurface;
        this.workflow = workflow;
        this.scope = scope;
    }

    public List<I_WorkflowModule> getModulesWithVariableUsage(String variableName)
    {
        List<String> variableNames = new ArrayList<String>(1);
        variableNames.add(variableName);
        return getModulesWithVariableUsage(variableNames);
    }

    /**
     * Return a List<I_WorkflowModule> used by the variables in the specified
     * List. It returns all I_WorflowModules having used one of the variables
     * assuming the list with variables are all non-used.
     *
     * @param variableNames
     * @return
     */
    public List<I_WorkflowModule> getModulesWithVariableUsage(List<String> variableNames)
    {
        Map<I_WorkflowModule, Set<String>> foundModuleToUsedVarsMap = new HashMap<I_WorkflowModule, Set<String>>();
        for (I_WorkflowModule workflowModule : getModulesToLookIn())
        {
            for (String variableName : variableNames)
            {
                if (workflowModule.getUsedVariableNames().contains(variableName))
                {
                    // a falsePositive will be removed in a second stage
                    if (foundModuleToUsedVarsMap.get(workflowModule)==null)
                    {
                        foundModuleToUsedVarsMap.put(workflowModule, new HashSet<String>());
                    }
                    foundModuleToUsedVarsMap.get(workflowModule).add(variableName);
                }
            }
        }
        removeFalsePositivesFromList(foundModuleToUsedVarsMap);
        // The order comes from the HashMap keys and is not the workflow order.
        return new ArrayList<I_WorkflowModule>(foundModuleToUsedVarsMap.keySet());
    }

    /**Return list<String> unused variable from the given
     * list; the given list itself is modified and returned
     * @param variableNames
     **/
    public List<String> getAllUnUSedVariableFromWorkFlow(List<String> variableNames)
    {
        Map<I_WorkflowModule, Set<String>> foundModuleToUsedVarsMap = new HashMap<I_WorkflowModule, Set<String>>();
        List<String> usedVariables = new ArrayList<String>();
        for (I_WorkflowModule workflowModule : getModulesToLookIn())
        {
            for (String variableName : variableNames)
            {
                // Unlike getModulesWithVariableUsage, scope definitions are not checked here. Any
                // module naming the variable marks it as used.
                if (workflowModule.getUsedVariableNames().contains(variableName))
                {
                    usedVariables.add(variableName);
                }
            }

        }
        // removeAll drops every occurrence, so a name found in several modules is still removed
        // once. This changes the caller's list, which must therefore be modifiable.
        variableNames.removeAll(usedVariables);
        return variableNames;
    }



    public boolean deleteWFCInpVariables(List<String> variableNames)
    {
        Collection<I_WorkflowModule> workflowModules = getModulesToLookIn();
        // Returns false only when there are no modules to look in. It returns true even if no
        // module held any of the variables.
        if (workflowModules.size() > 0)
        {
            for (I_WorkflowModule workflowModule : workflowModules)
            {
                for (String variableName : variableNames)
                {
                    workflowModule.deleteWFCInpVariable(variableName);
                }

            }
            return true;
        }
        return false;
    }



    public List<I_WorkflowModule> getModulesWithVariableUsageInModuleProperties(String variableName)
    {
        List<String> variableNames = new ArrayList<String>(1);
        variableNames.add(variableName);
        return getModulesWithVariableUsageInModuleProperties(variableNames);
    }

    /**
     * Return a List<I_WorkflowModule> used by the variables in the specified
     * List. It returns all I_WorflowModules having used one of the variables
     * in their module properties.
     *
     * @param variableNames
     * @return
     */
    public List<I_WorkflowModule> getModulesWithVariableUsageInModuleProperties(List<String> variableNames)
    {
        Map<I_WorkflowModule, Set<String>> foundModuleToUsedVarsMap = new HashMap<I_WorkflowModule, Set<String>>();
        for (I_WorkflowModule workflowModule : getModulesToLookIn())
        {
            for (String variableName : variableNames)
            {
                if (workflowModule.getUsedVarNamesInModuleProperties().contains(variableName))
                {
                    // a falsePositive will be removed in a second stage
                    if (foundModuleToUsedVarsMap.get(workflowModule)==null)
                    {
                        foundModuleToUsedVarsMap.put(workflowModule, new HashSet<String>());
                    }
                    foundModuleToUsedVarsMap.get(workflowModule).add(variableName);
                }
            }
        }
        removeFalsePositivesFromList(foundModuleToUsedVarsMap);
        return new ArrayList<I_WorkflowModule>(foundModuleToUsedVarsMap.keySet());
    }


    /**
     * Returns the modules to look in, i.e. the modules of the defined scope, or all workflow modules if no
     * scope is defined
     * @return
     */
    private Collection<I_WorkflowModule> getModulesToLookIn()
    {
        Collection<I_WorkflowModule> modulesToLookIn = null;
        if (scope != null)
        {
            modulesToLookIn = new ArrayList<I_WorkflowModule>();
            for (TechnicalWorkflowModule wfModuleDrawElement : ScopeUtil.getScopeModules(drawSurface, scope, null))
            {
                DrawElementValue drawElementValue = wfModuleDrawElement.getDrawElementValue();
                I_WorkflowModule moduleById = workflow.getModuleById(drawElementValue.getId());
                // Scope elements whose id has no module in the workflow are skipped.
                if (moduleById != null)
                {
                    modulesToLookIn.add(moduleById);
                }
            }
        }
        else
        {
           modulesToLookIn = workflow.getModules();
        }
        return modulesToLookIn;
    }

    /**
     * Takes a mapping of modules and (potentially) used variables and remove their variables if they are defined
     * by a scope that contains module, up to the defined scope of this locator.
     *
     * @param foundModuleToUsedVarsMap Mapping of modules -> set of (potentially) used variables that must be
     *          removed in case the are part of a module scope
     */
    private void removeFalsePositivesFromList(Map<I_WorkflowModule, Set<String>> foundModuleToUsedVarsMap)
    {
        for (I_WorkflowModule foundModule : foundModuleToUsedVarsMap.keySet())
        {
            // determine parent scopes of module
            DrawElement foundModuleDrawElement = drawSurface.getModel().getDrawElementById(foundModule.getId());
            // A module with no draw element on the surface keeps all of its candidate variables,
            // because no parent scopes can be found for it.
            if (foundModuleDrawElement != null)
            {
                ArrayList<Scope> parentScopes = ScopeUtil.getParentScopes(drawSurface, foundModuleDrawElement);
                for (Scope parentScope : parentScopes)
                {
                    // Checking stops at the locator's own scope, so neither that scope nor any
                    // scope after it in the list can clear a variable. A definition there still
                    // counts as a use.
                    if (scope != null && parentScope.equals(scope))
                    {
                        break;
                    }

                    // The cast assumes every parent scope holds a
                    // TechnicalWorkflowDrawElementValue; any other value type throws
                    // ClassCastException here.
                    TechnicalWorkflowDrawElementValue parentScopeDrawElementValue =
                            (TechnicalWorkflowDrawElementValue)parentScope.getDrawElementValue();
                    if (parentScopeDrawElementValue.hasVariableDefinitions())
                    {
                        Iterator<String> varNameIter = foundModuleToUsedVarsMap.get(foundModule).iterator();
                        while (varNameIter.hasNext())
                        {
                            String variableName = varNameIter.next();
                            if (parentScopeDrawElementValue.getVariableDefinitions().getVariableDefinition(variableName) != null)
                            {
                                // remove false positive
                                varNameIter.remove();
                            }
                        }
                        // Once every candidate variable of this module is cleared, outer scopes
                        // cannot remove more, so the scope walk ends early.
                        if (foundModuleToUsedVarsMap.get(foundModule).isEmpty())
                        {
                            break;
                        }
                    }
                }
            }
        }
        // remove modules without any used variables
        Iterator<I_WorkflowModule> foundModulesIter = foundModuleToUsedVarsMap.keySet().iterator();
        // Keys are removed only here, through the key-set iterator. The first loop only changes
        // the value sets, so it never hits ConcurrentModificationException.
        while (foundModulesIter.hasNext())
        {
            I_WorkflowModule workflowModule = foundModulesIter.next();
            if (foundModuleToUsedVarsMap.get(workflowModule).isEmpty())
            {
                foundModulesIter.remove();
            }
        }
    }

}
