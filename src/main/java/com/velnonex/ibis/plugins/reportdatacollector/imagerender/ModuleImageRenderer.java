package com.velnonex.ibis.plugins.reportdatacollector.imagerender;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import javax.swing.JComponent;

/**
 * Renders the image of a workflow module.
 */
public interface ModuleImageRenderer
{
   /**
    * create a JComponent matching to the current status if the module belonging to this ImageRenderer
    * @param moduleProperties the properties of the module
    * @param workflowData the worfklow data 
    * @param moduleData the module data
    * @return the JComponent
    * @throws Exception if rendering is failed
    */
   public abstract JComponent render(IBISPropertyHandler moduleProperties, WorkflowData workflowData, WorkflowModuleData moduleData) throws Exception;

}
