/*
 * Fixed parameters for a configuration-plugin user-group export. The layout matches the user
 * variant, except that the complete-user-group slot is true instead of the complete-user slot.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

public class ExportUserGroupDataConfigPluginParams extends ExportDataParams {

    public ExportUserGroupDataConfigPluginParams(String userName, String fileName) {
        super(new ModelChangeContext(userName),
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
                true, 
                false,
                null,
                true, false, null, true);
    }
}
