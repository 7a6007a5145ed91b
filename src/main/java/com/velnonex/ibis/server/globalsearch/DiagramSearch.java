/*
 * Matches the search texts against the names of the workflows visible to the caller and returns
 * one DiagramResult per matching workflow, with its name, upper-cased type and owner, under the
 * area name "Designer". The repository search returns an empty list.
 */
package com.velnonex.ibis.server.globalsearch;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.globalsearch.result.DiagramResult;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagramSearch extends AbstractGlobalSearch {

    private static final IBISTracer Tracer = IBISTracer.getTracer(DiagramSearch.class);

    public DiagramSearch(String[] searchText, short searchType) {
        super(searchText, searchType);
    }

    @Override
    public List<? extends GlobalSearchResult> doSearch() {
        Tracer.debugf(" Start global search for diagrams for user : %s and Additional Group: %s", user,
                switchUserGroup);
        List<GlobalSearchResult> designerResultList = new ArrayList<>();
        // Only the workflow name is matched here; module names and other diagram contents are
        // searched by DiagramContentSearch.
        for (WorkflowData workflowData : getWorkflowsForUser()) {
            if (globalSearchMatcher.match(workflowData.getWorkflowNameObject().getName())) {
                final DiagramResult diagramResult = new DiagramResult();
                diagramResult.setName(workflowData.getWorkflowNameObject().getName());
                // The type is upper-cased, so "business" becomes "BUSINESS".
                diagramResult.setType(workflowData.getWorkflowType().toUpperCase());
                diagramResult.setOwner(workflowData.getUser());
                designerResultList.add(diagramResult);
            }
        }
        Tracer.debugf(" End global search for diagrams for user : %s and Additional Group: %s", user,
                switchUserGroup);
        return designerResultList;
    }


    @Override
    public List<Object> doSearchRepo(String suParentUserName, String user, ClientUID clientUID,
            String switchUserGroup) throws VelnonexException {
        // Returns an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public String getGlobalSearchArea() {
        // Key under which GlobalSearchCallable stores these results.
        return "Designer";
    }

}
