package com.velnonex.ibis.utils.xml;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import javax.xml.validation.Schema;

/**
 * Pairs a compiled Schema with the URIs it depends on. The one-argument constructor gives an empty
 * dependency set, which cannot be modified.
 */
public class CompiledSchemaHolder {

	private final Schema schema;
	private final Set<URI> referencedSchemaURIs;
	
	public CompiledSchemaHolder(Schema schema) {
		this.schema = schema;
		this.referencedSchemaURIs = Collections.emptySet();
	}
	
	public CompiledSchemaHolder(Schema schema, Set<URI> referencedSchemaURIs) {
		this.schema = schema;
		// The caller's set is stored as given rather than copied, so later changes to it show
		// through getReferencedSchemaURIs.
		this.referencedSchemaURIs = referencedSchemaURIs;
	}

	/**
	 * @return the compiled XSD Schema object
	 */
	public Schema getSchema() {
		return schema;
	}
	
	/**
	 * @return a Set of URIs, which can be considered as dependencies
	 * for the given Schema instance
	 */
	public Set<URI> getReferencedSchemaURIs() {
		return referencedSchemaURIs;
	}
	
}
