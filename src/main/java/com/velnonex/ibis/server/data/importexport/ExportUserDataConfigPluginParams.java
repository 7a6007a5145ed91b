/*
 * Fixed parameters for a configuration-plugin user export. By the slot order
 * ExportWorkflowDataParams uses, the file name is the export user name, complete user export and
 * repository are on, and the tag and deploy path are null.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

public class ExportUserDataConfigPluginParams extends ExportDataParams {


    public ExportUserDataConfigPluginParams(String userName, String fileName) {
        super(new ModelChangeContext(userName),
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
                true,
                false, 
                null,
                true, false, null, true);
    }
}
