/*
 * Streams the input XML straight into a Saxon XSLT 3.0 transformation. The static transform helper
 * is shared with the JSON-to-XML converter, which passes in its own stylesheet and source.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.velnonex.ibis.plugins.json.JSONAdapterConstants;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.Xslt30Transformer;

/**
 * Converts the XML form of JSON (namespace http://www.w3.org/2005/xpath-functions) to JSON with
 * the XSLT 3.0 function xml-to-json.
 */
public class XsltXML2JSONConverter extends JSONConverter {

	@Override
	public void convert(InputStream inputStream, OutputStream outputStream) throws IOException, VelnonexException {
		transform(JSONAdapterConstants.XSLT_STYLESHEET, new StreamSource(inputStream), outputStream);
	}

	/**
	 * Applies the stylesheet to the source with Saxon and writes the result to the stream.
	 */
	static void transform(String stylesheet, StreamSource source, OutputStream outputStream) throws VelnonexException {
		try {
			// Builds a new processor on every call; false asks for the unlicensed Saxon feature
			// set.
			Processor processor = new Processor(false);
			// The stylesheet is compiled from text on every call, so each conversion pays the cost
			// of compiling it.
			Xslt30Transformer transformer = processor.newXsltCompiler()
					.compile(new StreamSource(new StringReader(stylesheet))).load30();
			Serializer serializer = processor.newSerializer(outputStream);
			transformer.transform(source, serializer);
		} catch (SaxonApiException e) {
			// Compile and transform failures both arrive as SaxonApiException and are rethrown
			// wrapped, with the plugin name as the argument.
			throw new VelnonexException("InternalPluginError", e, "JSON Adapter");
		}
	}
}
