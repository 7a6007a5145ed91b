/*
 * Mutable holder for the fields of a DOM Level 3 LSInput, the value a resource resolver hands to a
 * parser. Every getter returns what was set or passed to a constructor; unset fields stay null,
 * and certifiedText stays false. Under DOM Load and Save a parser tries characterStream, then
 * byteStream, then stringData, then the identifiers. So whichever of these is set first in that
 * order decides what is read.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import java.io.InputStream;
import java.io.Reader;

import org.dom4j.Document;
import org.w3c.dom.ls.LSInput;

/**
 * A plain {@link LSInput}: the holder of one resource that a schema resolver hands to the parser.
 */
public class LSInputImpl implements LSInput {

	private Reader characterStream;
	private InputStream byteStream;
	private String stringData;
	private String systemId;
	private String publicId;
	private String baseURI;
	private String encoding;
	private boolean certifiedText;

	public LSInputImpl() {
	}

	/**
	 * An input that gives the text of the document.
	 */
	public LSInputImpl(Document document) {
		// The dom4j document is turned into text once, at construction, so later edits to it are
		// not seen. No system id or base URI is set, so this input gives no base for relative
		// references.
		this.stringData = document.asXML();
	}

	/**
	 * Only the stream is held here; reading it is left to the parser that receives this input.
	 */
	public LSInputImpl(String publicId, String systemId, InputStream byteStream) {
		this.publicId = publicId;
		this.systemId = systemId;
		this.byteStream = byteStream;
	}

	@Override
	public Reader getCharacterStream() {
		return characterStream;
	}

	@Override
	public void setCharacterStream(Reader characterStream) {
		this.characterStream = characterStream;
	}

	@Override
	public InputStream getByteStream() {
		return byteStream;
	}

	@Override
	public void setByteStream(InputStream byteStream) {
		this.byteStream = byteStream;
	}

	@Override
	public String getStringData() {
		return stringData;
	}

	@Override
	public void setStringData(String stringData) {
		this.stringData = stringData;
	}

	@Override
	public String getSystemId() {
		return systemId;
	}

	@Override
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Override
	public String getPublicId() {
		return publicId;
	}

	@Override
	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	@Override
	public String getBaseURI() {
		return baseURI;
	}

	@Override
	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	@Override
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public boolean getCertifiedText() {
		return certifiedText;
	}

	@Override
	public void setCertifiedText(boolean certifiedText) {
		this.certifiedText = certifiedText;
	}
}
