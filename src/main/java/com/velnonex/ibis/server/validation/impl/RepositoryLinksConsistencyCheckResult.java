/*
 * One broken repository link found by the repository consistency check. It holds the workflow,
 * module, version and tag data from the base class plus the reference that could not be resolved,
 * which is either the object path or its UUID, whichever the check used.
 */
package com.velnonex.ibis.server.validation.impl;

import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * a java bean with information about the validation result for a repository
 * object link.
 *
 */
@XmlRootElement
public class RepositoryLinksConsistencyCheckResult extends ServerSideValidationResult {
    
    public static final ValidationJobType TYPE = ValidationJobType.RepositoryConsistencyCheck;

    @XmlElement
    private String repositoryReference;

    /**
     * The no-argument constructor still passes TYPE, so an instance created empty, as JAXB does
     * when reading XML, carries the right job type.
     */
    public RepositoryLinksConsistencyCheckResult() {
    	super(TYPE);
    }

    public RepositoryLinksConsistencyCheckResult(WorkflowName workflowName, 
    		String moduleId, ModuleName moduleName, String workflowVersion, 
    		String tagName, String repositoryReference) {
    	super(workflowName, moduleId, moduleName, workflowVersion, tagName, TYPE);
    	this.repositoryReference = repositoryReference;
    }	

    public String getRepositoryReference() {
        return repositoryReference;
    }

    public void setRepositoryReference(String repositoryReference) {
        this.repositoryReference = repositoryReference;
    }

    /**
     * Leaves out the module id and the job type.
     */
    public String toString() {
        return "RepoLinkResult{" +
                "workflowName='" + getWorkflowName().getName() + '\'' +
                ", moduleName='" + getModuleName().getName() + '\'' +
                ", workflowVersion='" + getWorkflowVersion() + '\'' +
                ", tagName='" + getTagName() + '\'' +
                ", repositoryReference='" + getRepositoryReference() + '\'' +
                '}';
    }

}
