package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.StringReader;

import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * Property Class designed to hold zero-ore-one-occurrences of <code>xs:anyElement</code>'s
 * 
 * NOTE: it's allowed to have exactly zero <code>xs:any</code> occurrence; then, {@link #getValue()} returns null. 
 */
public class XMLDocumentProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(XMLDocumentProperty.class);

	/**
	 * Parsed form of the stored string. It is transient, so it is rebuilt on demand after
	 * deserialization.
	 */
	private transient Document cachedDocumentValue;
	
	private static final String XML_PROLOG_STRING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	public XMLDocumentProperty() {
		super();
		setType(Document.class);
		setCategory("XmlDocument");		
	}

	/**
	 * Constructor
	 * @see #setName(String)
	 */
	public XMLDocumentProperty(String name) {
		this();
		setName(name);
	}

	public XMLDocumentProperty(String name, Document value) {
		this( name );
		setValue( value );
	}
	
	public XMLDocumentProperty(String name, String stringValue) {
		this( name );
		setStringValue( stringValue );	// see also setStringValueNoChecks()
	}	
	
	@Override
	public QName getSchemaType() {
		//return a xs:anyElement as Type because this property has a complete document as value
		return XsdConstants.QNAME_IS_ANYELEMENT;
	}
	
	@Override
	public boolean valueIsNull() {
		// Checks the stored string without parsing it.
		return (super.getValue() == null);
	}
	
	@Override
	public String getStringValue() {
		return (String) super.getValue();
	}
	
	@Override
	public Object getValue() {
		// The field is read once into a local.
		Document tmpDocValue = cachedDocumentValue;
		if (tmpDocValue != null) {
			return tmpDocValue;
		}

		String stringValue = (String) super.getValue();
		if (stringValue == null) {
			return null;
		}
		Document document;
		try {
			document = XmlUtil.getDocument(new StringReader(stringValue));
		} catch (VelnonexException e) {
			// if stringValue isn't xml, the caller gets null
			Tracer.warn("getValue: value of XMLDocumentProperty '" + getName() + "' is not valid xml", e);
			// Invalid XML is not cached, so every call parses again and logs again.
			return null;
		}
		cachedDocumentValue = document;
		return cachedDocumentValue;
	}
	

    @Override
    public void setValue(Object value) {
    	if (value instanceof Document) {
    		// The caller's document instance is cached. Later changes to it show in getValue but
    		// not in the string value serialized here.
    		setStringValueNoChecks(PropertyHelper.serializeValue(value)); // optimization
    		cachedDocumentValue = (Document) value;
    	} else if (value instanceof String) {
            setStringValue((String) value);
	    } else {
	            throw new IllegalValueException(value, this);
	    }
    }
	
	
	@Override
	protected void setValueFromElementText(String elementText)
			throws IllegalValueException {
		try {
			setStringValue(elementText);
		} catch (IllegalValueException e) {
			// for compatibility, if the <value> element doesn't have a sequence but contains <?xml version="1.0" encoding="UTF-8"?>,
			// we won't complain:
			if ((elementText != null) && elementText.trim().equals(XML_PROLOG_STRING)) {
				; // do nothing
			} else {
				throw e;
			}
		}
		
	}
	
	@Override
	protected String getStringForSerializationElementContent() {
		return getStringValue();
	}
	
	public Document documentValue() {
		Object value = this.getValue();
		return (value != null)? (Document) value : null;
	}
	
	public void setStringValue(String newStringValue) {
		// Null, or a string equal to the current one, is a no-op, so this cannot clear the value
		// and keeps the cache.
		if (newStringValue != null && !newStringValue.equals(super.getValue())) {
			if (XmlUtil.isXml(newStringValue)) {
				setStringValueNoChecks(newStringValue);
				cachedDocumentValue = null;
			} else if (XmlUtil.stringContainsJustXMLPrologOrWhitespace(newStringValue)) {
				setStringValueNoChecks(null);
				cachedDocumentValue = null;
			} else {
				throw new IllegalValueException(newStringValue, this);
			}
		}
	}
	
	
	private void setStringValueNoChecks( String newStringValue) {	// this.setStringValue() already did the checks above
		super.setValue(newStringValue);		
	}	
	
	@Override
	public XMLDocumentProperty copy() {
		// Subclasses fall back to the generic copy.
		if (!this.getClass().equals(XMLDocumentProperty.class)) {	// to ensure that a subclass works correctly,
								// a copy() should create a new object with the same values only
			return (XMLDocumentProperty) super.copy();		
		}
		XMLDocumentProperty copy = new XMLDocumentProperty( getName() );
		// The copy shares only the string; it parses its own document on first getValue.
		copy.setStringValueNoChecks( this.getStringValue() );
		copy.adoptPropertyDataExceptNameAndValue( this, false );
		return copy;
	}
}
