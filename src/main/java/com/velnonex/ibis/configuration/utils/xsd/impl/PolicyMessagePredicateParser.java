/*
 * Finds which WSDL policy predicates apply to a schema node and whether that node should be
 * generated. The constructor indexes each policy by Id and maps the element of each message part
 * to the binding input or output that references a policy. getPredicateResult climbs from a node
 * to the element directly below the SOAP Body and looks that element up in the map. It then tests
 * the predicates of the referenced policies against the node's element path and caches the first
 * result that fits or disables. useThis uses a result's negation and occurrence counter to decide
 * whether the node is used.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.form.convert.XsdToForm;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class PolicyMessagePredicateParser
{
  /**
   * Policies keyed by their Id attribute; filled only by the constructor and read by
   * getPredicateResult.
   */
  private HashMap<String, Element> _policies;
  /**
   * Keys come from the element attribute of a message part; values are binding operation children
   * (such as input or output) whose PolicyReference names a policy. A later policy reaching the
   * same element replaces the earlier entry.
   */
  private HashMap<String, Element> _operations;
  /**
   * Per-node cache for getPredicateResult; nodes without any match are stored with a null value.
   */
  private HashMap<XsdNode, MessagePredicateResult> _results = new HashMap<XsdNode, MessagePredicateResult>();

  public PolicyMessagePredicateParser(Document wsdl)
  {
    Document doc = wsdl;
    this._operations = new HashMap<String, Element>();

    HashMap<String, String> map = new HashMap<String, String>();
    map.put("wsdl", "http://schemas.xmlsoap.org/wsdl/");
    map.put("velnonex", "http://velnonex.com/wsdl/");
    // Policies whose MessagePredicate carries an velnonex:errorText attribute are left out, so they
    // are never indexed or matched.
    List<? extends Node> policyList = XPathUtil.getXPath(doc, map, "/wsdl:definitions/*[local-name()='Policy'][not(*[local-name()='MessagePredicate']/@inubit:errorText)]").selectNodes(doc);
    this._policies = new HashMap<String, Element>(policyList.size());
    for (Node policyNode : policyList)
    {
      Element policy = (Element)policyNode;
      String id = policy.attributeValue("Id");
      // A Policy without Id aborts the whole construction, since the Id is the only link from
      // PolicyReference URIs.
      if (id == null)
      {
        throw new XsdException("attribute 'Id' is required in each Policy!\n" + policy.asXML());
      }
      this._policies.put(id, policy);
      // Selects binding operation children whose PolicyReference URI is "#" plus the Id, e.g. Id
      // "P1" matches URI "#P1".
      XPath path = XPathUtil.getXPath(doc, map, "/wsdl:definitions/wsdl:binding/wsdl:operation/*[*[local-name()='PolicyReference']/@URI='#" + id + "']");
      List<? extends Node> inputsAndOutputsInBindingOperations = path.selectNodes(doc);
      for (Node bindingNode : inputsAndOutputsInBindingOperations)
      {
        Element bindingChild = (Element)bindingNode;
        // The parent is the binding wsdl:operation; its name is the key into the portType
        // operation of the same name.
        String operationName = bindingChild.getParent().attributeValue("name");
        if (operationName == null)
          throw new XsdException(bindingChild.getUniquePath() + " need the attribute 'name'");
        // The local element name (e.g. input or output) is reused to pick the matching child under
        // the portType operation.
        String childType = bindingChild.getName();
        path = XPathUtil.getXPath(doc, map, "/wsdl:definitions/wsdl:portType/wsdl:operation[@name='" + operationName + "']/wsdl:" + childType);
        Element portTypeInputOrOutput = (Element)path.selectSingleNode(doc);
        if (portTypeInputOrOutput == null)
        {
          throw new XsdException("no " + childType + " in port types could be found under the operation '" + operationName);
        }
        String messageName = XsdHelper.getLocaleName(portTypeInputOrOutput.attributeValue("message"));
        path = XPathUtil.getXPath(doc, map, "/wsdl:definitions/wsdl:message[@name='" + messageName + "']/wsdl:part");
        // selectSingleNode returns only the first wsdl:part, so for a message with several parts
        // only that one is mapped.
        Element messagePart = (Element)path.selectSingleNode(doc);
        if (messagePart == null)
        {
          throw new RuntimeException("the message with name '" + messageName + "' could not be found in the WSDL!");
        }
        this._operations.put(XsdHelper.getLocaleName(messagePart.attributeValue("element")), bindingChild);
      }
    }
  }

  /**
   * Returns false only when a fitting result is negated, or when it has a count and its counter
   * already equals that count; every other case, including null or non-fitting results, gives
   * true. Each true call on a fitting counted result increments the counter, so with count(...)=2
   * the first two calls return true and the third false.
   */
  public boolean useThis(MessagePredicateResult result)
  {
    if (result != null)
    {
      if (result.isFitting())
      {
        if (result.isNegated())
        {
          return false;
        }
        if (result.isOccurs())
        {
          if (result.isMaxOccur())
          {
            return false;
          }
          result.iterateOccur();
        }
      }
    }
    return true;
  }

  /**
   * Returns the cached or newly computed result for a node, or null when no predicate of the
   * node's policies fits or disables it.
   */
  public MessagePredicateResult getPredicateResult(XsdNode node)
  {
    MessagePredicateResult result = this._results.get(node);
    if (result != null) return result;

    // walk up to the SOAP Body and remember the outermost element below it
    Element operation = null;
    XsdBit current = node;
    // current follows the nearest element-category ancestor, so on reaching the parent named Body
    // it is the element directly below Body; e.g. for Body/Order/Item/@id the lookup key is Order.
    // Without a Body ancestor no operation is found.
    for (XsdBit parent = node.getParent(); parent != null; parent = parent.getParent())
    {
      String name = parent.getName();
      if ((name != null) && (name.equals("Body")))
      {
        operation = this._operations.get(current.getName());
        break;
      }
      if (parent.getCategory() == XsdBit.ELEMENT_NODE)
      {
        current = parent;
      }
    }
    if (operation != null)
    {
      Iterator prIt = operation.elementIterator("PolicyReference");
      while (prIt.hasNext())
      {
        Element policyReference = (Element)prIt.next();
        // The first character of the URI is dropped, so "#P1" becomes the policy key "P1".
        String id = policyReference.attributeValue("URI").substring(1);
        // References to policies not in the index, such as those left out by the constructor, are
        // skipped.
        Element policy = this._policies.get(id);
        if (policy != null)
        {
          Iterator predicateIterator = policy.elementIterator("MessagePredicate");
          while (predicateIterator.hasNext())
          {
            Element predicate = (Element)predicateIterator.next();
            result = predicate(node, predicate.getText());
            // The first plain MessagePredicate that fits or disables wins, and ExactlyOne groups
            // of this policy are then not tried.
            if ((result.isFitting()) || (result.isDisabler()))
            {
              this._results.put(node, result);
              return result;
            }
          }
          Iterator exactlyOneIterator = policy.elementIterator("ExactlyOne");
          while (exactlyOneIterator.hasNext())
          {
            Element exactlyOne = (Element)exactlyOneIterator.next();
            String textOfFirst = exactlyOne.element("MessagePredicate").getText();
            // When the first MessagePredicate of the group ends with "]", only that one is
            // evaluated; otherwise each MessagePredicate of the group is tried in turn.
            if (textOfFirst.substring(textOfFirst.length() - 1).equals("]"))
            {
              result = exactlyOneXPath7(node, exactlyOne);
              // A result that neither fits nor disables moves on to the next ExactlyOne group.
              if ((!result.isFitting()) && (!result.isDisabler())) continue;
              this._results.put(node, result);
              return result;
            }

            Iterator exactlyOneMessageIterator = exactlyOne.elementIterator("MessagePredicate");
            while (exactlyOneMessageIterator.hasNext())
            {
              Element predicate = (Element)exactlyOneMessageIterator.next();
              result = predicate(node, predicate.getText());
              if ((!result.isFitting()) && (!result.isDisabler())) continue;
              this._results.put(node, result);
              return result;
            }
          }
        }
      }
    }
    this._results.put(node, null);
    return null;
  }

  /**
   * Evaluates only the first child element of the ExactlyOne group. When it fits, an empty string
   * is appended to the values, so isConstraint is true and the value list offers an empty choice.
   */
  private MessagePredicateResult exactlyOneXPath7(XsdNode node, Element exactlyOne)
  {
    Element first = exactlyOne.elements().get(0);
    MessagePredicateResult result = predicate(node, first.getText());
    if (result.isFitting())
    {
      result.getValues().add("");
    }
    return result;
  }

  /**
   * Parses one predicate string and compares it step by step with the node's element path.
   * Negation and count wrappers are stripped first, then the remaining path is matched.
   */
  private MessagePredicateResult predicate(XsdNode node, String predicate)
  {
    MessagePredicateResult result = new MessagePredicateResult(predicate);
    if (predicate.startsWith("not("))
    {
      result._isNegated = true;
      // Drops the four characters of "not(" and the final ")", e.g. "not(/a/b)" becomes "/a/b".
      predicate = predicate.substring(4, predicate.length() - 1);
    }
    else
    {
      result._isNegated = false;
    }

    if (predicate.startsWith("count("))
    {
      // For "count(/a/b)=2" the text after the last '=' gives occurs 2, and the path between
      // "count(" and the last ')' becomes "/a/b". Text after '=' that is not an integer throws
      // NumberFormatException.
      String counter = predicate.substring(predicate.lastIndexOf('=') + 1);
      result._occurs = Integer.parseInt(counter);
      predicate = predicate.substring(6, predicate.lastIndexOf(')'));
    }

    int idx = predicate.indexOf(":Body()/");
    if (idx >= 0)
    {
      // Rewrites a prefixed Body() step: for "/soap:Body()/x:Order", idx+7 points at the '/' after
      // "()", giving "/isns:Envelope/isns:Body/x:Order".
      predicate = "/isns:Envelope/isns:Body" + predicate.substring(idx + 7);
    }

    String disablerPath = null;
    String toDisablePath = null;
    String[] predicates = StringUtil.splitXPath(predicate);
    String nodePath = XsdHelper.getElementPath(node);
    String[] nodePaths = StringUtil.splitXPath(nodePath);
    int i = 0;
    StringBuffer realNodePath = new StringBuffer();
    // compare the predicate path and the node path step by step
    while ((i < predicates.length) && (i < nodePaths.length))
    {
      // Fitting is set true at each step and cleared by any mismatch, which ends the loop; if no
      // step runs the result stays non-fitting.
      result._isFitting = true;
      String predicateToken = predicates[i];
      String nodePathToken = nodePaths[i];
      realNodePath.append('/').append(nodePathToken);
      // Inner step, both paths continue: local-name() tokens must contain the node's local name in
      // quotes, tokens with '[' record disabler data, other tokens must be equal or "*".
      if ((i + 1 < predicates.length) && (i + 1 < nodePaths.length)) {
        int lni = predicateToken.indexOf("local-name()");
        if (lni >= 0)
        {
          String localName = XsdHelper.getLocaleName(nodePathToken);
          if ((predicateToken.indexOf("\"" + localName + "\"") == -1) && (predicateToken.indexOf("'" + localName + "'") == -1))
          {
            result._isFitting = false;
          }
        }
        else if (predicateToken.indexOf('[') >= 0)
        {
          toDisablePath = predicateToken;
          disablerPath = realNodePath.toString();
          // For token x:Kind[x:Type="A"] at realNodePath "/Env/Body/x:Kind" this gives
          // "/Env/Body/x:Kind/x:Type". A later bracketed token overwrites earlier ones.
          disablerPath = disablerPath + "/" + predicateToken.substring(predicateToken.indexOf('[') + 1, predicateToken.lastIndexOf('='));
          predicateToken = predicateToken.substring(0, predicateToken.indexOf('['));
          if ((!predicateToken.equals(nodePathToken)) && (!predicateToken.equals("*")))
          {
            result._isFitting = false;
          }
        }
        else if ((!predicateToken.equals(nodePathToken)) && (!predicateToken.equals("*")))
        {
          result._isFitting = false;
        }
      }
      else if (((i + 1 < predicates.length) || (i + 1 >= nodePaths.length)) && ((i + 1 >= predicates.length) || (i + 1 < nodePaths.length)))
      {
        // A final "*" accepts any last step and leaves the result fitting.
        if (predicateToken.equals("*"))
          break;
        int openIdx = predicateToken.indexOf('[');
        if (openIdx >= 0)
        {
          String predicateName = predicateToken.substring(0, openIdx);
          if (!predicateName.equals(nodePathToken))
          {
            result._isFitting = false;
          }
          else
          {
            int closeIdx = predicateToken.indexOf(']');
            String value = predicateToken.substring(openIdx + 1, closeIdx);
            // A numeric index such as [1] adds nothing; any other bracket content is scanned for
            // quoted values, e.g. [.='A' or .='B'] adds A and B.
            if (!isNumber(value))
            {
              parseConstraint(value, result);
            }
          }
        }
        else if (!predicateToken.equals(nodePathToken))
        {
          result._isFitting = false;
        }
      }
      else
      {
        result._isFitting = false;
      }
      if (!result._isFitting)
      {
        break;
      }
      i++;
    }
    // A bracketed inner step turns a fit into a disabler: the result stops fitting and carries the
    // path, value and target instead.
    if ((result._isFitting) && (toDisablePath != null))
    {
      XsdToForm.trace("path: " + toDisablePath + "  node: " + node + "  predicate: " + predicate);
      result._disablerPath = disablerPath;
      // The value lies between the first and last double quote of the token, e.g.
      // x:Kind[x:Type="A"] gives A.
      result._disablerValue = toDisablePath.substring(toDisablePath.indexOf("\"") + 1, toDisablePath.lastIndexOf("\""));
      // Appends what follows the first ']' of the predicate, e.g.
      // "/a/x:Kind[x:Type=\"A\"]/x:Detail" adds "/x:Detail" to the disabler path.
      result._toDisablePath = (disablerPath + predicate.substring(predicate.indexOf(']') + 1));
      result._isFitting = false;
    }
    return result;
  }

  private boolean isNumber(String value)
  {
    try
    {
      Integer.parseInt(value);
      return true;
    }
    catch (NumberFormatException nfe)
    {
    }
    return false;
  }

  /**
   * Either quote character toggles between outside and inside a value, and the closing one adds
   * the text between the pair; e.g. "'A' or \"B\"" adds A and B.
   */
  private void parseConstraint(CharSequence value, MessagePredicateResult result)
  {
    boolean inValue = false;
    int start = 0;
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((c == '"') || (c == '\''))
      {
        if (!inValue)
        {
          start = i;
        }
        else
        {
          result.addValue(value.subSequence(start + 1, i).toString());
        }
        inValue = !inValue;
      }
    }
  }

  /**
   * Outcome of one predicate; predicate() sets the package-private fields directly, and useThis
   * advances the counter.
   */
  public static class MessagePredicateResult
  {
    boolean _isFitting = false;
    boolean _isNegated = false;
    String _predicate;
    String _disablerPath;
    String _toDisablePath;
    String _disablerValue;
    ArrayList<String> _values = new ArrayList<String>();

    /**
     * -1 means the predicate had no count(...) wrapper; _counter counts how often useThis accepted
     * the result.
     */
    int _occurs = -1;
    int _counter = 0;

    public MessagePredicateResult(String predicate)
    {
      this._predicate = predicate;
    }

    public void addValue(String value)
    {
      this._values.add(value);
    }

    public ArrayList<String> getValues()
    {
      return this._values;
    }

    public boolean isConstraint()
    {
      return this._values.size() > 0;
    }

    public String getPredicate()
    {
      return this._predicate;
    }

    public boolean isNegated()
    {
      return this._isNegated;
    }

    public boolean isFitting()
    {
      return this._isFitting;
    }

    public int getOccurs()
    {
      return this._occurs;
    }

    public void iterateOccur()
    {
      this._counter += 1;
    }

    public boolean isMaxOccur()
    {
      return this._occurs == this._counter;
    }

    public boolean isOccurs()
    {
      return this._occurs != -1;
    }

    public boolean isDisabler()
    {
      return this._disablerPath != null;
    }

    public String getDisablerPath()
    {
      return this._disablerPath;
    }

    public String getDisablerValue()
    {
      return this._disablerValue;
    }

    public String getToDisablePath()
    {
      return this._toDisablePath;
    }
  }
}
