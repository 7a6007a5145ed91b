/*
 * Commons Collections predicate that selects retry tasks of one user and one workflow name. It
 * hands the process-id test to a predicate supplied by the caller, so the id rule can be shared
 * with other filters.
 */
package com.velnonex.ibis.server.backup.collfilter;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISUserEntity;

import org.apache.commons.collections.Predicate;

public class RetryTaskFilter implements Predicate {

    private final IBISUserEntity userEntityFilter;
    private final WorkflowName workflowNameFilter;
    private final Predicate processIdMatcher;

    public RetryTaskFilter(IBISUserEntity userEntity, WorkflowData wfData, Predicate processIdMatcher) {
        this.userEntityFilter = userEntity;
        // Only the workflow name object is kept from wfData, so wfData must be non-null when the
        // filter is built.
        this.workflowNameFilter = wfData.getWorkflowNameObject();
        this.processIdMatcher = processIdMatcher;
    }

    @Override
    public boolean evaluate(Object obj) {
        // Null tasks, and tasks without workflow data, are rejected before any field is compared.
        if (obj == null) return false;
        RetryTask retryProcess = (RetryTask) obj;
        WorkflowData rtWorkflowData = retryProcess.getWorkflowData();
        return rtWorkflowData != null
                && userEntityFilter.getUserName().equals(rtWorkflowData.getUser())
                && workflowNameFilter.getName().equals(retryProcess.getWorkflowName())
                && processIdMatcher.evaluate(retryProcess.getProcessId());
    }
}
