/*
 * Maps a JSON boolean to a named BooleanType leaf with its value and attaches it to the parent
 * element if one is given.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.BooleanType;

import java.util.ArrayList;
import java.util.List;

public class BooleanNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public BooleanNodeProcessingStrategy(XmlDocTransformation xmlDoc) {
		super(xmlDoc);
	}

	/**
	 * Uses Jackson's asBoolean coercion, so a node that is not a true boolean still yields a value
	 * rather than an error.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		BooleanType booleanType = xmlDoc.getObjectFactory().createBooleanType();

		booleanType.setName(key);
		booleanType.setValue(node.asBoolean());

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(BooleanType.class, parentXml.getClass()).attachNodeToParent(booleanType, parentXml);
		}

		return booleanType;
	}

	/**
	 * A fresh empty list marks this node as a leaf, so nothing below it is processed.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		return new ArrayList<>();
	}
}
