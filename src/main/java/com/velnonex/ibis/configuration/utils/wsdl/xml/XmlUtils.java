package com.velnonex.ibis.configuration.utils.wsdl.xml;

import java.io.Reader;

import org.dom4j.Document;

/**
 * The XML helpers that the WSDL writer needs.
 */
public interface XmlUtils {

	/**
	 * @return the document parsed from the reader
	 */
	Document getDocument(Reader reader) throws Exception;
}
