package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * interface for export into BPMN
 */
public interface I_BPMNExport {
    /**
     * Process and Create BPMN element
     * 
     * @param workflowModule
     * @param parentElement parent of element 
     * @param session
     * @return
     * @throws com.velnonex.ibis.server.utils.bpmn.BPMNException
     */
    public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session) throws BPMNException ;
    
    /**
     * Default Width and Height of element
     * @return
     */
    public DefaultDimensionBean getDefaultDimensions(String moduleType);
}
