/*
 * Wraps a caller-supplied Map of strings and marshals it to and from XML. The root element is
 * stringStringMap with a version attribute. Each mapping becomes an entry element with key and
 * value children. writeTo builds a Xerces DOM and serializes it through XmlW3CUtil. read parses a
 * stream, checks the root name, and rebuilds the mappings into a new HashMap.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Container class implementing a custom solution to map String keys to String
 * values which can be marshaled.
 */
public class StringStringMap implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The tracer is used only by read.
   */
  private static final IBISTracer Tracer = IBISTracer
   .getTracer(StringStringMap.class);

  private static final String ELEMENTNAME_ROOTNAME = "stringStringMap";
  private static final String ELEMENTNAME_ENTRY = "entry";
  private static final String ELEMENTNAME_KEY = "key";
  private static final String ELEMENTNAME_VALUE = "value";

  /**
   * The constructor stores the caller's map reference. Changes made through put therefore appear
   * in the caller's map, and getMap returns that same map.
   */
  private final Map<String, String> map;

  public StringStringMap(final Map<String, String> map) {
    this.map = map;
  }

  public boolean containsKey(String valueName) {
    return map.containsKey(valueName);
  }

  public String put(String valueName, String value) {
    return map.put(valueName, value);
  }

  public String get(String valueName) {
    return map.get(valueName);
  }

  public int size() {
    return map.size();
  }

  public Map<String, String> getMap() {
    return map;
  }

  /**
   * Writes the content of this StringStringMap to the given output stream.
   * <p>
   * This uses XML-marshaling.
   * 
   * @param outputStream the stream to write to
   * @throws IOException if the XML cannot be written
   */
  public void writeTo(final OutputStream outputStream) throws IOException {
    Document xmlDoc = new DocumentImpl();

    Element rootElement = xmlDoc.createElement(ELEMENTNAME_ROOTNAME);
    rootElement.setAttribute("version", "1.0");
    xmlDoc.appendChild(rootElement);

    Element entryElement;
    Element keyElement;
    Element valueElement;
    // Entries are written in the backing map's iteration order, which is unspecified when that map
    // is a HashMap.
    for (Map.Entry<String, String> entry : map.entrySet()) {
      entryElement = XmlW3CUtil.addElement(rootElement, ELEMENTNAME_ENTRY);
      keyElement = XmlW3CUtil.addElement(entryElement, ELEMENTNAME_KEY);
      valueElement = XmlW3CUtil.addElement(entryElement, ELEMENTNAME_VALUE);
      keyElement.setTextContent(entry.getKey());
      valueElement.setTextContent(entry.getValue());
    }

    try {
      XmlW3CUtil.convertToOutputStream(xmlDoc, outputStream);
    }
    catch (TransformerException e) {
      // Wrapping the TransformerException means callers only need to handle IOException.
      throw new IOException("Error writing to OutputStream", e);
    }

  }

  /**
   * Creates a new {@link StringStringMap} from the given XML input stream.
   * 
   * @param inputStream the XML stream to read from
   * @return the map read from the stream
   * @throws IOException if the stream cannot be parsed or has a wrong root element
   */
  public static StringStringMap read(final InputStream inputStream)
   throws IOException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("StringStringMap.read()");
    }

    Document xmlDoc;
    try {
      xmlDoc = XmlW3CUtil.getDocument(inputStream);
    }
    catch (SAXException e) {
      throw new IOException("Error parsing inputStream", e);
    }

    Element rootElement = xmlDoc.getDocumentElement();
    // Only the root name is checked on read; the version attribute is not examined.
    if (!ELEMENTNAME_ROOTNAME.equals(rootElement.getNodeName())) {
      throw new IOException(
       "Unmarshaling the StringStringMap data: wrong root element found!");
    }

    // getElementsByTagName matches entry elements at any depth below the root, not only direct
    // children.
    NodeList entryNodeList = rootElement.getElementsByTagName(ELEMENTNAME_ENTRY);

    // The result is always a new HashMap, whatever map type the writer used.
    StringStringMap stringStringMap = new StringStringMap(
     new HashMap<String, String>());
    for (int i = 0; i < entryNodeList.getLength(); i++) {
      Node entryNode = entryNodeList.item(i);
      String key = XmlW3CUtil.getElementTextByName(entryNode, ELEMENTNAME_KEY);
      String value = XmlW3CUtil.getElementTextByName(entryNode, ELEMENTNAME_VALUE);
      // If a key appears in more than one entry, the later entry overwrites the earlier one.
      stringStringMap.put(key, value);
    }

    return stringStringMap;
  }

}
