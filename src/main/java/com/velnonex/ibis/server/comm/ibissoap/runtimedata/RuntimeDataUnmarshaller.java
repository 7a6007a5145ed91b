/*
 * Turns XML text back into runtime-data export requests or responses. Each method builds a
 * JAXBContext from the matching class list, reads the text through a StAX reader with DTD support
 * and external entities switched off, and casts the root object to the expected type.
 */
package com.velnonex.ibis.server.comm.ibissoap.runtimedata;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RuntimeDataUnmarshaller {

	public RuntimeDataExportRequestData unmarshalExportRequestData(String request) throws VelnonexException {
		try {
			Unmarshaller unmarshaller = createUnmarshaller(RuntimeDataMarshallingConstants.requestClasses);
			// JAXB and stream errors alike become a VelnonexException; the cast assumes the root
			// element maps to the request class.
			return (RuntimeDataExportRequestData) unmarshaller.unmarshal(createReader(request));
		} catch (JAXBException | XMLStreamException e) {
			throw new VelnonexException("Cannot unmarshal export request.", e);
		}
	}
	
	public RuntimeDataExportResponseData unmarshalExportResponseData(String response) throws VelnonexException {
		try {
			Unmarshaller unmarshaller = createUnmarshaller(RuntimeDataMarshallingConstants.responseClasses);
			return (RuntimeDataExportResponseData) unmarshaller.unmarshal(createReader(response));
		} catch (JAXBException | XMLStreamException e) {
			throw new VelnonexException("Cannot unmarshal export response.", e);
		}
	}
	
	private Unmarshaller createUnmarshaller(Class[] classesToBeBound) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(classesToBeBound);
		return context.createUnmarshaller();
	}

	private XMLStreamReader createReader(String xml) throws XMLStreamException {
		// A new factory is made on every call, so the settings below apply only to this one
		// reader.
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// DTDs and external entities are not resolved
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory.createXMLStreamReader(new StringReader(xml));
	}
}
