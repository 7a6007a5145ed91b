/*
 * Toolset action that opens a read-only multiplexer dialog for the transitions leading into a
 * child of a Flow. It is built either from a selected connection line, whose target becomes the
 * FlowChild, or from a FlowChild with no line selected. perform looks up every module transition
 * ending at the child. With none it shows an information message; otherwise it picks the line to
 * show, builds a handler over the parent Flow's properties and opens the dialog with the mux mode,
 * XML and message count sections hidden.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MultiplexerViewDialog;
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

public class ShowFlowConfigurationAction extends AbstractToolsetAction {

   private static IBISTracer Tracer = IBISTracer.getTracer(ShowFlowConfigurationAction.class);

   private DrawPanelTechnicalWorkflowBase drawSurface;
   private ConnectionLine selectedConnectionLine;
   private FlowChild flowChild;

   public ShowFlowConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
      this.drawSurface = drawSurface;
      this.selectedConnectionLine = connectionLine;
      // The line's target must be a FlowChild; any other target makes this cast throw
      // ClassCastException.
      this.flowChild = (FlowChild) this.selectedConnectionLine.getTarget();
      setName(getLangString("el.flow.settings.menuentry.view"));
   }

   public ShowFlowConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, FlowChild flowChild) {
      this.drawSurface = drawSurface;
      this.selectedConnectionLine = null;
      this.flowChild = flowChild;
      setName(getLangString("el.flow.settings.menuentry.view"));
   }


   @Override
   public void perform(ActionEvent event)
         throws VelnonexException {
      if (this.drawSurface == null) {
         Tracer.info("One of the following values is null. drawSurface=" + drawSurface);
         return;
      }

      // All transitions that end at the child; the dialog receives the whole list alongside the
      // one selected line.
      ArrayList<ModuleTransition> allConfigurableConnectionLines = this.drawSurface.getModuleTransitionsWithTarget(flowChild);
      if (allConfigurableConnectionLines != null && !allConfigurableConnectionLines.isEmpty()) {
         if (this.selectedConnectionLine == null) {
            // Without a chosen line, the first transition is used and added to the draw surface
            // selection, so the dialog opens on a concrete transition.
            this.selectedConnectionLine = allConfigurableConnectionLines.get(0);
            this.drawSurface.getSelectionModel().add(selectedConnectionLine);
         }

         Flow flow = flowChild.getParent();
         TechnicalWorkflowDrawElementValue flowValue = (TechnicalWorkflowDrawElementValue) flow.getDrawElementValue();
         // The handler wraps the result of copy() on the Flow's properties, not the property
         // object held by the element value.
         IBISPropertyHandler propertyHandler = new IBISPropertyHandler(flowValue.getProperties().copy());

         MultiplexerViewDialog dialog = new MultiplexerViewDialog(
               this.drawSurface,
               flow,
               propertyHandler,
               flowValue.getName().getDefaultLanguageText(),
               this.selectedConnectionLine,
               allConfigurableConnectionLines);
         dialog.setDialogTitle(getLangString("el.flow.settings.dialog.view.title"));
         dialog.setDialogDescription(getLangString("el.flow.settings.dialog.view.description"));
         dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.FlowViewBounds);
         dialog.hideMuxMode(true);
         dialog.hideXMLPanel(true);
         dialog.hideNumberOfMessages(true);
         dialog.saveAndShowFrame();

      } else {
         // Reached when the transition list is null or empty.
         IBISMessage.getInstance().showInformation(getLangString("el.childs.settings.view.noConfiguration"));
      }
   }
}
