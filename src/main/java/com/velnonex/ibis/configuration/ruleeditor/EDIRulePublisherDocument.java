/*
 * Pairs a rule document with its optional qualifier document and produces matching lists of
 * documents and server names for the publish worker. Position i in getDocuments corresponds to
 * position i in getFilenames, with one entry each when qualifierList is null and two otherwise.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import org.dom4j.Document;

class EDIRulePublisherDocument {
	private final Document ruleDocument;
	private final Document qualifierList;
	private final String ediRuleFileName;

	public EDIRulePublisherDocument(Document ruleDocument, Document qualifierList, String ediRuleFileName) {
		this.ruleDocument = ruleDocument;
		this.qualifierList = qualifierList;
		this.ediRuleFileName = ediRuleFileName;
	}

	public List<Document> getDocuments() {
		ImmutableList.Builder<Document> docs = ImmutableList.builder();
		// ImmutableList.Builder rejects null, so ruleDocument must be non-null.
		docs.add(ruleDocument);
		Optional.ofNullable(qualifierList).ifPresent(docs::add);
		return docs.build();
	}

	public List<String> getFilenames() {
		String prefix = "edi_rule_new@";
		ImmutableList.Builder<String> builder = ImmutableList.builder();
		builder.add(prefix + ediRuleFileName);
		Optional.ofNullable(qualifierList).ifPresent(q -> builder.add("qualifier_" + prefix + ediRuleFileName));
		return builder.build();
	}
}
