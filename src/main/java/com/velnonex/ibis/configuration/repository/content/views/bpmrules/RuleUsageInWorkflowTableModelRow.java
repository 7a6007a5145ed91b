/*
 * Wraps one reference found by a repository reference finder and resolves the workflow it sits in.
 * A reference placed directly in a workflow uses its own location. A reference in a module uses
 * the location of the module's parent workflow. RuleUsagePanel calls isValidEntry before
 * constructing a row. Most getters then read from the resolved workflow location, while the usage
 * text and the local-module flag come from the reference itself.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;

import java.io.Serializable;

public class RuleUsageInWorkflowTableModelRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RepositoryReferenceInfo repositoryReferenceInfo;
    /**
     * Resolved once in the constructor and read by the workflow and module getters.
     */
    private final WorkflowLocationInfo workflowLocationInfo;

    /**
     * Throws IllegalArgumentException for any other reference type, including null, since
     * instanceof is false for null. A module reference whose parent workflow location is null is
     * stored as null here, and the location getters would then throw NullPointerException;
     * isValidEntry excludes that case.
     */
    public RuleUsageInWorkflowTableModelRow(RepositoryReferenceInfo repositoryReferenceInfo) {
        this.repositoryReferenceInfo = repositoryReferenceInfo;

        if (repositoryReferenceInfo instanceof RepositoryReferenceInWorkflowInfo) {
            workflowLocationInfo = ((RepositoryReferenceInWorkflowInfo) repositoryReferenceInfo).getReferenceLocationInfo();
        } else if (repositoryReferenceInfo instanceof RepositoryReferenceInModuleInfo) {
            RepositoryReferenceInModuleInfo repositoryReferenceInModuleInfo = (RepositoryReferenceInModuleInfo) repositoryReferenceInfo;
            workflowLocationInfo = repositoryReferenceInModuleInfo.getReferenceLocationInfo().getParentWorkflowLocationInfo();
        } else {
            throw new IllegalArgumentException("invalid table row value");
        }
    }

    /**
     * True for any workflow reference, and for a module reference whose module has a parent
     * workflow location. False for everything else, including null.
     */
    public static boolean isValidEntry(RepositoryReferenceInfo repositoryReferenceInfo) {
        if (repositoryReferenceInfo instanceof RepositoryReferenceInWorkflowInfo) {
            return true;

        } else if (repositoryReferenceInfo instanceof RepositoryReferenceInModuleInfo) {
            RepositoryReferenceInModuleInfo repositoryReferenceInModuleInfo = (RepositoryReferenceInModuleInfo) repositoryReferenceInfo;
            if (repositoryReferenceInModuleInfo.getReferenceLocationInfo().getParentWorkflowLocationInfo() != null) {
                return true;
            }
        }

        return false;
    }

    public String getWorkflowName() {
        return workflowLocationInfo.getWorkflowName();
    }

    public boolean isLocalWorkflow() {
        return workflowLocationInfo.isLocalWorkflow();
    }

    public String getWorkflowType() {
        return workflowLocationInfo.getWorkflowType();
    }

    public String getUsageDescriptionLangKey() {
        return repositoryReferenceInfo.getUsageDescriptionLangKey();
    }

    public String[] getUsageDescriptionParams() {
        return repositoryReferenceInfo.getUsageDescriptionParams();
    }

    public String getModuleName() {
        return workflowLocationInfo.getModuleName();
    }

    /**
     * Only module references can report a local module; a reference placed directly in a workflow
     * gives false here, even when the workflow itself is local.
     */
    public boolean isLocalModule() {
        if (repositoryReferenceInfo instanceof RepositoryReferenceInModuleInfo) {
            RepositoryReferenceInModuleInfo repositoryReferenceInModuleInfo = (RepositoryReferenceInModuleInfo) repositoryReferenceInfo;
            return repositoryReferenceInModuleInfo.getReferenceLocationInfo().isLocalModule();
        }
        return false;
    }

    public String getModuleId() {
        return workflowLocationInfo.getModuleId();
    }

}
