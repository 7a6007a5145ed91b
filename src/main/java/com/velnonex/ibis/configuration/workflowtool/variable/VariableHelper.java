/*
 * Collects the variable helpers used by the workflow designer. XPath and XSLT variable-name lookup
 * and replacement are passed straight to XPathUtil. The class also works out which variable
 * definitions are visible at a draw element and checks a rename against the enclosing and nested
 * scopes. It applies renames or password-type changes to the modules that use a variable, sending
 * a synchronous "SAVE_CURRENT_DIAGRAM" notification whenever such modules were found. Visibility
 * merges workflow-level definitions with those of each enclosing Scope, so a definition applied
 * later replaces an earlier one of the same name.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VariableHelper
{
  static IBISTracer Tracer = IBISTracer.getTracer(VariableHelper.class);

  public static Set<String> variableNamesInXPath(String xpath)
  {
    return XPathUtil.getVariableNamesInXPath(xpath);
  }

  public static String replaceVariableNamesInXPath(String xpath, String varName, String newVarName)
  {
    return XPathUtil.replaceVariableNamesInXPath(xpath, varName, newVarName);
  }

  public static String replaceVariableNamesInXsltStylesheet(String stylesheet, String varName, String newVarName)
  {
    return XPathUtil.replaceVariableNamesInXsltStylesheet(stylesheet, varName, newVarName);
  }

  /** returns all variable definitions that can be accessed in the current drawElement perspective */
  public static List<VariableDefinition> getVariableDefinitions(I_Workflow workflow, DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement)
  {
    // Keyed by variable name, so a later put replaces an earlier definition of the same name.
    // values() then yields the definitions sorted by name, not by scope.
    Map<String, VariableDefinition> varNamesToVarDefs = new TreeMap<String, VariableDefinition>();

    // Top scope: global workflow variables
    for (VariableDefinition varDef : workflow.getVariableDefinitions().getVariableDefinitionsList())
      varNamesToVarDefs.put(varDef.getName(), varDef);

    // Sub scopes: all variables defined in the scopes
    // (order by scope level: top scope above, sub scope below)
    List<Scope> scopes = ScopeUtil.getParentScopes(drawSurface, drawElement);
    // The element itself counts as a scope only when its class is exactly Scope or ForEach; any
    // other Scope subclass is not added. Inserting at index 0 makes it the last entry after
    // reversal, so its own definitions are applied last.
    if ((drawElement instanceof Scope) && (drawElement.getClass().equals(Scope.class) || drawElement.getClass().equals(ForEach.class)))
      scopes.add(0, (Scope)drawElement);
    // Walks the list from its last entry to its first. The entry at index 0 is written last and
    // wins a name clash: for a list [element, parent], a variable "x" defined in both resolves to
    // the element's definition.
    for (Scope scope : reverseList(scopes))
    {
      // The cast assumes each scope's draw element value is a TechnicalWorkflowDrawElementValue;
      // any other type throws ClassCastException.
      TechnicalWorkflowDrawElementValue deValue = (TechnicalWorkflowDrawElementValue)scope.getDrawElementValue();
      for (VariableDefinition varDef : deValue.getVariableDefinitions().getVariableDefinitionsList())
        varNamesToVarDefs.put(varDef.getName(), varDef);
    }

    return new ArrayList<VariableDefinition>(varNamesToVarDefs.values());
  }

  /** checks, if a variable renaming is possible within the current scope and all parent- & child-scopes or not (-> name is not allowed if already used in a sub-scope) */
  public static void checkIfVariableRenamingIsPossible(String oldVariableName, String newVariableName, DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow) throws VelnonexException
  {
    // With a null scope the check runs against the workflow-level variables instead of a scope.
    checkIfVariableRenamingIsPossible(oldVariableName, newVariableName, drawSurface, workflow, null);
  }

  /** checks, if a variable renaming is possible within the current scope and all parent- & child-scopes or not (-> name is not allowed if already used in a sub-scope) */
  public static void checkIfVariableRenamingIsPossible(String oldVariableName, String newVariableName, DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow, Scope scope) throws VelnonexException
  {
    // Inside a scope, the new name must be unused in that scope and in every parent scope. A child
    // scope may already hold it only under the rule below.
    if (scope != null)
    {
      TechnicalWorkflowDrawElementValue deValue = (TechnicalWorkflowDrawElementValue)scope.getDrawElementValue();
      if (deValue.getVariableDefinitions().containsVariableDefinition(newVariableName))
        throw new VelnonexException("VariableWithSameNameAlreadyExists", newVariableName);

      for (Scope parentScope : ScopeUtil.getParentScopes(drawSurface, scope))
      {
        if (scopeContainsVariableDefinition(parentScope, newVariableName))
          throw new VelnonexException("VariableWithSameNameAlreadyExistsInParentScope", newVariableName, parentScope.getDrawElementValue().getName().getDefaultLanguageText());
      }

      for (Scope childScope : ScopeUtil.getInnerScopes(drawSurface, scope, true))
      {
        // A child scope that defines the new name is rejected only if it does not also define the
        // old name. Renaming "a" to "b" passes when a child defines both "a" and "b", but fails
        // when it defines only "b".
        if ((scopeContainsVariableDefinition(childScope, newVariableName)) && (!scopeContainsVariableDefinition(childScope, oldVariableName)))
          throw new VelnonexException("VariableWithSameNameAlreadyExistsInChildScope", newVariableName, childScope.getDrawElementValue().getName().getDefaultLanguageText());
      }
    }
    else
    {
      // At workflow level there are no parent scopes, so only the global definitions and the inner
      // scopes of the whole surface are checked.
      if (workflow.getVariableDefinitions().containsVariableDefinition(newVariableName))
        throw new VelnonexException("VariableWithSameNameAlreadyExists", newVariableName);

      for (Scope childScope : ScopeUtil.getInnerScopes(drawSurface, true))
      {
        if ((scopeContainsVariableDefinition(childScope, newVariableName)) && (!scopeContainsVariableDefinition(childScope, oldVariableName)))
          throw new VelnonexException("VariableWithSameNameAlreadyExistsInChildScope", newVariableName, childScope.getDrawElementValue().getName().getDefaultLanguageText());
      }
    }
  }

  private static boolean scopeContainsVariableDefinition(Scope scope, String varName)
  {
    TechnicalWorkflowDrawElementValue deValue = (TechnicalWorkflowDrawElementValue)scope.getDrawElementValue();
    return deValue.getVariableDefinitions().containsVariableDefinition(varName);
  }

  /** renames a used variable name in all used places inside the current scope. Returns "true" if there were any changes, else "false" */
  public static boolean renameVariableInModules(String oldVariableName, String newVariableName, DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow)
  {
    return renameVariableInModules(oldVariableName, newVariableName, drawSurface, workflow, null);
  }

  /** renames a used variable name in all used places inside the current scope. Returns "true" if there were any changes, else "false" */
  public static boolean renameVariableInModules(String oldVariableName, String newVariableName, DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow, Scope scope)
  {
    // The locator limits the search to the given scope; the overload above passes null.
    WorkflowVariableUsageLocator locator = new WorkflowVariableUsageLocator(drawSurface, workflow, scope);

    List<I_WorkflowModule> modules = locator.getModulesWithVariableUsage(oldVariableName);
    // Nothing is renamed and no save notification is sent when no module uses the old name.
    if (modules.isEmpty())
    {
      return false;
    }
    else
    {
      for (I_WorkflowModule module : modules)
        module.renameVariable(oldVariableName, newVariableName);

      // Sent once, synchronously, after every affected module has been renamed.
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
      return true;
    }
  }

  /** updates the password setting in all data assignments that use the variable named in the used places inside the current scope. Returns "true" if there were any changes, else "false" */
  public static boolean updatePasswordSettingInAssignmentsIfNeeded(String variableWithNewPasswordType, DrawPanelTechnicalWorkflowBase drawSurface, I_Workflow workflow, Scope scope)
  {
    WorkflowVariableUsageLocator locator = new WorkflowVariableUsageLocator(drawSurface, workflow, scope);

    List<I_WorkflowModule> modules = locator.getModulesWithVariableUsage(variableWithNewPasswordType);
    if (modules.isEmpty())
    {
      return false;
    }
    else
    {
      boolean modifiedAtLeastOneDataAssignment = false;
      for (I_WorkflowModule module : modules)
      {
        // The update call runs before the OR below, so short-circuiting never skips a module's
        // assignments.
        boolean modifiedAssignmentsList = AssignmentHelper.updateFromStaticValuePasswordSettingIfNeeded(module.getDataAssignments(), variableWithNewPasswordType);
        modifiedAtLeastOneDataAssignment = modifiedAtLeastOneDataAssignment || modifiedAssignmentsList;
      }

      // Sent whenever modules were found, even if none of their assignments changed. The return
      // value alone reports whether anything was modified.
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

      return modifiedAtLeastOneDataAssignment;
    }
  }

  /**
   * Builds a new list in reverse order and leaves the input untouched; an empty input gives an
   * empty list.
   */
  private static <T> ArrayList<T> reverseList(List<T> list)
  {
    ArrayList<T> reverseList = new ArrayList<T>(list.size());

    for (int i = list.size()-1; i >= 0; i--)
      reverseList.add(list.get(i));

    return reverseList;
  }

  public static void selectModules(DrawSurface drawSurface, List<I_WorkflowModule> modules)
  {
    // The selection is cleared first, so only the given modules end up selected; an empty list
    // just clears it.
    drawSurface.getSelectionModel().removeAll();

    DrawElement lastDrawElement = null;
    for(I_WorkflowModule module : modules)
    {
      // Null entries are skipped. So are modules whose id has no draw element in the surface's
      // model.
      if (module == null) continue;

      DrawElement de = drawSurface.getModel().getDrawElementById(module.getId());
      if (de != null)
      {
        drawSurface.getSelectionModel().add(de);
        lastDrawElement = de;
      }
    }

    // Scrolls to the last module in list order that was found on the surface; nothing scrolls if
    // none was found.
    if (lastDrawElement != null)
    {
      drawSurface.scrollToDrawElement(lastDrawElement);
    }
  }

}
