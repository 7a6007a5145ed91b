/*
 * Carries the workflow export settings built by ExportParamsBuilder.getExportWorkflowDataParams
 * into the common ExportDataParams base. The constructor passes its arguments through unchanged
 * and in the same order, adding only a null fourth argument and a false sixth argument, so each
 * boolean keeps the position it was computed for. The other export parameter classes here fill the
 * same base slots with constants, so this class shows what each position holds.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

public class ExportWorkflowDataParams extends ExportDataParams {

    public ExportWorkflowDataParams(ModelChangeContext context,
                                    String workflowName,
                                    String workflowType,
                                    String exportUserName,
                                    boolean completeUserExport,
                                    boolean completeUserGroupExport,
                                    boolean workflowGroupExport,
                                    boolean exportLinkedWFs,
                                    boolean exportWFConnectorWFs,
                                    boolean isDeploy,
                                    boolean includeRepository,
                                    boolean workflowTypeExport,
                                    String tagName,
                                    boolean includeRepositoryUnittests,
                                    boolean includeVersionHistory,
                                    String deployPath, boolean includeInputOutputMessage) {
        // The export user name lands in the fifth slot, which the user and user-group parameter
        // classes fill with a file name.
        super(context,
                workflowName,
                workflowType,
                null,
                exportUserName,
                false,
                completeUserExport,
                completeUserGroupExport,
                workflowGroupExport,
                exportLinkedWFs,
                exportWFConnectorWFs,
                isDeploy,
                includeRepository,
                workflowTypeExport,
                tagName,
                includeRepositoryUnittests,
                includeVersionHistory,
                deployPath, includeInputOutputMessage);
    }
}
