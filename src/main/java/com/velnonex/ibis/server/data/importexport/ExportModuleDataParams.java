/*
 * Preset for exporting a single module. It passes the module name, repository options, tag and
 * change context to ExportDataParams. onlyModuleExport and includeInputOutputMessage are set to
 * true, every other flag is false and the other strings are null.
 */
package com.velnonex.ibis.server.data.importexport;

import com.velnonex.ibis.server.workflow.ModelChangeContext;

public class ExportModuleDataParams extends ExportDataParams{
	
	public ExportModuleDataParams(ModelChangeContext context,
			String moduleName,
			boolean includeRepository,
			String tagName, 
			boolean includeRepositoryUnittests, 
			boolean includeVersionHistory){
		// The false just before includeRepository is the isDeploy argument, following the parent's
		// parameter order.
		super(context, null, null, moduleName, null, true, false, false, false, false, false, false, 
				includeRepository, false, tagName, includeRepositoryUnittests, includeVersionHistory, null, true);
	}

}
