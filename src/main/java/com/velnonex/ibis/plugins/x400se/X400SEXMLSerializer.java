/*
 * Base for types that write themselves as StAX XML. Subclasses implement writeTo and use the
 * writeElement overloads to emit simple text elements. The Integer, boolean and Date overloads
 * convert their value to a string and delegate to the String overload.
 */
package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;

import java.util.Date;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

abstract class X400SEXMLSerializer {

    public abstract void writeTo(final XMLStreamWriter writer, boolean isRoot) throws XMLStreamException;

    /**
     * A null value writes nothing at all, not even an empty element, so absent fields leave no
     * trace in the output.
     */
    protected void writeElement(final XMLStreamWriter writer, final String elementName, final String elementValue) throws XMLStreamException {
        if (elementValue != null) {
            writer.writeStartElement(elementName);
            writer.writeCharacters(elementValue);
            writer.writeEndElement();
        }
    }

    protected void writeElement(final XMLStreamWriter writer, final String elementName, final Integer elementValue) throws XMLStreamException {
        if (elementValue != null) {
            writeElement(writer, elementName, String.valueOf(elementValue));
        }
    }

    /**
     * A primitive cannot be null, so this overload always writes an element containing "true" or
     * "false".
     */
    protected void writeElement(final XMLStreamWriter writer, final String elementName, final boolean elementValue) throws XMLStreamException {
        writeElement(writer, elementName, String.valueOf(elementValue));
    }

    protected void writeElement(final XMLStreamWriter writer, final String elementName, final Date elementValue) throws XMLStreamException {
        if (elementValue != null) {
            // A new ISO8601DateTimeFormat is created for each date.
            writeElement(writer, elementName, new ISO8601DateTimeFormat().format(elementValue));
        }
    }
}
