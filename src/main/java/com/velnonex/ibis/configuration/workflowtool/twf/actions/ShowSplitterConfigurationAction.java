/*
 * Shows a splitter's configuration in a demultiplexer view dialog. The source of the selected
 * connection line is taken as the splitter, and every module transition starting at it is
 * collected. The dialog receives those transitions, the selected line and a property handler on a
 * copy of the splitter properties. It gets a splitter-specific title and description, persisted
 * bounds under SplitterViewBounds, and has its conditions and splitting sections hidden.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.dialogs.DeMultiplexerViewDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class ShowSplitterConfigurationAction extends AbstractToolsetAction
{
   private static IBISTracer Tracer = IBISTracer.getTracer(ShowSplitterConfigurationAction.class);

   private DrawPanelTechnicalWorkflowBase drawSurface;
   private ConnectionLine selectedConnectionLine;

   public ShowSplitterConfigurationAction(DrawPanelTechnicalWorkflowBase pDrawSurface, ConnectionLine pSelectedConnectionLine) 
   {
      drawSurface = pDrawSurface;
      selectedConnectionLine = pSelectedConnectionLine;
      this.setName(getLangString("ViewSplitter"));
   }
   
   @Override
   public void perform(ActionEvent event) throws VelnonexException 
   {
      // The source is then cast directly to TechnicalWorkflowModule, with no fallback, so a source
      // of another type throws ClassCastException out of perform.
      if(drawSurface != null && selectedConnectionLine !=null)
      {
    	  
    	    // get splitter
           TechnicalWorkflowModule splitter =
             (TechnicalWorkflowModule)selectedConnectionLine.getSource();
    	  
         // get splitter value 
         TechnicalWorkflowDrawElementValue splitterValue =
            (TechnicalWorkflowDrawElementValue)splitter.getDrawElementValue();
         // The handler wraps the result of copy() rather than the object returned by
         // getProperties().
         final IBISPropertyHandler splitterPropertyHandler = 
            new IBISPropertyHandler(splitterValue.getProperties().copy());
        
         // get all related connection lines
         ArrayList<ModuleTransition> allConfigurableConnectionLines = drawSurface.getModuleTransitionsWithSource(splitter);
        
         final DeMultiplexerViewDialog dialog = new DeMultiplexerViewDialog(drawSurface, 
        		                                                            splitter, 
        		                                                            splitterPropertyHandler,
        		                                                            selectedConnectionLine,
        		                                                            allConfigurableConnectionLines,
                                                                            null);
        
         // Title and description are set after construction, so they replace whatever the dialog
         // set up in its constructor.
         dialog.setDialogTitle(getLangString("DeMultiplexerSplitterEditorPanelTitle")); 
         dialog.setDialogDescription(getLangString("DeMultiplexerSplitterEditorPanelInfoViewText")); 
            
         // The SplitterViewBounds option key is registered for the dialog's persisted bounds
         // before the frame is shown.
         dialog.setPersistableDialogBounds(WorkbenchDiagramDesignerOptions.SplitterViewBounds);
         // With both sections hidden, the dialog shows the splitter and its transitions without
         // the conditions or splitting settings.
         dialog.hideConditionsConfiguration(true);
         dialog.hideSplittingConfiguration(true);
         dialog.saveAndShowFrame();
      }
      else 
      {
         // The null case is only logged at info level, and the user gets no message.
         Tracer.info("One of the following values is null. drawSurface=" + drawSurface + ", selectedConnectionLine=" + selectedConnectionLine);
      }
   }

  
}
