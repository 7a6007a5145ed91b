/*
 * Builds the Swing tree model for an XSLT document, in which each node is an XsltTreeNode wrapping
 * a dom4j node. Editing goes through the model: text changes go to the first text child of an
 * element, renamed attributes and namespaces are rebuilt with their current value, and each insert
 * or removal checks whether the parent element should show its children as rows. Helpers look up,
 * and if needed create, the XPath or href attribute of an element. A text search walks the whole
 * tree and matches names, XPath attributes and text. Schemas referenced in the document are not
 * loaded.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeTableModel;
import com.velnonex.ibis.configuration.xslt.XsltCommands;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * Erweitertes {@link XmlTreeModel} fuer XSLT-Dokumente.
 */
public class XsltTreeModel extends XmlTreeModel {

  /**
   * Instantiates a new xslt tree model.
   * 
   * @param treeNode
   *          the tree node
   */
  public XsltTreeModel(final XmlProcessingTreeNode treeNode) {
    super(treeNode);
    Node node = treeNode.getXmlNode();
    // For an element node the model is built from that element; for any other node, from the
    // document that owns it.
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      setDocument((Branch) node);
    } else {
      setDocument(node.getDocument());
    }
  }

  /**
   * Instantiates a new xslt tree model.
   * 
   * @param document
   *          the xsl document
   */
  public XsltTreeModel(final Branch document) {
    super(document);
    // A null document is passed back through setDocument, where this class's two-argument override
    // replaces null with a new empty dom4j document.
    if (document == null) {
      setDocument(document);
    }
  }

  @Override
  public void setDocument(final Branch xslDocument,
      final URI externLocationURI) {
    // Null becomes a fresh empty document, so the model always has a branch to work on.
    branchDocument =
        (xslDocument == null) ? DocumentHelper.createDocument() : xslDocument;
    documentLocationURI = externLocationURI;
    Node node;
    // When the branch is an element, the root tree node wraps the document that owns it instead of
    // the element. The root gets the model's distinct flag, and child nodes take it from their
    // parent when they are created.
    if (branchDocument.getNodeType() == Node.ELEMENT_NODE) {
      node = branchDocument.getDocument();
    } else {
      node = branchDocument;
    }
    XsltTreeNode root = new XsltTreeNode(node);
    root.setDistinct(isDistinct);
    this.setRoot(root);
  }

  @Override
  protected void loadSchemasReferencedInDocument(final XmlTreeNode rootNode) {
    // intentionally do nothing
  }

  @Override
  public XmlProcessingTreeNode createTreeNode(final Node xmlNode) {
    // Every node the model creates is an XsltTreeNode, so XSL-specific labels and the row layout
    // apply throughout the tree.
    return new XsltTreeNode(xmlNode);
  }

  @Override
  public void changeTextOfNode(final XmlProcessingTreeNode treeNode,
      final String text) {
    Node node = treeNode.getXmlNode();

    if (node.getNodeType() == Node.ELEMENT_NODE) {
      // An element with mixed or simple content puts the new text into its first text or CDATA
      // child. That call reaches the non-element branch below and sets the text directly.
      List<XmlProcessingTreeNode> textNodes = getTextChilds(treeNode);

      // mixed/simple content
      if (!textNodes.isEmpty()) {
        changeTextOfNode(textNodes.get(0), text);

        // no text node yet and element is not empty
      } else if (!treeNode.getChildList().isEmpty()) {
        // An element that has children but no text child is handed to the base class.
        super.changeTextOfNode(treeNode, text);

        // empty element
      } else {
        node.setText(text);
        nodeChanged(treeNode);
      }
    } else {
      node.setText(text);
      nodeChanged(treeNode);
    }
  }

  /**
   * Gets the text childs.
   * 
   * @param treeNode
   *          the tree node
   * 
   * @return the text childs
   */
  public List<XmlProcessingTreeNode> getTextChilds(
      final XmlProcessingTreeNode treeNode) {
    // Keeps only direct text and CDATA children, in child-list order; the list is empty if there
    // are none.
    ArrayList<XmlProcessingTreeNode> result =
        new ArrayList<XmlProcessingTreeNode>();

    Iterator iterator = treeNode.getChildList().iterator();
    while (iterator.hasNext()) {
      XmlProcessingTreeNode child = (XmlTreeNode) iterator.next();

      if (child.getXmlNode().getNodeType() == Node.TEXT_NODE
          || child.getXmlNode().getNodeType() == Node.CDATA_SECTION_NODE) {
        result.add(child);
      }
    }

    return result;
  }

  @Override
  public void valueForPathChanged(final TreePath path, final Object newValue) {
    super.valueForPathChanged(path, newValue);

    XmlProcessingTreeNode treeNode =
        (XmlProcessingTreeNode) path.getLastPathComponent();
    // For an attribute, the edited value is taken as the new attribute name, and the current
    // attribute value is kept. For example "xsl:select" has prefix "xsl", which is resolved on the
    // parent element. If the prefix is not bound there, the namespace falls back to NO_NAMESPACE,
    // whose URI is empty.
    if (treeNode.getXmlNode().getNodeType() == Node.ATTRIBUTE_NODE) {
      String newAttrName = newValue.toString();
      Attribute attribute = (Attribute) treeNode.getXmlNode();
      String prefix = XmlUtil.getPrefix(newAttrName);
      if (StringUtil.isSet(prefix)) {
        Namespace namespace = attribute.getParent().getNamespaceForPrefix(prefix);
        if (namespace == null) {
          namespace = Namespace.NO_NAMESPACE;
        }
        changeOrAddAttributeWithoutUndoWithNSPrefix(treeNode, newAttrName,
            namespace.getURI(), treeNode.getXmlNode().getText());
      } else {
        changeOrAddAttributeWithoutUndo(treeNode, newAttrName, treeNode
            .getXmlNode().getText());
      }
    } else if (treeNode.getXmlNode().getNodeType() == Node.NAMESPACE_NODE) {
      // For a namespace node, the edited value becomes the prefix and the current URI text is
      // kept.
      changeOrAddNamespaceWithoutUndo(treeNode, newValue.toString(), treeNode
          .getXmlNode().getText());
    }

    nodeChanged((XmlProcessingTreeNode) path.getLastPathComponent());
  }

  /**
   * Gets the x path attribute.
   * 
   * @param element
   *          the element
   * @param createIfNotExists
   *          the create if not exists
   * 
   * @return the x path attribute
   */
  public Attribute getXPathAttribute(final Element element,
      final boolean createIfNotExists) {
    Attribute att = XsltUtil.getXPathAttribute(element);

    // An XPath attribute is created only when asked for, when none exists and when the element is
    // in the XSL namespace. The root element's version attribute is passed to the factory, or null
    // if the root has none.
    if (createIfNotExists && att == null
        && XsltUtil.isXslNamespace(element)) {
      att =
          XsltCommands.createXPathAttribute(element, getDocument()
              .getDocument().getRootElement().attributeValue("version"));
    }
    return att;
  }

  /**
   * Gets the href attribute.
   * 
   * @param element
   *          the element
   * @param createIfNotExists
   *          the create if not exists
   * 
   * @return the href attribute
   */
  public Attribute getHrefAttribute(final Element element,
      final boolean createIfNotExists) {
    Attribute att = element.attribute("href");

    // A missing href is added with an empty value and then read back from the element, so the
    // returned attribute belongs to it.
    if (createIfNotExists && att == null) {
      element.addAttribute("href", "");
      att = element.attribute("href");
    }
    return att;
  }

  /**
   * Recursive text search.
   * 
   * @param treeNode
   *          the tree node
   * @param pattern
   *          the pattern
   * @param foundTreeNodes
   *          the found tree nodes
   * @param caseSensitive
   *          the case sensitive
   */
  @Override
  protected void recursiveTextSearch(final XmlProcessingTreeNode treeNode,
      final String pattern, final ArrayList foundTreeNodes,
      final boolean caseSensitive) {
    boolean add = false;
    String name;
    Node node = treeNode.getXmlNode();
    if (node.getNodeType() == Node.ELEMENT_NODE) {
      Element element = (Element) node;
      Attribute att = getXPathAttribute(element, false);
      // Each check lower-cases both sides, so matching ignores case. For example, pattern "TEMP"
      // matches the qualified name "xsl:template".
      if (att != null && att.getText().toLowerCase().indexOf(pattern.toLowerCase()) >= 0) {
        add = true;
      }

      name = element.getQualifiedName();
    } else {
      name = node.getName();
    }

    if (name != null && name.toLowerCase().indexOf(pattern.toLowerCase()) >= 0) {
      add = true;
    }

    String text = node.getText();
    if (text.toLowerCase().indexOf(pattern.toLowerCase()) >= 0) {
      add = true;
    }

    // The add flag means a node that matches on more than one of name, XPath attribute and text is
    // still added only once.
    if (add) {
      foundTreeNodes.add(new TreePath(treeNode.getPath()));
    }

    // recursive search in all childs
    List childs = treeNode.getChildList();
    int maxchilds = childs.size();
    for (int i = 0; i < maxchilds; i++) {
      recursiveTextSearch((XmlProcessingTreeNode) childs.get(i), pattern,
          foundTreeNodes, false);
    }
  }

  @Override
  public void insertNodeInto(final MutableTreeNode newChild,
      final MutableTreeNode parent, final int index) {
    super.insertNodeInto(newChild, parent, index);
    // After the insert, the parent may need to switch between showing its children as rows and as
    // a normal tree.
    checkForRows(newChild, parent);
  }

  @Override
  public void removeNodeFromParent(final MutableTreeNode node) {
    // The parent is read before removal because the node no longer has a parent afterwards.
    XmlProcessingTreeNode parent = (XmlProcessingTreeNode) node.getParent();
    super.removeNodeFromParent(node);
    if (parent != null && parent.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
      checkForRows(node, parent);
    }
  }

  /**
   * Check for rows.
   * 
   * @param newChild
   *          the new child
   * @param parent
   *          the parent
   */
  private void checkForRows(final MutableTreeNode newChild,
      final MutableTreeNode parent) {
    int type = ((XmlProcessingTreeNode) newChild).getXmlNode().getNodeType();
    // Text, CDATA and comment children never change the layout; any other child makes the model
    // re-evaluate the parent element.
    if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE &&
        type != Node.COMMENT_NODE) {
      XmlProcessingTreeNode pNode = (XmlProcessingTreeNode) parent;

      boolean shouldBeRows = ISXslTreeTableModel.shouldValuesAsRows((Element) pNode.getXmlNode());
      if (shouldBeRows) {
        // The branch is rebuilt and structureChanged is fired only when the row flag actually
        // changes. This avoids needless full reloads of the subtree.
        if (!pNode.isValuesAsRows()) {
          pNode.setValuesAsRows(true);
          pNode.reinitBranchStopDuplicate(false);
          nodeStructureChanged(pNode);
        }
      } else {
        if (pNode.isValuesAsRows()) {
          pNode.setValuesAsRows(false);
          pNode.reinitBranch(false);
          nodeStructureChanged(pNode);
        }
      }
    }
  }

  /**
   * Insert before.
   * 
   * @param paste
   *          the paste
   * @param keepThisInParent
   *          the keep this in parent
   */
  public void insertBefore(final XmlProcessingTreeNode paste,
      final XmlProcessingTreeNode keepThisInParent) {
    XmlProcessingTreeNode oldParent = (XmlProcessingTreeNode) paste.getParent();
    // The index is read before any change. The node keepThisInParent is then inserted into paste's
    // parent at that index, and paste is moved under it as its first child. Removal comes before
    // the reinsert because a tree node has only one parent. Each step is recorded for undo.
    int indexParent = oldParent.getIndex(keepThisInParent);
    insertNodeIntoWithUndo(keepThisInParent, oldParent, indexParent);
    removeNodeFromParentWithUndo(paste);
    insertNodeIntoWithUndo(paste, keepThisInParent, 0);
  }
}
