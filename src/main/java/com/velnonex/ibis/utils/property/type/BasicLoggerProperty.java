/*
 * Base for logger settings kept as a LoggerStruct, a string map of attributes such as level,
 * additivity and layout, which subclasses supply through createNewLoggerStruct. Reading from a
 * dom4j element or a StAX stream fills a fresh struct from the attributes of an "Attributes" child
 * and stores it with setValue. toElement and writeStartElementAndAttributes write the struct back
 * as attributes of that child. The level and additivity accessors change the stored struct in
 * place and fall back to defaults when no struct is held.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.xml.StAXUtils;

import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class BasicLoggerProperty extends LoggerProperty {

  private static final long serialVersionUID = 1L;

  @Override
  public String getLogLevel() {
   LoggerStruct loggerStruct = getLoggerStruct();
   // Without a struct the level reads as an empty string, and setLogLevel does nothing.
   return (loggerStruct != null) ? loggerStruct.getLevel() : "";
  }

  @Override
  public void setLogLevel(String level) {
    LoggerStruct loggerStruct = getLoggerStruct();
    if (loggerStruct != null) {
      loggerStruct.setLevel(level);
    }
  }

  @Override
  public Boolean getAdditivity() {
    LoggerStruct loggerStruct = getLoggerStruct();
    if (loggerStruct != null) {
      return loggerStruct.getAdditivity();
    }
    // With no struct, additivity reads as true. A struct without an "additivity" entry gives false
    // instead, since Boolean.parseBoolean(null) is false.
    return true;
  }

  @Override
  public void setAdditivity(Boolean additivity) {
    LoggerStruct loggerStruct = getLoggerStruct();
    if (loggerStruct != null) {
      loggerStruct.setAdditivity(additivity);
    }
  }

  protected LoggerStruct getLoggerStruct(){
    return (getValue() instanceof LoggerStruct) ? (LoggerStruct) getValue() : null;
  }

  protected abstract LoggerStruct createNewLoggerStruct();

  @Override
  public void setValue(Object value) {
    if (value instanceof LoggerStruct) {
      super.setValue(value);
    }
    else {
      setValueFromElement(value);
    }
  }

  @Override
  public Object getValue() {
    // Any value that is not a LoggerStruct reads as null, and that is what makes getLoggerStruct
    // and the accessors fall back to their defaults.
    return super.getValue() instanceof LoggerStruct ? super.getValue() : null;
  }

  @Override
  public void setValueFromElement(Element propertyElement) {
    // The element must have an "Attributes" child, because otherwise appender is null and the
    // iterator call throws. Its attributes override the defaults the fresh struct starts with, so
    // an element carrying only level="INFO" keeps the default layout.
    Element appender = propertyElement.element("Attributes");
    LoggerStruct struct = createNewLoggerStruct();
    Iterator<?> it = appender.attributeIterator();
    while (it.hasNext()) {
      Attribute att = (Attribute) it.next();
      struct.put(att.getName(), att.getValue());
    }
    setValue(struct);
  }

  @Override
  public void readValue(XMLStreamReader xmlStreamReader) throws XMLStreamException {

    validateReaderPositionForReadValue(xmlStreamReader);
    while (xmlStreamReader.hasNext()) {
      xmlStreamReader.next();
      if (xmlStreamReader.isStartElement()) {
        if (xmlStreamReader.getLocalName().equals("Attributes")) {
          LoggerStruct struct = createNewLoggerStruct();
          for (int i = 0; i < xmlStreamReader.getAttributeCount(); i++) {
            struct.put(xmlStreamReader.getAttributeName(i).getLocalPart(), xmlStreamReader.getAttributeValue(i));
          }
          setValue(struct);
          // The loop relies on skipping to consume the rest of this child, so that the next end
          // element it sees is the property's own and ends the read.
          StAXUtils.skipElement(xmlStreamReader);
        }
        else {
          StAXUtils.skipElement(xmlStreamReader);
        }

      }
      else if (xmlStreamReader.isEndElement()) {
        break;
      }
    }
  }

  @Override
  public Element toElement() {
    Element el = super.toElement();
    if (el == null) {
      return null;
    }
    Element appender = el.addElement("Attributes");
    LoggerStruct struct = getLoggerStruct();
    // The value must be a LoggerStruct here, because a null struct makes keySet throw.
    for (String key : struct.keySet()) {
      appender.addAttribute(key, struct.get(key));
    }

    return el;
  }

  @Override
  protected void writeStartElementAndAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
    super.writeStartElementAndAttributes(xmlStreamWriter);

    // The struct's entries are written directly after this start tag because StAX accepts
    // attributes only before any content of an element.
    xmlStreamWriter.writeStartElement("Attributes");
    LoggerStruct struct = getLoggerStruct();
    for (String key : struct.keySet()) {

      xmlStreamWriter.writeAttribute(key, struct.get(key));
    }

    xmlStreamWriter.writeEndElement();
  }

  // No string representation of a logger; its data is written as attributes.
  @Override
  protected String getStringForSerializationElementContent() {
    return null;
  }

  /**
   * Attribute map (level, additivity, layout, ...) of a logger.
   * Every property which is derived from the BasicLoggerProperty could hold another struct.
   */
  public abstract static class LoggerStruct extends Hashtable<String, String> {
    protected LoggerStruct() {
      // Each new struct starts at level DEBUG with a default layout. Hashtable rejects nulls, so
      // setLevel(null) and setLayout(null) throw NullPointerException, and setAdditivity(null)
      // fails on unboxing.
      setLevel("DEBUG");
      setLayout("%5.5p %d{dd.MM.yy HH:mm:ss,SSS} [%-10t] %-25c{1} %m%n");
    }

    public String getLevel() {
      return get("level");
    }

    public void setLevel(String level) {
      put("level", level);
    }

    public Boolean getAdditivity() {
      return Boolean.parseBoolean(get("additivity"));
    }

    public void setAdditivity(Boolean additivity) {
      put("additivity", Boolean.toString(additivity));
    }

    public String getLayout() {
      return get("layout");
    }

    public void setLayout(String layout) {
      put("layout", layout);
    }
  }

}
