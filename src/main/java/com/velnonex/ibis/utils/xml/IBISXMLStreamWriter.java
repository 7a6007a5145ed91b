package com.velnonex.ibis.utils.xml;

import com.ctc.wstx.io.CharsetNames;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.BitSet;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.stax2.XMLStreamWriter2;

/**
 * Delegates to a Woodstox XMLStreamWriter2 built from one of three shared factories. It also skips
 * null attribute values in the two-argument overloads, can pretty-print elements with tabs, and
 * closes the caller's writer on close.
 */
public class IBISXMLStreamWriter implements XMLStreamWriter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXMLStreamWriter.class);
	
	/**
	 * Accepted values for factoryID. Any value other than 1 or 2, including invalid ones, selects
	 * the conforming factory.
	 */
	public final static int FACTORY_WITH_VALIDATION = 0;
	public final static int FACTORY_NO_VALIDATION = 1;
	public final static int FACTORY_NO_NS_SUPPORT = 2;
	private static final String INDENT_CHAR = "\t";
	private static final String LINEFEED_CHAR = "\n";
	
	/* Instances of a 'configured' factory */
	private final static WstxOutputFactory OUTPUT_FACTORY_WITH_VALIDATION = new WstxOutputFactory();
	private final static WstxOutputFactory OUTPUT_FACTORY_NO_VALIDATION = new WstxOutputFactory();
	private final static WstxOutputFactory OUTPUT_FACTORY_NO_NAMESPACE_SUPPORT = new WstxOutputFactory();

	static {
		OUTPUT_FACTORY_WITH_VALIDATION.configureForXmlConformance();
		OUTPUT_FACTORY_NO_VALIDATION.configureForSpeed();
		OUTPUT_FACTORY_NO_NAMESPACE_SUPPORT.configureForSpeed();
		// Only this third factory writes without namespace support.
		OUTPUT_FACTORY_NO_NAMESPACE_SUPPORT.getConfig().doSupportNamespaces(false);
	}
	
	
	/** the wrapped xmlWriter */
	private final XMLStreamWriter2 xmlWriter;
	
	/** Flags, that tells, if pretty printing is enabled */
	private final boolean prettyPrintEnabled;

	/** Flag, that tells for every nested level, if at least 1 child node was written */ 
	private final BitSet hasChildElement;
	
	/** current depth counter */
	private int depth = 0;
	
	/** Caller specified writer, that is closed together with this writer */
	private final Writer wrappedWriter;
	
	/**
	 * Creates a new IBISXMLStreamWriter withou pretty printing
	 * @param writer
	 * @throws XMLStreamException
	 */
	public IBISXMLStreamWriter(Writer writer) throws XMLStreamException {
		this(writer, FACTORY_WITH_VALIDATION, false);
	}
	
	/**
	 * Creates a new IBISXMLStreamWriter withou pretty printing
	 * @param writer
	 * @throws XMLStreamException
	 */
	public IBISXMLStreamWriter(Writer writer, int factoryID) throws XMLStreamException {
		this(writer, factoryID, false);
	}

	/**
	 * Creates a new IBISXMLStreamWriter with the given parameter 
	 * @param writer The writer, which will be used to writer the XML characters
	 * @param factoryID One of the constants, that specify a predefined XMLOutputFactory
	 * @param prettyPrintEnabled set to <code>true</code> if the created XML characters should be human-readable, otherwise all output will be in a single line
	 */
	public IBISXMLStreamWriter(Writer writer, int factoryID, boolean prettyPrintEnabled) throws XMLStreamException {
		
		this.prettyPrintEnabled = prettyPrintEnabled;
		// The BitSet exists only when pretty printing is on. The indent helpers must return before
		// touching it otherwise, since it is null.
		this.hasChildElement = (prettyPrintEnabled ? new BitSet() : null);
		this.wrappedWriter = writer;
		
		WstxOutputFactory factoryToUse;
		
		if (factoryID == FACTORY_NO_NS_SUPPORT)
			factoryToUse = OUTPUT_FACTORY_NO_NAMESPACE_SUPPORT;
		else
			if (factoryID == FACTORY_NO_VALIDATION) 
				factoryToUse = OUTPUT_FACTORY_NO_VALIDATION;
			else
				factoryToUse = OUTPUT_FACTORY_WITH_VALIDATION;

		String encoding = null;
		// The encoding is passed to Woodstox only when it can be read from an OutputStreamWriter,
		// otherwise it is null. CharsetNames.normalize turns the Java charset name into the form
		// Woodstox uses.
		if (writer instanceof OutputStreamWriter) {
			String enc = ((OutputStreamWriter)writer).getEncoding();
			encoding = CharsetNames.normalize(enc);
		}
		this.xmlWriter = factoryToUse.createXMLStreamWriter(writer, encoding);
	}

	/**
	 * Creates a new IBISXMLStreamWriter with the given parameter 
	 * @param writer The writer, which will be used to write the XML characters
	 * @param factoryID One of the constants, that specify a predefined XMLOutpuFactory
	 * @param prettyPrintEnabled set to <code>true</code> if the created XML characters should be human-readable, otherwise all output will be in a single line
	 */
	public IBISXMLStreamWriter(Writer writer, int factoryID, boolean prettyPrintEnabled, boolean escapeOutputCR) throws XMLStreamException {
		
		this.prettyPrintEnabled = prettyPrintEnabled;
		this.hasChildElement = (prettyPrintEnabled ? new BitSet() : null);
		this.wrappedWriter = writer;

		WstxOutputFactory factoryToUse;

		if (factoryID == FACTORY_NO_NS_SUPPORT)
			factoryToUse = OUTPUT_FACTORY_NO_NAMESPACE_SUPPORT;
		else
			if (factoryID == FACTORY_NO_VALIDATION) 
				factoryToUse = OUTPUT_FACTORY_NO_VALIDATION;
			else
				factoryToUse = OUTPUT_FACTORY_WITH_VALIDATION;

		String encoding = null;
		// The property is set on the shared static factory, not on this writer alone. Every writer
		// later created from that factory, through any constructor, gets the same setting.
		factoryToUse.setProperty("com.ctc.wstx.outputEscapeCr", escapeOutputCR);
		if (writer instanceof OutputStreamWriter) {
			String enc = ((OutputStreamWriter)writer).getEncoding();
			encoding = CharsetNames.normalize(enc);
		}
		this.xmlWriter = factoryToUse.createXMLStreamWriter(writer, encoding);		
	}
	
	public void writeRawElement(String element) throws XMLStreamException {
		// The string is written exactly as given, without escaping or indentation. It is not
		// counted in the depth tracking.
		this.xmlWriter.writeRaw(element);
	}
	
	/**
	 * A null value still writes a start and end tag, just with no text between them.
	 */
	public void writeElement(String localName, String value) throws XMLStreamException {
		this.writeStartElement(localName);
		
		if (value != null)
			this.writeCharacters(value);
		
		this.writeEndElement();
	}
		 
	/**
	 * Text is copied in chunks of 2048 chars. The reader is closed only after it has been read to
	 * the end, not when an error occurs. Any exception, IOException included, is traced at debug
	 * level and rethrown as XMLStreamException.
	 */
	public void writeCharacters(Reader reader) throws XMLStreamException {
		try {
			int numberOfReadChars = 0;
			char readChars[] = new char[2048]; // 2k
			while ((numberOfReadChars = reader.read(readChars, 0, 2048)) != -1) {
				writeCharacters(readChars, 0, numberOfReadChars);
			}
			reader.close();
		} catch (Exception t) {
			Tracer.debug(t);
			throw new XMLStreamException(t);
		}

	}
	
	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#close()
	 */
	@Override
	public void close() throws XMLStreamException {
		// XMLStreamWriter.close does not close the underlying output, so the caller's writer is
		// closed explicitly afterwards.
		this.xmlWriter.close();
		if (wrappedWriter != null) {
			try {
				wrappedWriter.close();
			} catch (IOException e) {
				throw new XMLStreamException(e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#flush()
	 */
	@Override
	public void flush() throws XMLStreamException {
		this.xmlWriter.flush();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#getNamespaceContext()
	 */
	@Override
	public NamespaceContext getNamespaceContext() {
		return this.xmlWriter.getNamespaceContext();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#getPrefix(java.lang.String)
	 */
	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return this.xmlWriter.getPrefix(uri);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return this.xmlWriter.getProperty(name);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#setDefaultNamespace(java.lang.String)
	 */
	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		this.xmlWriter.setDefaultNamespace(uri);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#setNamespaceContext(javax.xml.namespace.NamespaceContext)
	 */
	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		this.xmlWriter.setNamespaceContext(context);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#setPrefix(java.lang.String, java.lang.String)
	 */
	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		this.xmlWriter.setPrefix(prefix, uri);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		// A null value writes no attribute at all. The namespaced overloads below pass null on to
		// Woodstox unchanged.
		if (value != null)
			this.xmlWriter.writeAttribute(localName, value);
	}
	
	/**
	 * Writes an attribute with the given value to the currently open XML tag
	 * @param localName tag local name
	 * @param value The boolean value, that should be written
	 * @throws XMLStreamException
	 */
	public void writeAttribute(String localName, Boolean value) throws XMLStreamException {
		// The value is written as "true" or "false". A null value writes nothing.
		if (value != null)
			this.xmlWriter.writeAttribute(localName, String.valueOf(value));
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		this.xmlWriter.writeAttribute(namespaceURI, localName, value);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		this.xmlWriter.writeAttribute(prefix, namespaceURI, localName, value);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeCData(java.lang.String)
	 */
	@Override
	public void writeCData(String data) throws XMLStreamException {
		this.xmlWriter.writeCData(data);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeCharacters(char[], int, int)
	 */
	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		this.xmlWriter.writeCharacters(text, start, len);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeCharacters(java.lang.String)
	 */
	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		this.xmlWriter.writeCharacters(text);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeComment(java.lang.String)
	 */
	@Override
	public void writeComment(String data) throws XMLStreamException {
		this.xmlWriter.writeComment(data);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeDefaultNamespace(java.lang.String)
	 */
	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		this.xmlWriter.writeDefaultNamespace(namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeDTD(java.lang.String)
	 */
	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		this.xmlWriter.writeDTD(dtd);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String)
	 */
	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		this.indentForEmptyElementIfNeeded();
		this.xmlWriter.writeEmptyElement(localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		this.indentForEmptyElementIfNeeded();
		this.xmlWriter.writeEmptyElement(namespaceURI, localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		this.indentForEmptyElementIfNeeded();
		this.xmlWriter.writeEmptyElement(prefix, localName, namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEndDocument()
	 */
	@Override
	public void writeEndDocument() throws XMLStreamException {
		this.xmlWriter.writeEndDocument();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEndElement()
	 */
	@Override
	public void writeEndElement() throws XMLStreamException {
		this.indentForEndElementIfNeeded();
		this.xmlWriter.writeEndElement();
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeEntityRef(java.lang.String)
	 */
	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		this.xmlWriter.writeEntityRef(name);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeNamespace(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		this.xmlWriter.writeNamespace(prefix, namespaceURI);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String)
	 */
	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		this.xmlWriter.writeProcessingInstruction(target);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeProcessingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		this.xmlWriter.writeProcessingInstruction(target, data);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartDocument()
	 */
	@Override
	public void writeStartDocument() throws XMLStreamException {
		this.xmlWriter.writeStartDocument();
		// The root start element adds its own line break as well, so the declaration is followed
		// by two line breaks.
		if (this.prettyPrintEnabled)
			this.xmlWriter.writeCharacters(LINEFEED_CHAR);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		this.xmlWriter.writeStartDocument(encoding, version);
		if (this.prettyPrintEnabled)
			this.xmlWriter.writeCharacters(LINEFEED_CHAR);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartDocument(java.lang.String)
	 */
	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		this.xmlWriter.writeStartDocument(version);
		if (this.prettyPrintEnabled)
			this.xmlWriter.writeCharacters(LINEFEED_CHAR);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String)
	 */
	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		this.indentForStartElementIfNeeded();
		this.xmlWriter.writeStartElement(localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String)
	 */
	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		this.indentForStartElementIfNeeded();
		this.xmlWriter.writeStartElement(namespaceURI, localName);
	}

	/* (non-Javadoc)
	 * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		this.indentForStartElementIfNeeded();
		this.xmlWriter.writeStartElement(prefix, localName, namespaceURI);
	}

	/**
	 * Marks the parent level as having a child, clears the flag for the new level, writes a line
	 * break plus depth tabs, then increments depth. Example: the root at depth 0 gets "\n", and
	 * its child at depth 1 gets "\n\t".
	 */
	private void indentForStartElementIfNeeded() throws XMLStreamException {
		if (! this.prettyPrintEnabled)
			return;
		
		// The root has no parent level to mark.
		if (this.depth > 0)
			this.hasChildElement.set(this.depth-1, true);
		// This reset is needed because the slot may still hold true from an earlier sibling at the
		// same depth.
		this.hasChildElement.set(this.depth, false);
		
		// The whitespace is written raw, so it goes out as is and is not treated as escaped text.
		this.xmlWriter.writeRaw(LINEFEED_CHAR);
		this.xmlWriter.writeRaw(StringUtils.repeat(INDENT_CHAR, this.depth));
		
		this.depth++;
	}
	
	private void indentForEndElementIfNeeded() throws XMLStreamException {
		if (! this.prettyPrintEnabled)
			return;
		
		// Depth is decremented first because the closing element's flag sits one below the current
		// depth. More end tags than start tags would make depth -1, and BitSet.get then throws
		// IndexOutOfBoundsException.
		this.depth--;
		
		// Only elements with element children put their end tag on a new line, so text-only
		// elements stay on one line. Example: <a><b>x</b></a> becomes "\n<a>\n\t<b>x</b>\n</a>".
		if (this.hasChildElement.get(this.depth)) {
			this.xmlWriter.writeRaw(LINEFEED_CHAR);
			this.xmlWriter.writeRaw(StringUtils.repeat(INDENT_CHAR, this.depth));
		}
	}
	
	/**
	 * Works like the start case but leaves depth unchanged, because an empty element has no end
	 * tag that would decrement it again.
	 */
	private void indentForEmptyElementIfNeeded() throws XMLStreamException {
		if (! this.prettyPrintEnabled)
			return;
		
		if (this.depth > 0)
			this.hasChildElement.set(this.depth-1, true);
		
		this.xmlWriter.writeRaw(LINEFEED_CHAR);
		this.xmlWriter.writeRaw(StringUtils.repeat(INDENT_CHAR, this.depth));
	}

}
