/*
 * Searches every workflow of type "bpd" or "technical" in the workflow panel, first in the server
 * tree and then in the local tree. It runs a ClientSideInsideWorkflowFinder for each workflow, and
 * all of them add to the shared result list. Migration is not supported here and always returns
 * false.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ClientSideInsideAllWorkflowsFinder extends BaseRepositoryReferenceFinder {

    public ClientSideInsideAllWorkflowsFinder(FinderContext finderContext) {
        super(finderContext);
    }

    @Override
    public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        // Both collections are fetched before any search starts. A workflow present in both trees
        // is searched twice, once as remote and once as local, so the results can hold entries
        // from both.
        Collection<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.onlyOfType("bpd", "technical"));
        Collection<I_Workflow> localWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.onlyOfType("bpd", "technical"));
        for(I_Workflow serverWorkflow : serverWorkflows) {
            this.findReferencesInWorkflow(serverWorkflow, false, filter, resultList);
        }
        for(I_Workflow localWorkflow : localWorkflows) {
            this.findReferencesInWorkflow(localWorkflow, true, filter, resultList);
        }
    }

    private void findReferencesInWorkflow(I_Workflow workflow, boolean isLocal, RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
        // A new finder for each workflow keeps that workflow's lazily built location info
        // separate; the isLocal flag ends up in that location info.
        RepositoryReferenceFinder finder = new ClientSideInsideWorkflowFinder(this.getFinderContext(), workflow, isLocal);
        finder.findReferences(filter, resultList);
    }

    @Override
    public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
        // cannot migrate here
        return false;
    }
}
