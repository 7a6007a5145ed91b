/*
 * Maps a JSON array to an ArrayType that carries only its name; the array's elements come back
 * from getChildNodes as unnamed children.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.ArrayType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArrayNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public ArrayNodeProcessingStrategy(XmlDocTransformation myXmlDoc) {
		super(myXmlDoc);
	}

	/**
	 * Creates an empty named ArrayType and attaches it when a parent exists; a null parent means
	 * this array is the root.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		ArrayType arrayType = xmlDoc.getObjectFactory().createArrayType();

		arrayType.setName(key);

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(ArrayType.class, parentXml.getClass()).attachNodeToParent(arrayType, parentXml);
		}

		return arrayType;
	}

	/**
	 * Each element is wrapped with a null name because array items have no key; the list keeps the
	 * array's element order.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		List<NamedJsonNode> childList = new ArrayList<>();

		Iterator<JsonNode> nodeIterator = node.elements();
		while(nodeIterator.hasNext()) {
			JsonNode jsonNode = nodeIterator.next();
			childList.add(new NamedJsonNode(jsonNode, null));
		}

		return childList;
	}
}
