/*
 * Supplies the inherited russian-doll simple-type strategy with the SimpleType that matches a type
 * code for flat rule elements. The table from code to type is built lazily on the first lookup.
 * Each entry is built around this strategy's own rule element, so one instance serves only that
 * element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.flat.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.AlphanumericalFixedFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.BinarySimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.DecimalSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.NumericalFixedFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.QualifierListSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.RegularExpressionSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollSimpleTypeStrategy;

import java.util.HashMap;

import org.dom4j.Element;

public class AppendFlatRuleRussianDollSimpleTypeStrategy extends AppendRussianDollSimpleTypeStrategy {
	
	private final Element ruleElement;
	
	/**
	 * Stays null until the first getSimpleType call, and the lazy setup below takes no lock.
	 */
	private HashMap<String, SimpleType> simpleTypes;

	public AppendFlatRuleRussianDollSimpleTypeStrategy(Element ruleElement) {
		super(ruleElement);
		this.ruleElement = ruleElement;
	}

	@Override
	protected SimpleType getSimpleType(String type) {
		// A code outside the six keys put below, or a null code, gives null from the map.
		return getSimpleTypes().get(type);
	}
	
	private HashMap<String, SimpleType> getSimpleTypes() {
		// The table is filled once per instance, and later calls reuse the same SimpleType
		// objects.
		if (simpleTypes == null) {
			simpleTypes = new HashMap<String, SimpleType>();
			simpleTypes.put("AN", new AlphanumericalFixedFormatSimpleType(ruleElement));
			simpleTypes.put("N", new NumericalFixedFormatSimpleType(ruleElement));
			simpleTypes.put("QL", new QualifierListSimpleType(ruleElement));
			simpleTypes.put("D", new DecimalSimpleType(ruleElement));
			simpleTypes.put("B", new BinarySimpleType(ruleElement));
			simpleTypes.put("RX", new RegularExpressionSimpleType(ruleElement));
		}
		return simpleTypes;
	}

}
