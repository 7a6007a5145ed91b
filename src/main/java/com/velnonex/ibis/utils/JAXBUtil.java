package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 
 * A simple util class wrapping and hiding the rather complex JAXB (Java API for
 * XML Binding) API.
 * 
 * 
 */
public class JAXBUtil {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(JAXBUtil.class);

	/**
	 * Deserializes the given XML string to a Java object (instance of the given
	 * class).
	 * 
	 * @param <X>
	 *            the type of <code>classToUse</code>
	 * @param classToUse
	 *            the class definition to use
	 * @param xmlAsString
	 *            the XML definition to use
	 * @return an instance of the given class with values set based on the values
	 *         given in the given XML string
	 */
	public static <X> X unmarshal(Class<X> classToUse, String xmlAsString) {
		try {
			// Logged for diagnosis; the string below is read as characters, so the platform
			// default charset does not decide how non-ASCII characters reach the parser.
			Tracer.debug("Default charset: " + Charset.defaultCharset().name());
			StringReader reader = new StringReader(xmlAsString);
			return unmarshal(reader, classToUse);
		} catch (Exception e) {
			// Every failure, checked or unchecked, becomes a RuntimeException whose message
			// carries the whole XML text.
			throw new RuntimeException(
					String
							.format(
									"Unmarshalling the given XML string to a JAXB instance of class '%s' failed: %s",
									classToUse.getName(), xmlAsString), e);
		}
	}

	/**
	 * Deserializes the given XML string to a Java object (instance of the given
	 * class), using the provided character encoding.
	 * 
	 * @param <X>
	 *            the type of <code>classToUse</code>
	 * @param classToUse
	 *            the class definition to use
	 * @param xmlAsString
	 *            the XML definition to use
	 * @param encoding
	 *            the encoding to use to convert the string to binary data
	 * @return an instance of the given class with values set based on the values
	 *         given in the given XML string
	 */
	public static <X> X unmarshal(Class<X> classToUse, String xmlAsString,
			String encoding) {
		try {
			// An unknown encoding name throws UnsupportedEncodingException, which ends up in the
			// same RuntimeException.
			ByteArrayInputStream bais = new ByteArrayInputStream(xmlAsString
					.getBytes(encoding));
			return unmarshal(bais, classToUse);
		} catch (Exception e) {
			throw new RuntimeException(
					String
							.format(
									"Unmarshalling the given XML string to a JAXB instance of class '%s' failed: %s",
									classToUse.getName(), xmlAsString), e);
		}
	}

	/**
	 * Deserializes the given dom4j document to a Java object (instance of the
	 * given class)
	 * 
	 * @param <T>
	 *            the type of <code>classToUse</code>
	 * @param dom4JDocumentToDeserialize
	 *            the dom4J document
	 * @param classToUse
	 *            the class definition to use
	 * @return an object reflecting that document
	 * @throws VelnonexException
	 *             VelnonexException
	 */
	public static <T> T deserializeDom4JDocumentToObject(
			Document dom4JDocumentToDeserialize, Class<T> classToUse)
			throws VelnonexException {

		try {
			InputStream in = XmlUtil
					.documentToInputStream(dom4JDocumentToDeserialize);
			// Only JAXBException is caught here, so an unchecked exception from the dom4j
			// conversion passes through unchanged.
			return unmarshal(in, classToUse);
		} catch (JAXBException e) {
			Tracer.error("deserializeDom4JDocumentToObject()", e);
			throw new VelnonexException("IError", e);
		}
	}

	/**
	 * Deserializes the given w3c document to a Java object (instance of the
	 * given class)
	 * 
	 * @param <T>
	 *            the type of <code>classToUse</code>
	 * @param w3cDocumentToDeserialize
	 *            the w3cDocument
	 * @param classToUse
	 *            the class definition to use
	 * @return an object reflecting that document
	 * @throws VelnonexException
	 *             VelnonexException
	 */
	public static <T> T deserializeW3CDocumentToObject(
			org.w3c.dom.Document w3cDocumentToDeserialize, Class<T> classToUse)
			throws VelnonexException {

		try {
			InputStream in = XmlW3CUtil
					.convertToInputStream(w3cDocumentToDeserialize);
			// A TransformerException from the conversion is wrapped into the same "IError"
			// VelnonexException as a JAXB failure.
			return unmarshal(in, classToUse);
		} catch (JAXBException e) {
			Tracer.error("deserializeW3CDocumentToObject()", e);
			throw new VelnonexException("IError", e);
		} catch (TransformerException e) {
			Tracer.error("deserializeW3CDocumentToObject()", e);
			throw new VelnonexException("IError", e);
		}
	}

