package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * This strategy is used to append a simple type element to an {@link xsd:element} element. 
 * <p>
 * The simple type is looked up by the value of the <i>type</i> attribute of the EDI rule element.
 * 
 */
public abstract class AppendRussianDollSimpleTypeStrategy implements AppendNodeStrategy {
	
	/*
	 * The EDI rule element.
	 */
	private final Element ruleElement;
	
	/**
	 * Creates an instance of {@link AppendRussianDollSimpleTypeStrategy} for an EDI rule element.
	 * 
	 * @param ruleElement An EDI rule element {@link Element}.
	 */
	public AppendRussianDollSimpleTypeStrategy(Element ruleElement) {
		this.ruleElement = ruleElement;
	}
	
	
	/**
	 * Appends the simple type element matching the type of the currently handled EDI element.
	 * 
	 * @param parentElement The {@link xsd:element} parent element.
	 * @throws VelnonexException Occurs when the type attribute contains an unknown format/type.
	 */
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		String type = getRuleElementType();
		SimpleType simpleType = getSimpleType(type);
		if (simpleType != null) return simpleType.appendSimpleType(parentElement);
		else throw new VelnonexException("Unknown type [" + type + "]!");
	}
	
	/**
	 * Returns the specified simpleType or {@code null} if the type could not be found.
	 * 
	 * @return The simpleType.
	 */
	abstract protected SimpleType getSimpleType(String typeName);
	
	/*
	 * Retrieves the type of the rule element, or an empty string if it is not set.
	 */ 
	private String getRuleElementType() {
		return this.ruleElement.attributeValue("type", "");
	}
}
