/*
 * Request for a validation run: which workflows to check, which validation types to run and the
 * tag at which the workflows are read. As a JAXB root element, it is read and written through its
 * public getters and setters.
 */
package com.velnonex.ibis.server.validation.impl;

import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.server.workflow.WorkflowName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServerSideValidationsRequestData implements Serializable {

    private List<WorkflowName> workflowNames;
    private List<ValidationJobType> validations;
    private String tagName;

    /**
     * Starts with empty lists and an empty tag, so an empty request runs nothing.
     */
    public ServerSideValidationsRequestData() {
        this.workflowNames = new ArrayList<WorkflowName>();
        this.validations = new ArrayList<ValidationJobType>();
        this.tagName = "";
    }

    /**
     * Keeps the given lists themselves, so later changes by the caller show up in the request.
     */
    public ServerSideValidationsRequestData(List<WorkflowName> workflowNames, List<ValidationJobType> validations, String tagName) {
        this.workflowNames = workflowNames;
        this.validations = validations;
        this.tagName = tagName;
    }

    public List<WorkflowName> getWorkflowNames() {
        return workflowNames;
    }

    public void setWorkflowNames(List<WorkflowName> workflowNames) {
        this.workflowNames = workflowNames;
    }

    public List<ValidationJobType> getValidations() {
        return validations;
    }

    public void setValidations(List<ValidationJobType> validations) {
        this.validations = validations;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
    
}
