/*
 * Shows the variable definitions of one scope in the table inherited from
 * VariableDefinitionsTable, and lets the user move selected rows out to the enclosing workflow or
 * to an outer scope. The constructor resolves the parent scopes once. modifyContextMenu builds one
 * menu entry per target from that list, and each entry calls moveSelectedVarsToScope. Moved
 * definitions are removed from the table and collected in two places, one for the workflow and one
 * per outer scope, which callers read through the two getters. The dialog options and the usage
 * lookup are both tied to this scope.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.el.ScopeUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

public class ScopeVariableDefinitionsTable extends VariableDefinitionsTable {

  private static final long serialVersionUID = 1L;

  private final Scope scope;
  
  /**
   * Definitions moved to the workflow level; they accumulate across repeated moves for the life of
   * this table.
   */
  private WorkflowVariableDefinitions addedWfVarDefs = new WorkflowVariableDefinitions();
  /**
   * Definitions moved per outer scope, keyed by the Scope object; an entry is created on the first
   * move into that scope.
   */
  private Map<Scope, VariableDefinitions> addedParentScopeVarDefs = new HashMap<Scope, VariableDefinitions>();
  /**
   * Outer scopes as computed at construction and not reassigned afterwards; null entries are
   * skipped when the menu is built.
   */
  private ArrayList<Scope> parentScopes;
  
  public ScopeVariableDefinitionsTable(Component parentComponent, Scope scope, DrawPanelTechnicalWorkflowBase drawSurface)    {
    super(parentComponent, drawSurface);
    this.scope = scope;
    parentScopes = ScopeUtil.getParentScopes(drawSurface, scope);
  }
  
  public WorkflowVariableDefinitions getVariableDefinitionsMovedToWorkflow() {
    return addedWfVarDefs;
  }
  
  public Map<Scope, VariableDefinitions> getVariableDefinitionsMovedToScopes() {
    return addedParentScopeVarDefs;
  }
  
  @Override
  protected void setVariableDefinitionDialogOptions(VariableDefinitionDialog dialog) {
    // Scope variables are edited without input/output flags, and the dialog is told which scope it
    // works in.
    dialog.hideInputOutputFlags();
    dialog.setScopeContext(scope);
  }
  
  @Override
  protected List<I_WorkflowModule> getModulesWithVariableUsage(List<String> selectedVarNamesList) {
    // The locator is given this scope alongside the workflow, so the usage search is tied to the
    // scope being edited.
    WorkflowVariableUsageLocator usageLocator = new WorkflowVariableUsageLocator(drawSurface, workflow, scope);
    return usageLocator.getModulesWithVariableUsage(selectedVarNamesList);
  }

  @Override
  protected void modifyContextMenu(ISPopupMenu popupMenu) {
    popupMenu.addSeparator();
    
    JMenu moveToOuterScopeMenu = new JMenu(BasePanel.getLangString("VariableDialog.MoveVariableToOuterScope"));
    // Enabled whenever at least one row is selected; the check below can only disable it again,
    // and only for a single selection.
    moveToOuterScopeMenu.setEnabled(getSelectedRowCount() > 0);
    
    // A lone selected row carrying TransientAttribute cannot be moved; with several rows selected
    // this check is not applied.
    if (getSelectedRowCount() == 1
        && getSelectedRow() != -1) {
      VariableDefinition selectedVarDef = tableModel.getRow(getSelectedRow());
      if (selectedVarDef.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class)) {
        moveToOuterScopeMenu.setEnabled(false);
      }
    }
    
    // entry for the workflow context of the scope variables        
    moveToOuterScopeMenu.add(new AbstractAction(BasePanel.getLangString("VariableDialog.MoveVariableToOuterScope.Workflow")) {
      
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // Null stands for the workflow itself as the move target.
        moveSelectedVarsToScope(null);
      }
    });
    
    // entry for all outer scopes
    for (final Scope scopeInLoop : parentScopes) {
      if (scopeInLoop == null) {
        continue; // we already added the entry for the workflow context of the scope variable
      }
      
      TechnicalWorkflowDrawElementValue scopeInLoopValue = (TechnicalWorkflowDrawElementValue)scopeInLoop.getDrawElementValue();
      // The menu entry is labelled with the scope's name in the default language.
      final String scopeName = scopeInLoopValue.getName().getDefaultLanguageText();
      
      moveToOuterScopeMenu.add(new AbstractAction(BasePanel.getLangString("VariableDialog.MoveVariableToOuterScope.Scope", 
                                                                          new String[]{scopeName})) {
        
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(ActionEvent e) {
          // scopeInLoop is final, so each menu entry captures its own scope.
          moveSelectedVarsToScope(scopeInLoop);
        }
      });
    }
    
    popupMenu.add(moveToOuterScopeMenu);
  }
  
  /**
   * Moves the selected definitions to the workflow when scopeToMoveTo is null, or else to that
   * outer scope. Every selected name is checked first: if the target already defines that name
   * with a different type name, a warning is shown and nothing is moved, so the move is all or
   * nothing. A name that already exists there with the same type passes the check. After the
   * check, each definition is recorded in the matching collection and the rows are deleted from
   * this table.
   */
  void moveSelectedVarsToScope(Scope scopeToMoveTo) { 
    int[] selectedRows = getSelectedRowsForCopy();
    if (selectedRows.length == 0) {
      return;
    }
    
    List<VariableDefinition> selectedVarDefs = tableModel.getRows(selectedRows);
    // The target's definitions are only read here, for the conflict check; this method does not
    // change them.
    VariableDefinitions scopeVarDefs = null;
    
    if (scopeToMoveTo == null) {
      scopeVarDefs = workflow.getVariableDefinitions();
    }
    else {
      TechnicalWorkflowDrawElementValue scopeValue = (TechnicalWorkflowDrawElementValue)scopeToMoveTo.getDrawElementValue();
      scopeVarDefs = scopeValue.getVariableDefinitions();
    }
    
    for (VariableDefinition varDef : selectedVarDefs) {
      if (scopeVarDefs.containsVariableDefinition(varDef.getName())) {
        // Example: moving a variable count whose type name differs from that of an existing count
        // in the target stops here, before anything is recorded or deleted.
        if (!varDef.getVariableType().getTypeName().equals(scopeVarDefs.getVariableDefinition(varDef.getName()).getVariableType().getTypeName() )) {
          IBISMessage.getInstance().showWarning(BasePanel.getLangString("VariableDialog.hint.canNotMoveVariable.ExistsWithDifferentType", 
                                                                        new String[]{varDef.getName()}), 
                                                BasePanel.getLangString("Hint"));
            
          return;
        }
      }
    }
      
    // now move the variables to the target scope
    if (scopeToMoveTo != null
        && !addedParentScopeVarDefs.containsKey(scopeToMoveTo)) {
      addedParentScopeVarDefs.put(scopeToMoveTo, new WorkflowVariableDefinitions());
    }
    for (VariableDefinition varDef : selectedVarDefs) {
      if (scopeToMoveTo == null) {
        addedWfVarDefs.put(varDef);
      }
      else {
        addedParentScopeVarDefs.get(scopeToMoveTo).put(varDef);
      }
    }
   
    // finally remove the variables from the current scope and update the table model
    tableModel.deleteRows(selectedRows);
  }
  
  @Override
  public String getComponentName() {
    return "ScopeVariableDefinitions";
  }
}
