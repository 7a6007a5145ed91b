/*
 * Holds one piece of loaded content, either an XML document inside a NamespaceAware wrapper or a
 * plain string, and keeps the mime types and loaded flag in step with whichever setter ran last.
 * Every XML setter overload ends in setDataAsDocument(NamespaceAware), which detects the mime
 * types from the document and marks the container loaded. Location, document name and the watch
 * point handler are only stored and returned.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

import org.dom4j.Document;

public class DefaultDataContainer implements DataContainer {

  	/*                                                                       */
  	/* Members                                                               */
  	/*                                                                       */

	private MimeTypes mimeTypes = new MimeTypes();

	private URI location;

	/**
	 * Created up front so that the parse-based setters always have a wrapper to parse into.
	 */
	private NamespaceAware namespaceAware = new NamespaceAware();

	private String stringData;

	private boolean isLoaded = false;

	private String documentName;

	private IBISPropertyHandler watchPointVariables;

	/*                                                                       */
	/* Implementation - DataContainer                                        */
	/*                                                                       */

	public NamespaceAware getDataAsDocument() {
		return namespaceAware;
	}

	public String getDataAsString() {
		return stringData;
	}

	/**
	 * @return Returns the location.
	 */
	public URI getLocation() {
		return location;
	}

	public String getDocumentName(){
		return documentName;
	}

	/**
	 * @return Returns the mime types.
	 */
	public MimeTypes getMimeTypes() {
		return mimeTypes;
	}

	public boolean isLoaded() {
		return isLoaded;
	}
	
	public void setLoaded(boolean value) {
		isLoaded = value;
	}

	public void setDataAsDocument(NamespaceAware namespaceAware) {
		// If the wrapper holds no document, nothing is assigned: the field, the mime types and the
		// loaded flag keep their previous values.
		if(namespaceAware.getDocument()!=null){
			this.namespaceAware = namespaceAware;
			// Detection replaces the whole MimeTypes object, so an active type set earlier through
			// setActiveMimeType is dropped.
			this.mimeTypes = MimeTypes.detect(namespaceAware.getDocument());
			this.isLoaded = true;
		}
	}

	public void setDataAsDocument(Reader reader) throws VelnonexException {
		try {
			// Parses into the current wrapper rather than a new one. Any exception is wrapped in
			// an VelnonexException with an empty message.
			namespaceAware.parse(reader);
		}catch (Exception e) {
			throw new VelnonexException("", e);
		}
		setDataAsDocument(namespaceAware);
	}

	public void setDataAsDocument(InputStream inputStream) throws VelnonexException {
		try {
			namespaceAware.parse(inputStream);
		}catch (Exception e) {
			throw new VelnonexException("", e);
		}
		setDataAsDocument(namespaceAware);
	}

	/**
	 * The string is handed to NamespaceAware.parse as given; if parsing fails, the loaded flag and
	 * mime types stay unchanged because the exception is thrown first.
	 */
	public void setDataAsDocument(String fileName) throws VelnonexException {
		try {
			namespaceAware.parse(fileName);
		}catch (Exception e) {
			throw new VelnonexException("", e);
		}
		setDataAsDocument(namespaceAware);
	}

	public void setDataAsDocument(Document doc) {
		namespaceAware.parse(doc);
		setDataAsDocument(namespaceAware);
	}

	public void setDataAsString(String data) {
		stringData = data;
		// String data is always tagged with the shared textMimeType instance, and the stored XML
		// wrapper is left as it was.
		mimeTypes = MimeTypes.textMimeType;
		isLoaded = true;
	}

	/**
	 * @param location The location to set.
	 */
	public void setLocation(URI location) {
		this.location = location;
	}

	/**
	 * @param mimeTypes The mime types to set.
	 */
	public void setMimeTypes(MimeTypes mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	/**
	 * Changes the active type on whatever MimeTypes object the container holds right now, so the
	 * next setDataAs call discards it.
	 */
	public void setActiveMimeType(String activeMimeType){
	    getMimeTypes().setActiveMimeType(activeMimeType);
	}

	public void setDocumentName(String documentName){
		this.documentName = documentName;
	}

	/**
	 * @param watchPointVariables the watchPointVariables to set
	 */
	public void setWatchPointVariables(IBISPropertyHandler watchPointVariables) {
		this.watchPointVariables = watchPointVariables;
	}

	/**
	 * @return the watchPointVariables
	 */
	public IBISPropertyHandler getWatchPointVariables() {
		return watchPointVariables;
	}
}
