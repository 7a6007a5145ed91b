/*
 * Toolset action that opens a read-only ForEach configuration dialog for the ForEach owning a
 * given child. It can be built from a connection line, whose source is cast to the ForEachChild,
 * or from the child directly. perform resolves the parent ForEach, wraps a copy of its properties
 * in a new handler, builds combined variable definitions from the current workflow, the draw
 * surface and the ForEach, and shows a ForEachConfigurationViewDialog at a fixed size.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

public class ShowForEachConfigurationAction extends AbstractToolsetAction {

   private static IBISTracer Tracer = IBISTracer.getTracer(ShowForEachConfigurationAction.class);

   private DrawPanelTechnicalWorkflowBase drawSurface;
   private ForEachChild forEachChild;

   public ShowForEachConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
      // The line's source must be a ForEachChild; otherwise this cast throws ClassCastException.
      this(drawSurface, (ForEachChild) connectionLine.getSource());
   }

   public ShowForEachConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ForEachChild forEachChild) {
      this.drawSurface = drawSurface;
      this.forEachChild = forEachChild;
      setName(getLangString("el.foreach.settings.menuentry.view"));
   }


   @Override
   public void perform(ActionEvent event)
         throws VelnonexException {
      // Either null reference ends the action with only a trace entry and no dialog.
      if (this.drawSurface == null || this.forEachChild == null) {
         Tracer.info("One of the following values is null. drawSurface=" + drawSurface + ", forEachChild =" + forEachChild);
         return;
      }

      ForEach forEachDrawElement = this.forEachChild.getParent();
      TechnicalWorkflowDrawElementValue forEachDrawElementValue = (TechnicalWorkflowDrawElementValue) forEachDrawElement.getDrawElementValue();
      IBISPropertyHandler forEachPropertyHandler = new IBISPropertyHandler(forEachDrawElementValue.getProperties().copy());
      // Requires the draw surface to have a current workflow tree node, since its workflow is read
      // here without a null check.
      I_Workflow currentWorkflow = this.drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
      CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, this.drawSurface, forEachDrawElement);
      ForEachConfigurationViewDialog dialog = new ForEachConfigurationViewDialog(this.drawSurface, forEachDrawElement, forEachDrawElementValue, forEachPropertyHandler, currentVariableDefinitions);
      dialog.setSize(600, 395);
      // Fixed 600 by 395 size, centered on the dialog's owner window.
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.saveAndShowFrame();
   }

}
