/*
 * Holds a LinkToObject whose model name and object name travel as XML attributes and whose object
 * ID is the element text. The dom4j and StAX readers both build a new LinkToObject from those
 * parts and store it with setValue. Both writers emit the two attributes only when the value is a
 * LinkToObject.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.xml.StAXUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

/**
 * Class holding a lightweight reference to an object.
 * The object is identified by an ID.
 */
public class LinkProperty extends IBISProperty {

    private static final long serialVersionUID = 1L;

    public static final String MODEL_NAME = "modelName";
    public static final String OBJECT_NAME = "objectName";

    public LinkProperty() {
        super();
        setType(LinkProperty.class);
        setCategory("LinkToObject");
    }

    public LinkProperty(String name) {
        this();
        setName(name);
    }

    @Override
    public void setValue(Object value) {
        // Null and LinkToObject values are stored as they are; other objects go to
        // setValueFromElement.
        if (value == null) {
            super.setValue(null);
        } else if (value instanceof LinkToObject) {
            super.setValue(value);
        } else {
            setValueFromElement(value);
        }
    }
    
    @Override
    public void setValueFromElement(Element propertyElement) {
        // Missing attributes and empty text leave the matching LinkToObject fields as a fresh
        // LinkToObject has them.
        LinkToObject doc = new LinkToObject();
        String value = propertyElement.attributeValue(MODEL_NAME);
        if (value != null) doc.setModelName(value);
        value = propertyElement.attributeValue(OBJECT_NAME);
        if (value != null) doc.setObjectName(value);
        value = propertyElement.getText();
        if (value != null && !"".equals(value)) doc.setObjectID(value);
        setValue(doc);
        // The common attributes are applied after the value has been set.
        setAttributesFromElement(propertyElement);
    }

    @Override
    public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {
        validateReaderPositionForReadValue(xmlStreamReader);

        // Attributes are read while the reader is still on the start element, because StAX exposes
        // them only there and reading the element text moves past it.
        readAttributeValues(xmlStreamReader);
        LinkToObject doc = new LinkToObject();
        String value = xmlStreamReader.getAttributeValue(null, MODEL_NAME);
        if (value != null) doc.setModelName(value);
        value = xmlStreamReader.getAttributeValue(null, OBJECT_NAME);
        if (value != null) doc.setObjectName(value);
        value = StAXUtils.readElementText(xmlStreamReader);
        // Empty text leaves the object ID unset.
        if (value != null && !"".equals(value)) doc.setObjectID(value);
        setValue(doc);
    }

    @Override
    protected void addSerializationElementAttributes(Element serializedPropertyElement) {
        super.addSerializationElementAttributes(serializedPropertyElement);
        if (getValue() instanceof LinkToObject) {
            LinkToObject doc = (LinkToObject) getValue();
            // Both attributes are written whenever the value is a LinkToObject, whatever its names
            // hold.
            serializedPropertyElement.addAttribute(MODEL_NAME, doc.getModelName());
            serializedPropertyElement.addAttribute(OBJECT_NAME,
                doc.getObjectName());
        }

    }

    @Override
    protected void writeSerializationElementAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
        super.writeSerializationElementAttributes(xmlStreamWriter);
        if (getValue() instanceof LinkToObject) {
            LinkToObject doc = (LinkToObject) getValue();
            xmlStreamWriter.writeAttribute(MODEL_NAME, doc.getModelName());
            xmlStreamWriter.writeAttribute(OBJECT_NAME, doc.getObjectName());
        }
    }

    @Override
    protected boolean isPropertySpecificAttribute(String attributeName) {
        // Only these two names, since the object ID is element content rather than an attribute.
        return MODEL_NAME.equals(attributeName) || OBJECT_NAME.equals(attributeName);
    }

    @Override
    protected String getStringForSerializationElementContent() {
        if (getValue() instanceof LinkToObject) {
            LinkToObject doc = (LinkToObject) getValue();
            // A missing or empty ID gives null content.
            if (doc.getObjectID() != null && !doc.getObjectID().isEmpty()) {
                return doc.getObjectID();
            }
        }
        return null;
    }

    @Override
    public boolean compareValue(IBISProperty property) {
        // Compares the getStringValue results of both properties rather than LinkToObject fields;
        // the other property must not be null.
        return getStringValue().equals(property.getStringValue());
    }

}
