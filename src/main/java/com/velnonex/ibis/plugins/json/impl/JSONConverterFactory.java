/*
 * Picks the converter for the model's conversion mode by testing the model's flags in a fixed
 * order; the first flag that is set wins, and JSON2XML is used when none is set.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.velnonex.ibis.plugins.json.JSONAdapterModel;

public class JSONConverterFactory {

	private final JSONAdapterModel model;

	public JSONConverterFactory(JSONAdapterModel model) {
		this.model = model;
	}

	/**
	 * Returns a new converter instance on each call, so converters are never shared between calls.
	 */
	public JSONConverter getConverter() {
		if (model.isDomainXML2JSONConversion()) {
			return new DomainXML2JSON();
		}
		if (model.isJSON2DomainXMLConversion()) {
			return new JSON2DomainXML(model);
		}
		if (model.isXSLTXML2JSON()) {
			return new XsltXML2JSONConverter();
		}
		if (model.isJSON2XSLTXML()) {
			return new XsltJSON2XMLConverter();
		}
		if (model.isXML2JSONAdapter()) {
			return new XML2JSON(model);
		}
		return new JSON2XML(model);
	}
}