	/**
	 * Writes the object as XML to out, using a JAXBContext built from the object's runtime class
	 * on every call. A null object fails with NullPointerException.
	 */
	public static void marshal(Object objectToSerialize, OutputStream out)
			throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(objectToSerialize
				.getClass());
		Marshaller marshaller = context.createMarshaller();
		marshaller.marshal(objectToSerialize, out);
	}

	/**
	 * Serializes the java object given as parameter to a document.
	 * 
	 * @param objectToSerialize
	 *            object to be serialized
	 * @return dom4j document
	 * @throws VelnonexException
	 *             if XML processing fails, i.e. JAXBException occurs
	 */
	public static Document serializeObjectToDom4JDocument(
			Object objectToSerialize) throws VelnonexException {
		try {
			// The object is marshalled to memory and parsed back, so the whole XML is held twice
			// during the call.
			FastByteArrayOutputStream out = new FastByteArrayOutputStream();
			JAXBUtil.marshal(objectToSerialize, out);
			return XmlUtil.getDocument(out.getInputStream());
		} catch (JAXBException e) {
			Tracer.error("serializeObjectToDom4JDocument()", e);
			throw new VelnonexException("IError", e);
		}
	}

	/**
	 * Serializes the java object given as parameter to a w3c document.
	 * 
	 * @param objectToSerialize
	 *            object to be serialized
	 * @return w3cDocument W3cDocument
	 * @throws VelnonexException
	 *             if XML processing fails, i.e. JAXBException occurs
	 */
	public static org.w3c.dom.Document serializeObjectoToW3CDocument(
			Object objectToSerialize, Class<?> classToUse)
			throws VelnonexException {
		try {
			FastByteArrayOutputStream out = new FastByteArrayOutputStream();
			JAXBUtil.marshal(objectToSerialize, out);
			return XmlW3CUtil.getDocument(out.getInputStream());
		} catch (JAXBException e) {
			Tracer.error("serializeObjectoToW3CDocument()", e);
			throw new VelnonexException("IError", e);
		} catch (IOException e) {
			Tracer.error("serializeObjectoToW3CDocument()", e);
			throw new VelnonexException("IError", e);
		} catch (SAXException e) {
			Tracer.error("serializeObjectoToW3CDocument()", e);
			throw new VelnonexException("IError", e);
		}

	}

	public static <T> T unmarshal(final InputStream in, Class<T> classToUse)
			throws JAXBException {
		return unmarshal(new UnmarshalOperation<T>() {
			@Override
			public JAXBElement<T> unmarshal(Unmarshaller unmarshaller)
					throws JAXBException {
				return unmarshaller.unmarshal(new StreamSource(in), classToUse);
			}
		}, classToUse);
	}

	public static <T> T unmarshal(final Reader reader, Class<T> classToUse)
			throws JAXBException {
		return unmarshal(new UnmarshalOperation<T>() {
			@Override
			public JAXBElement<T> unmarshal(Unmarshaller unmarshaller)
					throws JAXBException {
				return unmarshaller
						.unmarshal(new StreamSource(reader), classToUse);
			}
		}, classToUse);
	}

	public static <T> T unmarshal(final Node node, Class<T> classToUse)
			throws JAXBException {
		return unmarshal(new UnmarshalOperation<T>() {
			@Override
			public JAXBElement<T> unmarshal(Unmarshaller unmarshaller)
					throws JAXBException {
				return unmarshaller.unmarshal(node, classToUse);
			}
		}, classToUse);
	}

	/**
	 * Shared by the public overloads. It builds a fresh JAXBContext for classToUse on each call
	 * and unwraps the JAXBElement, so callers get the bound value. The operation supplies the
	 * input source.
	 */
	private static <T> T unmarshal(
			UnmarshalOperation<T> unmarshalOperation, Class<T> classToUse)
			throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(classToUse);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		JAXBElement<T> jaxbElement = unmarshalOperation.unmarshal(unmarshaller);
		return jaxbElement.getValue();
	}

	/**
	 * Lets each overload supply its own input source to the shared unmarshal path.
	 */
	private interface UnmarshalOperation<T> {
		JAXBElement<T> unmarshal(Unmarshaller unmarshaller)
				throws JAXBException;
	}

	private JAXBUtil() {
		// to prevent instantiation
	}
}
