/*
 * Builds a named XSD simple type for a leaf rule element by choosing one SimpleType builder from
 * the element's data type code. It uses the code lookup inherited from the Russian-doll simple
 * type strategy, but names the result "st_" plus the extracted rule name. That name matches the
 * "st_" reference that the complex type strategy writes for childless Element children. Builders
 * are created lazily, once per instance, and each is bound to this instance's rule element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.venetianblind;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.AlphanumericalVariableFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.BinarySimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.DecimalSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.NumericalVariableFormatSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollSimpleTypeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.HWEDQualifierListSimpleType;

import java.util.HashMap;

import org.dom4j.Element;

/**
 * Encapsulates the logic to create the XSD simple type as child of the
 * provided parent element. <p>Usage: Invoke <code>apply(Element xsdParent)</code>
 * to create the XSD simple type element as child of the provided parent element.</p>
 */
public class AppendHWEDVenetianBlindSimpleTypeStrategy
    extends AppendRussianDollSimpleTypeStrategy
    implements VenetianBlindStrategy {

  private static final String NAME = "name";

  private final Element ruleElement;
  private final RuleElementNameExtractor extractor;
  /**
   * Lazily filled map from data type code to builder; stays null until the first lookup.
   */
  private HashMap<String, SimpleType> simpleTypes;

  public AppendHWEDVenetianBlindSimpleTypeStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
    super(ruleElement);
    this.ruleElement = ruleElement;
    this.extractor = extractor;
  }

  @Override
  protected SimpleType getSimpleType(String type) {
    return getSimpleTypes().get(type);
  }

  /**
   * Builds all five builders on the first call and returns the same map afterwards, so each code
   * maps to one builder per strategy instance.
   */
  private HashMap<String, SimpleType> getSimpleTypes() {
    if(simpleTypes == null) {
      simpleTypes = new HashMap<>();
      simpleTypes.put("AN", getAlphaNumericalSimpleType());
      simpleTypes.put("N", getNumericalSimpleType());
      simpleTypes.put("QL", getQualifierSimpleType());
      simpleTypes.put("D", getDecimalSimpleType());
      simpleTypes.put("B", getBinarySimpleType());
    }
    return simpleTypes;
  }

  /**
   * Anonymous subclass that adds a name attribute to the generated simpleType element; without it
   * the type would stay anonymous and could not be referenced.
   */
  private BinarySimpleType getBinarySimpleType() {
    return new BinarySimpleType(ruleElement) {
      @Override
      protected Element createSimpleTypeElement() {
        Element element = super.createSimpleTypeElement();
        // Qualified with the outer class so that the enclosing strategy's "st_" name is used.
        element.addAttribute(NAME, AppendHWEDVenetianBlindSimpleTypeStrategy.this.getRuleElementName());
        return element;
      }
    };
  }

  private DecimalSimpleType getDecimalSimpleType() {
    return new DecimalSimpleType(ruleElement) {
      @Override
      protected Element createSimpleTypeElement() {
        Element element = super.createSimpleTypeElement();
        element.addAttribute(NAME, AppendHWEDVenetianBlindSimpleTypeStrategy.this.getRuleElementName());
        return element;
      }
    };
  }

  /**
   * Unlike the other codes, the qualifier list builder receives no rule element and gets no name
   * attribute added here.
   */
  private HWEDQualifierListSimpleType getQualifierSimpleType() {
    return new HWEDQualifierListSimpleType();
  }

  private NumericalVariableFormatSimpleType getNumericalSimpleType() {
    return new NumericalVariableFormatSimpleType(ruleElement) {
      @Override
      protected Element createSimpleTypeElement() {
        Element element = super.createSimpleTypeElement();
        element.addAttribute(NAME, AppendHWEDVenetianBlindSimpleTypeStrategy.this.getRuleElementName());
        return element;
      }
    };
  }

  private SimpleType getAlphaNumericalSimpleType() {
    return new AlphanumericalVariableFormatSimpleType(ruleElement) {
      @Override
      protected Element createSimpleTypeElement() {
        Element element = super.createSimpleTypeElement();
        element.addAttribute(NAME, AppendHWEDVenetianBlindSimpleTypeStrategy.this.getRuleElementName());
        return element;
      }

      @Override
      protected boolean minMaxLengthEquals(Element ruleElement) {
        return false;
      }
    };
  }

  @Override
  public String getRuleElementName() {
    return "st_" + extractor.getRuleElementName(ruleElement);
  }
}
