/*
 * Abstracts a source of XML Schema documents and their top-level definitions, so schemas from
 * different sources can be gathered, compiled and searched through one type.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface SchemaWrapper extends Serializable {

	/**
	 * Callers walk this list to compile schemas and look up types and elements, so an
	 * implementation may return more than one document.
	 */
	public List<XsdDocument> getXsdDocuments();
	
	public Map<String, XsdComplexTypeTopLevel> getComplexTypeArray();

	public Map<String, XsdElementTopLevel> getElementArray();
	
	public Map<String, XsdSimpleTypeTopLevel> getSimpleTypeArray();
	
}
