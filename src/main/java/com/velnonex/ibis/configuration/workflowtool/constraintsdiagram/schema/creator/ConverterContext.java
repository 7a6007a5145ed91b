/*
 * Holds the state shared by the converter and its mappers during one conversion. This covers the
 * XSD document being built, the prefix-to-URI map used to resolve qualified names, the connection
 * accessor, an optional external locator, and a record of which connection lines were already
 * processed from which end. The getters return the stored objects themselves, so imports or
 * namespace changes made through one holder are seen by every other. The record is keyed by the
 * line plus the end element it was handled from, so a line handled from its source end still
 * counts as unhandled from its target end.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdConnectionLineAccessor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConverterContext {

	private final XsdDocument xsdDocument;
	private final XsdConnectionLineAccessor xsdConnectionLineAccessor;
	private final ExternalSchemasLocator externalSchemasLocator;
	private final Map<String, String> namespaces;
	/**
	 * Stores line-and-end pairs; adding the same pair twice has no effect.
	 */
	private final Set<ConnectionWithDirection> handledConnectionLines = new HashSet<>();

	public ConverterContext(XsdDocument xsdDocument,
			Map<String, String> namespaces,
			XsdConnectionLineAccessor xsdConnectionLineAccessor,
			ExternalSchemasLocator externalSchemasLocator) {
		this.xsdDocument = xsdDocument;
		this.namespaces = namespaces;
		this.xsdConnectionLineAccessor = xsdConnectionLineAccessor;
		this.externalSchemasLocator = externalSchemasLocator;
	}

	public XsdDocument getXsdDocument() {
		return xsdDocument;
	}

	public XsdConnectionLineAccessor getXsdConnectionLineAccessor() {
		return xsdConnectionLineAccessor;
	}

	public ExternalSchemasLocator getExternalSchemasLocator() {
		return externalSchemasLocator;
	}

	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	/**
	 * Throws IllegalArgumentException through the key's constructor when directionSource is
	 * neither end of the line.
	 */
	public void setHandledConnection(ConnectionLine connectionLine,
			DrawElement directionSource) {
		handledConnectionLines.add(new ConnectionWithDirection(connectionLine,
				directionSource));
	}

	/**
	 * Builds a throwaway key to test membership, so it also throws when directionSource is not an
	 * end of the line.
	 */
	public boolean isHandledConnection(ConnectionLine connectionLine,
			DrawElement directionSource) {
		return handledConnectionLines.contains(new ConnectionWithDirection(
				connectionLine, directionSource));
	}

	/**
	 * A value key whose equality and hash code depend on both the line and the chosen end, which
	 * keeps HashSet lookups consistent.
	 */
	static class ConnectionWithDirection {

		private final ConnectionLine connectionLine;
		private final DrawElement directionSource;

		public ConnectionWithDirection(ConnectionLine connectionLine,
				DrawElement directionSource) {
			this.connectionLine = connectionLine;
			this.directionSource = directionSource;
			// The end check uses object identity, so directionSource must be the very same
			// instance as the line's source or target.
			if (connectionLine.getSource() != directionSource
					&& connectionLine.getTarget() != directionSource) {
				throw new IllegalArgumentException(
						"directionSource must be one of the two end DrawElements of the connection line");
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ (connectionLine == null ? 0 : connectionLine.hashCode());
			result = prime
					* result
					+ (directionSource == null ? 0 : directionSource.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ConnectionWithDirection other = (ConnectionWithDirection) obj;
			if (connectionLine == null) {
				if (other.connectionLine != null) {
					return false;
				}
			}
			else if (!connectionLine.equals(other.connectionLine)) {
				return false;
			}
			if (directionSource == null) {
				if (other.directionSource != null) {
					return false;
				}
			}
			else if (!directionSource.equals(other.directionSource)) {
				return false;
			}
			return true;
		}
	}
}
