/*
 * Searches one workflow for references: its schemas and WSDLs through dedicated finders, unit-test
 * references from its test cases, and then every module through a finder for each module. All of
 * them append to the same result list. The workflow location info is built lazily once and handed
 * to the schema, WSDL and test-case references.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.configuration.workflowtool.unittest.TestCaseInfo;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.List;
import java.util.Map;

public class ClientSideInsideWorkflowFinder extends BaseRepositoryReferenceFinder {

    private final I_Workflow workflow;
    private final boolean isLocal;
    private WorkflowLocationInfo workflowLocationInfo;


    public ClientSideInsideWorkflowFinder(FinderContext finderContext, I_Workflow workflow, boolean isLocal) {
        super(finderContext);
        this.workflow = workflow;
        this.isLocal = isLocal;
    }


    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        // The schema and WSDL finders are created only when the workflow has entries of that kind.
        if(!workflow.getSchemas().isEmpty()) {
            RepositoryReferenceFinder insideWFSchemasFinder = new InsideWorkflowSchemasFinder(this.getFinderContext(), workflow.getSchemas(), this.getWorkflowLocationInfo());
            insideWFSchemasFinder.findReferences(filter, resultList);
        }
        if(!workflow.getWsdls().isEmpty()) {
            RepositoryReferenceFinder insideWFWSDLsFinder = new InsideWorkflowWSDLsFinder(this.getFinderContext(), workflow.getWsdls(), this.getWorkflowLocationInfo());
            insideWFWSDLsFinder.findReferences(filter, resultList);
        }
        // Under a nested filter, UNIT_TEST always passes this check, so test cases are collected
        // even when the filter names other types. Each reference still goes through
        // addToResultListIfApplicable.
        if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.UNIT_TEST)) {
            for(TestCaseInfo testCaseInfo : workflow.getTestCaseInfos()) {
                // Test cases without a repository UUID are skipped. The reference records only the
                // UUID and no path.
                if(StringUtil.isSet(testCaseInfo.getRepositoryUUID())) {
                    RepositoryReferenceInWorkflowInfo refInfo = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.UNIT_TEST, this.getWorkflowLocationInfo());
                    refInfo.setRepositoryObjectUUID(testCaseInfo.getRepositoryUUID());
                    addToResultListIfApplicable(refInfo, filter, resultList);
                }
            }
        }

        for(I_WorkflowModule module : workflow.getModules()) {
            // Each module finder gets the workflow and the local flag rather than this location
            // info, and modules are searched after the workflow-level references.
            RepositoryReferenceFinder insideWFModuleFinder = new ClientSideInsideWorkflowModuleFinder(this.getFinderContext(), module, workflow, isLocal);
            insideWFModuleFinder.findReferences(filter, resultList);
        }
    }

    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
        // cannot migrate here
        return false;
    }


    /**
     * Built on the first call from the workflow's name, type and local flag, then reused.
     */
    private WorkflowLocationInfo getWorkflowLocationInfo() {
        if(workflowLocationInfo == null) {
            this.workflowLocationInfo = new WorkflowLocationInfo(workflow.getName());
            this.workflowLocationInfo.setWorkflowType(workflow.getType());
            this.workflowLocationInfo.setLocalWorkflow(isLocal);
        }
        return workflowLocationInfo;
    }
}
