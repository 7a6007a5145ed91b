/*
 * Read-only view of the module and workflow context that assignment source and target handlers
 * share: names, assignments, variables, XPath version, tag name, partner links and validation
 * schema.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import javax.xml.validation.Schema;

/**
 * Reference Object for all Global Data that is needed by handler objects.
 */
public interface AssignmentHandlerParams{
    
    public String getModuleName();

    public String getWorkflowName();
    
    public I_Assignments getAssignments();

    public VariableDefinitions getVariables();    

    public String getXPathVersion();
    
    public String getTagName();
    
    public WorkflowPartnerLinks getPartnerLinks();
    
    /**
     * The only getter declared to throw VelnonexException.
     */
    public Schema getValidationSchema() throws VelnonexException;

}
