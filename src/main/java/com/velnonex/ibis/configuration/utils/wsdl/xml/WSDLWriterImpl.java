/*
 * Gives a definition as a dom4j document by writing it to text with wsdl4j, then parsing that text
 * back through the given XmlUtils.
 */
package com.velnonex.ibis.configuration.utils.wsdl.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.wsdl.Definition;

import org.dom4j.Document;

/**
 * The WSDL writer of wsdl4j that can also give the written WSDL as a dom4j document.
 */
public class WSDLWriterImpl extends com.ibm.wsdl.xml.WSDLWriterImpl {

	private final XmlUtils xmlUtils;

	public WSDLWriterImpl(XmlUtils xmlUtils) {
		this.xmlUtils = xmlUtils;
	}

	/**
	 * @return the WSDL of the definition as a dom4j document
	 */
	public Document getWSDL(Definition definition) throws Exception {
		StringWriter writer = new StringWriter();
		writeWSDL(definition, writer);
		return xmlUtils.getDocument(new StringReader(writer.toString()));
	}
}
