/*
 * Holds a node name split into prefix and local part together with a namespace URI, and serves as
 * a map key for XSD nodes. Equality and hash use only the URI and the local name, so two names
 * that differ only in prefix count as the same key. The display string is rebuilt whenever the
 * prefix changes, and the javax.xml.namespace.QName form is built lazily and dropped on each
 * prefix change.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * The class to hold the unified QNames of XSD nodes.
 * It's is used mainly as ID for maps with xsd nodes,
 * where schema uri combined with the node name and prefix
 * allows to get unique id.
 */
public class XsdQName implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String _localName;
	private String _prefix;
	private String _qNameString;
	private final String _uri;
	private QName _qName; // not initialized until getQName() will be called

	
	public XsdQName(String prefix, String localName, String uri) {
		_prefix = prefix;
		_localName = localName;
		_uri = uri;
		// setFullQName calls isEmpty on the prefix, so a null prefix fails here.
		setFullQName();
	}
	//------------------------------------------------------
	
	public XsdQName(String prefix, String localName, XsdDocument schema) {
		_prefix = prefix;
		_localName = localName;
		setFullQName();
		// A null schema gives an empty URI rather than null, which keeps equals and hashCode from
		// dereferencing null.
		_uri = schema != null ? schema.getTargetNamespaceURI() : "";
	}
	//------------------------------------------------------
	
	public XsdQName(String qName, XsdDocument schema) {
		qName = (qName != null) ? qName : "";
		_qNameString = qName;
		// Splits at the first colon only: "xs:string" gives prefix "xs" and local name "string",
		// while "a:b:c" gives prefix "a" and local name "b:c"; with no colon the prefix is empty.
		int i = qName.indexOf(":");
		if (i >= 0) {
			_localName = qName.substring(i + 1);
			_prefix = qName.substring(0, i);
		} else {
			_localName = qName;
			_prefix = "";
		}
		_uri = schema != null ? schema.getTargetNamespaceURI() : "";
	}
	//------------------------------------------------------	
	
	private void setFullQName() {
		if (!_prefix.isEmpty()) {
			_qNameString = _prefix + ":" + _localName;
		} else {
			_qNameString = _localName;
		}
	}
	//------------------------------------------------------
	
	public String getPrefix() {
		return _prefix;
	}
	//------------------------------------------------------
	
	public void setPrefix(String prefix) {
		_prefix = prefix;
		setFullQName();
		// Clears the cached QName so the next getQName call picks up the new prefix.
		_qName = null;
	}
	//------------------------------------------------------

	public String getLocalName() {
		return _localName;
	}
	//------------------------------------------------------
	
	public String getURI() {
		return _uri;
	}
	//------------------------------------------------------
	
	public boolean isQualified() {
		return !_prefix.isEmpty();
	}
	//------------------------------------------------------
	
	public String toString() {
		return _qNameString;
	}
	//------------------------------------------------------
	
	/**
	 * @return the currently stored XsdQName converted to the QName object
	 */
	public QName getQName() {
		if (_qName == null) {
			if (!_prefix.isEmpty()) {
				_qName = new QName(_uri, _localName, _prefix);
			} else {
				_qName = new QName(_uri, _localName);
			}
		}
		return _qName;
	}
	//------------------------------------------------------
	
	public final boolean equals(Object objectToTest) {
		if (!(objectToTest instanceof XsdQName)) {
			return false;
		}
		XsdQName qName = (XsdQName) objectToTest;
		// When either side has no local name, equality falls back to object identity.
		if (_localName == null || qName._localName == null) {
			return super.equals(objectToTest);
		}
		return _uri.equals(qName._uri) && _localName.equals(qName._localName);
	}
	//------------------------------------------------------
	
	public final int hashCode() {
		return _uri.hashCode() ^ _localName.hashCode();
	}	
	//------------------------------------------------------		

}
