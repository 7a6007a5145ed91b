package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * We use this property class to save values of WSDL Message types to the properties file. It
 * delegates to inner properties to do the actual value saving and holds a property handler that
 * contains all properties for the message parts.
 * 
 * The structure of this kind of Property is (simplified):
 * <ul>
 * <li>WSDLMessageProperty name
 * <ul>
 * <li>Part1Property name
 * <li>Part2Property name
 * <li>.....
 * <li>PartNProperty name
 * </ul>
 * </ul>
 */
public final class WSDLMessageProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(WSDLMessageProperty.class);

	// the property handler that holds the properties for the message parts
	private transient IBISPropertyHandler partsPropertyHandler;

	// QName of the message type
	private QName messageName;
	
	// LinkedHashMap containing the message parts
	// and for parts with a simple type, the QName of the simple type,
	// which may be a non-builtin type (like ibis:decimal etc.)
	private LinkedHashMap<Part, QName> messageParts;

	/**
	 * False after deserialization as well, since readObject resets it and the parts handler is
	 * transient; initialize() must then be called again.
	 */
	private boolean isInitialized;

	/**
	 * Constructor for an uninitialized property (see {@link #initialize(VariableDefinition, IBISPropertyHandler)}).
	 */
	public WSDLMessageProperty() {
		setType(Document.class);
		setCategory("XmlDocument");
		isInitialized = false;
	}

	/**
	 * copy constructor (see {@link #copy()}).
	 * 
	 * @param name   name for the new property
	 * @param messageName   the name of the message type
	 * @param messageParts  message parts incl. the names of the XML schema types for parts with simple types
	 * @param partsPropertyHandler   the Property Handler to use (shared for copies)
	 */
	public WSDLMessageProperty(String name, QName messageName, LinkedHashMap<Part, QName> messageParts, IBISPropertyHandler partsPropertyHandler) {
		setType(Document.class);
		setCategory("XmlDocument");
		setName(name);
		this.messageName = messageName;
		this.messageParts = messageParts;
		// The handler and the parts map are stored by reference, so every copy made through copy()
		// reads and writes the same part properties.
		this.partsPropertyHandler = partsPropertyHandler;
		// This must be set last: setName above is ignored once this flag is true.
		isInitialized = true;
	}

	/**
	 * Constructor 2, uses an initialized {@link VariableDefinition}
	 * 
	 * @param messageVariable
	 * @param partsPropertyHandler
	 *            the Property Handler to use (shared for copies)
	 */
	public WSDLMessageProperty(VariableDefinition messageVariable,
			IBISPropertyHandler partsPropertyHandler) {
		// A null variable or one that is not of message kind is rejected before any field is set.
		if ((messageVariable == null)
				|| !messageVariable.getVariableType().isOfMessageKind()) {
			throw new IllegalArgumentException(
					"MessageVariable is null or invalid");
		}
		setType(Document.class);
		setCategory("XmlDocument");
		setName(messageVariable.getName());
		messageName = messageVariable.getVariableType().getTypeName();
		messageParts = messageVariable.getVariableType().getMessageParts();
		this.partsPropertyHandler = partsPropertyHandler;
		isInitialized = true;
	}

	/**
	 * Initializes an already existing Property.
	 * 
	 * @param messageVariable
	 * @param partsPropertyHandler
	 */
	public void initialize(VariableDefinition messageVariable,
			IBISPropertyHandler partsPropertyHandler) {
		// If no name is set yet, the variable's name is adopted. Otherwise the names must match,
		// or an IllegalArgumentException is thrown.
		if (getName() == null) {
			setName(messageVariable.getName());
		} else if (!getName().equals(messageVariable.getName())) {
			Tracer.error("");
			throw new IllegalArgumentException(
					"Name of given MessageVariable ('"
							+ messageVariable.getName()
							+ "') does not match property name " + getName());
		}
		messageName = messageVariable.getVariableType().getTypeName();
		messageParts = messageVariable.getVariableType().getMessageParts();
		this.partsPropertyHandler = partsPropertyHandler;
		isInitialized = true;
	}

	/**
	 * @return true if the messageName and Parts are set (after constructor or
	 *         initialize())
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * @return the message name this property is initialized with, or null,
	 *         if not initialized
	 */
	public QName getMessageName() {
		if (!isInitialized) {
			return null;
		}
		return messageName;
	}

	/**
	 * @return the Properties representing the values of the message part
	 *         Properties as a map from the part names to the Properties to be
	 *         used for each part.
	 */
	public Map<String, IBISProperty> getPartsProperties() {
		// Part properties are found in the shared handler by the naming rule "<name>.<partName>".
		// For example, "order.header" maps to part "header" of property "order". The map is empty
		// when uninitialized or when there is no handler.
		Map<String, IBISProperty> partsProperties = new HashMap<String, IBISProperty>();
		if (isInitialized) {
			Map<String, Part> messagePartsMap = getMessagePartsMap();
			if (partsPropertyHandler != null) {
				for (String propertyName : this.partsPropertyHandler
						.getPropertyNames()) {
					if (propertyName.startsWith(getName() + ".")) {
						String partName = propertyName.substring(getName()
								.length() + 1);
						if (messagePartsMap.containsKey(partName)) {
							partsProperties.put(partName,
									this.partsPropertyHandler
											.get(propertyName));
						} else {
							Tracer.warn("Property "
									+ propertyName
									+ " looks like a part property but no corresponding message part found");
						}
					}
				}
			} else {
				Tracer.warn("partsPropertyHandlerRef null");
			}
		}
		return partsProperties;
	}
	
	/**
	 * @return the initialized message parts
	 */
	public List<Part> getParts() {
	
		if (isInitialized) {
			// The list is new on each call and keeps the parts' declaration order from the
			// LinkedHashMap.
			return new ArrayList<Part>(messageParts.keySet());
		}
		return Collections.emptyList();
	}

	@Override
	public Object clone() {
		return copy();
	}

	/**
	 * NOTE: calling this on a property that's not yet initialized (means set via no-parameter ctor),
	 * 		the returned property will only get the name of the original but
	 * 		no partsPropertyHandler (partsPropertyHandler is not set).  
	 */
	@Override
	public IBISProperty copy() {
		if (isInitialized) {
			return new WSDLMessageProperty(getName(), messageName, messageParts,
					partsPropertyHandler);
		}
		WSDLMessageProperty clone = new WSDLMessageProperty();
		clone.setName(getName());
		return clone;
	}

	/**
	 * Sets the name of the property; ignored once the property is initialized.
	 */
	@Override
	public void setName(String name) {
		// A rename after initialization would cut this property off from its part properties,
		// whose names carry the old prefix.
		if (isInitialized) {
			Tracer.error("setName(): property is already initialized");
			return;
		}
		super.setName(name);
	}
	
	/**
	 * Creates a (new) copy of this Property with a new name.
	 * 
	 * <b>Attention:</b> 
	 * <ul>
	 * <li> If the given name equals the current name, this is the same as {@link #copy()}.
	 * <li> Otherwise, an uninitialized WSDLMessageProperty with the given name is returned;
	 * 		initialization values of this property are discarded.
	 * </ul>
	 * 
	 * @param propertyName name of the copy
	 * @return a Property, which is a copy of this with the given name.
	 */
	@Override
	public IBISProperty copy(String propertyName) {
		// A different name gives an uninitialized property that needs initialize() before its
		// value can be set or read.
		if (propertyName.equals(getName())) {
			return copy();
		}
		if (isInitialized) {
			Tracer.debug("copy(newName) called on an already initialized WSDLMessageProperty: discarding the initialization values");
		}
		WSDLMessageProperty clone = new WSDLMessageProperty();
		clone.setName(propertyName);
		return clone;

	}


	@Override
	public QName getSchemaType() {
		return XsdConstants.QNAME_XSD_ANYTYPE;
	}

	@Override
	public boolean valueIsNull() {
		// An uninitialized property reports a non-null value, while an initialized one with no
		// part properties reports null.
		if (!isInitialized) {
			return false;
		}
		Map<String, IBISProperty> partsProperties = getPartsProperties();
		if (partsProperties.isEmpty()) {
			return true;
		}
		for (IBISProperty partProperty : partsProperties.values()) {
			if (!partProperty.valueIsNull()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void setValueFromElementText(String elementText)
			throws IllegalValueException {
		// we need to do nothing here, because our getStringForSerializationElementContent
		// returns an empty string.
	}

	@Override
	public void setValue(Object value) {
		// When uninitialized, the value is dropped with only a logged error and no exception.
		if (isInitialized) {
			if (value instanceof Document) {
				setPartValuesFromDocument((Document) value);
			} else if (value instanceof String) {
				try {
					Document document = XmlUtil
							.getDocument(new StringReader((String) value));
					setPartValuesFromDocument(document);
				} catch (VelnonexException e) {
					Tracer.error("error in setValue ", e);
					throw new IllegalValueException(value, this);
				}
			} else {
				throw new IllegalValueException(value, this);
			}
		} else {
			Tracer.error("setValue failed, WSDLMessageProperty is not initialized");
		}
	}
	
	
	@Override
	protected String getStringForSerializationElementContent() {
		// Part values are stored as separate properties in the handler, so this element stays
		// empty.
		return "";
	}
	
	/**
	 * Fill the partProperties with the values from the passed document.
	 * 
	 * @param value
	 */
	private void setPartValuesFromDocument(Document value) {
		// Without a handler the call returns quietly. The root element must be named "message", or
		// an IllegalArgumentException is thrown.
		if (partsPropertyHandler == null) {
			Tracer.error("partsPropertyHandlerRef null");
			return;
		}
		if ((value == null) || (value.getRootElement() == null)
				|| !("message".equals(value.getRootElement().getName()))) {
			throw new IllegalArgumentException("Illegal document: "
					+ ((value != null) ? value.asXML() : "null"));
		} else {
			Tracer.debug("setPartValuesFromDocument()\n" + value.asXML());
		}
		Map<String, Part> messagePartsMap = getMessagePartsMap();
		// remove all old part properties from IBISPropertyHandler
		// (a new part value may need a Property of another type)
		for (IBISProperty property : getPartsProperties().values()) {
			// All old part properties are removed first, so parts missing from the new document
			// end up with no property.
			partsPropertyHandler.removeProperty(property.getName());
		}
		List<Element> partElements = value.getRootElement().elements();
		// create Properties for all the message parts from value
		for (Element partElement : partElements) {
			String partName = partElement.getName();
			Tracer.debug("setPartValuesFromDocument(): part '" + partName + "'");
			if (messagePartsMap.containsKey(partName)) {
				Part part = messagePartsMap.get(partName);
				// get the QName which must be used for Property creation:
				// it's either QNAME_IS_ANYELEMENT for parts with an element, the QName of the XML schema
				//		type for parts with simple types, or otherwise the part's type name
				QName partSimpleTypeBaseType = messageParts.get(part);
				// Element parts use QNAME_IS_ANYELEMENT. Typed parts prefer the simple-type QName
				// from messageParts and fall back to the part's type name.
				QName partBaseType = null;
				if (part.getElementName() != null) {
					partBaseType = XsdConstants.QNAME_IS_ANYELEMENT;
				} else {
					partBaseType = (partSimpleTypeBaseType != null) ? partSimpleTypeBaseType
							: part.getTypeName();
				}
				// create and store a Property for this part:
				IBISProperty partProperty = PropertyFactory.createProperty(
						partBaseType, getName() + "." + partName);
				// Typed parts whose property holds XML take the whole part element as document
				// root. Simple-typed parts take only its text. Element parts need exactly one
				// child element.
				if ((part.getTypeName() != null) && (partProperty instanceof XMLDocumentProperty)) {
					Document partContentDocument = DocumentHelper
							.createDocument(partElement.createCopy());
					partProperty.setValue(partContentDocument);
				} else if (part.getTypeName() != null) {
					if (partElement.elements().isEmpty()) {
						partProperty.setValue(partElement.getText());
					} else {
						Tracer.error("setPartValuesFromDocument(): Part " + partName
								+ " has a simple type but an element value is set");
					}
				// for parts with an element, we need to put
				// one single child element into the partProperty document:
				} else if (part.getElementName() != null) {
					if (partElement.elements().size() == 1) {
						Element partContentElement = partElement.elements().get(0).createCopy();
						Document partContentDocument = DocumentHelper.createDocument(partContentElement);
						partProperty.setValue(partContentDocument);
					} else {
						Tracer.error("setPartValuesFromDocument(): content of part " + partName + " contains multiple elements");
					}
				}
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("created Property for part '" + partName
							+ "': " + partProperty);
				}
				// The property is stored even when no value was set above, for example when an
				// element part has several children.
				partsPropertyHandler.setProperty(partProperty);
			} else {
				Tracer.warn("Part " + partName
						+ " is not defined in the message variable");
			}
		}
	}
	
	/**
	 * @return the message parts and their names, as a map that maps from part name to the part
	 */
	private Map<String,Part> getMessagePartsMap() {
		// Returns null when uninitialized, so callers check isInitialized first.
		if (isInitialized) {
			Map<String,Part> partsMap = new HashMap<String, Part>();
			for (Part part : messageParts.keySet()) {
				partsMap.put(part.getName(), part);
			}
			return partsMap;
		}
		return null;
	}
	
	@Override
	public String getStringValue() {
		return (isInitialized) ? ((Document) getValue()).asXML() : "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getValue() {
		if (isInitialized) {
			// Builds <message xsi:type="msg:Name"> with part elements in declaration order. Parts
			// without a property are left out.
			Document messageDocument = DocumentHelper.createDocument();
			Element messageElement = DocumentHelper.createElement("message");
			messageElement.addNamespace("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			Namespace xsiNamespace = new Namespace("xsi",
					"http://www.w3.org/2001/XMLSchema-instance");
			org.dom4j.QName xsiTypeAttributeName = new org.dom4j.QName("type", xsiNamespace);
			QName messageTypeQName = getMessageTypeQName();
			// The prefix is declared on the root so the xsi:type value below resolves.
			messageElement.addNamespace(messageTypeQName.getPrefix(), messageTypeQName.getNamespaceURI());
			messageElement.addAttribute(xsiTypeAttributeName,
					XmlUtil.getQNameString(messageTypeQName));
			Map<String, IBISProperty> partsProperties = getPartsProperties();
			// construct the content of the message DOM Document by going through the message parts:
			for (Part part : messageParts.keySet()) {
				String partName = part.getName();
				if (partsProperties.containsKey(partName)) {
					Element partElement;
					IBISProperty partProperty = partsProperties.get(partName);
					// only Document typed properties contain XML, all other properties just 
					//		hold values (strings or primitives)
					if (Document.class.equals(partProperty.getType())) {
						// we want the returned document to be without prologue, so we copy the root element		
						Document partDoc = (Document) partProperty.getValue();
						// An empty part document still gives an empty element named after the
						// part.
						if ((partDoc != null) && (partDoc.getRootElement() != null)) {
							Element partDocRoot = partDoc.getRootElement().createCopy();
							partDocRoot.setDocument(messageDocument);
							// for parts with a type, we need to set the part document root element's name to the part name:
							if(part.getTypeName() != null) {
								// For typed parts the copied root is renamed to the part name with
								// no namespace. For element parts it is wrapped in an element of
								// that name instead.
								partDocRoot.setQName(new org.dom4j.QName(partName, Namespace.NO_NAMESPACE));
								partElement = partDocRoot;
							} else {
								partElement = DocumentHelper.createElement(partName);
								partElement.add(partDocRoot);
							}
						} else {
							partElement = DocumentHelper.createElement(partName);
						}
					} else {
						partElement = DocumentHelper.createElement(partName);
						partElement.setText(partProperty.getStringValue());
					}
					messageElement.add(partElement);
				} else {
					Tracer.warn("getValue(): no value found for part " + partName);
				}
			}
			messageDocument.add(messageElement);
			return messageDocument;
		}
		return null;
	}

	private QName getMessageTypeQName() {
		if (!isInitialized) {
			return null;
		}
		// The message namespace gets the suffix "_messages" and the prefix "msg". For example,
		// {urn:shop}Order becomes msg:Order in urn:shop_messages.
		String namespaceURI = getMessageName().getNamespaceURI() + "_messages";
		return new QName(namespaceURI, getMessageName().getLocalPart(), "msg");
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// The transient handler is not restored, so the fields read here are hidden until
		// initialize() runs again.
		isInitialized = false;
	}

}
