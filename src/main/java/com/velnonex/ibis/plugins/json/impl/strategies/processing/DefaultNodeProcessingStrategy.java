/*
 * Fallback conversion that stores any JSON node as a named StringType, using its text form, and
 * attaches it to a given parent.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.StringType;

import java.util.ArrayList;
import java.util.List;

public class DefaultNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public DefaultNodeProcessingStrategy(XmlDocTransformation xmlDoc) {
		super(xmlDoc);
	}

	/**
	 * asText works for every node kind, which lets this strategy handle types that have no
	 * dedicated strategy; the result is then attached as a string.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		StringType stringType = xmlDoc.getObjectFactory().createStringType();

		stringType.setName(key);
		stringType.setValue(node.asText());

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(StringType.class, parentXml.getClass()).attachNodeToParent(stringType, parentXml);
		}

		return stringType;
	}

	/**
	 * Treated as a leaf, so any children the node might have are not visited.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		return new ArrayList<>();
	}
}
