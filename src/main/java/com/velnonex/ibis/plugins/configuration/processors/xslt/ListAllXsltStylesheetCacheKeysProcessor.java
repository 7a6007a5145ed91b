/*
 * Handles the listAllXsltStylesheetCacheKeys operation: fetches the converter's template cache map
 * and reports only its keys, never the Templates, in the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.xslt;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Map;

import javax.xml.transform.Templates;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ListAllXsltStylesheetCacheKeysProcessor extends AbstractISConfigurationProcessor {

	 public static final String LIST_ALL_XSLT_STYLESHEET_KEYS = "listAllXsltStylesheetCacheKeys";

	private static final IBISTracer Tracer = IBISTracer.getTracer(ListAllXsltStylesheetCacheKeysProcessor.class);


	@Override
	protected void doProcess() throws Exception {
		Tracer.debug("doProcess: listAllXsltStylesheetTemplateKeys");

		Map<String, Templates> templatesMap = getAllTemplatesMap();

		addKeysToResponse(templatesMap);
	}

	/**
	 * Package-visible single source of the cache map, which is read directly and not copied here.
	 */
	Map<String, Templates> getAllTemplatesMap() {
		return IBISXMLXMLConverter.getAllTemplates();
	}

	@Override
	protected String getOperationName() {
		return LIST_ALL_XSLT_STYLESHEET_KEYS;
	}

	protected void addKeysToResponse(Map<String, Templates> templatesMap) {
		// Builds one CacheKey wrapper with a StylesheetCacheKey child per key, so keys a and b
		// give two children; an empty map still adds an empty CacheKey element. Child order
		// follows the map's key iteration.
		Element stylesheetTemplate = DocumentHelper.createElement("CacheKey");

		for (String key : templatesMap.keySet()) {
			Element templateEntry = stylesheetTemplate.addElement("StylesheetCacheKey");

			templateEntry.addText(key);
		}
		getResponse().addResponseContent(stylesheetTemplate);
	}
}
