package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Node;

/**
 * class that wraps information for xpath evaluation, e.g. the document, xpath expression, 
 * variable values and namespace declarations.
 * 
 */
public class XPathWrapper {

  /**
   * Null fields are filled lazily by the getters below, so a default-constructed wrapper is
   * usable.
   */
  private Node document;
  private Map<String, String> namespaces;
  private String xPathExpression;
  private IBISPropertyHandler variableValues;
  private String xPathVersion;
  
  /**
   * default constructor
   */
  public XPathWrapper() {
    // do nothing
  }

  public XPathWrapper(Node document, Map<String, String> namespaces, String xPathExpression, IBISPropertyHandler variableValues, String xPathVersion) {
    this.document = document;
    this.namespaces = namespaces;
    this.xPathExpression = xPathExpression;
    this.variableValues = variableValues;
    this.xPathVersion = xPathVersion;
  }
  
  /**
   * joins the xPath expressions of the given {@link XPathWrapper} objects using the
   * given join operator. The xPath expressions, namespaces and variables of all given
   * objects will be merged in a new resulting XPathWrapper object
   * <code>(xPath) joinOperator (xPath) joinOperator (xPath) ...</code>
   * @param xPaths the objects containing the xPath expressions to join
   * @param joinOperator the join operator to be used
   * @return the resulting (joined) XPathWrapper object
   */
  public static XPathWrapper joinXPathExpressions(List<XPathWrapper> xPaths, String joinOperator) {
    XPathWrapper joinedXPathWrapper = new XPathWrapper();
    // On a fresh wrapper this creates the empty map, so the prefixes of all joined wrappers
    // collect in the joined wrapper's own map.
    Map<String, String> xPathNamespaces = joinedXPathWrapper.getNamespaces();
    // With an empty list, the result has version "1.0" and an empty expression.
    String xPathVersion = "1.0";
    IBISPropertyHandler variableValues = new IBISPropertyHandler();
    StringBuilder xPathStringBuilder = new StringBuilder();
    for (Iterator<XPathWrapper> xPathIter = xPaths.iterator(); xPathIter.hasNext();) {
      XPathWrapper containedXPathWrapper = xPathIter.next();
      String xPath = containedXPathWrapper.getXPathExpression();
      if (containedXPathWrapper.getNamespaces().size() > 0) {
        // A copy is passed, so the contained wrapper's own map is never the one handed to
        // adaptXPathNamespaces or merged from.
        Map<String, String> containedXPathNamespaces = new HashMap<String, String>(containedXPathWrapper.getNamespaces());
        // Each expression is adapted against the prefixes collected from earlier wrappers, before
        // this wrapper's declarations are added.
        xPath = XPathUtil.adaptXPathNamespaces(xPath, containedXPathNamespaces, xPathNamespaces);
        xPathNamespaces.putAll(containedXPathNamespaces);
      }
      // the XPath version of the last wrapper is used
      xPathVersion = containedXPathWrapper.getXPathVersion();
      // The variables of all wrappers are gathered into one handler, in list order.
      variableValues.setProperties(containedXPathWrapper.getVariableValues());
      // The parentheses keep each expression's own precedence. For example, "a | b" and "c" joined
      // with "and" give "(a | b) and (c)".
      xPathStringBuilder.append("(" + xPath + ")");
      if (xPathIter.hasNext()) {
        xPathStringBuilder.append(" " + joinOperator + " ");
      }
    }
    joinedXPathWrapper.setXPathExpression(xPathStringBuilder.toString());
    joinedXPathWrapper.setXPathVersion(xPathVersion);
    joinedXPathWrapper.setNamespaces(xPathNamespaces);
    joinedXPathWrapper.setVariableValues(variableValues);
    return joinedXPathWrapper;
  }

  public void setDocument(Node document) {
    this.document = document;
  }

  public Node getDocument() {
    return document;
  }

  /**
   * The live map is returned, never null; changes by the caller alter this wrapper.
   */
  public Map<String, String> getNamespaces() {
    if (this.namespaces == null) {
      this.namespaces = new HashMap<String, String>();  
    }
    return namespaces;
  }

  public void setNamespaces(Map<String, String> namespaces) {
    this.namespaces = namespaces;
  }

  public String getXPathExpression() {
    // An unset expression is returned as "", never null.
    if (StringUtil.isNotSet(xPathExpression)) {
      return "";
    }
    return xPathExpression;
  }

  public void setXPathExpression(String pathExpression) {
    this.xPathExpression = pathExpression;
  }

  public void addVariableValues(IBISPropertyHandler variableValues) {
    this.getVariableValues().setProperties(variableValues);
  }
  
  /**
   * The live handler is returned, never null; addVariableValues relies on this.
   */
  public IBISPropertyHandler getVariableValues() {
    if (this.variableValues == null) {
      this.variableValues = new IBISPropertyHandler();
    }
    return variableValues;
  }

  public void setVariableValues(IBISPropertyHandler variableValues) {
    this.variableValues = variableValues;
  }
  
  public String getXPathVersion() {
    if (StringUtil.isNotSet(xPathVersion)) {
      // An unset version defaults to "1.0", which XPathResult treats with the 1.0 boolean rules.
      return "1.0";
    }
    return this.xPathVersion;
  }
  
  public void setXPathVersion(String pathVersion) {
    this.xPathVersion = pathVersion;
  }

}
