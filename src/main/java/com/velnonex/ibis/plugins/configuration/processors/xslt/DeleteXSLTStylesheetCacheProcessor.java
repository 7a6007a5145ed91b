/*
 * Handles the deleteXSLTStylesheetCache operation. It collects the text of every CacheKey child of
 * the operation content and passes the list to IBISXMLXMLConverter.removeTemplateEntries, which
 * drops those cached templates. Every key is checked before any removal, so one bad key means
 * nothing is removed.
 */
package com.velnonex.ibis.plugins.configuration.processors.xslt;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class DeleteXSLTStylesheetCacheProcessor extends AbstractISConfigurationProcessor {

	public static final String DELETE_XSLT_STYLESHEET_CACHE_TEMPLATE = "deleteXSLTStylesheetCache";

	private static final IBISTracer TRACER = IBISTracer.getTracer(DeleteXSLTStylesheetCacheProcessor.class);

	@Override
	protected void doProcess() throws Exception {
		TRACER.debug("doProcess: deleteXSLTStylesheetCache triggered");
		
		removeCacheEntries(getModuleNames());
		
	}

	void removeCacheEntries(List<String> moduleNames) {
        IBISXMLXMLConverter.removeTemplateEntries(moduleNames);
	}

	@Override
	protected String getOperationName() {
		return DELETE_XSLT_STYLESHEET_CACHE_TEMPLATE;
	}

	private List<String> getModuleNames() throws VelnonexException {
		final List<String> keys = new ArrayList<String>();

		final Element content = getOperationContent();
		// Missing operation content is an error, but content with no CacheKey children gives an
		// empty list that is still passed on.
		if (content == null){
		    throw new VelnonexException("ISConfig.MissingModuleName");
		}

		final List<Element> templateCacheKeys = ((DefaultElement) content).elements("CacheKey");

		for (Element templateCacheKey : templateCacheKeys) {
			// Any CacheKey with empty text stops the whole request with the same message key as
			// missing content; whitespace-only text is accepted because only emptiness is checked.
			if (templateCacheKey == null || StringUtils.isEmpty(templateCacheKey.getText())) {
				throw new VelnonexException("ISConfig.MissingModuleName");
			}
			else {
				keys.add(templateCacheKey.getText());
			}
		}

		return keys;
	}
}
