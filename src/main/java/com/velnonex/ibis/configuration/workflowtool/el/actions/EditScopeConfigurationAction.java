/*
 * Opens a properties editor for a scope, a fault-handler child of a scope, or an on-alarm child of
 * a pick, and writes the accepted settings back into the parent element. Each constructor fills
 * either scopeChild or scopeHandlerChild. perform then runs three separate checks in turn rather
 * than an else-if chain, so every branch whose static test accepts its field opens a dialog. Each
 * branch edits a handler or map built from a copy of the parent's properties. Only when the dialog
 * is not cancelled does it record old values for undo, replace the live properties, update the
 * model, record new values, publish the undo edit and repaint.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ScopeConfigurationEditDialog;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class EditScopeConfigurationAction extends AbstractToolsetAction {

  private static IBISTracer Tracer = IBISTracer.getTracer(EditScopeConfigurationAction.class);

  private DrawPanelTechnicalWorkflowBase drawSurface;

  /**
   * The transition preselected in the fault-handler dialog; the two element-based constructors
   * leave it null until perform picks one.
   */
  private ConnectionLine selectedConnectionLine;

  /**
   * Source child read by the fault-handler and on-alarm branches; the scopeChild constructor
   * leaves it null.
   */
  private ScopeHandlerChild scopeHandlerChild;

  /**
   * Set only by the third constructor; the inbound branch edits this child's parent as a Scope.
   */
  private ELChild scopeChild;

  public EditScopeConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface,
      ConnectionLine selectedConnectionLine) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = selectedConnectionLine;
    // Casting the line's source means this constructor accepts only lines that start at a
    // ScopeHandlerChild; any other source throws ClassCastException here.
    this.scopeHandlerChild = (ScopeHandlerChild) this.selectedConnectionLine.getSource();
    setName(getLangString("EditScopeConfiguration"));
  }

  public EditScopeConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ScopeHandlerChild faultHandler) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = null;
    this.scopeHandlerChild = faultHandler;
    setName(getLangString("EditScopeConfiguration"));
  }

  public EditScopeConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ELChild scopeChild) {
    super();
    this.drawSurface = drawSurface;
    this.selectedConnectionLine = null;
    this.scopeChild = scopeChild;

    setName(getLangString("EditScopeConfiguration"));
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    if (drawSurface == null) {
      Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
      return;
    }

    // Inbound branch: the parent is cast to Scope, so this check must pass only for children whose
    // parent is a Scope.
    if (Scope.isInboundChild(scopeChild)) {
      Scope scope = (Scope) scopeChild.getParent();
      TechnicalWorkflowDrawElementValue value = (TechnicalWorkflowDrawElementValue) scope.getDrawElementValue();

      // The dialog works on a copy, so a cancelled dialog leaves the scope's live properties
      // untouched.
      IBISPropertyHandler scopePropertyHandler = new IBISPropertyHandler(value.getProperties().copy());

      ScopeConfigurationEditDialog editorDialog = new ScopeConfigurationEditDialog(drawSurface, scope, scopePropertyHandler);
      // Fixed 600 by 395 size, unlike the fault-handler and on-alarm dialogs, which are packed to
      // their content.
      editorDialog.setSize(600, 395);
      editorDialog.setLocationRelativeTo(editorDialog.getOwner());
      editorDialog.saveAndShowFrame();

      if (!editorDialog.isCanceled()) {
        UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
        // Old values are captured before the properties are cleared; captured afterwards, undo
        // would store the edited state as the old one.
        undoableEdit.keepOldDrawElementValues(new DrawElement[] { scope });

        // The live map is cleared and then refilled from the dialog's handler, so its contents
        // become whatever the dialog returned.
        value.getProperties().clear();
        value.getProperties().setProperties(editorDialog.getPropertyHandler().toMapProperty());

        drawSurface.getModel().update(scope);

        // New values are captured after the model update, so the undo edit holds both states
        // before it is published.
        undoableEdit.keepNewDrawElementValues(new DrawElement[] { scope });
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

        drawSurface.repaintDrawSurface();
      }
    }

    // Fault-handler branch: the dialog configures the ScopeTransitions that leave this child, with
    // the settings stored on the parent scope.
    if (Scope.isFaultHandlerChild(scopeHandlerChild)) {
      ArrayList<ScopeTransition> allConfigurableConnectionLines = drawSurface
          .getScopeTransitionConnectedWithScopeHandlerChildAsSource(scopeHandlerChild);
      // With no outgoing transitions there is nothing to configure, so only a message is shown and
      // perform returns, which also skips the on-alarm check below.
      if (allConfigurableConnectionLines == null || allConfigurableConnectionLines.isEmpty()) {
        IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.edit.noConfiguration"));
        return;
      }

      // When opened from the child rather than a line, the first transition is preselected; for
      // example, with three outgoing transitions, index 0 is chosen and added to the drawing's
      // selection.
      if (selectedConnectionLine == null) {
        selectedConnectionLine = allConfigurableConnectionLines.get(0);
        drawSurface.getSelectionModel().add(selectedConnectionLine);
      }

      Scope scopeElement = scopeHandlerChild.getParent();
      DrawElementValue scopeElementValue = scopeElement.getDrawElementValue();

      IBISPropertyHandler scopePropertyHandler = new IBISPropertyHandler(scopeElementValue.getProperties().copy());

      // The dialog receives the chosen line, all configurable transitions, the parent scope and
      // the copied properties.
      ErrorScopeConfigurationEditDialog editorDialog = new ErrorScopeConfigurationEditDialog(drawSurface,
          selectedConnectionLine, allConfigurableConnectionLines, scopeElement, scopePropertyHandler);
      editorDialog.pack();
      editorDialog.pack();
      editorDialog.setLocationRelativeTo(editorDialog.getOwner());
      editorDialog.setVisible(true);

      if (!editorDialog.isCanceled()) {
        UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
        undoableEdit.keepOldDrawElementValues(new DrawElement[] { scopeElement });

        scopeElementValue.getProperties().clear();
        scopeElementValue.getProperties().setProperties(editorDialog.getPropertyHandler().toMapProperty());

        drawSurface.getModel().update(scopeElement);
        // Both the scope and all its configurable transitions are refreshed in the model, and
        // every line connected to the scope is marked damaged so it is redrawn.
        drawSurface.getModel().update(allConfigurableConnectionLines);

        drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(scopeElement));

        undoableEdit.keepNewDrawElementValues(new DrawElement[] { scopeElement });
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

        drawSurface.repaintDrawSurface();
      }
    }

    // On-alarm branch: the parent is cast to Pick, and the dialog edits a copied settings map with
    // the workflow, its variable definitions and its schemas passed in.
    if (Pick.isOnAlarmHandlerChild(scopeHandlerChild)) {
      Pick pickElement = (Pick) scopeHandlerChild.getParent();
      DrawElementValue pickElementValue = pickElement.getDrawElementValue();
      MapProperty pickSettings = pickElementValue.getProperties().copy();
      I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      // Variable definitions are built from the current workflow, the draw surface and the pick
      // element, and handed to the dialog.
      CombinedScopeVariableDefinitions currentVariableDefinitions  = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, pickElement);
      WorkflowSchemas currentWorkflowSchemas = currentWorkflow.getSchemas();

      OnAlarmConfigurationEditDialog editorDialog = new OnAlarmConfigurationEditDialog(drawSurface, pickSettings,
          currentWorkflow, currentVariableDefinitions, currentWorkflowSchemas);

      editorDialog.pack();
      editorDialog.pack();
      editorDialog.setLocationRelativeTo(editorDialog.getOwner());
      editorDialog.saveAndShowFrame();

      if (!editorDialog.isCanceled()) {
        UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(drawSurface);
        undoableEdit.keepOldDrawElementValues(new DrawElement[] { pickElement });

        pickElementValue.getProperties().clear();
        // Unlike the other branches, the new properties come from getWaitSettings rather than from
        // a property handler.
        pickElementValue.getProperties().setProperties(editorDialog.getWaitSettings());

        // The global-variable usage cache is refreshed only when the element, its properties and
        // the current workflow are all present. It is keyed by workflow name, element id and
        // module identifier, and a properties-updated event for the selected tree node follows.
        if (pickElement instanceof Pick && null != pickElementValue && null != pickElementValue.getProperties()
            && null != drawSurface && null != drawSurface.getCurrentWorkflowTreeNode()
            && null != drawSurface.getCurrentWorkflowTreeNode().getWorkflow()) {
          // cache the global variables used by the pick element
          GlobalVariableUtil.updateGlobalVariableUsageCacheForTools(new IBISPropertyHandler(pickElementValue.getProperties()),
              drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName(), pickElementValue.getId(),
              pickElement.getWorkflowModuleIdentifier());
          BasePanel.getWorkflowPanel();
          ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", BasePanel.getWorkflowPanel()
              .getLocalWorkflowTree().getSelectedNode());
        }

        // Here new values are captured before the model update, the reverse of the order in the
        // other two branches.
        undoableEdit.keepNewDrawElementValues(new DrawElement[] { pickElement });
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

        drawSurface.getModel().update(pickElement);

        drawSurface.repaintDrawElement(pickElement);
        drawSurface.repaintDrawSurface();

        // Only this branch requests a save of the current diagram after the edit.
        ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
      }
    }

  }
}
