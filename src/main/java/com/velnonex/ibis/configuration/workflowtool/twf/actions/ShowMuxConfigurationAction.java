/*
 * Shows the multiplexer configuration for a connection line whose target is the mux module. The
 * constructor tries to treat the line's source as a ScopeHandlerChild. In perform, that choice
 * selects which lines count as related: scope transitions from that child, or module transitions
 * that end at the mux. MultiplexerViewDialog receives those lines, the selected line and a
 * property handler built on a copy of the mux properties.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.MultiplexerViewDialog;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class ShowMuxConfigurationAction extends AbstractToolsetAction 
{
   private static IBISTracer Tracer = IBISTracer.getTracer(ShowMuxConfigurationAction.class);

   private DrawPanelTechnicalWorkflowBase drawSurface;
   private ConnectionLine selectedConnectionLine;
   /**
    * Non-null only when the line's source is a ScopeHandlerChild, and it stays unchanged after
    * construction.
    */
   private ScopeHandlerChild scopeHandlerChild;

   public ShowMuxConfigurationAction(
         DrawPanelTechnicalWorkflowBase pDrawSurface, 
         ConnectionLine pSelectedConnectionLine) 
   {
      drawSurface = pDrawSurface;
      selectedConnectionLine = pSelectedConnectionLine;
      // try to retrieve a scope handler child
      try {
          // A source of another type throws ClassCastException, and a null line throws
          // NullPointerException. The catch turns both into null, which later selects the
          // module-transition branch.
          scopeHandlerChild = (ScopeHandlerChild) selectedConnectionLine.getSource();
      } catch (Exception ex) {
          scopeHandlerChild = null;
      }
      this.setName(getLangString("ViewMux"));
   }
   
   @Override
   public void perform(ActionEvent event) throws VelnonexException 
   {
      if(drawSurface != null && selectedConnectionLine !=null)
      {
         
         // get mux
         TechnicalWorkflowModule mux = 
            (TechnicalWorkflowModule)selectedConnectionLine.getTarget();
         // get mux value 
         TechnicalWorkflowDrawElementValue muxValue = 
            (TechnicalWorkflowDrawElementValue)mux.getDrawElementValue();
         // The handler wraps the result of copy() rather than the object returned by
         // getProperties().
         final IBISPropertyHandler propertyHandler = 
            new IBISPropertyHandler(muxValue.getProperties().copy());
         
         // get all related connection lines
         ArrayList allConfigurableConnectionLines;
         // Example: a line leaving a scope handler child collects scope transitions with that
         // child as source. A line from an ordinary module collects every module transition whose
         // target is this mux.
         if (scopeHandlerChild != null) {
             allConfigurableConnectionLines = drawSurface.getScopeTransitionConnectedWithScopeHandlerChildAsSource(scopeHandlerChild);
         } else {
             allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithTarget(mux);
         }
         
         final MultiplexerViewDialog dialog = new MultiplexerViewDialog(  drawSurface, 
                                                                        mux, 
                                                                        propertyHandler, 
                                                                        muxValue.getName().getDefaultLanguageText(), 
                                                                        selectedConnectionLine,
                                                                        allConfigurableConnectionLines);
         // The MuxViewBounds option key is registered for the dialog's persisted bounds before the
         // frame is shown.
         dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.MuxViewBounds);
         dialog.saveAndShowFrame();
      }
      else 
      {
         // The null case is only logged at info level, and the user gets no message.
         Tracer.info("One of the following values is null. drawSurface=" + drawSurface + ", selectedConnectionLine=" + selectedConnectionLine);
      }
   }

  
}
