/*
 * Serializable value object holding what a variable copy or drag carries: the definition, its
 * schema part, an XPath below the variable's root with its namespaces, and an optional property
 * value. The constructor turns a null XPath into an empty string and null namespaces into an empty
 * map. Because those fields are final, getVariableXPath and getXPathNamespaces never see null from
 * them. hasComplexContent and getSampleContent derive schema facts from the XsdBit.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class VariableDefinitionTransferableData implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private final VariableDefinition variableDefinition;
  private final XsdBit xsdBit;
  private final String xPath;
  private final Map<String, String> xPathNamespaces;
  private final IBISProperty variableValue;

  public VariableDefinitionTransferableData(VariableDefinition variableDefinition, XsdBit xsdBit) {
    this(variableDefinition, xsdBit, "", null, null);
  }
  
  public VariableDefinitionTransferableData(VariableDefinition variableDefinition, XsdBit xsdBit, IBISProperty variableValue) {
    this(variableDefinition, xsdBit, "", null, variableValue);
  }
  
  public VariableDefinitionTransferableData(VariableDefinition variableDefinition, XsdBit xsdBit, String xPath, Map<String, String> xPathNamespaces) {
    this(variableDefinition, xsdBit, xPath, xPathNamespaces, null);
  }
  
  public VariableDefinitionTransferableData(VariableDefinition variableDefinition, XsdBit xsdBit, String xPath, 
                                            Map<String, String> xPathNamespaces, IBISProperty variableValue) {
    this.variableDefinition = variableDefinition;
    this.xsdBit = xsdBit;
    this.xPath = (xPath == null ? "" : xPath);
    this.xPathNamespaces = (xPathNamespaces != null ? xPathNamespaces : new HashMap<String, String>());
    this.variableValue = variableValue;
  }
  
  public VariableDefinition getVariable() {
    return variableDefinition;
  }
  
  public XsdBit getXsdBit() {
    return xsdBit;
  }
  
  public IBISProperty getVariableValue() {
    return variableValue;
  }

  /**
   * True for a complex type, for the built-in anyType, or for any XsdElement; xsdBit must not be
   * null here.
   */
  public boolean hasComplexContent() {
    boolean hasComplexContent = false;

    if ((xsdBit.getCategory() == XsdBit.COMPLEX_TYPE) || 
        ((xsdBit.getCategory() == XsdBit.BUILDIN_TYPE) && xsdBit.getName().equals("anyType"))) {
      hasComplexContent = true;
    }
    else if (xsdBit instanceof XsdElement) {
      hasComplexContent = true;
    }
    
    return hasComplexContent;
  }

  /**
   * Drops the first path step, the root element, and prefixes the variable name. For variable
   * total, xPath /order/item/price gives $total/item/price, while an empty xPath or /order alone
   * gives $total.
   */
  public String getVariableXPath() {
    String xPathNoRoot = xPath;
    if (xPathNoRoot.length() > 0) {
      xPathNoRoot = xPathNoRoot.replaceAll("^/[^/]+", "");
    }
    return "$" + variableDefinition.getName() + xPathNoRoot;
  }
  
  public Map<String, String> getXPathNamespaces() {
    return xPathNamespaces;
  }

  public Element getSampleContent() {
    return XsdHelper.createInstance(xsdBit);
  }
}
