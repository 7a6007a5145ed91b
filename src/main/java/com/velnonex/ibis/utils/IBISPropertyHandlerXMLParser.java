/*
 * Reads property XML from a dom4j Element, an InputStream or a Reader into an IBISPropertyHandler.
 * The handler filled is the one given to the constructor, or a new one for each call. Each entry
 * point first resets the handler being filled, then checks the root "version" attribute. "4.0" or
 * "4.1" selects the current layout of Property elements, and anything else, including a missing
 * attribute, selects the old ServerName/Login/Password/PropertyList layout. An EncryptedData child
 * is decrypted through WorkflowSecurityUtil and the handler is marked protected before parsing
 * goes on in the decrypted tree. The handler being filled lives in an instance field that every
 * call reassigns, so concurrent calls on one instance share it.
 */
package com.velnonex.ibis.utils;

import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.server.utils.WorkflowSecurityUtil;
import com.velnonex.ibis.utils.property.IBISPropertyNameFilter;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.xerces.dom.DocumentImpl;
import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * Class used for parsing an XML-Document into a IBISPropertyHandler
 *
 */
public class IBISPropertyHandlerXMLParser {

	/**
	 * Static, so one Woodstox factory serves the stream readers of every parser instance.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISPropertyHandlerXMLParser.class);

	private static final WstxInputFactory STAX_INPUT_FACTORY = new WstxInputFactory();

	/**
	 * Target of the current parse; reassigned at the start of every public read.
	 */
	private IBISPropertyHandler propertyHandlerToBeFilled;
	/**
	 * Stays null when the no-argument constructor is used, which makes each read create a fresh
	 * handler.
	 */
	private IBISPropertyHandler propertyHandlerGivenInConstructor;

