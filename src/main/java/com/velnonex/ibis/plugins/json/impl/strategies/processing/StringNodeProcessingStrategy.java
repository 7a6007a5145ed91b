/*
 * Maps a JSON text node to a named StringType leaf and attaches it to the parent element when one
 * exists.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.StringType;

import java.util.ArrayList;
import java.util.List;

public class StringNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public StringNodeProcessingStrategy(XmlDocTransformation xmlDoc) {
		super(xmlDoc);
	}

	/**
	 * textValue returns the string only for textual nodes and null for any other kind, unlike
	 * asText in the default strategy. This strategy therefore expects a text node.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		StringType stringType = xmlDoc.getObjectFactory().createStringType();

		stringType.setName(key);
		stringType.setValue(node.textValue());

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(StringType.class, parentXml.getClass()).attachNodeToParent(stringType, parentXml);
		}

		return stringType;
	}

	/**
	 * Strings are leaves, so there is nothing further to process.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		return new ArrayList<>();
	}
}
