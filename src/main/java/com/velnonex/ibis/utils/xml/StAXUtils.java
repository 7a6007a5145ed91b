package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import net.sf.saxon.pull.PullSource;
import net.sf.saxon.pull.StaxBridge;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.ri.Stax2ReaderAdapter;
import org.dom4j.io.STAXEventReader;
import org.w3c.dom.Document;

public class StAXUtils {

  private static final IBISTracer Tracer = IBISTracer.getTracer(StAXUtils.class);

  final static TransformerFactory transformerFactory = TransformerFactory.newInstance();
 
  final static TransformerFactory saxonTransformerFactory = XsltUtil.getEnterpriseTransformerFactory();

  final static STAXEventReader dom4JStaxEventReader = new STAXEventReader();
  
  /**
   * Skips stuff (like comments in the xml) till the next StartElement is
   * reached
   * 
   * @param xmlStreamReader
   * @return true iff there was a next element
   * @throws XMLStreamException
   */
  public static boolean proceedToNextStartElement(XMLStreamReader xmlStreamReader) throws XMLStreamException {
    // The current event is not checked, so on a start element this moves to the next one. At end
    // of input it returns false.
    while (xmlStreamReader.hasNext()) {
      xmlStreamReader.next();
      if (xmlStreamReader.isStartElement()) {
        return true;
      }
    }
    return false;
  }

  /**
   * skips element content if the current element is a {@link XMLStreamConstants#START_ELEMENT}
   * @param reader
   * @throws XMLStreamException
   */
  public static void skipElement(XMLStreamReader reader) 
    throws XMLStreamException 
  {
    if (reader.isStartElement()) { // for safety
      skipElementContent(reader);
    }
  }

  /**
   * Does not check if the reader is at element start position.
   * Reads on until the end element matching the current depth is reached.
   */
  public final static void skipElementContent(XMLStreamReader reader) throws XMLStreamException {
  	// Starts at 0 for the current element and stops at -1, its matching END_ELEMENT, where the
  	// reader is left. For <a><b/></a>: b start 1, b end 0, a end -1. If the reader is not on a
  	// start element, it stops at the enclosing element's end tag.
  	int amountOfUnclosedStartElements = 0;
  	while (amountOfUnclosedStartElements >= 0) {
  		reader.next();
      if (reader.isStartElement()) {
        amountOfUnclosedStartElements++;
      } else if (reader.isEndElement()) {
        amountOfUnclosedStartElements--;
      }
    }   
	}
  
  /**
   * Reads the text of the current element
   * @param xmlStreamReader the {@link XMLStreamReader} currently positioned at
   * an {@link XMLStreamConstants} (START_ELEMENT, NOTATION_DECLARATION,
   * ATTRIBUTE, or NAMESPACE).
   * @return the character data of the current element
   * @throws XMLStreamException
   */
  public static String readElementText(XMLStreamReader xmlStreamReader)
    throws XMLStreamException {

    // A single characters event is returned without building a string. The builder is created only
    // when a second event arrives.
    String singleCharactersEventText = null;
    StringBuilder strBuilder = null;

    int amountOfUnclosedStartElements = 0;
    // analogous to skipElementContent
    while (amountOfUnclosedStartElements >= 0) {
      xmlStreamReader.next();
  
      if (xmlStreamReader.isStartElement()) {
        amountOfUnclosedStartElements++;
      } 
      else if (xmlStreamReader.isEndElement()) {
        amountOfUnclosedStartElements--;
      } 
      else if (xmlStreamReader.isCharacters()) {
        // The builder check must come first. Once the builder exists, singleCharactersEventText is
        // null again, so checking it first would let the next chunk replace the collected text.
        if (strBuilder != null) {
          strBuilder.append(xmlStreamReader.getText());
          continue;
        }
        
        if (singleCharactersEventText == null) {
          singleCharactersEventText = xmlStreamReader.getText();
          continue;
        }
        
        strBuilder = new StringBuilder(singleCharactersEventText);
        singleCharactersEventText = null;
        
        strBuilder.append(xmlStreamReader.getText());
      }
      
    }
    
    if (singleCharactersEventText != null) {
      return singleCharactersEventText;
    }
    
    if (strBuilder != null) {
      return strBuilder.toString();
    }
    
    return "";
  }
  
  /**
   * Combines {@link #readElementText(XMLStreamReader)} for all subelements 
   * @param xmlStreamReader the {@link XMLStreamReader} currently positioned at
   * an {@link XMLStreamConstants} (START_ELEMENT, NOTATION_DECLARATION,
   * ATTRIBUTE, or NAMESPACE).
   * @return a Map containing sub element local name to sub element text mappings
   */
  public static Map<String, String> readSubElementsText(XMLStreamReader xmlStreamReader)
    throws XMLStreamException {

    Map<String, String> output = new HashMap<String, String>();
    // Each child's readElementText consumes that child's end tag, so the first END_ELEMENT seen
    // here is the parent's. A repeated local name keeps the last text, and text between children
    // is dropped.
    while (xmlStreamReader.hasNext()) {
      xmlStreamReader.next();
      if (xmlStreamReader.isStartElement()) {
        output.put(xmlStreamReader.getLocalName(), readElementText(xmlStreamReader));
      }
      else if (xmlStreamReader.isEndElement()) {
        break;
      }
    }

    return output;
  }

