/*
 * Global search result with one extra value, a content workflow name, kept as passed.
 */
package com.velnonex.ibis.server.globalsearch.result;

public class DiagramContentResult extends GlobalSearchResult {

    private String contentWorkflowName;

    public String getContentWorkflowName() {
        return contentWorkflowName;
    }

    public void setContentWorkflowName(String contentWorkflowName) {
        this.contentWorkflowName = contentWorkflowName;
    }

}
