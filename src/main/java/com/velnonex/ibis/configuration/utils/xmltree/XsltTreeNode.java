package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTableModel;
import com.velnonex.ibis.configuration.xslt.XsltUtil;

import java.util.List;

import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;

/**
 * Tree node for XSLT documents. For XSL command elements, match, select, test and href are shown
 * on the left side of the table instead of as attribute rows.
 */
public class XsltTreeNode extends XmlTreeNode implements XmlProcessingTreeNode {

  /** The Constant TEXT_NODE_NAME. */
  private static final String TEXT_NODE_NAME = "[Text]";

  /** The Constant COMMENT_NODE_NAME. */
  private static final String COMMENT_NODE_NAME = "[Comment]";

  /** The Constant CDATA_NODE_NAME. */
  private static final String CDATA_NODE_NAME = "[CDATA]";

  /** The Constant DEFAULT_NAMESPACE. */
  private static final String DEFAULT_NAMESPACE = "[Default Namespace]";

  /**
   * Instantiates a new xslt tree node.
   */
  public XsltTreeNode(final Node element) {
    super(element);
    // Field initializers run after super() returns, so init() must come after it. Anything
    // evaluated during super() still sees _isXslCommand as false.
    init();
  }

  /**
   * Instantiates a new xslt tree node.
   * 
   * @param parent
   *          ElementTreeNode
   * @param element
   *          Element
   */
  public XsltTreeNode(final XmlProcessingTreeNode parent,
      final Node element) {
    super(parent, element);
    init();
  }

  /** Is node xsl command. */
  private boolean _isXslCommand = false;

  /**
   * Determines for element nodes whether they are XSL commands and sets up
   * the row layout.
   * 
   */
  private void init() {
    // Only element nodes are set up here. Attributes always appear as rows, and whether values do
    // is decided by the table model.
    if (((Node) userObject).getNodeType() == Node.ELEMENT_NODE) {
      Element element = (Element) userObject;
      _isXslCommand = XsltUtil.isXslNamespace(element);

      setAttributesAsRows(true);
      setValuesAsRows(ISXslTreeTableModel.shouldValuesAsRows(element));
    }

  }

  /**
   * Creates a new child Treenode from element.
   * 
   * @param nextElement
   *          Element
   * 
   * @return Node
   */
  @Override
  protected TreeNode createChildTreeNode(final Node nextElement) {
    XsltTreeNode result = new XsltTreeNode(this, nextElement);
    // The distinct flag is inherited, so it stays the same down the whole subtree.
    result.setDistinct(_isDistinct);
    return result;
  }

  /**
   * Adds the attributes of the element as TreeNodes, except those that are
   * shown on the left side.
   * 
   * @param element
   *          Element
   */
  @Override
  protected void addAttributeChilds(final Element element) {
    List attributes = element.attributes();
    Attribute attribute;
    int maxAttributes = attributes.size();

    for (int i = 0; i < maxAttributes; i++) {
      attribute = (Attribute) attributes.get(i);

      // Attributes shown on the left are not added again as child rows. addOnlyNew avoids
      // duplicating existing attribute nodes.
      if (!attributeToLeft(attribute.getName())) {
        addOnlyNew(attribute);
      }
    }
  }

  /**
   * Decide, if the given attributeName should be positioned inside the left
   * side of a table.
   * 
   * @param attributeName
   *          String
   * 
   * @return boolean
   */
  protected boolean attributeToLeft(final String attributeName) {
    // Elements outside the XSL namespace show all their attributes as rows.
    if (!_isXslCommand) {
      return false;
    }

    return (attributeName.equals("match") || attributeName.equals("select")
            || attributeName.equals("test") || attributeName.equals("href"));
  }

  /**
   * Gets the text for node.
   * 
   * @param isExpanded
   *          the is expanded
   * @param doubt
   *          the doubt
   * 
   * @return the text for node
   */
  @Override
  public String getTextForNode(final boolean isExpanded, final List doubt) {
    // label from user object
    String result = super.getTextForNode(isExpanded, doubt);

    Node node = (Node) userObject;
    if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
      result = CDATA_NODE_NAME;
    } else if (node.getNodeType() == Node.TEXT_NODE) {
      result = TEXT_NODE_NAME;
    } else if (node.getNodeType() == Node.COMMENT_NODE) {
      result = COMMENT_NODE_NAME;
    } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      result = ((Attribute) node).getQualifiedName();
    } else if (node.getNodeType() == Node.NAMESPACE_NODE) {
      result = ((Namespace) node).getPrefix();

      // An empty prefix is a default namespace declaration (xmlns="..."), which gets a readable
      // label.
      if (result.length() == 0) {
        result = DEFAULT_NAMESPACE;
      }
    } else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
      result = ((ProcessingInstruction) node).getTarget();
    }

    return result;
  }

  /**
   * To string.
   * 
   * @return the string
   */
  @Override
  public String toString() {
    Node node = (Node) userObject;

    // Unlike getTextForNode, this returns the raw prefix, which is empty for a default namespace.
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      return ((Attribute) node).getQualifiedName();

    } else if (node.getNodeType() == Node.NAMESPACE_NODE) {
      return ((Namespace) node).getPrefix();
    } else {
      return super.toString();
    }
  }

  /**
   * Clone.
   * 
   * @return the object
   */
  @Override
  public Object clone() {
    // The dom4j node is cloned, so edits to the copy's XML do not change the original.
    XsltTreeNode result =
        new XsltTreeNode((XmlProcessingTreeNode) getParent(),
            (Node) getXmlNode().clone());
    return result;
  }

}
