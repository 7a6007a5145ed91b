/*
 * Edits the properties of the RepeatUntil that owns a given RepeatUntilChild, using a
 * DeMultiplexerEditorDialog that lists the module transitions starting at that child. The dialog
 * shows the conditions but hides module choice, the otherwise condition and splitting, and focus
 * starts in the condition description field. perform edits a copy of the properties and writes it
 * back only when the dialog is not canceled. The write is wrapped in an undoable edit, after which
 * the surface is repainted and observers are asked to save the diagram. If no transition leaves
 * the child, an information message is shown instead.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntilChild;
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

import javax.swing.JComponent;

/**
 * This action allows the user to edit the configuration of a
 * {@link RepeatUntil}.
 */
public class EditRepeatUntilConfigurationAction extends AbstractToolsetAction {

   /**
    * Used only to log a null draw surface in perform.
    */
   private static IBISTracer Tracer = IBISTracer.getTracer(EditRepeatUntilConfigurationAction.class);
   /** keeps the drawsurface */
   private DrawPanelTechnicalWorkflowBase drawSurface;
   /** keeps the connection line */
   private ConnectionLine selectedConnectionLine;
   /** the repeat until child to edit */
   private RepeatUntilChild repeatUntilChild;

   /**
    * This constructor keeps a reference to the drawsurface and the
    * {@link ConnectionLine} whose source is the {@link RepeatUntilChild} to edit.
    *
    * @param drawSurface
    *           the drawsurface where the {@link EditRepeatUntilConfigurationAction}
    *           started
    * @param connectionLine
    *           the {@link ConnectionLine} starting at the {@link RepeatUntilChild}
    */
   public EditRepeatUntilConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
      this.drawSurface = drawSurface;
      this.selectedConnectionLine = connectionLine;
      // The line's source must be a RepeatUntilChild or the cast throws ClassCastException, and a
      // null line throws NullPointerException.
      this.repeatUntilChild = (RepeatUntilChild) this.selectedConnectionLine.getSource();
      // The menu name is looked up under the resource key EditRepeatUntilConfiguration.
      this.setName(getLangString("EditRepeatUntilConfiguration"));
   }

   /**
    * This constructor keeps a reference to the drawsurface and the
    * {@link RepeatUntilChild} which should be edited.
    *
    * @param drawSurface
    *           the drawsurface where the {@link EditRepeatUntilConfigurationAction}
    *           started
    * @param repeatUntilChildModule
    *           the {@link RepeatUntilChild} part of the {@link RepeatUntil} to
    *           edit
    */
   public EditRepeatUntilConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, RepeatUntilChild repeatUntilChildModule) {
      this.drawSurface = drawSurface;
      // Left null so that perform picks the first transition from the child as the selected line.
      this.selectedConnectionLine = null;
      this.repeatUntilChild = repeatUntilChildModule;
      this.setName(getLangString("EditRepeatUntilConfiguration"));
   }

   /**
    * {@inheritDoc}
    *
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
    *      .event.ActionEvent)
    */
   @SuppressWarnings("serial")
   @Override
   public void perform(ActionEvent event) throws VelnonexException {
      // Without a draw surface nothing can be looked up, so the action only logs and returns.
      if (this.drawSurface == null) {
         Tracer.info("One of the following values is null. drawSurface=" + this.drawSurface);
         return;
      }

      // Transitions are found by source here; a null or empty result ends in the information
      // message.
      ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(this.repeatUntilChild);
      if (allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {
         if (this.selectedConnectionLine == null) {
            // For example, with two transitions and no line given, the one at index 0 is selected
            // and added to the surface's selection, and it stays in the field for later runs.
            this.selectedConnectionLine = allConfigurableConnectionLines.get(0);
            drawSurface.getSelectionModel().add(this.selectedConnectionLine);
         }
         RepeatUntil repeatUntil = this.repeatUntilChild.getParent();
         TechnicalWorkflowDrawElementValue repeatUntilValue = (TechnicalWorkflowDrawElementValue) repeatUntil.getDrawElementValue();
         I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
         // Variable definitions are built from the current workflow, the surface and the
         // RepeatUntil element, and are then handed to the dialog.
         CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, repeatUntil);
         // The dialog works on a copy, so canceling leaves the element's properties unchanged.
         IBISPropertyHandler repeatUntilPropertyHandler = new IBISPropertyHandler(repeatUntilValue.getProperties().copy());

         // The anonymous subclass puts the initial focus on the dialog's
         // conditionDescriptionField.
         DeMultiplexerEditorDialog dialog = new DeMultiplexerEditorDialog(drawSurface, repeatUntil, repeatUntilPropertyHandler, this.selectedConnectionLine, allConfigurableConnectionLines, currentVariableDefinitions) {
            @Override
            protected JComponent getFirstFocusComponent() {
               return conditionDescriptionField;
            }

         };
         dialog.setDialogTitle(getLangString("RepeatUntilEditorPanel.title"));
         dialog.setDialogDescription(getLangString("RepeatUntilEditorPanel.edit.description"));
         // Bounds are persisted under the RepeatUntilEditBounds option.
         dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.RepeatUntilEditBounds);
         // The module and details areas swap places and module choice is hidden; conditions stay
         // visible while the otherwise condition and splitting settings are hidden.
         dialog.switchModuleAndDetailsPosition();
         dialog.hideChooseModule(true);
         dialog.hideConditionsConfiguration(false);
         dialog.hideOtherwiseCondition(true);
         dialog.hideSplittingConfiguration(true);
         dialog.saveAndShowFrame();
         /* Check if the dialog was canceled! */
         if (!dialog.isCanceled()) {

            // Old values are kept before the properties are cleared and new values after they are
            // set, so the edit holds both states of the element.
            UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(this.drawSurface);
            undoableEdit.keepOldDrawElementValues(new DrawElement[] { repeatUntil });

            // Clearing first leaves only the keys returned by the dialog's property handler.
            repeatUntilValue.getProperties().clear();
            repeatUntilValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
            drawSurface.getModel().update(repeatUntil);
            // Every listed transition is updated along with the element, and connected lines are
            // marked damaged before the full repaint.
            drawSurface.getModel().update(allConfigurableConnectionLines);
            drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(repeatUntil));
            undoableEdit.keepNewDrawElementValues(new DrawElement[] { repeatUntil });
            // The edit reaches the undo history through a synchronous WORKFLOW_UNDOREDO_ADD
            // notification.
            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

            drawSurface.repaintDrawSurface();
            // This is sent after the repaint, so observers save the diagram with the new
            // properties already in place.
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
         }

      } else {
         // Reached when no transition starts at the child, so there is nothing to configure.
         IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.edit.noConfiguration"));
      }
   }
}
