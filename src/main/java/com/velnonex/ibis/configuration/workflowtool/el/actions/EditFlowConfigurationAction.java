/*
 * Edits the properties of the Flow that owns a given FlowChild, using a MultiplexerEditorDialog
 * that lists the module transitions whose target is that child. Both constructors store the draw
 * surface and the child, and the one taking a connection line also preselects that line. perform
 * works on a copy of the Flow's properties and writes it back only when the dialog is not
 * canceled. The write is bracketed by an undoable edit, which is then published to observers. If
 * no transition targets the child, only an information message is shown.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MultiplexerEditorDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.FlowChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * This action allows the user to edit the configuration of the {@link Flow}
 * a {@link FlowChild} belongs to. It shows a dialog to edit the configuration
 * of the connection lines leading to the {@link FlowChild}.
 */
public class EditFlowConfigurationAction extends AbstractToolsetAction {

   private static IBISTracer Tracer = IBISTracer.getTracer(EditFlowConfigurationAction.class);

   /**
    * Supplies the transitions, selection, model and repainting, and canPerform refuses to run
    * while it is null.
    */
   private DrawPanelTechnicalWorkflowBase drawSurface = null;

   /**
    * The line shown as selected in the dialog; when it is null, perform fills it with the first
    * transition found and keeps it for later calls.
    */
   private ConnectionLine selectedConnectionLine = null;

   private FlowChild flowChild = null;

   /**
    * This constructor keeps a reference to the drawSurface the action will work
    * on and the connectionLine leading to the {@link FlowChild} to edit.
    * 
    * @param drawSurface
    * @param connectionLine
    */
   public EditFlowConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
      // The line's target must be a FlowChild or the cast throws ClassCastException, and a null
      // line throws NullPointerException before anything is stored.
      this(drawSurface, (FlowChild) connectionLine.getTarget());
      // This is set after the delegated call because this(...) must come first; the other
      // constructor leaves the field null.
      this.selectedConnectionLine = connectionLine;
   }

   /**
    * This constructor keeps a reference to the drawSurface the action will work
    * on and the {@link FlowChild} to edit.
    * 
    * @param drawSurface
    * @param flowChild
    */
   public EditFlowConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, FlowChild flowChild) {
      super(BasePanel.getLangString("el.flow.settings.menuentry.edit"));
      this.drawSurface = drawSurface;
      this.flowChild = flowChild;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.velnonex.ibis.configuration.ui.AbstractToolsetAction#canPerform()
    */
   @Override
   public boolean canPerform() {
      if (super.canPerform()) {
         // Only the draw surface is checked here, not the flow child.
         if (this.drawSurface == null) {
            Tracer.info("One of the following values is null. drawSurface=" + this.drawSurface);
            return false;
         }
         return true;
      }
      return false;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
    * .event.ActionEvent)
    */
   @SuppressWarnings("serial")
   @Override
   public void perform(ActionEvent event) throws VelnonexException {
      // Transitions are looked up by target, so only lines ending at this child are configurable;
      // a null or empty result leads to the information message in the else branch.
      ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithTarget(this.flowChild);
      if (allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {

         if (this.selectedConnectionLine == null) {
            // For example, with three transitions and no line given, the one at index 0 becomes
            // the selected line and is added to the surface's selection.
            this.selectedConnectionLine = allConfigurableConnectionLines.get(0);
            drawSurface.getSelectionModel().add(this.selectedConnectionLine);
         }

         Flow flow = flowChild.getParent();
         /* we find the reference to Flow ! */
         TechnicalWorkflowDrawElementValue flowValue = (TechnicalWorkflowDrawElementValue) flow.getDrawElementValue();
         // The dialog edits a copy, so canceling leaves the Flow's own properties untouched.
         IBISPropertyHandler flowPropertyHandler = new IBISPropertyHandler(flowValue.getProperties().copy());
         // The anonymous subclass supplies the edit title and returns null for the description.
         MultiplexerEditorDialog dialog = new MultiplexerEditorDialog(this.drawSurface, flow, flowPropertyHandler, flowValue.getName().getDefaultLanguageText(), selectedConnectionLine, allConfigurableConnectionLines) {

            @Override
            protected String getDialogTitle() {
               return getLangString("el.flow.settings.dialog.edit.title");
            }

            @Override
            protected String getDialogDescription() {
               return null;
            }

         };

         // Dialog bounds are persisted under the FlowEditBounds option.
         dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.FlowEditBounds);

         dialog.hideMuxMode(true);
         dialog.hideXMLPanel(true);
         dialog.hideNumberOfMessages(true);
         dialog.saveAndShowFrame();

         if (!dialog.isCanceled()) {
            UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(this.drawSurface);
            // Old values are recorded before the properties are cleared, and new values after they
            // are replaced, so the undo edit spans the whole change.
            undoableEdit.keepOldDrawElementValues(new DrawElement[] { flow });

            // Clearing before setProperties leaves only the keys returned by the dialog's property
            // handler.
            flowValue.getProperties().clear();
            flowValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
            drawSurface.getModel().update(flow);
            // Both the Flow and every listed transition are updated in the model, and the lines
            // connected to the Flow are marked damaged so they are redrawn with it.
            drawSurface.getModel().update(allConfigurableConnectionLines);
            drawSurface.damageDrawElements(drawSurface.getConnectedConnectionLines(flow));
            drawSurface.repaintDrawElement(flow);

            undoableEdit.keepNewDrawElementValues(new DrawElement[] { flow });
            // Hands the finished edit synchronously to observers of WORKFLOW_UNDOREDO_ADD.
            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

         }
      } else {
         // Reached when no transition targets the child, so there is nothing to configure.
         IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.edit.noConfiguration"));
      }
   }
}
