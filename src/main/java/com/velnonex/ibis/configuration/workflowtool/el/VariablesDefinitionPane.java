/*
 * Swing tab pane that edits a draw element's variable definitions in a table and, after a save,
 * applies the definitions that the table recorded as moved elsewhere. setCorrespondingData must
 * run before the other overrides, because it creates the table they all use; scope elements get a
 * scope-aware table. Data is loaded into the table as a copy and written back by replacing the
 * target's contents. doAfterSave adds moved definitions to the current workflow or to target
 * scopes at once, and returns one compound edit that can undo or redo those additions.
 */
package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.variable.ScopeVariableDefinitionsTable;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsTable;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class VariablesDefinitionPane extends ModuleSpecificPane<WorkflowVariableDefinitions> {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setCorrespondingData assigns it, so setUIFieldsFrom, setUIFieldsTo and
     * doAfterSave all rely on that call having happened first.
     */
    private VariableDefinitionsTable variableDefinitionsTable;

    public VariablesDefinitionPane() {
        super();
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        setLayout(new BorderLayout());
    }

    @Override
    public String getTabNameKey() {
        return "VariablesDefinition.TabName";
    }

    @Override
    public void setCorrespondingData(DrawSurface drawSurface, DrawElement drawElement) {
        // Only a Scope element gets the scope table, which is the one that tracks moved
        // definitions for doAfterSave. Either branch casts the surface, so a surface that is not a
        // DrawPanelTechnicalWorkflowBase throws ClassCastException.
        if (drawElement instanceof Scope) {
            variableDefinitionsTable = new ScopeVariableDefinitionsTable(BasePanel.getWorkflowPanel(), (Scope) drawElement, (DrawPanelTechnicalWorkflowBase) drawSurface);
        } else {
            variableDefinitionsTable = new VariableDefinitionsTable(BasePanel.getWorkflowPanel(), (DrawPanelTechnicalWorkflowBase) drawSurface);
        }
        add(variableDefinitionsTable.getPanel(), BorderLayout.CENTER);
        super.setCorrespondingData(drawSurface, drawElement);
    }

    @Override
    public void setUIFieldsFrom(WorkflowVariableDefinitions variableDefinitions) {
        // The table edits a copy, so the passed definitions stay unchanged until setUIFieldsTo
        // writes the table's state back.
        WorkflowVariableDefinitions varDefsCopy = variableDefinitions.copy();
        // Module variable infos are loaded on the copy before the table receives it.
        varDefsCopy.ensureModuleVariableInfosAreLoaded();
        variableDefinitionsTable.setData(BasePanel.getWorkflowPanel().getCurrentDiagramSurface().getCurrentWorkflowTreeNode().getWorkflow(), varDefsCopy);
    }

    @Override
    public void setUIFieldsTo(WorkflowVariableDefinitions variableDefinitions) {
        // Clearing before putAll makes the target hold exactly the table's variables, so a
        // definition deleted in the table is also dropped from the saved data.
        variableDefinitions.clear();
        variableDefinitions.putAll(variableDefinitionsTable.getVariables());
    }

    @Override
    public UndoableEdit doAfterSave() {

        /*
         * Adds the variable definitions moved in the scope variable definitions table to the workflow or to the
         * target scopes and returns undoable edits that revert or repeat these additions.
         */

        if (!(variableDefinitionsTable instanceof ScopeVariableDefinitionsTable)) {
            // Plain tables record no moves, so there is nothing to apply and no edit to return.
            return null;
        }

        ScopeVariableDefinitionsTable scopeVarDefsTable = (ScopeVariableDefinitionsTable) variableDefinitionsTable;

        if (scopeVarDefsTable.getVariableDefinitionsMovedToWorkflow().isEmpty() && scopeVarDefsTable.getVariableDefinitionsMovedToScopes().isEmpty()) {
            // A null return means no undoable edit is produced for this save.
            return null;
        }

        CompoundEdit assembledUndoableEdits = new CompoundEdit();

        if (!scopeVarDefsTable.getVariableDefinitionsMovedToWorkflow().isEmpty()) {

            // The copy is taken before the loop and then trimmed to the names actually added. For
            // example, if a and b are moved and the workflow already has a, the copy keeps only b,
            // so undo removes b and leaves the existing a in place.
            final WorkflowVariableDefinitions varDefsCopyForUndoRedo = scopeVarDefsTable.getVariableDefinitionsMovedToWorkflow().copy();
            final I_Workflow workflow = BasePanel.getWorkflowPanel().getCurrentDiagramSurface().getCurrentWorkflowTreeNode().getWorkflow();

            for (VariableDefinition varDef : scopeVarDefsTable.getVariableDefinitionsMovedToWorkflow().getVariableDefinitionsList()) {
                /*
                 * Add is only performed when the variable is not present in the workflow; only the added variables
                 * are kept for undo and redo.
                 */
                if (workflow.getVariableDefinitions().containsVariableDefinition(varDef.getName())) {
                    varDefsCopyForUndoRedo.removeVariableDefinition(varDef.getName());
                } else {
                    // The addition happens now, during the save; the edit built below only reverts
                    // or repeats it.
                    workflow.getVariableDefinitions().put(varDef);
                }
            }

            // Observers are notified synchronously that the workflow's properties changed, and
            // redo and undo send the same event again.
            ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());

            // Redo puts the kept definitions back, and undo removes them by name. Both read the
            // trimmed copy captured when the save ran.
            UndoableEdit undoWfVarsAdd = new AbstractUndoableEdit() {

                private static final long serialVersionUID = 1L;

                @Override
                public void redo() throws CannotRedoException {
                    for (VariableDefinition varDef : varDefsCopyForUndoRedo.getVariableDefinitionsList()) {
                        workflow.getVariableDefinitions().put(varDef);
                    }
                    ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());
                }

                @Override
                public void undo() throws CannotUndoException {
                    for (VariableDefinition varDef : varDefsCopyForUndoRedo.getVariableDefinitionsList()) {
                        workflow.getVariableDefinitions().removeVariableDefinition(varDef.getName());
                    }
                    ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", drawSurface.getCurrentWorkflowTreeNode());
                }
            };
            assembledUndoableEdits.addEdit(undoWfVarsAdd);
        }

        if (!scopeVarDefsTable.getVariableDefinitionsMovedToScopes().isEmpty()) {
            Map<Scope, VariableDefinitions> varDefsMovedToScopes = scopeVarDefsTable.getVariableDefinitionsMovedToScopes();
            for (Scope scope : varDefsMovedToScopes.keySet()) {
                VariableDefinitions addedScopeVarDefs = varDefsMovedToScopes.get(scope);
                // The scope's value is cast to read its variable definitions; the final local lets
                // the anonymous edit below keep using it.
                final TechnicalWorkflowDrawElementValue scopeValue = (TechnicalWorkflowDrawElementValue) scope.getDrawElementValue();
                // Each scope gets its own copy, trimmed the same way as the workflow copy, so only
                // names newly added to that scope are undone or redone.
                final VariableDefinitions varDefsCopyForUndoRedo = addedScopeVarDefs.copy();
                for (VariableDefinition varDef : addedScopeVarDefs.getVariableDefinitionsList()) {
                    if (scopeValue.getVariableDefinitions().containsVariableDefinition(varDef.getName())) {
                        varDefsCopyForUndoRedo.removeVariableDefinition(varDef.getName());
                    } else {
                        scopeValue.getVariableDefinitions().put(varDef);
                    }
                }

                UndoableEdit undoScopeVarsAdd = new AbstractUndoableEdit() {

                    private static final long serialVersionUID = 1L;

                    @Override
                    public void redo() throws CannotRedoException {
                        for (VariableDefinition varDef : varDefsCopyForUndoRedo.getVariableDefinitionsList()) {
                            scopeValue.getVariableDefinitions().put(varDef);
                        }
                    }

                    @Override
                    public void undo() throws CannotUndoException {
                        for (VariableDefinition varDef : varDefsCopyForUndoRedo.getVariableDefinitionsList()) {
                            scopeValue.getVariableDefinitions().removeVariableDefinition(varDef.getName());
                        }
                    }
                };
                // One child edit is added per target scope, after the workflow edit if there is
                // one.
                assembledUndoableEdits.addEdit(undoScopeVarsAdd);
            }
        }

        // The compound edit must be ended before it can be undone; CompoundEdit then undoes its
        // child edits in reverse order and redoes them in order.
        assembledUndoableEdits.end();

        return assembledUndoableEdits;
    }

}
