/*
 * Holds a query's language, its text content, a prefix-to-namespace map, an element type and a
 * required flag. getQueryNamespaces creates and stores an empty HashMap on first use, so callers
 * always receive a non-null map and can add entries to it. setQueryNamespaces replaces that map,
 * and passing null brings back the lazy creation on the next get. toString prints only the
 * language and content that are set and never the namespaces.
 */
package com.velnonex.ibis.configuration.utils.wsdl.extensions.el.impl;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Query;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Default implementation of the {@link Query} interface.
 */
public class QueryImpl
	implements Query {

	private static final long serialVersionUID = 1L;

	private QName elementType;

	private String queryLanguage = null;

	private String queryContent = null;

	private Map<String, String> queryNamespaces = null;

	/**
	 * A Boolean rather than a boolean, so null can mean "not set" as well as true or false.
	 */
	private Boolean required;

	@Override
	public String getQueryLanguage() {
		return this.queryLanguage;
	}

	@Override
	public void setQueryLanguage(final String queryLanguage) {
		this.queryLanguage = queryLanguage;
	}

	@Override
	public String getQueryContent() {
		return this.queryContent;
	}

	@Override
	public void setQueryContent(final String queryContent) {
		this.queryContent = queryContent;
	}

	@Override
	public Map<String, String> getQueryNamespaces() {
		if (this.queryNamespaces == null) {
			// make sure no NPE happens
			this.queryNamespaces = new HashMap<>();
		}
		// The stored map is returned, so entries a caller adds stay on this query.
		return this.queryNamespaces;
	}

	@Override
	public void setQueryNamespaces(final Map<String, String> namespaces) {
		// Keeps the given map itself; null resets to an empty map on the next get.
		this.queryNamespaces = namespaces;
	}

	@Override
	public QName getElementType() {
		return this.elementType;
	}

	@Override
	public void setElementType(final QName elementType) {
		this.elementType = elementType;
	}

	public Boolean getRequired() {
		return this.required;
	}

	public void setRequired(final Boolean required) {
		this.required = required;
	}

	@Override
	public String toString() {
		final StringBuilder strBuf = new StringBuilder();
		strBuf.append("Query (").append(this.elementType).append("):");
		// A null language or content is left out, so an empty query prints only its header.
		if (this.queryLanguage != null) {
			strBuf.append("\nqueryLanguage=").append(this.queryLanguage);
		}
		if (this.queryContent != null) {
			strBuf.append("\nqueryContent=").append(this.queryContent);
		}

		return strBuf.toString();
	}
}
