package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.tree;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Tree node holding the name, text and result of a unittest result element.
 *
 */
public class UnittestResultTreeNode extends XmlTreeNode {

  /**
   * These defaults stay in place when the node is built from a null element: failed, with empty
   * name and text.
   */
  private boolean fIsResultSuccess = false;
  private String fName = "";
  private String fText = "";

  private static final String ELEMENT_NAME_TESTCASE = "testcase";
  private static final String ATTRIBUTE_NAME_RESULT = "result";
  private static final String ATTRIBUTE_NAME_NAME = "name";

  public UnittestResultTreeNode(Element xmlNode) {
    // The base node wraps a new detached element, not xmlNode itself. The name, text, result and
    // children shown come from prepareNode.
    super((xmlNode == null) ? null : DocumentHelper.createElement(xmlNode.attributeValue(xmlNode.getName(), ATTRIBUTE_NAME_NAME)));

    if (xmlNode != null) {
      prepareNode(xmlNode);
    }
  }

  public UnittestResultTreeNode(XmlProcessingTreeNode parent, Element xmlNode) {
    super(parent, (xmlNode == null) ? null : DocumentHelper.createElement(xmlNode.attributeValue(ATTRIBUTE_NAME_NAME, xmlNode.getName())));

    if (xmlNode != null) {
      prepareNode(xmlNode);
    }
  }

  /**
   * Sets the data from the given xmlNode
   *
   * @param xmlNode
   */
  private void prepareNode(Element xmlNode) {
    // Boolean.parseBoolean is true only for "true", ignoring case. A missing attribute, "yes" or
    // "1" all count as failure.
    fIsResultSuccess = Boolean.parseBoolean(xmlNode.attributeValue(ATTRIBUTE_NAME_RESULT, "false"));
    // Uses the name attribute when present, otherwise the element name.
    fName = xmlNode.attributeValue(ATTRIBUTE_NAME_NAME, xmlNode.getName());

    // The early return leaves a successful testcase with empty text and no children, so its whole
    // subtree is hidden. Successful elements of any other type are still expanded.
    if (xmlNode.getName().equals(ELEMENT_NAME_TESTCASE) && isResultSuccess()) {
      // successful test cases are shown without text and sub nodes
      return;
    }

    fText = xmlNode.getText().trim();

    // The running index keeps document order across the flattened wrapper. For example, children
    // a, validationInformation(b, c), d are inserted as a, b, c, d at indexes 0 to 3.
    int childCnt = 0;
    List<Element> childList = xmlNode.elements();
    for (Element child : childList) {
      if (child.getName().equals("validationInformation")) {
        // "validationInformation" is an element which groups the real results
        // display these child nodes as "normal" children
        List<Element> validInfoChilds = child.elements();
        for (Element validInfoChild : validInfoChilds) {
          // Each child is built with the one-argument constructor, which runs prepareNode again.
          // Descendants are therefore processed recursively to any depth.
          insert(new UnittestResultTreeNode(validInfoChild), childCnt++);
        }
      } else {
        insert(new UnittestResultTreeNode(child), childCnt++);
      }
    }

  }

  /**
   * @return <code>true</code> if the result of this node is successful
   */
  public boolean isResultSuccess() {
    return fIsResultSuccess;
  }

  /**
   * @return node name
   */
  public String getName() {
    return fName;
  }

  /**
   * @return additional node text
   */
  public String getText() {
    return fText;
  }

}
