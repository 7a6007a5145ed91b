package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyNodeImpl;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.DoubleValue;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * represents the result of an xpath expression, either
 * a boolean value or a value
 * 
 */
public class XPathResult {
  private static final IBISTracer Tracer = IBISTracer.getTracer(XPathResult.class);

  /**
   * This holds the raw evaluation result. The accessors below dispatch on its runtime type: List
   * for sequences, dom4j Node, Boolean, Number, String, Saxon AtomicValue, or null.
   */
  private final Object evaledXPath;
  /**
   * Only "2.0" and "3.1" select the strict boolean rules in getBooleanValue. Any other value,
   * including null, uses the 1.0 rules.
   */
  private final String xPathVersion;
  
  public XPathResult(XPathWrapper xPathWrapper) throws VelnonexException {
    this(xPathWrapper.getDocument(), xPathWrapper.getNamespaces(), xPathWrapper.getXPathExpression(), xPathWrapper.getVariableValues(), xPathWrapper.getXPathVersion());
  }
  
  /**
   * The expression is evaluated at once. XPathUtil errors propagate as thrown, without the
   * workflow wrapping.
   */
  public XPathResult(Node doc, Map<String, String> namespaces, String xPath, IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {
    this.xPathVersion = xPathVersion;
    this.evaledXPath = XPathUtil.evaluateXPath(doc, namespaces, xPath, variableValuesPH, xPathVersion);
  }
  
  public XPathResult(Node doc, Map<String, String> namespaces, String xPath, IBISPropertyHandler variableValuesPH, String xPathVersion, String contextXPath) throws VelnonexException {
    this.xPathVersion = xPathVersion;
    /* first check quick conditions for evaluation without context path */
    if (StringUtil.isNotSet(contextXPath) || "/".equals(contextXPath)) {
      this.evaledXPath = XPathUtil.evaluateXPath(doc, namespaces, xPath, variableValuesPH, xPathVersion);      
    } else {
      // now we have to check for possible nodes given from the context path result
      XPathResult contextXPathResult = new XPathResult(doc, namespaces, contextXPath, variableValuesPH, xPathVersion);
      List<Node> contextNodes = new ArrayList<Node>();
      if (contextXPathResult.isList()) {
        List<XPathResult> contextXPathResultList = contextXPathResult.getListValuesAsResultObjects();
        if (contextXPathResultList.isEmpty()) {
          // An empty context sequence is an error, not an empty result.
          throw new VelnonexException("ErrorEvaluatingXPath.ContextEmpty", xPath, contextXPath);
        }
        for (XPathResult singleContextResult : contextXPathResultList) {
          // Ensure we have proper nodes (or documents) from the context XPath
          if (!singleContextResult.isNode()) {
            // A single non-node item fails the whole evaluation. The message includes its string
            // value.
            throw new VelnonexException("ErrorEvaluatingXPath.ContextNotANode", xPath, contextXPath, singleContextResult.getStringValue());
          }
          contextNodes.add(singleContextResult.getNodeValue());
        }
      } else {
        // Ensure we have a proper node (or document) from the context XPath
        if (!contextXPathResult.isNode()) {
          throw new VelnonexException("ErrorEvaluatingXPath.ContextNotANode", xPath, contextXPath, contextXPathResult.getStringValue());
        }
        contextNodes.add(contextXPathResult.getNodeValue());
      }
      
      /* the content node(s) has been retrieved through the context path, it will now
       * be used as document root to evaluate the passed xpath expression */
      List<XPathResult> xPathResultObjects = new ArrayList<XPathResult>();
      for (Node contextNode : contextNodes) {
        // Each context node serves as the document root of its own evaluation of xPath.
        XPathResult singleResult = new XPathResult(contextNode, namespaces, xPath, variableValuesPH, xPathVersion);
        xPathResultObjects.add(singleResult);
      }
      // In this branch the result is always a flat List, even for one context node giving a
      // scalar. For example, two context nodes each yielding "a" merge to ["a"].
      this.evaledXPath = mergeResults(xPathResultObjects);
    }
  }
  
  /**
   * returns an empty result, a result dealing with no data
   * @return the empty result
   */
  public static XPathResult getEmptyResult(String xPathVersion) {
    return new XPathResult(Collections.emptyList(), xPathVersion); 
  }
  
  /**
   * merges the passed xpath results to one List containing all values.
   * in case a result object holds a list as value, all values of this list
   * are added to the resulting list individually, e.g. the result is a flat list
   * from a List containing other Lists...
   * the resulting List will be unique, e.g. contain only one instance of one xpath
   * result object
   * @param xPathResults the xpath results to be merged (can be empty list)
   * @return the merged list containing all found values
   */
  private static Object mergeResults(List<XPathResult> xPathResults) {
    // LinkedHashSet keeps first-seen order and drops items that are equal by equals/hashCode.
    Set<Object> resultObjects = new LinkedHashSet<Object>();
    for (XPathResult result : xPathResults) {
      if (result.isList()) {
        for (Object listItem : result.getListValue()) {
          resultObjects.add(listItem);  
        }
      } else {
        // A non-list result, including null, is added as a single item.
        resultObjects.add(result.getObject());
      }
    }
    return new ArrayList<Object>(resultObjects);
  }
  
  /**
   * Wraps an already evaluated value without evaluating anything. It is used for empty results and
   * for list items.
   */
  private XPathResult(Object result, String xPathVersion) {
    this.evaledXPath = result;
    this.xPathVersion = xPathVersion;
  }
  
  public Object getObject() {
    return evaledXPath;
  }
  
  public boolean isNode() {
    return evaledXPath instanceof Node;
  }
  
  /**
   * The value is cast without a check, so callers must test isNode first.
   */
  public Node getNodeValue() {
    return (Node) evaledXPath;
  }
  
  public boolean isElement() {
    return evaledXPath instanceof Element;
  }
  
  public Element getElementValue() {
    return (Element) evaledXPath;
  }
  
  public boolean isDocument() {
    return evaledXPath instanceof Document;
  }
  
  public Document getDocumentValue() {
    return (Document) evaledXPath;
  }
  
  public boolean isAttribute() {
    return evaledXPath instanceof Attribute;
  }
  
  public Attribute getAttributeValue() {
    return (Attribute) evaledXPath;
  }

  /**
   * Only an empty List counts as empty; null or a scalar does not.
   */
  public boolean isEmpty() {
    return (evaledXPath instanceof List) && ((List<?>) evaledXPath).isEmpty();
  }
  
  public boolean isList() {
    return evaledXPath instanceof List;
  }
  
  public boolean isTinyNodeImpl() {
    return evaledXPath instanceof TinyNodeImpl;
  }
  
  @SuppressWarnings("unchecked")
  public List<Object> getListValue() {
    // The held list itself is returned, so changes made by the caller alter this result. A
    // non-list value is wrapped in a new one-item list.
    if (isList()) {
      return (List<Object>) evaledXPath;
    }
    List<Object> listValue = new ArrayList<Object>();
    listValue.add(evaledXPath);
    return listValue;
  }
  
  /**
   * returns the List values of this result wrapped into
   * either a List containing this xpathresult object as item (in case
   * this result holds a non-list object), or a List containing 
   * for each list item an xpathresult object
   * @return the created list of xpath results
   */
  public List<XPathResult> getListValuesAsResultObjects() {
    if (!isList()) {
      List<XPathResult> listValue = new ArrayList<XPathResult>();
      listValue.add(this);
      return listValue;
    }
    List<XPathResult> resultList = new ArrayList<XPathResult>();
    for (Object listItem : (List<?>) evaledXPath) {
      // Items inherit this result's version, so their boolean conversion follows the same rules.
      resultList.add(new XPathResult(listItem, this.xPathVersion));
    }
    return resultList;
  }
  
  public String getStringValue() {
    String stringValue = "";
    if (isList()) {
      List<String> stringValues = new ArrayList<String>();
      for (XPathResult xPathResult : getListValuesAsResultObjects()) {
        stringValues.add(xPathResult.getStringValue());
      }
      // A list renders as the List.toString of its item strings. For example, two text nodes "a"
      // and "b" give "[a, b]".
      stringValue = stringValues.toString();
    } else if (isNode()) {
      stringValue = getNodeValue().getStringValue();
    } else if (evaledXPath instanceof Double) {
      Double doubleValue = (Double) evaledXPath;
      // Saxon's DoubleValue formatting is used instead of Double.toString, so for example 1.0
      // renders as "1".
      stringValue = new DoubleValue(doubleValue).getStringValue();
    } else if (evaledXPath instanceof BigDecimal) {
      BigDecimal bigDecimalValue = (BigDecimal) evaledXPath;
      stringValue = new BigDecimalValue(bigDecimalValue).getStringValue();
    } else if (evaledXPath instanceof AtomicValue) {
      stringValue = ((AtomicValue) evaledXPath).getStringValue();
    } else if (this.evaledXPath != null) {
      // A null value leaves the empty string.
      stringValue = this.evaledXPath.toString();
    }
    return stringValue;
  }
  
  public boolean getBooleanValue() throws VelnonexException {
    if (evaledXPath instanceof Boolean) {
      return (Boolean) evaledXPath;
    }
    if (!"2.0".equals(this.xPathVersion) && !"3.1".equals(this.xPathVersion)) {
      /* legacy handling of boolean value, working for 1.0 xpath */
      if (isList()) {
        return !getListValue().isEmpty();
      }
      if (isNode()) {
        return true;
      }
      if (evaledXPath instanceof Number) {
        String stringValue = String.valueOf(evaledXPath);
        // A number is judged by its String.valueOf text: "0", "0.0", "-0.0" and "NaN" are false,
        // everything else true.
        return !(stringValue.equals("NaN") || stringValue.equals("0.0") 
            || stringValue.equals("0") || stringValue.equals("-0.0"));
      }
      // After lists, nodes and numbers are handled, a null value or one whose text is empty is
      // false.
      return evaledXPath != null && !String.valueOf(evaledXPath).isEmpty();
    } else {
      /* xpath 2.0 and later implement a more strict boolean evaluation */
      if (isList()) {
        List<Object> listValues = getListValue();
        if (listValues.isEmpty()) {
          return false;
        }
        // Only the first item is inspected; if it is a Node, the list is true regardless of the
        // remaining items.
        if (listValues.get(0) instanceof Node) {
          return true;
        }
        if (listValues.size() == 1) {
          return new XPathResult(listValues.get(0), this.xPathVersion).getBooleanValue();
        }
        // Any list of two or more items whose first item is not a Node throws.
        throw new VelnonexException("Effective boolean value is not defined for a sequence of two or more items starting with a string");
      }
    
      if (isNode()) {
        return true;
      }

      if (evaledXPath instanceof AtomicValue) {
        try {
          // Saxon computes the effective boolean value; its XPathException is rethrown as an
          // VelnonexException naming the value.
          return ((AtomicValue)evaledXPath).effectiveBooleanValue();
        } catch (XPathException e) {
          Tracer.debug("getBooleanValue()", e);
          throw new VelnonexException("Boolean value undefined for value "+evaledXPath, e);
        }
      }
      
      if (evaledXPath instanceof String) {
        return !((String) evaledXPath).isEmpty();
      }
      if (evaledXPath instanceof Number) {
        String stringValue = String.valueOf(evaledXPath);
        return !(stringValue.equals("NaN") || stringValue.equals("0.0") 
            || stringValue.equals("0") || stringValue.equals("-0.0"));
      }
      Tracer.debug("getBooleanValue() unexpected value: "+evaledXPath);
      return evaledXPath != null && !String.valueOf(evaledXPath).isEmpty();
    }
  }
  
  @Override
  public String toString() {
    return evaledXPath.toString();
  }
}
