/*
 * Turns runtime-data export requests and responses into XML text. Both public overloads call one
 * private method with their side's class list from RuntimeDataMarshallingConstants, which builds a
 * JAXBContext bound to those classes and writes the object into a string.
 */
package com.velnonex.ibis.server.comm.ibissoap.runtimedata;

import com.velnonex.ibis.api.runtimedata.RuntimeDataExportRequestData;
import com.velnonex.ibis.api.runtimedata.RuntimeDataExportResponseData;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class RuntimeDataMarshaller {

	public String marshal(RuntimeDataExportResponseData responseData) throws VelnonexException {
		// The response side binds only RuntimeDataExportResponseData; the request side below also
		// binds the two filter classes.
		return marshalData(responseData, RuntimeDataMarshallingConstants.responseClasses);
	}
	
	public String marshal(RuntimeDataExportRequestData requestData) throws VelnonexException {
		return marshalData(requestData, RuntimeDataMarshallingConstants.requestClasses);
	}
	
	/**
	 * A new JAXBContext is built on every call from the given classes. Output is indented XML, and
	 * any JAXBException is wrapped in an VelnonexException.
	 */
	private String marshalData(Object object, Class[] classesToBeBound) throws VelnonexException {
		StringWriter stringWriter = new StringWriter();
        try {
        	Marshaller marshaller = createMarshaller(classesToBeBound);
    		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);        	
        	marshaller.marshal(object, stringWriter);
		} catch (JAXBException e) {
			throw new VelnonexException("Cannot marshal request.", e);
		}
        // When marshalling fails the exception is thrown before this line, so no partial text is
        // ever returned.
        return stringWriter.toString();
    }

	private Marshaller createMarshaller(Class[] classesToBeBound) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(classesToBeBound);
		return context.createMarshaller();
	}
}
