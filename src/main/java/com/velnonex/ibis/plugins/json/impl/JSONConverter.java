/*
 * Common base for the converters: each one streams a message from input to output and carries a
 * schema source loaded from json.xsd, which is looked up relative to the runtime subclass's
 * package when the converter is created.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamSource;

public abstract class JSONConverter {

	private final StreamSource xmlSchema;

	protected JSONConverter() {
		this.xmlSchema = new StreamSource(getClass().getResourceAsStream("../json.xsd"));
	}

	public abstract void convert(InputStream inputStream, OutputStream outputStream) throws IOException, VelnonexException;

	public StreamSource getXmlSchema() {
		return xmlSchema;
	}

}
