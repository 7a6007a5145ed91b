/*
 * Turns one JSON node into a typed XML-side element and hooks it under its already-built parent
 * element. Each subclass builds its own map of twelve attach strategies in the constructor, one
 * for every pairing of the six node types with an ObjectType or ArrayType parent. Subclasses
 * create the element in processNode and then look up the strategy for their own class and the
 * parent's runtime class to perform the attach. getChildNodes tells the caller which JSON children
 * still need processing.
 */
package com.velnonex.ibis.plugins.json.impl.strategies.processing;

import com.velnonex.ibis.plugins.json.impl.XmlDocTransformation;
import com.velnonex.ibis.plugins.json.impl.strategies.NodeAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.NodeProcessingStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.ArrayToArrayAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.ArrayToObjectAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.BooleanToArrayAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.BooleanToObjectAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.NullToArrayAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.NullToObjectAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.NumberToArrayAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.NumberToObjectAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.ObjectToArrayAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.ObjectToObjectAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.StringToArrayAttachStrategy;
import com.velnonex.ibis.plugins.json.impl.strategies.attaching.StringToObjectAttachStrategy;
import com.velnonex.ibis.plugins.json.types.generated.ArrayType;
import com.velnonex.ibis.plugins.json.types.generated.BooleanType;
import com.velnonex.ibis.plugins.json.types.generated.NullType;
import com.velnonex.ibis.plugins.json.types.generated.NumberType;
import com.velnonex.ibis.plugins.json.types.generated.ObjectType;
import com.velnonex.ibis.plugins.json.types.generated.StringType;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all processing strategies; it holds the shared object-factory source and the
 * attach lookup table.
 */
public abstract class AbstractNodeProcessingStrategy implements NodeProcessingStrategy {

	/**
	 * Supplies the object factory used both for creating elements in subclasses and for
	 * constructing every attach strategy.
	 */
	protected XmlDocTransformation xmlDoc;
	/**
	 * Keyed by the node class's fully qualified name concatenated with the parent class's name;
	 * filled once in the constructor and only read afterwards.
	 */
	protected Map<String, NodeAttachStrategy> attachStrategyMap;


	public AbstractNodeProcessingStrategy(XmlDocTransformation xmlDoc) {
		this.xmlDoc = xmlDoc;

		// Each instance gets its own map, so strategies are not shared between processing
		// strategies.
		attachStrategyMap = new HashMap<String, NodeAttachStrategy>();

		// keys are the node class name followed by the parent class name
		attachStrategyMap.put(StringType.class.getName() + ObjectType.class.getName(), new StringToObjectAttachStrategy(xmlDoc.getObjectFactory()));
		// For example, the key for an object nested in an object is ObjectType's full name written
		// twice, with no separator between the two names.
		attachStrategyMap.put(ObjectType.class.getName() + ObjectType.class.getName(), new ObjectToObjectAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(ArrayType.class.getName() + ObjectType.class.getName(), new ArrayToObjectAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(StringType.class.getName() + ArrayType.class.getName(), new StringToArrayAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(NumberType.class.getName() + ArrayType.class.getName(), new NumberToArrayAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(NumberType.class.getName() + ObjectType.class.getName(), new NumberToObjectAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(ObjectType.class.getName() + ArrayType.class.getName(), new ObjectToArrayAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(NullType.class.getName() + ObjectType.class.getName(), new NullToObjectAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(NullType.class.getName() + ArrayType.class.getName(), new NullToArrayAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(BooleanType.class.getName() + ObjectType.class.getName(), new BooleanToObjectAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(BooleanType.class.getName() + ArrayType.class.getName(), new BooleanToArrayAttachStrategy(xmlDoc.getObjectFactory()));
		attachStrategyMap.put(ArrayType.class.getName() + ArrayType.class.getName(), new ArrayToArrayAttachStrategy(xmlDoc.getObjectFactory()));

	}

	/**
	 * Returns null for any pair that was not registered, such as a StringType parent. Subclasses
	 * call the result without a null check, so a non-null parent must be exactly an ObjectType or
	 * ArrayType. The parent's runtime class is used, so a subclass of either type also finds no
	 * entry.
	 */
	protected NodeAttachStrategy getNodeAttachStrategyForClasses(Class nodeClass, Class parentClass) {
		return attachStrategyMap.get(nodeClass.getName() + parentClass.getName());
	}
}
