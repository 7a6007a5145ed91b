/*
 * Writes an export file from the given export parameters as a cache callable and returns the
 * file's absolute path. All the work is done by a new ModelDataExporter created on each call.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.data.importexport.ExportDataParams;
import com.velnonex.ibis.utils.IBISTracer;

/**
 *  Class for Writing Export File
 *
 */
class CreateExportFileCallable implements CacheCallable<String> {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CreateExportFileCallable.class);

	private final ExportDataParams exportDataParams;

	CreateExportFileCallable(ExportDataParams exportDataParams) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateExportFileCallable:");
		}
		this.exportDataParams = exportDataParams;
	}
	
	@Override
	public String call(CacheManager cm) throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateExportFileCallable.call:begin");
		}

		ModelDataExporter modelDataExporter = new ModelDataExporter();

		// The path is made absolute, so the returned string does not depend on the working
		// directory.
		String pathOfExportFile = modelDataExporter.exportData(
				exportDataParams).getAbsolutePath();
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateExportFileCallable.call:end");
		}
		
		// Only the path string is returned to the caller, not the file object.
		return pathOfExportFile;
	}

}
