/*
 * Resolves HWFPE data type codes to SimpleType builders for the Russian-doll schema style by
 * overriding the lookup hook of AppendRussianDollSimpleTypeStrategy. The code-to-builder map is
 * created on the first lookup and then reused. Every builder in it is built around the same rule
 * element passed to the constructor.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll;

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

public class AppendHWFPERussianDollSimpleTypeStrategy extends AppendRussianDollSimpleTypeStrategy {

  private final Element ruleElement;
  private HashMap<String, SimpleType> simpleTypes;

  public AppendHWFPERussianDollSimpleTypeStrategy(Element ruleElement) {
    super(ruleElement);
    this.ruleElement = ruleElement;
  }

  @Override
  protected SimpleType getSimpleType(String type) {
    // A code with no entry, such as "X", or a null code yields null, since HashMap.get returns
    // null for missing keys.
    return getSimpleTypes().get(type);
  }

  private HashMap<String, SimpleType> getSimpleTypes() {
    if (simpleTypes == null) {
      // Six codes are registered, including RX for the regular-expression builder; AN and N map to
      // the fixed-format alphanumeric and numeric builders.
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
