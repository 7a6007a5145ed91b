/*
 * Looks up schema parts outside the one being built: top-level types and elements by local name
 * and namespace URI, plus the XSD documents that share a namespace.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;

import java.util.List;

public interface ExternalSchemasLocator
{
	public XsdTypeTopLevel findType(String localName, String uRI);
	public XsdElementTopLevel findElement(String localName, String uRI);

	public List<XsdDocument> getXsdDocumentsWithNamespace(String uRI);
}
