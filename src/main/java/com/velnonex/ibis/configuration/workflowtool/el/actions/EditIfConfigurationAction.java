package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.IfChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * This action allows the user to edit the configuration of an
 * {@link If}.
 */
public class EditIfConfigurationAction extends AbstractToolsetAction {

   /** The tracer */
   private static IBISTracer Tracer = IBISTracer.getTracer(EditIfConfigurationAction.class);
   /** keeps the drawsurface */
   private DrawPanelTechnicalWorkflowBase drawSurface;
   /** keeps the connection line */
   private ConnectionLine selectedConnectionLine;
   /** the if child to edit */
   private IfChild ifChildModule;

   /**
    * This constructor keeps a reference to the drawsurface and the
    * {@link ConnectionLine} whose source is the {@link IfChild} to edit.
    *
    * @param drawSurface
    *           the drawsurface where the {@link EditIfConfigurationAction}
    *           started
    * @param connectionLine
    *           the {@link ConnectionLine} starting at the {@link IfChild}
    */
   public EditIfConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
      this.drawSurface = drawSurface;
      this.selectedConnectionLine = connectionLine;
      // The source is cast to IfChild, so the line must start at an if child. A null
      // connectionLine throws a NullPointerException.
      this.ifChildModule = (IfChild) this.selectedConnectionLine.getSource();
      this.setName(getLangString("el.if.settings.menuentry.edit"));
   }

   /**
    * This constructor keeps a reference to the drawsurface and the
    * {@link IfChild} which should be edited.
    *
    * @param drawSurface
    *           the drawsurface where the {@link EditIfConfigurationAction}
    *           started
    * @param ifChildModule
    *           the {@link IfChild} part of the {@link If} to edit
    */
   public EditIfConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, IfChild ifChildModule) {
      this.drawSurface = drawSurface;
      // null makes perform preselect the first outgoing transition.
      this.selectedConnectionLine = null;
      this.ifChildModule = ifChildModule;
      this.setName(getLangString("el.if.settings.menuentry.edit"));
   }

   /**
    * {@inheritDoc}
    *
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
    *      .event.ActionEvent)
    */
   @Override
   public void perform(ActionEvent event) throws VelnonexException {
      // Without a draw surface there is nothing to edit, so the call only logs and returns.
      if (this.drawSurface == null) {
         Tracer.info("One of the following values is null. drawSurface=" + this.drawSurface);
         return;
      }

      // The transitions starting at the child are the branches the dialog configures. A null or
      // empty result shows an information message instead of the dialog.
      ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(this.ifChildModule);
      if (allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {
         // With no line given, the first transition is preselected and also added to the diagram
         // selection.
         if (this.selectedConnectionLine == null) {
            this.selectedConnectionLine = allConfigurableConnectionLines.get(0);
            drawSurface.getSelectionModel().add(this.selectedConnectionLine);
         }
         If ifModule = this.ifChildModule.getParent();
         TechnicalWorkflowDrawElementValue ifModuleValue = (TechnicalWorkflowDrawElementValue) ifModule.getDrawElementValue();
         I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
         // The variable definitions are scoped to the If element for the condition editing.
         CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, ifModule);
         // The dialog edits a copy, so cancelling leaves the stored properties unchanged.
         IBISPropertyHandler ifPropertyHandler = new IBISPropertyHandler(ifModuleValue.getProperties().copy());

         DeMultiplexerEditorDialog dialog = new DeMultiplexerEditorDialog(drawSurface, ifModule, ifPropertyHandler, this.selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions);
         /* Some settings for the DeMultiplexerEditorDialog */
         dialog.setDialogTitle(getLangString("el.if.settings.dialog.title"));
         dialog.setDialogDescription(getLangString("el.if.settings.dialog.edit.description"));
         dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.IfEditBounds);
         // Conditions are shown and splitting is hidden, since this dialog edits an If.
         dialog.hideConditionsConfiguration(false);
         dialog.hideSplittingConfiguration(true);
         dialog.saveAndShowFrame();

         /* Check if the dialog was canceled! */
         if (!dialog.isCanceled()) {

            // Old values are kept before the replacement and new ones after, so the undo step
            // holds both states.
            UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(this.drawSurface);
            undoableEdit.keepOldDrawElementValues(new DrawElement[] { ifModule });

            // Clearing first keeps keys removed in the dialog from surviving.
            ifModuleValue.getProperties().clear();
            ifModuleValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
            drawSurface.getModel().update(ifModule);
            // The transitions and all lines connected to the If are refreshed, not only the If
            // shape.
            drawSurface.getModel().update(allConfigurableConnectionLines);
            drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(ifModule));
            undoableEdit.keepNewDrawElementValues(new DrawElement[] { ifModule });
            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

            drawSurface.repaintDrawSurface();
            // The diagram is saved only for an accepted edit. Cancelling neither saves nor records
            // an undo step.
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
         }

      } else {
         IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.edit.noConfiguration"));
      }
   }
}
