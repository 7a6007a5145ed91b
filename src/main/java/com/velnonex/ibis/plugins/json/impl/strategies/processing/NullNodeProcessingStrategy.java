/*
 * Maps a JSON null to a NullType element that has only a name and no value, attaching it to a
 * parent when one is given.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.NullType;

import java.util.ArrayList;
import java.util.List;

public class NullNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public NullNodeProcessingStrategy(XmlDocTransformation xmlDoc) {
		super(xmlDoc);
	}

	/**
	 * The node argument is not read, because a null carries nothing beyond its key. For an array
	 * item the key is null.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		NullType emptyElement = xmlDoc.getObjectFactory().createNullType();

		emptyElement.setName(key);

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(NullType.class, parentXml.getClass()).attachNodeToParent(emptyElement, parentXml);
		}

		return emptyElement;
	}

	/**
	 * Null values have no children, so the list is always empty.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		return new ArrayList<>();
	}
}
