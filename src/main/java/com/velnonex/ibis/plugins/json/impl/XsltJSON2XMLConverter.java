/*
 * Reads the whole input into memory as UTF-8, wraps it in a small XML document and hands that to
 * the shared transform helper together with the JSON stylesheet.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.velnonex.ibis.plugins.json.JSONAdapterConstants;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Converts JSON (UTF-8) to its XML form (namespace http://www.w3.org/2005/xpath-functions) with the
 * XSLT 3.0 function json-to-xml: the JSON text is put into a data element, which the stylesheet
 * converts.
 */
public class XsltJSON2XMLConverter extends JSONConverter {

	@Override
	public void convert(InputStream inputStream, OutputStream outputStream) throws IOException, VelnonexException {
		String json = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		// Escaping is needed because JSON may hold characters such as < or &. For example,
		// {"a":"<"} becomes <data>{&quot;a&quot;:&quot;&lt;&quot;}</data>.
		String data = "<data>" + StringEscapeUtils.escapeXml10(json) + "</data>";
		// Reuses the helper of the opposite converter, which compiles the stylesheet and wraps
		// Saxon errors.
		XsltXML2JSONConverter.transform(JSONAdapterConstants.JSON_STYLESHEET, new StreamSource(new StringReader(data)),
				outputStream);
	}
}
