/*
 * Picks the schema generator for a rules document. W3C DOM documents and file names are first
 * converted to dom4j documents. The dom4j overload reads the root element's "standard" attribute
 * and returns the reference-style generator for EDIFACT or X12, and the no-reference generator
 * otherwise. The schemaStyle overloads let a caller force the choice, and null or unset input
 * yields null.
 */
package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import org.dom4j.io.DOMReader;

public class XMLSchemaGeneratorFactory
{
    /** Class specific debug logger. */
    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLSchemaGeneratorFactory.class);

    public static XMLSchemaGenerator getInstance(org.dom4j.Document ruleDocument)
    {
        if (ruleDocument==null)
        {
            Tracer.error("getInstance(): rule document is NULL!");
            return null;
        }
        // A missing "standard" attribute leaves ediFormat null, so the no-reference generator is
        // returned.
        String std = ruleDocument.getRootElement().attributeValue("standard");
        EDIFormat ediFormat = null;
        if (std!=null)
        {
            ediFormat  = new EDIFormat(std);
        }
        if (ediFormat!=null && (ediFormat.isEDIFACT() || ediFormat.isX12()) )
        {
            return new XMLSchemaGeneratorRef(ruleDocument);
        }
        
        return new XMLSchemaGeneratorNoRef(ruleDocument);
	}

	public static XMLSchemaGenerator getInstance(org.dom4j.Document ruleDocument, int schemaStyle)
	{
		if (ruleDocument == null)
		{
			return null;
		}

		// Style 0 forces the no-reference generator and style 1 the reference generator; any other
		// value falls back to detection.
		switch (schemaStyle)
		{
			case 0:
				return new XMLSchemaGeneratorNoRef(ruleDocument);
			case 1:
				return new XMLSchemaGeneratorRef(ruleDocument);
			default:
				return getInstance(ruleDocument);
		}
	}

	public static XMLSchemaGenerator getInstance(String ruleFileName)
	{
        if (StringUtil.isNotSet(ruleFileName))
        {
            Tracer.error("getInstance(): rule document is NULL!");
            return null;
        }
		// Passing -1 hits the default case, so the generator kind is detected from the document's
		// "standard" attribute.
		return getInstance(getRule(ruleFileName), -1);
	}
	public static XMLSchemaGenerator getInstance(String ruleFileName, int schemaStyle)
	{
		// There is no name check here; an unset name makes getRule return null, which the style
		// overload turns into a null result.
		return getInstance(getRule(ruleFileName), schemaStyle);
	}

	public static XMLSchemaGenerator getInstance(org.w3c.dom.Document ruleDocument)
	{
		if (ruleDocument==null)
		{
			Tracer.error("getInstance(): rule document is NULL!");
			return null;
		}
		return getInstance(getRule(ruleDocument));
	}

	private static org.dom4j.Document getRule(org.w3c.dom.Document ruleDocument)
	{
		if (ruleDocument == null)
		{
			return null;
		}
		return new DOMReader().read(ruleDocument);
	}
	private static org.dom4j.Document getRule(String ruleFile)
	{
		if (StringUtil.isNotSet(ruleFile))
		{
			return null;
		}
		return XmlUtil.getDocument(ruleFile);
	}
}
