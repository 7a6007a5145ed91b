package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.velnonex.ibis.utils.XmlUtil;

import java.io.Reader;

import org.dom4j.Document;

/**
 * adapts the static methods of {@link XmlUtil} to the {@link XmlUtils} interface
 */
public class XmlUtilAdapter implements XmlUtils {

	/**
	 * Delegates unchanged, and any parse failure propagates to the caller.
	 */
	public Document getDocument(Reader reader) throws Exception {
		return XmlUtil.getDocument(reader);
	}
}
