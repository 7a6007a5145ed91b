/*
 * Writes an IBISPropertyHandler's properties as XML in a layout chosen by a version string: "4.1"
 * (the default), "4.0", "3.2" or any other value. An unprotected handler in 4.1 is streamed
 * property by property through an XMLStreamWriter. Protected handlers and older versions build a
 * dom4j document and print it with dom4j's XMLWriter, and encryption is applied only in that
 * path's 4.1 branch. Both paths read the handler's myProperties map directly and sort its names
 * with an optional comparator; without one they keep the map's iteration order.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.xsltext.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class IBISPropertyHandlerXMLWriter {

	/**
	 * Only read here; every write method serializes its current map contents.
	 */
	private final IBISPropertyHandler propertyHandler;

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPropertyHandlerXMLWriter.class);

	public IBISPropertyHandlerXMLWriter(IBISPropertyHandler propertyHandler) {
		this.propertyHandler = propertyHandler;
	}

	/**
	 * creates the output from this IBISPropertyHandler in the new XML layout format
	 *
	 * @param outputStream
	 * @throws IOException if an I/O error occurs
	 */
	public void writeToOutputStream(OutputStream outputStream) throws IOException {
		// A null comparator keeps the map's iteration order.
		writeToOutputStream(outputStream, "4.1", null);
	}

	/**
	 * creates the output from this IBISPropertyHandler
	 *
	 * @param outputStream
	 * @param version indicates which layout format is to be created
	 * @param comparator used to order the property elements
	 * @throws IOException if an I/O error occurs
	 */
	public void writeToOutputStream(OutputStream outputStream,
			String version, Comparator<String> comparator) throws IOException {
		// The byte encoding follows the server setting, except for 3.2, which is forced to
		// ISO-8859-1 to match the format chosen for 3.2 below.
		String encoding = ServerConfiguration.getServerEncoding();
		if ("3.2".equals(version)) {
			encoding = "ISO-8859-1";
		}
		// Closing the OutputStreamWriter also closes the caller's outputStream.
		try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, encoding)) {
			writeToWriter(writer, version, comparator);
		} catch (UnsupportedEncodingException e) {
			// An unknown server encoding is wrapped unchecked, so it does not surface as an
			// IOException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * creates the output-String from this IBISPropertyHandler in the new XML layout format
	 *
	 * @param writer
	 * @throws IOException if an I/O error occurs
	 */
	public void writeToWriter(Writer writer) throws IOException {
		writeToWriter(writer, "4.1", null);
	}

	/**
	 * creates the output-String from this IBISPropertyHandler
	 *
	 * @param writer
	 * @param version indicates which layout format is to be created
	 * @param comparator used to order the property elements
	 * @throws IOException if an I/O error occurs
	 */
	public void writeToWriter(Writer writer,
			String version, Comparator<String> comparator) throws IOException {
		// Only an unprotected handler at 4.1 uses streaming; a protected 4.1 handler goes to the
		// dom4j path, where it is encrypted.
		if ("4.1".equals(version) && !propertyHandler.isProtected()) {
			writeToWriterForCurrentVersionAndUnprotectedPH(writer, comparator);
		} else {
			writeToWriterForOldVersionOrProtectedPH(writer, version, comparator);
		}
	}

	private void writeToWriterForCurrentVersionAndUnprotectedPH(Writer writer, Comparator<String> comparator) throws IOException {
		try {
			XMLStreamWriter xmlStreamWriter = new IBISXMLStreamWriter(writer, 2, true);
			// Passing true emits the XML declaration and document end, since this writer produces
			// a complete document.
			writeToXMLStreamWriterForCurrentVersionAndUnprotectedPH(xmlStreamWriter, comparator, true);
			xmlStreamWriter.flush();
			xmlStreamWriter.close();
		} catch (XMLStreamException e) {
			// Misc.throwIOException is shared static state: when false, this failure is only
			// logged at debug and the flag is set, so later failures are thrown.
			if (Misc.throwIOException) {
				// Unwraps an IOException carried inside the stream exception so callers see the
				// original I/O error.
				if (e.getNestedException() instanceof IOException) {
					throw (IOException) e.getNestedException();
				}
				throw new IOException(e);
			} else {
				Misc.throwIOException = true;
				Tracer.debug(e);
			}
		}
	}

	private void writeToWriterForOldVersionOrProtectedPH(Writer writer,
			String version, Comparator<String> comparator) throws IOException {
		// Switching on a null version throws NullPointerException, so writeToWriter with a null
		// version fails here.
		switch (version) {
		case "4.1": {
			XMLWriter xmlWriter = new XMLWriter(writer, PropertyHelper.OUTPUT_FORMAT);
			Document doc = createPropertiesDocument(comparator);
			if (propertyHandler.isProtected()) {
				// The whole document built above is replaced by its encrypted form before
				// printing.
				doc = encryptPropertiesDocument(doc);
			}
			xmlWriter.write(doc);
			break;
		}
		case "4.0": {
			XMLWriter xmlWriter = new XMLWriter(writer, PropertyHelper.OUTPUT_FORMAT);
			xmlWriter.write(createPropertiesDocumentOldVersion4());
			break;
		}
		case "3.2": {
			// 3.2 uses its own pretty-print format, switched to ISO-8859-1 to match the encoding
			// chosen in writeToOutputStream.
			OutputFormat format = XmlUtil.createPrettyPrintFormatUTF8(false);
			format.setEncoding("ISO-8859-1");
			XMLWriter xmlWriter = new XMLWriter(writer, format);
			xmlWriter.write(createPropertiesDocumentOldVersion32());
			break;
		}
		default:
			// Unknown versions such as "1.0" get the 3.2 layout, but printed with PropertyHelper's
			// format instead of the ISO-8859-1 one.
			XMLWriter xmlWriter = new XMLWriter(writer, PropertyHelper.OUTPUT_FORMAT);
			xmlWriter.write(createPropertiesDocumentOldVersion32());
			break;
		}
	}

	private static Document encryptPropertiesDocument(Document doc) {
		try {
			// VelnonexException is wrapped unchecked so the writer methods declare only
			// IOException.
			return WorkflowSecurityUtil.encryptModuleProperties(doc);
		} catch (VelnonexException e) {
			throw new RuntimeException("Error encrypting properties", e);
		}
	}

	/**
	 * Public so callers can embed the properties in a larger stream; pass false for
	 * withStartEndDocument when the caller writes the document start and end.
	 */
	public void writeToXMLStreamWriterForCurrentVersionAndUnprotectedPH(XMLStreamWriter xmlStreamWriter,
			Comparator<String> comparator, boolean withStartEndDocument) throws XMLStreamException {

		// Streaming has no encryption step, so a protected handler is refused instead of being
		// written in plain text.
		if (propertyHandler.isProtected()) {
			throw new RuntimeException("write() not supported for protected IBISPropertyHandler");
		}

		if (withStartEndDocument) {
			xmlStreamWriter.writeStartDocument();
		}

		//<properties version="4.1">
		xmlStreamWriter.writeStartElement(propertyHandler.getRootTagName());
		xmlStreamWriter.writeAttribute("version", "4.1");

		if (comparator != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("write: output sorting is enabled");
			}
			// Sorts a copy of the names so the map's key set is left untouched.
			List<String> propertyNames = new ArrayList<>(propertyHandler.myProperties.keySet());
			Collections.sort(propertyNames, comparator);
			for (String propertyName : propertyNames) {
				propertyHandler.myProperties.get(propertyName).write(xmlStreamWriter);
			}
		} else {
			for (IBISProperty property : propertyHandler.myProperties.values()) {
				property.write(xmlStreamWriter);
			}
		}

		xmlStreamWriter.writeEndElement();	//</properties>
		if (withStartEndDocument) {
			xmlStreamWriter.writeEndDocument();
		}
	}

	/**
	 * create the document to be filed to the caller
	 *
	 * @param comparator used to order the property elements
	 */
	public Document createPropertiesDocument(Comparator<String> comparator) {
		// The root comes from getNewRootElement, so its version attribute is always "4.1".
		return DocumentHelper.createDocument(createPropertiesElement(comparator));
	}

	/**
	 * @param comparator used to order the property elements
	 */
	private Element createPropertiesElement(Comparator<String> comparator) {
		Element storeElement = getNewRootElement();
		if (comparator != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("toElement: output sorting is enabled");
			}
			// In this sorted branch, a property that fails to convert is logged and skipped, while
			// in the unsorted branch the exception propagates to the caller.
			List<String> keys = new ArrayList<>(propertyHandler.myProperties.keySet());
			Collections.sort(keys, comparator);
			for (String key : keys) {
				try {
					Element e = PropertyHelper.toElement(propertyHandler.myProperties.get(key));
					// Properties for which PropertyHelper returns no element are left out of the
					// output.
					if (e != null) {
						storeElement.add(e);
					}
				} catch (Exception ex) {
					Tracer.error("Failed to create XML node set for properties=" + propertyHandler.myProperties, ex);
				}
			}
		} else {
			for (IBISProperty p : propertyHandler.myProperties.values()) {
				Element e = PropertyHelper.toElement(p);
				if (e != null) {
					storeElement.add(e);
				}
			}

		}

		return storeElement;
	}

	public Document createPropertiesDocumentOldVersion4() {
		Element saveElement = getNewRootElement();
		// Overwrites the "4.1" set by getNewRootElement with "4.0".
		saveElement.addAttribute("version", "4.0");
		if (!propertyHandler.getRootTagName().equals(saveElement.getName())) {
			saveElement.setName(propertyHandler.getRootTagName());
		}
		// No comparator exists for this layout; names come out in the map's iteration order.
		for (String name : propertyHandler.myProperties.keySet()) {
			try {
				IBISProperty value = propertyHandler.myProperties.get(name);
				if (value.getType().equals(PasswordProperty.class)) {
					Element pwdElement = PropertyHelper.toElement(value);
					pwdElement.addAttribute("encrypted", null);	//interesting that this attribute is added, but the text not encrypted
					// Password elements get their text reset to the property's plain string value.
					pwdElement.setText(value.getStringValue());
					saveElement.add(pwdElement);
				} else {
					saveElement.add(PropertyHelper.toElement(value));
				}
			} catch (Exception ex) {
				// A failing property is logged and left out; the rest are still written.
				Tracer.error("Failed to create XML for properties=" + propertyHandler.myProperties, ex);
			}
		}
		Document doc = DocumentHelper.createDocument();
		// The element was created detached, so it is linked to the new document and also set as
		// its root.
		saveElement.setDocument(doc);
		doc.setRootElement(saveElement);
		return doc;
	}

	/**
	 * Output in a very old layout format.
	 *
	 * <IBISConnector version="1.0">
	 *   <PropertyList>
	 *     <Property>
	 *       <PropertyName>...</PropertyName>
	 *       <PropertyValue>...</PropertyValue>
	 *     </Property>
	 *     ...
	 *   </PropertyList>
	 * </IBISConnector>
	 *
	 * @return document containing the properties
	 */
	private Document createPropertiesDocumentOldVersion32() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("IBISConnector");
		root.addAttribute("version", "1.0");
		Element element1 = root.addElement("PropertyList");
		// Values are written through getProperty as strings, unlike the other layouts, which
		// serialize the typed property objects.
		for (String propertyName : propertyHandler.getPropertyNames()) {
			try {
				Element property = element1.addElement("Property");
				property.addElement("PropertyName").setText(propertyName);
				property.addElement("PropertyValue").setText(propertyHandler.getProperty(propertyName));
			} catch (Exception ex) {
				Tracer.error("Failed to create XML for properties=" + propertyHandler.myProperties, ex);
			}
		}
		return document;
	}

	private Element getNewRootElement() {
		// Uses the handler's root tag name, so the element name varies by handler while the
		// version is fixed at "4.1".
		Element rootElement = DocumentHelper.createElement(propertyHandler.getRootTagName());
		rootElement.addAttribute("version",
				"4.1");
		return rootElement;
	}
}