  /**
   * Reads the current element of the {@link XMLStreamReader}, which is
   * positioned at a {@link XMLStreamConstants#START_ELEMENT}, into a {@link Document}
   * 
   * @param xmlStreamReader {@link XMLStreamReader} which is positioned at START_ELEMENT 
   * @return {@link Document} reading from the element, will be a document but the further
   * parsing supposed to go on in the <code>xmlStreamReader</code>
   * @throws XMLStreamException
   */
  public static Document readAsW3CDomElement(XMLStreamReader xmlStreamReader) 
      throws XMLStreamException {

    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    documentBuilderFactory.setNamespaceAware(true);

    try {

      // the bridge reads only the current element from the reader
      StaxBridge staxBridge = new StaxBridge();
      // The outer reader ends on the element's END_ELEMENT, so parsing can go on from there.
      staxBridge.setXMLStreamReader(new OnlyCurrentElementXMLStreamReader(xmlStreamReader));

      Source source = new PullSource(staxBridge);
      DOMResult result = new DOMResult();

      Transformer transformer = saxonTransformerFactory.newTransformer();

      transformer.transform(source, result);

      return (Document) result.getNode();

    } catch (Exception e) {
      Tracer.debug("readAsW3CDomElement", e);
      // Every failure becomes an XMLStreamException carrying only the message, which may be null.
      // The cause is only traced.
      throw new XMLStreamException(e.getMessage());
    }
  }

  public static XMLStreamReader createXMLStreamReaderFromDom(Document document) throws XMLStreamException {
    try {
      return new IBISXMLStreamReader(XmlW3CUtil.convertToInputStream(document));
    } catch (TransformerException e) {
      Tracer.error("createXMLStreamReaderFromDom", e);
      throw new XMLStreamException("error reading from document", e);
    }
  }

  public static XMLStreamReader2 wrapAsXMLStreamReader2IfNecessary(XMLStreamReader sr) {
    // Returns sr itself when it already is an XMLStreamReader2, otherwise an adapter around it.
    return Stax2ReaderAdapter.wrapIfNecessary(sr);
  }

  /**
   * Just reader.close() but no Exception is thrown if some problem occurs. 
   * @param xmlStreamReader
   */
  public static void closeReaderQuietly(XMLStreamReader xmlStreamReader) {
    if (xmlStreamReader != null) {
      try {
        xmlStreamReader.close();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Just writer.close() but no Exception is thrown if some problem occurs.
   * @param xmlStreamWriter
   */
  public static void closeWriterQuietly(XMLStreamWriter xmlStreamWriter) {
    if (xmlStreamWriter != null) {
      try {
        xmlStreamWriter.close();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  public static void closeReaderThrowingIOEx(XMLStreamReader xmlStreamReader) throws IOException {
    if (xmlStreamReader != null) {
      try {
        xmlStreamReader.close();
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }
  
  public static void closeWriterThrowingIOEx(XMLStreamWriter xmlStreamWriter) throws IOException {
    if (xmlStreamWriter != null) {
      try {
        xmlStreamWriter.close();
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Presents the element the wrapped reader is on as a standalone document: a faked
   * START_DOCUMENT, that START_ELEMENT, its content, its END_ELEMENT, then a synthetic
   * END_DOCUMENT. The wrapped reader is never moved past the element's end tag.
   */
  private static class OnlyCurrentElementXMLStreamReader extends StreamReaderDelegate {
    
    /**
     * Counts open elements nested below the top one, so the top element's own END_ELEMENT arrives
     * at depth 0.
     */
    private int currentDepth = 0;
    private boolean endElementReached = false;
    private boolean pseudoEndDocumentReached = false;
    /**
     * True only until the first next(). If the reader was not on a start element, no
     * START_DOCUMENT is faked.
     */
    private boolean reportCurrentPositionToBeStartDocument;

    public OnlyCurrentElementXMLStreamReader(XMLStreamReader xmlStreamReader) {
      super(xmlStreamReader);
      reportCurrentPositionToBeStartDocument = xmlStreamReader.isStartElement();
    }

    @Override
    public boolean isStartElement() {
      if (reportCurrentPositionToBeStartDocument) {
        return false;
      }
      return super.isStartElement();
    }

    @Override
    public int getEventType() {
      if (reportCurrentPositionToBeStartDocument) {
        return XMLStreamConstants.START_DOCUMENT;
      }
      if (pseudoEndDocumentReached) {
        return XMLStreamConstants.END_DOCUMENT;
      }
      return super.getEventType();
    }
  
    @Override
    public boolean hasNext() throws XMLStreamException {
      if (reportCurrentPositionToBeStartDocument) {
        return true;
      }
      if (pseudoEndDocumentReached) {
        return false;
      }
      return super.hasNext();
    }
  
    @Override
    public int next() throws XMLStreamException {
      if (reportCurrentPositionToBeStartDocument) {
        reportCurrentPositionToBeStartDocument = false;
        // The delegate already sits on this start element, so it is not advanced. currentDepth
        // stays 0 because this is the top element.
        return XMLStreamConstants.START_ELEMENT;
      }
      
      // After the top element's end tag, END_DOCUMENT is reported without advancing the delegate,
      // so the outer parse continues right after the element.
      if (endElementReached) {
        pseudoEndDocumentReached = true;
        return XMLStreamConstants.END_DOCUMENT;
      }
      
      if (pseudoEndDocumentReached) {
        throw new NoSuchElementException();
      }
  
      int result = super.next();
      switch (result) {
      case XMLStreamConstants.START_ELEMENT:
        ++currentDepth;
        break;
  
      case XMLStreamConstants.END_ELEMENT:
        if (currentDepth == 0) {
          endElementReached = true;
        } else {
          --currentDepth;
        }
        break;
  
      default:
        break;
      }
  
      return result;
    }
    
    @Override
    public void close() throws XMLStreamException {
      // Drains to the element's end but never closes the delegate, because the caller keeps
      // reading from it.
      if (!endElementReached) {
        while (hasNext()) {
          next();
        }
      }
    }
  }

}
