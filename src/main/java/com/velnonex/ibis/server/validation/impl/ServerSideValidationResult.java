/*
 * Base bean for a single validation finding. It holds the workflow name, module id and name,
 * workflow version and tag the finding refers to, plus the validation job type that produced it.
 * Subclasses add the detail of their finding and pass their own job type up. With
 * XmlAccessType.NONE, only fields marked @XmlElement are written to XML, so the job type is not
 * part of the XML form. The job type is set only through a constructor and never changes
 * afterwards.
 */
package com.velnonex.ibis.server.validation.impl;

import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * a java bean with information about the validation result of a server side validation.
 * 
 * note that this is the base class used by all different implementations of
 * server side validations. 
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public abstract class ServerSideValidationResult implements Serializable {

    @XmlElement
    private WorkflowName workflowName;
    @XmlElement
    private String moduleId;
    @XmlElement
    private ModuleName moduleName;
    @XmlElement
    private String workflowVersion;
    @XmlElement
    private String tagName;
    private final ValidationJobType jobType;

    /**
     * Leaves the job type null; a subclass that needs it after reading supplies it through the
     * one-argument constructor instead.
     */
    public ServerSideValidationResult() {
        jobType = null;
    }

    public ServerSideValidationResult(ValidationJobType jobType) {
        this.jobType = jobType;
    }

    public ServerSideValidationResult(WorkflowName workflowName, 
    		String moduleId, ModuleName moduleName, String workflowVersion, 
    		String tagName, ValidationJobType type) {
    	
    	// Delegates first so the final job type is assigned, since a final field can be assigned
    	// only once, in a constructor.
    	this(type);
        this.workflowName = workflowName;
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        this.workflowVersion = workflowVersion;
        this.tagName = tagName;
    }	

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getWorkflowVersion() {
        return workflowVersion;
    }

    public void setWorkflowVersion(String workflowVersion) {
        this.workflowVersion = workflowVersion;
    }

    public WorkflowName getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(WorkflowName workflowName) {
        this.workflowName = workflowName;
    }

    public ModuleName getModuleName() {
        return moduleName;
    }

    public void setModuleName(ModuleName moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public ValidationJobType getJobType() {
        return jobType;
    }

    /**
     * Shows the names through getName and leaves out the module id and the job type.
     */
    @Override
    public String toString() {
        return "Result{" +
                "workflowName='" + workflowName.getName() + '\'' +
                ", moduleName='" + moduleName.getName() + '\'' +
                ", workflowVersion='" + workflowVersion + '\'' +
                ", tagName='" + tagName + '\'' +
                '}';
    }

}
