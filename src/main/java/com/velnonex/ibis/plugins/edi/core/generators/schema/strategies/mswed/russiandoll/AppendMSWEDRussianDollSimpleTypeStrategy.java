/*
 * Maps MSWED data type codes to SimpleType builders for the Russian-doll schema style, replacing
 * the getSimpleType hook of AppendRussianDollSimpleTypeStrategy. The map is filled on the first
 * lookup and reused afterwards. All five builders share the rule element handed to the
 * constructor.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.mswed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.AlphanumericalVariableFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.BinarySimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.DecimalSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.NumericalVariableFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.QualifierListSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollSimpleTypeStrategy;

import java.util.HashMap;

import org.dom4j.Element;

public class AppendMSWEDRussianDollSimpleTypeStrategy extends AppendRussianDollSimpleTypeStrategy {

  private final Element ruleElement;
  private HashMap<String, SimpleType> simpleTypes;

  public AppendMSWEDRussianDollSimpleTypeStrategy(Element ruleElement) {
    super(ruleElement);
    this.ruleElement = ruleElement;
  }

  @Override
  protected SimpleType getSimpleType(String type) {
    // Codes outside AN, N, QL, D and B, and a null code, give null.
    return getSimpleTypes().get(type);
  }

  private HashMap<String, SimpleType> getSimpleTypes() {
    if (simpleTypes == null) {
      simpleTypes = new HashMap<String, SimpleType>();
      // AN and N use variable-format builders here; the enveloper fixed-length variant registers
      // fixed-format builders under the same five codes.
      simpleTypes.put("AN", new AlphanumericalVariableFormatSimpleType(ruleElement));
      simpleTypes.put("N", new NumericalVariableFormatSimpleType(ruleElement));
      simpleTypes.put("QL", new QualifierListSimpleType(ruleElement));
      simpleTypes.put("D", new DecimalSimpleType(ruleElement));
      simpleTypes.put("B", new BinarySimpleType(ruleElement));
    }

    return simpleTypes;
  }

}
