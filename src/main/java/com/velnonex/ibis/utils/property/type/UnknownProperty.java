/*
 * Holds a string value for a property whose type is not recognized and keeps the original type
 * name in rawType. In both dom4j and StAX serialization that name is written as a "type" attribute
 * ahead of the common attributes, so the output carries the original type name.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.property.PropertyHelper;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Element;

public class UnknownProperty extends DefaultStringProperty {

    /** Java Serialization UID. */
    private static final long serialVersionUID = 1L;

    private static final String ATTR_TYPE_NAME = "type";

    private String rawType;

    public UnknownProperty() {
        super();
        // Internally the property reports String as its type, while rawType keeps the name that
        // will be written out.
        setType(String.class);
        setCategory("String");
    }

    public String getRawType() {
        return rawType;
    }

    public void setRawType(String rawType) {
        this.rawType = rawType;
    }

    @Override
    protected void addSerializationElementAttributes(Element serializedPropertyElement) {
        // The type attribute goes first, before the common attributes; the StAX path uses the same
        // order.
        serializedPropertyElement.addAttribute(ATTR_TYPE_NAME, getRawType());
        PropertyHelper.applyPropertyAttributesToElement(this, serializedPropertyElement);
    }

    @Override
    protected void writeSerializationElementAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
        xmlStreamWriter.writeAttribute(ATTR_TYPE_NAME, getRawType());
        PropertyHelper.writePropertyAttributesToXMLStream(this, xmlStreamWriter);
    }
}
