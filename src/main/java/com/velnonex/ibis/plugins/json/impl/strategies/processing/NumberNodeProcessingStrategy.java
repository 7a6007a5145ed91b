/*
 * Maps a JSON number to a named NumberType leaf whose value is kept as text, attaching it to the
 * parent element when present.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.NumberType;

import java.util.ArrayList;
import java.util.List;

public class NumberNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public NumberNodeProcessingStrategy(XmlDocTransformation xmlDoc) {
		super(xmlDoc);
	}

	/**
	 * asText keeps the number in Jackson's textual form instead of converting it to a Java numeric
	 * type, so wide integers are not narrowed.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		NumberType numberType = xmlDoc.getObjectFactory().createNumberType();

		numberType.setName(key);
		numberType.setValue(node.asText());

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(NumberType.class, parentXml.getClass()).attachNodeToParent(numberType, parentXml);
		}

		return numberType;
	}

	/**
	 * A fresh empty list, since numbers are leaves.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		return new ArrayList<>();
	}
}
