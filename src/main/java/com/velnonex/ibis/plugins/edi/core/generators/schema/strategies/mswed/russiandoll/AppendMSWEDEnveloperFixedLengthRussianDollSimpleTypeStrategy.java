/*
 * Supplies the SimpleType builders for MSWED envelope parts in the Russian-doll schema style by
 * overriding getSimpleType of AppendRussianDollSimpleTypeStrategy. Lookups go through a map filled
 * on first use and reused afterwards. Each builder is tied to the rule element given to the
 * constructor.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.mswed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.AlphanumericalFixedFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.BinarySimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.DecimalSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.NumericalFixedFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.QualifierListSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollSimpleTypeStrategy;

import java.util.HashMap;

import org.dom4j.Element;

public class AppendMSWEDEnveloperFixedLengthRussianDollSimpleTypeStrategy extends AppendRussianDollSimpleTypeStrategy {

  private final Element ruleElement;
  private HashMap<String, SimpleType> simpleTypes;

  public AppendMSWEDEnveloperFixedLengthRussianDollSimpleTypeStrategy(Element ruleElement) {
    super(ruleElement);
    this.ruleElement = ruleElement;
  }

  @Override
  protected SimpleType getSimpleType(String type) {
    // Unknown or null codes return null, and "RX" is one of them, because this map has no
    // regular-expression entry, unlike the HWFPE variant.
    return getSimpleTypes().get(type);
  }

  private HashMap<String, SimpleType> getSimpleTypes() {
    if (simpleTypes == null) {
      simpleTypes = new HashMap<String, SimpleType>();
      // AN and N use the fixed-format builders here, unlike
      // AppendMSWEDRussianDollSimpleTypeStrategy, which registers the variable-format ones under
      // the same codes.
      simpleTypes.put("AN", new AlphanumericalFixedFormatSimpleType(ruleElement));
      simpleTypes.put("N", new NumericalFixedFormatSimpleType(ruleElement));
      simpleTypes.put("QL", new QualifierListSimpleType(ruleElement));
      simpleTypes.put("D", new DecimalSimpleType(ruleElement));
      simpleTypes.put("B", new BinarySimpleType(ruleElement));
    }

    return simpleTypes;
  }

}
