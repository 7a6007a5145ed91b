/*
 * Maps a JSON object to a named ObjectType container and reports each field as a named child for
 * further processing.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NamedJsonNode;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectNodeProcessingStrategy extends AbstractNodeProcessingStrategy {

	public ObjectNodeProcessingStrategy(XmlDocTransformation myXmlDoc) {
		super(myXmlDoc);
	}

	/**
	 * Only the container is created here; its fields are added later when the caller processes
	 * what getChildNodes returns. A null parent marks the root object.
	 */
	@Override
	public Object processNode(String key, JsonNode node, Object parentXml) {
		ObjectType objectType = xmlDoc.getObjectFactory().createObjectType();

		objectType.setName(key);

		if(parentXml != null) {
			getNodeAttachStrategyForClasses(ObjectType.class, parentXml.getClass()).attachNodeToParent(objectType, parentXml);
		}

		return objectType;
	}

	/**
	 * Each field becomes a child named by its JSON key, kept in the order the object's field
	 * iterator yields them. An object with no fields gives an empty list.
	 */
	@Override
	public List<NamedJsonNode> getChildNodes(JsonNode node) {
		List<NamedJsonNode> childList = new ArrayList<>();

		Iterator<Map.Entry<String, JsonNode>> nodeIterator = node.fields();
		while(nodeIterator.hasNext()) {
			Map.Entry<String, JsonNode> nodeEntry = nodeIterator.next();
			childList.add(new NamedJsonNode(nodeEntry.getValue(), nodeEntry.getKey()));
		}

		return childList;
	}
}
