package com.velnonex.ibis.utils.xml;

import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Delegates every XMLStreamReader call to a Woodstox reader and adds getTextReader. All instances
 * are created from one shared static factory.
 */
public class IBISXMLStreamReader implements XMLStreamReader {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXMLStreamReader.class);
	
	/** wrapped xmlReader */
	private XMLStreamReader xmlReader;

	/** Factory used to create the xmlreader **/
	private static final WstxInputFactory factory = new WstxInputFactory();
	

	// conformant parsing with a 32k input buffer
	static {
		// The factory is configured once, when the class loads. Any later change to it would
		// affect every reader created afterwards.
		factory.configureForXmlConformance();
		
		// Input buffer of 32768 chars, the 32k mentioned above.
		factory.setProperty("com.ctc.wstx.inputBufferLength", new Integer(32768));
	}

	private XMLEvent nextEvent = null;

	/**
	 * @return the nextEvent
	 */
	public XMLEvent getNextEvent() {
		return nextEvent;
	}

	/**
	 * Creates new instance of a streaming reader for the given xml content in the reader
	 * 
	 * @param reader
	 * @throws XMLStreamException
	 */
	public IBISXMLStreamReader(Reader reader) throws XMLStreamException {
		xmlReader = factory.createXMLStreamReader(reader);
	}
	
	/**
	 * Creates new instance of a streaming reader for the given xml content in the inputStream
	 * 
	 * @param inputStream
	 * @throws XMLStreamException
	 */
	public IBISXMLStreamReader(InputStream inputStream) throws XMLStreamException {
		xmlReader = factory.createXMLStreamReader(inputStream);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getProperty(java.lang.String)
	 */
	public Object getProperty(String name) throws IllegalArgumentException {
		return xmlReader.getProperty(name);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#next()
	 */
	public int next() throws XMLStreamException {
		return xmlReader.next();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#require(int, java.lang.String, java.lang.String)
	 */
	public void require(int type, String namespaceURI, String localName) throws XMLStreamException {
		xmlReader.require(type, namespaceURI, localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getElementText()
	 */
	public String getElementText() throws XMLStreamException {
		return xmlReader.getElementText();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#nextTag()
	 */
	public int nextTag() throws XMLStreamException {
		return xmlReader.nextTag();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasNext()
	 */
	public boolean hasNext() throws XMLStreamException {
		return xmlReader.hasNext();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#close()
	 */
	public void close() throws XMLStreamException {
		xmlReader.close();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(java.lang.String)
	 */
	public String getNamespaceURI(String prefix) {
		return xmlReader.getNamespaceURI(prefix);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isStartElement()
	 */
	public boolean isStartElement() {
		return xmlReader.isStartElement();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isEndElement()
	 */
	public boolean isEndElement() {
		return xmlReader.isEndElement();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isCharacters()
	 */
	public boolean isCharacters() {
		return xmlReader.isCharacters();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isWhiteSpace()
	 */
	public boolean isWhiteSpace() {
		return xmlReader.isWhiteSpace();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(java.lang.String, java.lang.String)
	 */
	public String getAttributeValue(String namespaceURI, String localName) {
		return xmlReader.getAttributeValue(namespaceURI, localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeCount()
	 */
	public int getAttributeCount() {
		return xmlReader.getAttributeCount();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeName(int)
	 */
	public QName getAttributeName(int index) {
		return xmlReader.getAttributeName(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeNamespace(int)
	 */
	public String getAttributeNamespace(int index) {
		return xmlReader.getAttributeNamespace(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeLocalName(int)
	 */
	public String getAttributeLocalName(int index) {
		return xmlReader.getAttributeLocalName(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributePrefix(int)
	 */
	public String getAttributePrefix(int index) {
		return xmlReader.getAttributePrefix(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeType(int)
	 */
	public String getAttributeType(int index) {
		return xmlReader.getAttributeType(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getAttributeValue(int)
	 */
	public String getAttributeValue(int index) {
		return xmlReader.getAttributeValue(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isAttributeSpecified(int)
	 */
	public boolean isAttributeSpecified(int index) {
		return xmlReader.isAttributeSpecified(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceCount()
	 */
	public int getNamespaceCount() {
		return xmlReader.getNamespaceCount();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespacePrefix(int)
	 */
	public String getNamespacePrefix(int index) {
		return xmlReader.getNamespacePrefix(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI(int)
	 */
	public String getNamespaceURI(int index) {
		return xmlReader.getNamespaceURI(index);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceContext()
	 */
	public NamespaceContext getNamespaceContext() {
		return xmlReader.getNamespaceContext();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEventType()
	 */
	public int getEventType() {
		return xmlReader.getEventType();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getText()
	 */
	public String getText() {
		return xmlReader.getText();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters()
	 */
	public char[] getTextCharacters() {
		return xmlReader.getTextCharacters();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextCharacters(int, char[], int, int)
	 */
	public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length) throws XMLStreamException {
		return xmlReader.getTextCharacters(sourceStart, target, targetStart, length);
	}

	/**
	 * Returns a reader over the text characters of the current event.
	 * Skipping is NOT possible.
	 */
	public Reader getTextReader() {
		// Each call returns a new reader that starts at offset 0 of the current event's text.
		// Calling next() while reading changes the text it returns.
		return new TextReader(this);
	}
	/**
	 * Streams the current event's text in chunks by calling getTextCharacters with a running
	 * offset, so the whole text never has to be copied at once.
	 */
	private class TextReader extends Reader {
		
		private XMLStreamReader reader;
		/**
		 * Offset of the next char to copy within the event's text. It only grows, which is why
		 * skipping back is not possible.
		 */
		private int sourceStart;
		
		public TextReader(XMLStreamReader reader) {
			super();
			this.reader = reader;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			try {
				// Example: a 5000-char text read with len 2048 returns 2048, 2048 and 904. The
				// next call copies 0 chars and reports end of stream.
				int res = reader.getTextCharacters(sourceStart, cbuf, off , len);
				sourceStart += res;
				// getTextCharacters signals that nothing is left by copying 0 chars, while the
				// Reader contract expects -1 at end of stream. A call with len 0 also ends up
				// here.
				if (res == 0) {
					res = -1;
				}
				return res;
			} catch (XMLStreamException ex) {
				// Reader.read may only throw IOException, so the parser error is wrapped as its
				// cause.
				throw new IOException(ex);
			}
		}

		/**
		 * Closing must leave the stream reader open, because the caller normally keeps parsing
		 * after reading the text.
		 */
		@Override
		public void close() throws IOException {
			//the underlying reader is not closed
		}
		
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextStart()
	 */
	public int getTextStart() {
		return xmlReader.getTextStart();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getTextLength()
	 */
	public int getTextLength() {
		return xmlReader.getTextLength();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getEncoding()
	 */
	public String getEncoding() {
		return xmlReader.getEncoding();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasText()
	 */
	public boolean hasText() {
		return xmlReader.hasText();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocation()
	 */
	public Location getLocation() {
		return xmlReader.getLocation();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getName()
	 */
	public QName getName() {
		return xmlReader.getName();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getLocalName()
	 */
	public String getLocalName() {
		return xmlReader.getLocalName();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#hasName()
	 */
	public boolean hasName() {
		return xmlReader.hasName();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getNamespaceURI()
	 */
	public String getNamespaceURI() {
		return xmlReader.getNamespaceURI();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPrefix()
	 */
	public String getPrefix() {
		return xmlReader.getPrefix();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getVersion()
	 */
	public String getVersion() {
		return xmlReader.getVersion();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#isStandalone()
	 */
	public boolean isStandalone() {
		return xmlReader.isStandalone();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#standaloneSet()
	 */
	public boolean standaloneSet() {
		return xmlReader.standaloneSet();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getCharacterEncodingScheme()
	 */
	public String getCharacterEncodingScheme() {
		return xmlReader.getCharacterEncodingScheme();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPITarget()
	 */
	public String getPITarget() {
		return xmlReader.getPITarget();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamReader#getPIData()
	 */
	public String getPIData() {
		return xmlReader.getPIData();
	}
	
}
