/*
 * Holds a set of WorkflowSchema entries kept unique by location, plus one WorkflowSchemaLocator
 * created for this collection and handed to each schema. add rejects null and any schema whose
 * location equals an existing entry's, found by a linear scan. copy builds a new collection and
 * copies each schema against the new collection's locator, so the copy never points at the
 * original's locator. The other methods expose the set as iterators, lists, a sorted array,
 * namespace and location sets, or a "Schemas" element in dom4j or W3C form.
 */
package com.velnonex.ibis.utils.workflow.schema;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WorkflowSchemasImpl implements WorkflowSchemas {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowSchemasImpl.class);

	private final WorkflowSchemaLocator xsdLocator;

	/**
	 * A HashSet, so iteration order is unspecified; getSortedSchemasArray gives a stable order.
	 */
	private final Set<WorkflowSchema> schemaDocuments = new HashSet<WorkflowSchema>();

	public WorkflowSchemasImpl() {
		// The locator is given this collection and is kept for its whole life; setTagName
		// configures it.
		this.xsdLocator = new WorkflowSchemaLocator(this);
	}

	@Override
	public boolean add(WorkflowSchema schemaDoc) {
		if (schemaDoc == null) {
			return false;
		}

		for (WorkflowSchema alreadyExistingDoc : this.schemaDocuments) {
			// The new schema's location must not be null, or equals throws. A matching location
			// rejects the schema even when its namespace or content differ.
			if (schemaDoc.getLocation().equals(alreadyExistingDoc.getLocation())) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("add(): schemaDocument with location " + schemaDoc.getLocation() + " already exists");
				}
				return false;
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("adding schemaDocument " + schemaDoc);
		}

		// The set can still return false if an equal object is already present.
		return this.schemaDocuments.add(schemaDoc);
	}

	@Override
	public void addAll(List<WorkflowSchema> schemaDocs) {
		// Return values are ignored, so duplicates and nulls are skipped silently.
		for (WorkflowSchema schemaDoc : schemaDocs) {
			this.add(schemaDoc);
		}
	}

	/**
	 * Adds the schema without checking for an existing one with the same
	 * location.
	 */
	private boolean addWithNoDeepCheck(WorkflowSchema schemaDoc) {
		if (schemaDoc == null) {
			return false;
		}
		return this.schemaDocuments.add(schemaDoc);
	}

	@Override
	public void remove(WorkflowSchema schemaDoc) {
		this.schemaDocuments.remove(schemaDoc);
	}

	@Override
	public void clear() {
		this.schemaDocuments.clear();
	}

	@Override
	public WorkflowSchemas copy() {

		WorkflowSchemasImpl copy = new WorkflowSchemasImpl();

		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			// The location check is skipped because source locations are already unique; each
			// schema is copied against the new locator.
			copy.addWithNoDeepCheck(wfSchemaDoc.copy(copy.getXsdLocator()));
		}

		return copy;
	}

	@Override
	public Iterator<WorkflowSchema> getSchemasIterator() {
		return this.schemaDocuments.iterator();
	}

	@Override
	public WorkflowSchema[] getSortedSchemasArray() {

		WorkflowSchema[] schemasArray = this.schemaDocuments.toArray(new WorkflowSchema[this.schemaDocuments.size()]);

		// Sorted case-insensitively by name into a fresh array, so callers may change it freely.
		Arrays.sort(schemasArray, WorkflowSchema.NAME_CASE_INSENSITIVE_ORDER);

		return schemasArray;
	}

	@Override
	public List<WorkflowSchema> getSchemas() {
		// A new list; changing it does not affect the set.
		return new ArrayList<WorkflowSchema>(this.schemaDocuments);
	}

	@Override
	public boolean isEmpty() {
		return this.schemaDocuments.isEmpty();
	}

	public int getSize() {
		return this.schemaDocuments.size();
	}

	@Override
	public WorkflowSchemaLocator getXsdLocator() {
		return xsdLocator;
	}

	@Override
	public Element asDom4JElement() {
		Element schemasElement = DocumentHelper.createElement("Schemas");

		Element schemaElement = null;

		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			schemaElement = wfSchemaDoc.asDom4JElement();
			// Schemas that have no element form are left out.
			if (schemaElement != null) {
				schemasElement.add(schemaElement);
			}
		}

		return schemasElement;
	}

	@Override
	public org.w3c.dom.Element asW3cDomElement(Document document) {

		org.w3c.dom.Element schemasElement = document.createElement("Schemas");

		Node schemaElement = null;

		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			schemaElement = wfSchemaDoc.asW3cDomElement(document);
			if (schemaElement != null) {
				schemasElement.appendChild(schemaElement);
			}
		}

		return schemasElement;
	}

	@Override
	public Set<String> getUsedTargetNamespaceURIs() {

		if (this.schemaDocuments.isEmpty()) {
			// An empty collection gives an immutable empty set; otherwise a new mutable set is
			// built, where equal namespaces collapse to one and a null namespace can appear.
			return Collections.emptySet();
		}

		Set<String> usedTargetNamespaceURIs = new HashSet<String>();

		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			usedTargetNamespaceURIs.add(wfSchemaDoc.getNamespace());
		}

		return usedTargetNamespaceURIs;
	}

	@Override
	public Set<String> getSchemaLocations() {

		if (this.schemaDocuments.isEmpty()) {
			return Collections.emptySet();
		}

		Set<String> schemaNames = new HashSet<String>();

		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			schemaNames.add(wfSchemaDoc.getLocation());
		}

		return schemaNames;
	}

	@Override
	public void setTagName(String tagName) {
		// The tag name is stored only in the shared locator.
		this.xsdLocator.setTagName(tagName);
	}

	@Override
	public void unloadReferencedSchemas() {
		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			wfSchemaDoc.unloadReferencedSchema();
		}
	}

	/**
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<WorkflowSchema> iterator() {
		// The live set iterator, so removing through it changes the collection.
		return this.schemaDocuments.iterator();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();

		// Prints "schemas:" followed by each schema's toString on its own line.
		output.append("schemas:\n");
		for (WorkflowSchema wfSchemaDoc : this.schemaDocuments) {
			output.append(wfSchemaDoc).append("\n");
		}

		return output.toString();
	}

}
