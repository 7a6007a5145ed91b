/*
 * Chooses the simple type for a HandWEDi rule element in a Russian Doll schema by looking up its
 * data type code in a lazily built map. getSimpleType overrides the superclass lookup with this
 * map, and an unknown code such as "X" returns null because the map has no such key.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.AlphanumericalVariableFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.BinarySimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.DecimalSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.NumericalVariableFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollSimpleTypeStrategy;

import java.util.HashMap;

import org.dom4j.Element;

/**
 * This class generates a HandWEDi specific simpleType element for the Russian 
 * Doll schema generator.
 */
public class AppendHWEDRussianDollSimpleTypeStrategy  extends AppendRussianDollSimpleTypeStrategy {

	/**
	 * Kept here because the map entries are built from the rule element later, on the first
	 * lookup.
	 */
	private final Element ruleElement;

	private HashMap<String, SimpleType> simpleTypes;

	public AppendHWEDRussianDollSimpleTypeStrategy(Element ruleElement) {
		super(ruleElement);
		
		this.ruleElement=ruleElement;
	}

	@Override
	protected SimpleType getSimpleType(String type) {
		return getSimpleTypes().get(type);
	}

	/**
	 * Lazily builds the mapping of data type codes to simple types.
	 */
	private HashMap<String, SimpleType> getSimpleTypes() {
		// Built once on the first lookup; later calls reuse the same map and the same SimpleType
		// instances.
		if (simpleTypes == null) {
			simpleTypes = new HashMap<>();
			simpleTypes.put("AN", new AlphanumericalVariableFormatSimpleType(ruleElement));
			simpleTypes.put("N", new NumericalVariableFormatSimpleType(ruleElement));
			// Qualifier lists get a fixed xsd:string type that does not depend on the rule
			// element.
			simpleTypes.put("QL", new HWEDQualifierListSimpleType());
			simpleTypes.put("D", new DecimalSimpleType(ruleElement));
			simpleTypes.put("B", new BinarySimpleType(ruleElement));
		}
		return simpleTypes;
	}
	
	
}