	static {
		// Configures the shared factory once at class load, before any reader is created from it.
		STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_VALIDATING, Boolean.FALSE);
		STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		// Without coalescing, adjacent text can arrive as several CHARACTERS events, so the
		// StAXUtils helpers must gather text themselves.
		STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_COALESCING, Boolean.FALSE);
		// Entity references are reported as events instead of being expanded into text.
		STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
		// No reader from this factory resolves external entities or processes DTDs.
		STAX_INPUT_FACTORY.setProperty(WstxInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		STAX_INPUT_FACTORY.setProperty(WstxInputFactory.SUPPORT_DTD, Boolean.FALSE);
	}

	public IBISPropertyHandlerXMLParser() {
		super();
	}

	/**
	 * constructor allows to set the properties-handler that will be filled by the parsing
	 */
	public IBISPropertyHandlerXMLParser(IBISPropertyHandler propertyHandler) {
		super();
		// Every later read fills this same object and returns it, so properties from several reads
		// accumulate in it.
		propertyHandlerGivenInConstructor = propertyHandler;
	}

	/**
	 * parses the properties-dom4j-Element into an IBISPropertyHandler. If the given Element contains an EncryptedData-Element,
	 * the properties are decrypted.
	 *
	 */
	public IBISPropertyHandler readFromPropertiesElement(Element propertiesElement) {
		// A null filter accepts every property.
		return readFromPropertiesElement(propertiesElement, null);
	}

	public IBISPropertyHandler readFromPropertiesElement(Element propertiesElement, IBISPropertyNameFilter filter) {
		// Must run first, because every helper below writes into propertyHandlerToBeFilled.
		initPropertyHandlerToBeFilled();
		Element propertiesElementToUse;
		if (isEncryptedPropertyElement(propertiesElement)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("properties are protected");
			}
			propertyHandlerToBeFilled.setProtected(true);
			// Decryption works on the element's whole owning document and continues with the
			// decrypted root, not with the element passed in.
			propertiesElementToUse = getDecryptedPropertiesElement(propertiesElement);
		} else {
			propertiesElementToUse = propertiesElement;
		}
		// The attribute is read from the decrypted element when there was encryption, so the
		// encrypted wrapper's own version does not matter.
		String version = propertiesElementToUse.attributeValue("version");
		if ("4.0".equals(version)
				|| "4.1".equals(version)) {
			//current XML layout / new version
			readFromPropertiesElementInternal(propertiesElementToUse, filter);
		} else {
			//old XML layout / old version
			readFromOldPropertiesElementInternal(propertiesElementToUse, filter);
		}
		// This is the constructor's handler if one was given, otherwise the new one created for
		// this call.
		return propertyHandlerToBeFilled;
	}

	/**
	 * reads the properties from the given input-stream.
	 */
	public IBISPropertyHandler readFromXMLInputStream(InputStream propertyStream) throws XMLStreamException {
		return readFromXMLInputStream(propertyStream, null);
	}

	public IBISPropertyHandler readFromXMLInputStream(InputStream propertyStream, IBISPropertyNameFilter filter) throws XMLStreamException {
		initPropertyHandlerToBeFilled();
		// The reader comes from the shared, DTD-free factory configured above.
		final XMLStreamReader xmlStreamReader = STAX_INPUT_FACTORY.createXMLStreamReader(propertyStream);
		readFromXMLStreamReader(xmlStreamReader, filter);
		// Per StAX, closing the stream reader does not close the InputStream, so the caller still
		// owns it.
		xmlStreamReader.close();
		return propertyHandlerToBeFilled;
	}

	/**
	 * reads the properties from the given reader.
	 *
	 * Note: the caller is responsible for closing the reader
	 */
	public IBISPropertyHandler readFromReader(Reader reader) throws XMLStreamException {
		return readFromReader(reader, null);
	}

	public IBISPropertyHandler readFromReader(Reader reader, IBISPropertyNameFilter filter) throws XMLStreamException {
		initPropertyHandlerToBeFilled();
		// As with the stream variant, closing this reader leaves the Reader open, which is why the
		// caller must close it.
		final XMLStreamReader xmlStreamReader = STAX_INPUT_FACTORY.createXMLStreamReader(reader);
		readFromXMLStreamReader(xmlStreamReader, filter);
		xmlStreamReader.close();
		return propertyHandlerToBeFilled;
	}

	private void initPropertyHandlerToBeFilled() {
		// Reusing the constructor's handler means repeated reads merge into one object instead of
		// starting empty.
		propertyHandlerToBeFilled = (propertyHandlerGivenInConstructor != null) ?
				propertyHandlerGivenInConstructor : new IBISPropertyHandler();
	}

	private Element getDecryptedPropertiesElement(Element encryptedPropertiesElement) {
		try {
			// Any failure, checked or not, is logged and rethrown unchecked, aborting the whole
			// read.
			return WorkflowSecurityUtil.decryptModuleProperties(
					encryptedPropertiesElement.getDocument()).getRootElement();
		} catch (Exception e) {
			Tracer.error("error decrypting properties", e);
			throw new RuntimeException(e);
		}
	}

	private boolean isEncryptedPropertyElement(Element propertiesElement) {
		// Only a direct child named EncryptedData counts; deeper occurrences are not detected.
		return propertiesElement.element("EncryptedData") != null;
	}

	private void readFromPropertiesElementInternal(Element rootElement, IBISPropertyNameFilter filter) {

		// Holds the handler's monitor for the whole loop, so another thread synchronizing on the
		// same handler cannot interleave with the filling.
		synchronized (propertyHandlerToBeFilled) {
			List<Element> propertyElement = rootElement.elements();
			for (Element element : propertyElement) {
				try {
					// The filter sees the "name" attribute; elements without one pass a null name
					// to it.
					if ((filter == null) || filter.accept(element.attributeValue("name"))) {
						propertyHandlerToBeFilled.setProperty(PropertyHelper.fromElement(element));
					}

				} catch (Exception ex) {
					// A failing element is logged and skipped, so the remaining properties are
					// still read.
					Tracer.warn("readFromPropertiesElementInternal: error setting property", ex);
				}
			}
		}
	}

	/**
	 * The filter is applied only to PropertyList entries; ServerName, Login and Password are
	 * always stored.
	 */
	private void readFromOldPropertiesElementInternal(Element rootElement, IBISPropertyNameFilter filter) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("readFromOldPropertiesElementInternal");
		}
		for (Object o : rootElement.elements()) {
			Element element = (Element) o;
			String elementName = element.getName();
			if ("ServerName".equals(elementName)) {
				propertyHandlerToBeFilled.setProperty("ServerName", element.getText());
			} else if ("Login".equals(elementName)) {
				propertyHandlerToBeFilled.setProperty("Login", element.getText());
			} else if ("Password".equals(elementName)) {
				propertyHandlerToBeFilled.setProperty("Password", element.getText());
			} else if ("PropertyList".equals(elementName)) { //readPropertyList
				for (Object oe : element.elements("Property")) {
					Element e = (Element) oe;
					// Property name and value come from the PropertyName and PropertyValue child
					// texts.
					if ((filter == null) || filter.accept(e.elementText("PropertyName"))) {
						propertyHandlerToBeFilled.setProperty(e.elementText("PropertyName"),
								e.elementText("PropertyValue"));
					}
				}
			}
		}
	}

	private void readFromXMLStreamReader(XMLStreamReader xmlStreamReader,
			IBISPropertyNameFilter filter) throws XMLStreamException {
		// Positions the cursor on the root start tag, which the version check and readPropertyXML
		// rely on.
		if (!StAXUtils.proceedToNextStartElement(xmlStreamReader)) {
			throw new XMLStreamException("no root element found");
		}
		// A null namespace argument matches a "version" attribute in any namespace.
		String version = xmlStreamReader.getAttributeValue(null, "version");

		if ("4.0".equals(version)
				|| "4.1".equals(version)) {
			//current XML layout / new version
			readPropertyXML(xmlStreamReader, filter);
		} else {
			//old XML layout / old version
			readOldPropertyXML(xmlStreamReader, filter);
		}
	}

	/**
	 * read xml for new layout
	 * @param xmlStreamReader
	 * @throws XMLStreamException
	 */
	private void readPropertyXML(XMLStreamReader xmlStreamReader, IBISPropertyNameFilter filter) throws XMLStreamException {
		// Precondition: the cursor is on the root start tag, whose children are read below.
		if (!xmlStreamReader.isStartElement()) {
			throw new IllegalStateException("xmlStreamReader must be at START_ELEMENT");
		}

		while (xmlStreamReader.hasNext()) {
			// Each pass advances one event; text and comments between children fall through both
			// branches.
			xmlStreamReader.next();
			if (xmlStreamReader.isStartElement()) {
				// Matches any local name ending in EncryptedData; the decrypted subtree then
				// replaces the rest of this root.
				if (xmlStreamReader.getLocalName().endsWith("EncryptedData")) {
					/* <EncryptedData> read subTree and decrypt, afterwards proceed to the decrypted
					   subtree. */
					readEncryptedData(xmlStreamReader, filter);
					// Returning here leaves any siblings after the EncryptedData element and the
					// root end tag unread.
					return;
				} else if ("Property".equals(xmlStreamReader.getLocalName())) {
					/* <Property name="someName" class="className"></Property>
					                           or
					   <Property name="someName" class="className">someValue</Property> */
					String propertyName = xmlStreamReader.getAttributeValue(null, "name");
					// A rejected property's whole subtree is skipped so its contents are not read
					// as siblings.
					if ((filter != null) && !filter.accept(propertyName)) {
						StAXUtils.skipElement(xmlStreamReader);
					} else {
						// PropertyFactory consumes the Property element from the reader, including
						// its end tag.
						propertyHandlerToBeFilled.setProperty(PropertyFactory.createProperty(xmlStreamReader));
					}
				} else {
					Tracer.warn("unrecognized sub element found: "
							+ xmlStreamReader.getLocalName());
					StAXUtils.skipElement(xmlStreamReader);
				}
				// Every branch should leave the cursor on the child's end tag; otherwise the next
				// child may be misread, so a warning is logged.
				if (!xmlStreamReader.isEndElement()) {
					Tracer.warn("readPropertyXML: wrong cursor position");
				}
			} else if (xmlStreamReader.isEndElement()) {
				// An end tag at this level can only be the root's, because each child's end tag
				// was consumed above.
				break;	//end of root element
			}
		}
	}

	private void readEncryptedData(XMLStreamReader xmlStreamReader, IBISPropertyNameFilter filter) throws XMLStreamException {
		// Consumes the EncryptedData subtree from the stream into a standalone W3C document.
		Document encryptedDataDoc = StAXUtils.readAsW3CDomElement(xmlStreamReader);
		Document propertiesDoc = new DocumentImpl();
		// Wraps the encrypted data in a Properties root, giving the same structure the dom4j path
		// passes, a root with an EncryptedData child.
		org.w3c.dom.Element propertiesElement = (org.w3c.dom.Element) propertiesDoc.appendChild(propertiesDoc.createElement("Properties"));
		propertiesElement.appendChild(propertiesDoc.adoptNode(encryptedDataDoc.getDocumentElement()));
		try {
			// The decrypted content is later read from propertiesDoc itself, so this call must
			// update that document in place.
			WorkflowSecurityUtil.decryptModuleProperties(propertiesDoc);
		} catch (Exception t) {
			throw new RuntimeException(t);
		}
		// Marked protected only after decryption succeeds; a failure above leaves the flag
		// unchanged.
		propertyHandlerToBeFilled.setProtected(true);
		final XMLStreamReader newXmlStreamReader = StAXUtils.createXMLStreamReaderFromDom(propertiesDoc);
		StAXUtils.proceedToNextStartElement(newXmlStreamReader);		
		// Re-enters the current-layout reader on the decrypted tree; the version attribute is not
		// checked again.
		readPropertyXML(newXmlStreamReader, filter);
	}

	private void readOldPropertyXML(XMLStreamReader xmlStreamReader, IBISPropertyNameFilter filter) throws XMLStreamException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("readOldPropertyXML");
		}
		// Walks the old root's children until the root end tag.
		while (xmlStreamReader.hasNext()) {
			xmlStreamReader.next();
			if (xmlStreamReader.isStartElement()) {
				if ("ServerName".equals(xmlStreamReader.getLocalName())) {
					// readElementText consumes the element through its end tag, so the loop
					// continues with its sibling.
					propertyHandlerToBeFilled.setProperty("ServerName", StAXUtils.readElementText(xmlStreamReader));
				} else if ("Login".equals(xmlStreamReader.getLocalName())) {
					propertyHandlerToBeFilled.setProperty("Login", StAXUtils.readElementText(xmlStreamReader));
				} else if ("Password".equals(xmlStreamReader.getLocalName())) {
					propertyHandlerToBeFilled.setProperty("Password", StAXUtils.readElementText(xmlStreamReader));
				} else if ("PropertyList".equals(xmlStreamReader.getLocalName())) {
					// Inner loop over PropertyList children; it ends at the first end tag at that
					// level, which is </PropertyList>.
					while (xmlStreamReader.hasNext()) {
						xmlStreamReader.next();
						if (xmlStreamReader.isStartElement()) {
							if ("Property".equals(xmlStreamReader.getLocalName())) {
								/* <Property>
								       <PropertyName>someName</PropertyName>
								       <PropertyValue>someValue</PropertyValue>
								   </Property> */
								Map<String, String> subElementsText = StAXUtils.readSubElementsText(xmlStreamReader);
								String propertyName = subElementsText.get("PropertyName");
								String propertyValue = subElementsText.get("PropertyValue");
								if ((filter == null) || filter.accept(propertyName)) {
									propertyHandlerToBeFilled.setProperty(propertyName, propertyValue);
								}
							} else {
								Tracer.warn("unrecognized element found under 'PropertyList': " + xmlStreamReader.getLocalName());
								StAXUtils.skipElement(xmlStreamReader);
							}
						} else if (xmlStreamReader.isEndElement()) {
							break;	//</PropertyList>
						}
					}
				} else {
					Tracer.warn("unrecognized sub element found: "
							+ xmlStreamReader.getLocalName());
					StAXUtils.skipElement(xmlStreamReader);
				}
			} else if (xmlStreamReader.isEndElement()) {
				// Ends parsing at the root end tag; anything after the root is not read.
				break;	//</IBISConnector>
			}
		}
	}
}
