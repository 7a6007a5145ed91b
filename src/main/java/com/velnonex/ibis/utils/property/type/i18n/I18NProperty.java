/*
 * Base class for properties that keep one value per language in an I18NValues map keyed by
 * language tag, where the null key is the default language. The map calls valueChange on put,
 * remove and clear, and valueChange fires a property change that carries the whole map. Values
 * arrive through the setValue forms, a dom4j element or a StAX reader, and leave through toElement
 * or write. Subclasses supply the four per-value conversions for the Value elements. Both output
 * paths emit nothing when isWillBeSerialized is false, and they skip entries whose value is null.
 */
package com.velnonex.ibis.utils.property.type.i18n;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IllegalValueException;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class I18NProperty<T> extends IBISProperty implements I18NValues.ValueChangeListener {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(I18NProperty.class);
	
	/** the element name of the value - subelement of the property */
	public static final String VALUE = "Value";

	/**
	 * The map starts with capacity 1, which suits the usual single default entry, and it reports
	 * changes back to this property.
	 */
	private final I18NValues<String, T> values = new I18NValues<String, T>(1, this);

	@Override
	public void valueChange() {
		// No old value is passed; the new value is the live map itself.
		firePropertyChange(null, values);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class getType() {
		// The runtime class is returned, so each subclass reports its own type.
		return this.getClass();
	}

	@Override
	public boolean valueIsNull() {
		// Only an empty map counts as no value; one or more entries, even with null values, do
		// not.
		return values.isEmpty();
	}

	@Override
	public I18NValues<String, T> getValue() {
		return values;
	}

	@Override
	public String getDisplayValue() {
		Object value = getValue(null);
		if (value instanceof String) {
			return (String) value;
		} else if (value instanceof ExternalDocument) {
			// For example, profile "A" with parameter "p" displays as "A: p".
			return ((ExternalDocument)value).getApplicationProfile() + ": " + ((ExternalDocument)value).getParameter();
		} else {
			return "";
		}
	}

	/**
	 * get the value for the given language.
	 * If the language is not available, the default (null) is returned
	 * @param lang language
	 * @return value
	 */
	public T getValue(String lang) {
		// A missing or null entry for the language falls back to the null key, so with {null:"Hi",
		// "de":"Hallo"} a call to getValue("fr") returns "Hi".
		return values.get(lang) == null ? values.get(null) : values.get(lang);
	}
	
	/**
	 * Sets the value for a given language.
	 * @param lang the language, e.g. "de-DE"
	 * @param value the value to set
	 */
	public void setValue(String lang, T value) {
		// Null removes the entry rather than storing a null mapping.
		if (value == null) {
			values.remove(lang);
		} else {
			values.put(lang, value);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setValue(Object value) {
		// Passing the map this property already holds does nothing, because clearing it first
		// would empty the source before putAll copies it.
		if (value != values) {
			if (value instanceof I18NValues) {
				values.clear();
				values.putAll((I18NValues<String, T>) value);
			} else if (value instanceof Element) {
				values.clear();
				setValueFromElement((Element) value);
			} else if (value != null) {
				throw new IllegalArgumentException("Illegal argument: "
						+ value.getClass().getName());
			}
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setValueFromElement(Element propertyElement) {
		
		if (! isValidXmlRepresentation(propertyElement)) {
			throw new IllegalValueException("[propertyElement]", this);
		}
		
		setAttributesFromElement(propertyElement);
		
		List<Element> valueElements = propertyElement.elements(VALUE);
		for (Element valueElement : valueElements) {
			// A Value element with no lang attribute goes to the null (default) key, and a
			// repeated lang keeps the last element's value.
			values.put(valueElement.attributeValue("lang"), deserializeValue(valueElement));
		}
	}
	
	protected abstract T deserializeValue(Element valueElement);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element toElement() {
		if( !isWillBeSerialized() ) {
			TRACER.debug("Value is null - no serialization");
			return null;
		}
		
		Element el = DocumentHelper.createElement("Property");
		el.addAttribute("name", getName());
		
		// add additional collected names
		if(i18NNames != null) {
			// Each extra localized name becomes an attribute such as "name.de".
			for( Map.Entry<String, String> entry: i18NNames.entrySet()) {
				el.addAttribute("name." + entry.getKey(), entry.getValue());
			}
		}
		
		// add optional properties
		addSerializationElementAttributes(el);
		
		// add values, skipping null entries
		for (Map.Entry<String, T> entry : values.entrySet()) {
			if (entry.getValue() == null) continue;
			
			Element ve = el.addElement(VALUE);
			ve.addAttribute("lang", entry.getKey());
			serializeValue(ve, entry.getValue());
		}
		return el;
	}
	
	protected abstract void serializeValue(Element valueElement, T value);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		
		// Attributes come from the property start element, so they are read before the loop moves
		// the reader on.
		validateReaderPositionForReadValue(xmlStreamReader);
		
		//read the attributes from the reader
		readAttributeValues(xmlStreamReader);
		
		// Value and unknown children are consumed completely, so the first end element reached
		// here is the property's own end tag.
		while(xmlStreamReader.hasNext()) {
			xmlStreamReader.next();
            if (xmlStreamReader.isStartElement()) {
                if (VALUE.equals(xmlStreamReader.getLocalName())) {
                	// The lang attribute is read before deserializeValue moves the reader past the
                	// start element.
                	values.put(xmlStreamReader.getAttributeValue(null, "lang"), deserializeValue(xmlStreamReader));
                } else {
                	TRACER.debug("unrecognized sub element: " + xmlStreamReader.getLocalName());
					//just skip this
					StAXUtils.skipElement(xmlStreamReader);
                }
            } else if (xmlStreamReader.isEndElement()) {
                break;
            }
        }
	}
	
	protected abstract T deserializeValue(XMLStreamReader xmlStreamReader) throws XMLStreamException;
	
	/**
	 * The I18NValues and its property elements, as well of additional attributes of the
	 * property are written to the stream.
	 */
	@Override
	public void write(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		if( !isWillBeSerialized() ) {
			TRACER.debug("Value is null - no serialization");
			return;
		}
		
		writeStartElementAndAttributes(xmlStreamWriter);
		
		//write the value elements.
		for (Map.Entry<String, T> entry : values.entrySet()) {
			if (entry.getValue() == null) continue;
			
			xmlStreamWriter.writeStartElement(VALUE);
			// The default entry is written without a lang attribute, which reads back as the null
			// key.
			if (entry.getKey() != null)
				xmlStreamWriter.writeAttribute("lang", entry.getKey());
			serializeValue(xmlStreamWriter, entry.getValue());
			xmlStreamWriter.writeEndElement();
		}
		// Closes the property element opened by writeStartElementAndAttributes.
		xmlStreamWriter.writeEndElement();
	}
	
	protected abstract void serializeValue(XMLStreamWriter xmlStreamWriter, T value) throws XMLStreamException;
	
	
	
}
