/*
 * Shows, in a view dialog, how a module's properties map to workflow variables. perform refuses
 * protected modules with an information message. Otherwise it reads the properties through the
 * same static helper the edit action uses. It also passes the system-properties mapping, module
 * data, the current tree node's workflow, the element id and the ShowModuleIDs workspace option to
 * ModuleMappingOfVariablesViewDialog.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.properties.ModuleMappingOfVariablesViewDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Properties;

/**
 * show mapping of variables for module properties
 */
public class ShowModulePropertyMappingAction extends AbstractToolsetAction 
{
   
   private static IBISTracer Tracer = IBISTracer.getTracer(ShowModulePropertyMappingAction.class);

   private DrawPanelTechnicalWorkflowBase drawSurface;
   private TechnicalWorkflowModule drawElement;
   
   public ShowModulePropertyMappingAction(DrawPanelTechnicalWorkflowBase pDrawSurface, TechnicalWorkflowModule drawElement) 
   {
      drawSurface = pDrawSurface;
      this.drawElement = drawElement;
      this.setName(getLangString("ShowPropertyMapping"));
   }
   
   @Override
   public void perform(ActionEvent event) throws VelnonexException 
   {
      //Get selected drawelements and start dialog
      if(drawSurface != null && drawElement !=null)
      {
         TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue)drawElement.getDrawElementValue();
         ModuleData moduleData = drawElementValue.getModuleData();
         // Null module data passes this check, so the dialog is still built and receives null
         // module data.
         if(moduleData != null && moduleData.isProtected())
         {
            IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoPropertiesView"));
            // Returning here means a protected module never reaches the property lookup or the
            // dialog.
            return;
         }
         
         // Using EditModulePropertyMappingAction.getModuleProperties means view and edit read the
         // module properties the same way.
         final Properties properties = EditModulePropertyMappingAction.getModuleProperties(drawElementValue);
         
         // The option is read on every perform, so a changed workspace setting applies the next
         // time the dialog opens.
         boolean showModuleIDs = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleIDs);
         final ModuleMappingOfVariablesViewDialog dialog = 
            new ModuleMappingOfVariablesViewDialog( drawSurface, 
                                                    properties, 
                                                    drawElementValue.getSystemPropertiesMapping(), 
                                                    drawElementValue.getModuleData(), 
                                                    drawSurface.getCurrentWorkflowTreeNode().getWorkflow(), 
                                                    drawElementValue.getId(),
                                                    showModuleIDs);
         dialog.pack();
         dialog.pack();
         // Centering happens after packing, so it uses the packed size.
         dialog.setLocationRelativeTo(dialog.getOwner());
         dialog.setVisible(true);
      }
   }
}
