/*
 * Parameters for a complete user-group export, with the context, repository flag, tag and deploy
 * path supplied by the caller. The file name fills the export-user-name slot, and the
 * complete-user-group slot is true.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

public class ExportUserGroupDataParams extends ExportDataParams {

    public ExportUserGroupDataParams(ModelChangeContext context, String fileName, boolean includeRepository, String tagName, String deployPath) {
        super(context,
                null,
                null,
                null,
                fileName,
                false,
                false,
                true, 
                false,
                false,
                false,
                false,
                includeRepository,
                false,
                tagName,
                true, false, deployPath, true);
    }
}
