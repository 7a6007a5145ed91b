/*
 * Reads the local key manager data and fetches the remote one. It writes both with Woodstox into a
 * small XML document and returns that as the body, leaving the compare to the reader of the body.
 */
package com.velnonex.ibis.server.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Puts the local key manager data (SourceData) and the remote one (TargetData) into one response.
 */
public class KeyManagerCompareInfo extends AbstractCompareInfo {

	@Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		try {
			String sourceData = new CompareHelper().getKeyManagerData();
			String targetData = fetchRemoteAreaData().getResponseData();
			StringWriter writer = new StringWriter();
			XMLStreamWriter xmlWriter = new WstxOutputFactory().createXMLStreamWriter(writer);
			xmlWriter.writeStartDocument("UTF-8", "1.0");
			// The root element takes the class's simple name, so renaming the class changes the
			// XML.
			xmlWriter.writeStartElement(KeyManagerCompareInfo.class.getSimpleName());
			xmlWriter.writeStartElement("SourceData");
			// writeCharacters escapes markup, so any markup in each side's data is carried as
			// text, not as child elements.
			xmlWriter.writeCharacters(sourceData);
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("TargetData");
			xmlWriter.writeCharacters(targetData);
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			// Flushed and closed before toString, so all buffered output is in the StringWriter.
			xmlWriter.flush();
			xmlWriter.close();
			return createCompareResponse(writer.toString());
		} catch (XMLStreamException ex) {
			throw new VelnonexException("Invalid data", ex);
		}
	}
}
