package com.velnonex.ibis.server.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Provides Helper Methods for dealing with Documents
 */
public class XmlHelper {

  private static final Logger LOG = Logger.getLogger(XmlHelper.class.getName());

  /**
   * Returns the root element detached from its document, or null when parsing fails; the failure
   * is only logged.
   */
  public static Element parseTextAsElement(String string) {
    try {
      // external entities are not resolved
      SAXReader reader = new SAXReader();
      // setFeature throws SAXException if the parser lacks a feature, and that case also ends in a
      // null result.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = reader.read(new StringReader(string));
      // Detaching lets the caller add the element to another document.
      return (Element) doc.getRootElement().detach();
    } catch (DocumentException | SAXException e) {
      LOG.severe(e.getMessage());
      return null;
    }
  }

  /**
   * Transform a Document to an OutputStream
   * 
   * @param doc
   *          the document
   * @param output
   *          the output stream
   */
  public static void documentToOutputStream(Node doc, OutputStream output) {
    OutputFormat format = new OutputFormat();
    // Keeps the encoding declared by the owning document; nodes without a document or without a
    // declared encoding are written as UTF-8.
    String xmlEncoding = doc.getDocument() != null ? doc.getDocument().getXMLEncoding() : null;
    if (xmlEncoding != null) {
      format.setEncoding(xmlEncoding);
    } else {
      format.setEncoding("UTF-8");
    }
    try {
      // Closes both the writer and the given stream, so callers cannot write to output afterwards.
      // Errors are logged and swallowed, so output may hold a partial document.
      XMLWriter writer = new XMLWriter(output, format);
      writer.write(doc);
      writer.flush();
      writer.close();
      output.flush();
      output.close();
    } catch (Exception ex) {
      LOG.severe(ex.getMessage());
    }
  }

  /**
   * Returns a map of namespaces for a given element. The namespaces're collected by the given 
   * 'startElement' up to the document touching each parent element.<br/>
   * 
   * @param startElement
   * @return
   */
  public static Map<String, String> getNamespaces(Element startElement) {
    Map<String, String> namespacesMap = new HashMap<String, String>();
    addNamespacesToMap(startElement, namespacesMap);
    return namespacesMap;
  }

  /**
   * @param element
   * @param namespacesMapToAddTo 
   */
  private static void addNamespacesToMap(Element element, Map<String, String> namespacesMapToAddTo) {
    if (element == null) {
      //End of search list
      return;
    }

    if (element.getParent() != null) {
      // parent elements hold namespaces like <top xmlns:a=...>
      // thats why we start from the top. 
      addNamespacesToMap(element.getParent(), namespacesMapToAddTo);
    }

    // This loop runs after the parent recursion, so a prefix redeclared nearer the start element
    // overwrites the outer URI in the map.
    List<Namespace> declaredNamespaces = element.declaredNamespaces();
    for (Namespace namespace : declaredNamespaces) {
      namespacesMapToAddTo.put(namespace.getPrefix(), namespace.getURI());
    }
  }

  /**
   * Serialization errors are only logged, so the array may be empty or partial.
   */
  public static byte[] documentToByteArray(Node doc) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    documentToOutputStream(doc, outputStream);
    return outputStream.toByteArray();
  }

  public static InputStream documentToInputStream(Node doc) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    documentToOutputStream(doc, output);
    return new ByteArrayInputStream(output.toByteArray());
  }

}
