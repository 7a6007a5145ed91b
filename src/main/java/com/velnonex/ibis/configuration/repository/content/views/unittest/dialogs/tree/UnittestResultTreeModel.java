/*
 * Builds the tree model for a unittest result document from UnittestResultTreeNode objects. The
 * root node is created from the document's root element, or from the given element, and builds its
 * own subtree, while createTreeNode covers elements the superclass asks for later and copies the
 * row and distinct flags onto each new node.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.tree;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;

import java.net.URI;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Model for rendering the unittest result
 *
 *
 */
public class UnittestResultTreeModel extends XmlTreeModel {

  public UnittestResultTreeModel(Document doc) {
    super(doc);
  }

  @Override
  public void setDocument(Branch document, URI locationURI) {

    branchDocument = document;
    documentLocationURI = locationURI;

    UnittestResultTreeNode node = null;
    if (document instanceof Document) {
      Element docRoot = ((Document) document).getRootElement();
      node = new UnittestResultTreeNode(docRoot);
    } else if (document instanceof Element) {
      node = new UnittestResultTreeNode((Element)document);
      node.setAttributesAsRows(attributesAsRows);
      node.setValuesAsRows(valuesAsRows);
      node.setDistinct(isDistinct);
    }

    // If the branch is neither a Document nor an Element, the root is set to null.
    setRoot(node);
  }

  /**
   * Result documents are not checked for referenced schemas, so this override does nothing.
   */
  @Override
  protected void loadSchemasReferencedInDocument(XmlTreeNode rootNode) {
  }

  @Override
  public XmlProcessingTreeNode createTreeNode(Node xmlNode) {
    if (xmlNode instanceof Element) {
      UnittestResultTreeNode node = new UnittestResultTreeNode(
              (Element) xmlNode);
      node.setAttributesAsRows(attributesAsRows);
      node.setValuesAsRows(valuesAsRows);
      node.setDistinct(isDistinct);
      return node;
    } else {
      return super.createTreeNode(xmlNode);
    }
  }

}
