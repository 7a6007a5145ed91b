/*
 * Parameters for a complete user export, laid out like ExportUserDataConfigPluginParams but taking
 * the context, repository flag and tag from the caller. The file name again fills the
 * export-user-name slot.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

public class ExportUserDataParams extends ExportDataParams {

    public ExportUserDataParams(ModelChangeContext context, String fileName, boolean includeRepository, String tagName) {
        super(context,
                null,
                null,
                null,
                fileName,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                includeRepository,
                false,
                tagName,
                true, false, null, true);
    }
}
