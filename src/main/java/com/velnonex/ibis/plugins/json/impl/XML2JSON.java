/*
 * Converts an XML message to JSON. The input is first checked for at least one byte. It is then
 * unmarshalled through JAXB into an ObjectType or ArrayType tree, skipping whitespace-only text
 * and validating against a schema when one is available. JSONMessageWriter then writes the tree.
 * Parse and validation failures become InvalidXmlInputException, and write failures become
 * VelnonexException. A new JAXB context and a new writer are built on every convert call.
 */
package com.velnonex.ibis.plugins.json.impl;

import com.velnonex.ibis.plugins.json.InvalidXmlInputException;
import com.velnonex.ibis.plugins.json.JSONAdapterModel;
import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

class XML2JSON extends JSONConverter {
  private final JSONAdapterModel model;

  public XML2JSON(JSONAdapterModel model) {
    this.model = model;
  }

  @Override
  public void convert(InputStream inputStream, OutputStream outputStream)
      throws IOException, VelnonexException {
    // A stream that ends before its first byte is rejected as an empty message before any parsing
    // starts.
    PushbackInputStream pushbackStream = new PushbackInputStream(inputStream);
    int firstByte = pushbackStream.read();
    if (firstByte == -1) {
      throw new InvalidXmlInputException("No input message found.");
    }
    // Reading the probe byte consumed it, so it is pushed back and the parser sees the document
    // from its first byte.
    pushbackStream.unread(firstByte);
    Object jsonObject = createJSONObject(pushbackStream);
    try {
      new JSONMessageWriter(model).writeMessage(jsonObject, outputStream);
    } catch (IOException e) {
      // Messages shaped "key-detail" become an VelnonexException with key and detail, e.g. "A-B"
      // gives ("A", "B"). Messages with no hyphen or several hyphens are passed on whole. An unset
      // message rethrows the original IOException.
      if (StringUtil.isSet(e.getMessage())) {
        String[] errorKey = e.getMessage().split("-");
        if (errorKey.length == 2) {
          throw new VelnonexException(errorKey[0], errorKey[1]);
        }
        throw new VelnonexException(e.getMessage());
      } else {
        throw e;
      }
    }
  }

  private Object createJSONObject(InputStream inputStream) throws VelnonexException {
    try {
      // Only these two classes are bound, so the XML root must map to ObjectType or ArrayType, or
      // unmarshalling fails.
      return unmarshal(getXmlSchema(), inputStream,
          new Class[] {ObjectType.class, ArrayType.class});
    } catch (JAXBException | XMLStreamException e) {
      // Schema violations also end up here, because an unmarshaller with a schema reports them as
      // a JAXBException.
      throw new InvalidXmlInputException(
          "Cannot parse given XML message. Please note XML Schema to verify a valid input message!",
          e);
    }
  }

  private Object unmarshal(Source xmlSchema, InputStream xmlInput, Class<?>[] classes)
      throws JAXBException, XMLStreamException, VelnonexException {
    Unmarshaller unmarshaller = createUnmarshaller(xmlSchema, classes);
    XMLStreamReader xsr = createXmlStreamReader(xmlInput);
    return unmarshaller.unmarshal(xsr);
  }

  private Unmarshaller createUnmarshaller(Source xmlSchema, Class<?>[] classes)
      throws VelnonexException, JAXBException {
    // Building the context is not cached, so each message pays the cost of creating a JAXBContext.
    JAXBContext jaxbContext = JAXBContext.newInstance(classes);
    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
    Schema schema = getSchema(xmlSchema);
    // A null schema turns JAXB validation off, so input is then unmarshalled without any schema
    // check.
    unmarshaller.setSchema(schema);

    return unmarshaller;
  }

  private XMLStreamReader createXmlStreamReader(InputStream xmlInput) throws XMLStreamException {
    final XMLInputFactory xif = XMLProcessorUtil.getXmlInputFactory();
    // The filter removes whitespace-only text events, so indentation between elements does not
    // reach the unmarshaller as content.
    return xif.createFilteredReader(xif.createXMLStreamReader(xmlInput), new XmlStreamFilter());
  }

  private Schema getSchema(Source xmlSchema) throws VelnonexException {
    // With no schema source, getSchema returns null, and createUnmarshaller then disables
    // validation.
    if (xmlSchema == null) {
      return null;
    }
    final SchemaFactory schemaFactory =
        SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
    try {
      return schemaFactory.newSchema(xmlSchema);
    } catch (SAXException e) {
      // A SAXException raised while compiling the schema is reported as a missing definition,
      // keeping the cause.
      throw new VelnonexException("No XML Schema definition found.", e);
    }
  }

}
