/*
 * Handles the deleteAllXSLTStylesheetCache operation by calling the static
 * IBISXMLXMLConverter.resetCache; it reads no parameters and adds nothing to the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.xslt;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.utils.IBISTracer;

public class DeleteAllXSLTStylesheetCacheProcessor extends AbstractISConfigurationProcessor {

	public static final String DELETE_ALL_XSLT_STYLESHEET_CACHE_TEMPLATE = "deleteAllXSLTStylesheetCache";

	private static final IBISTracer TRACER = IBISTracer.getTracer(DeleteAllXSLTStylesheetCacheProcessor.class);

	@Override
	protected void doProcess() throws Exception {
		TRACER.debug("doProcess: deleteAllXSLTStylesheetCache triggered");
		
		resetCache();
	}

	/**
	 * Package-visible wrapper and the only place this processor touches the converter's cache.
	 */
	void resetCache() {
		IBISXMLXMLConverter.resetCache();
	}

	@Override
	protected String getOperationName() {
		return DELETE_ALL_XSLT_STYLESHEET_CACHE_TEMPLATE;
	}

}
