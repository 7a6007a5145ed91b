package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * It provides util methods related to marshaling and unmarshaling of EDIUserData from/to XML
 * 
 */
public class EDIUserDataUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(EDIUserDataUtils.class);

	/**
	 * This method do marshaling of EDIUserData object to XML string
	 * @param ediUserData
	 * @return string representing XML data
	 */
	public String marshalEDIUserData(EDIUserData ediUserData) {

		StringWriter writer = new StringWriter();
		try {
			// A new JAXBContext is created on every call.
			JAXBContext context = JAXBContext.newInstance(EDIUserData.class);
			Marshaller marshaller = context.createMarshaller();
			marshaller.marshal(ediUserData, writer);
		} catch (JAXBException e) {
			// A failure is logged, not thrown. The caller gets whatever was written so far,
			// possibly an empty string.
			Tracer.error("Error in marshaling EDIUserData ", e);
		}
		return writer.toString();
	}

	/**
	 * This method do unmarshaling of XML string to EDIUserData object 
	 * @param ediUserDataAsString
	 * @return EDIUserData object
	 */
	public EDIUserData unmarshalEDIUserData(String ediUserDataAsString) {
		try {
			JAXBContext context = JAXBContext.newInstance(EDIUserData.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();

			// parse without DTDs and external entities
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// Unmarshalling from this stream reader rather than from the String directly is what
			// makes the two properties above apply. A null string throws NullPointerException from
			// StringReader, which this method does not catch.
			return (EDIUserData) unmarshaller.unmarshal(inputFactory.createXMLStreamReader(new StringReader(ediUserDataAsString)));

		} catch (JAXBException | XMLStreamException e) {
			Tracer.error("Error in unmarshalling EDIUserData ", e);
		}
		// On a JAXB or stream error the result is a new empty EDIUserData, never null. Callers
		// cannot tell a failure from empty data by the return value alone.
		return new EDIUserData();
	}
}
