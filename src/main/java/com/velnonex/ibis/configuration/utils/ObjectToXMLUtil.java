/*
 * Static helpers that marshal an object to XML text and unmarshal XML text into an object of a
 * given class. Each call builds a new JAXBContext for the class.
 */
package com.velnonex.ibis.configuration.utils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Turns JAXB-annotated objects into their XML text and back.
 */
public final class ObjectToXMLUtil {

	private ObjectToXMLUtil() {
	}

	/**
	 * @return the XML text of the object, formatted over several lines
	 */
	public static String marshal(Object object) {
		try {
			// The context is built from the object's runtime class; a null object fails here with
			// a NullPointerException.
			Marshaller marshaller = JAXBContext.newInstance(object.getClass()).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			StringWriter writer = new StringWriter();
			marshaller.marshal(object, writer);
			return writer.toString();
		} catch (JAXBException e) {
			// JAXB errors become unchecked, with the class name in the message.
			throw new IllegalArgumentException("Cannot marshal " + object.getClass().getName(), e);
		}
	}

	/**
	 * @return the object of the given class that the XML text describes
	 */
	public static <T> T unmarshal(String xml, Class<T> type) {
		try {
			// type.cast throws ClassCastException when the root element maps to a class other than
			// type.
			return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml)));
		} catch (JAXBException e) {
			throw new IllegalArgumentException("Cannot unmarshal " + type.getName(), e);
		}
	}
}
