/*
 * dom4j SAXReader whose reader factory hook returns a new IBISSAXParser, so documents read through
 * it are parsed by that class.
 */
package com.velnonex.ibis.utils.xml;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IBISSAXReader extends SAXReader {

	@Override
	protected XMLReader createXMLReader() throws SAXException {
		return new IBISSAXParser();
	}
	
}
