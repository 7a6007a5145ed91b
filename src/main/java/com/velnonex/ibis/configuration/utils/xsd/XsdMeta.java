package com.velnonex.ibis.configuration.utils.xsd;

import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * meta data for all the created {@link XsdDocument}s at runtime
 *
 */
public class XsdMeta implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private XsdDocument _root;
	/**
	 * Keyed by target namespace URI. Each list keeps insertion order and may hold several
	 * documents for the same namespace. The constructor never stores the root here.
	 */
	private Map<String, List<XsdDocument>> _additionalSchemas = new ConcurrentHashMap<String, List<XsdDocument>>();
	/**
	 * Holds "location|namespace" strings built by getUsedSchemasSetKey, not documents.
	 */
	private Set<String> _usedSchemas = new HashSet<String>();
	
	private boolean _isXsiTypeGeneration;
	
	/**
	 * @param root Document which has been loaded with help of the factory
	 */
	public XsdMeta(XsdDocument root) {
		// root is dereferenced before it is stored, so a null root throws NullPointerException
		// here.
		XsdHelper.log("XsdMeta created for root: " + root.getTargetNamespaceURI());
		_root = root;
	}
	 
	public XsdDocument getRoot() {
		return _root;
	}
	
	public void setXsiTypeGeneration(boolean value) {
		_isXsiTypeGeneration = value;
	}
	
	public boolean isXsiTypeGeneration() {
		return _isXsiTypeGeneration;
	}
	
	/**
	 * @return all the created {@link XsdDocument},
	 *         key is the targetNamespaceURI of the contained XsdDocuments
	 */
	public Map<String, List<XsdDocument>> getSchemas() {
		// Returns the live map, not a copy, so changes made by callers affect this meta data.
		return _additionalSchemas;
	}

	/**
	 * adds the given xsd-document to the documents of the given namespace
	 */
	public void addSchema(String namespaceURI, XsdDocument document) {
		// The list for a namespace is created on its first add. Nothing checks for duplicates, so
		// adding a document twice lists it twice.
		List<XsdDocument> documentsForGivenNamespace = _additionalSchemas.get(namespaceURI);
		if (documentsForGivenNamespace == null) {
			documentsForGivenNamespace = new ArrayList<XsdDocument>();
			_additionalSchemas.put(namespaceURI, documentsForGivenNamespace);
		}
		documentsForGivenNamespace.add(document);
		document.getMetaData();
	}
	
	/**
	 * @return true if and only if the document has already been added
	 */
	public boolean containsSchema(XsdDocument document) {
		// Only the list under the document's own target namespace is searched. A document stored
		// under another key is not found.
		List<XsdDocument> documentsForGivenNamespace = _additionalSchemas.get(document.getTargetNamespaceURI());
		if (documentsForGivenNamespace != null) {
			return documentsForGivenNamespace.contains(document);
		}
		return false;
	}
	
	/**
	 * @param namespaceURI
	 * @return all the schemas which has been included/imported/redefined by a
	 *         document with the given targetNamespaceURI<br/>
	 * <br/>
	 *         Predefined namespace schemas will be create on demand<br/>
	 * <br/>
	 *         based on XsdDocument.getTargetNamespaceURI()
	 */
	public List<XsdDocument> getSchema(String namespaceURI) {
		// An internal schema is created only the first time its namespace is requested. Later
		// calls return the stored list.
		if (XsdHelper.isInternalSchemaURI(namespaceURI) &&
				!_additionalSchemas.containsKey(namespaceURI)) {
			addSchema(namespaceURI, XsdHelper.createInternalDocument(namespaceURI));
		}
		List<XsdDocument> schemaList = _additionalSchemas.get(namespaceURI);
		if (schemaList == null) {
			// An unknown namespace gives an immutable empty list, never null. A known one gives
			// the live stored list.
			return Collections.emptyList();
		}
		return schemaList;
	}
	
	/**
	 * Call me in case you inject a schema which refers to targetNamespace
	 * @param locationURI
	 * @param namespaceURI
	 */
	public void addUsedSchemaLocation(String locationURI, String namespaceURI) {
		_usedSchemas.add(getUsedSchemasSetKey(locationURI, namespaceURI));
	}
	
	/**
	 * @param locationURI
	 * @param namespaceURI
	 * @return true if any included/imported/redefined schema locationhint imports
	 * the given targetNamespace of the given schema
	 */
	public boolean isUsedSchemaLocation(String locationURI, String namespaceURI) {
		return _usedSchemas.contains(getUsedSchemasSetKey(locationURI, namespaceURI));
	}
	
	private String getUsedSchemasSetKey(String locationURI, String namespaceURI) {
		// Example: ("a.xsd", "urn:x") gives "a.xsd|urn:x". A null part becomes the text "null", so
		// (null, "urn:x") gives "null|urn:x".
		return locationURI + "|" + namespaceURI;
	}
	
	/**
	 * @param locationURI
	 * @param namespaceURI
	 * @return the XsdDocument loaded from the given location with the given
	 *         targetNamespace, or null
	 */
	public XsdDocument getSchemaByLocation(String locationURI, String namespaceURI) {
		// A null namespace is matched as the empty string. Documents without a URI are skipped.
		// The first match in map iteration order is returned.
		String namespaceURIToUse = namespaceURI != null ? namespaceURI : "";
		for (List<XsdDocument> xsdDocList : _additionalSchemas.values()) {
			for (XsdDocument xsdDocument : xsdDocList) {
				if (xsdDocument.getURI() != null &&
						xsdDocument.getURI().toString().equals(locationURI) &&
						namespaceURIToUse.equals(xsdDocument.getTargetNamespaceURI())) {
					return xsdDocument;
				}
			}
		}
		return null;
	}
	
	/**
	 * clears all the created XsdDocuments, except the root document
	 */
	public void clear() {
		// The root and the xsi type flag are kept.
		_additionalSchemas.clear();
		_usedSchemas.clear();
	}

	/** 
	 * @return the target namespace URIs of the root and all the created
	 *         documents, keyed by their target namespace prefix
	 */
	public HashMap<String, String> getTargetNamespaces() {
		// Keyed by prefix. A later document with the same prefix overwrites an earlier entry,
		// including the root's.
		HashMap<String, String> _namespaces = new HashMap<String, String>();
		_namespaces.put(_root.getTargetNamespacePrefix(), _root.getTargetNamespaceURI());
		for (List<XsdDocument> lists : _additionalSchemas.values()) {
			for (XsdDocument schema : lists) {
				_namespaces.put(schema.getTargetNamespacePrefix(), schema.getTargetNamespaceURI());
			}
		}
		return _namespaces;
	}
}
