/*
 * Holds the branch that a qualifier tree shows and wraps its dom4j nodes in QualifierTreeNode
 * objects that take the model's attributes-as-rows, values-as-rows and distinct flags. Replacing
 * the document builds and installs a new root node, and schemas referenced by the document are
 * never loaded.
 */
package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.net.URI;

import org.dom4j.Branch;
import org.dom4j.Node;

/**
 * QualifierTreeModel is an implementation of the {@link javax.swing.tree.DefaultTreeModel}
 * that keeps the document and wraps its nodes in {@link QualifierTreeNode}s.
 * <br>
 * 
 */
public class QualifierTreeModel extends XmlTreeModel {
  
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(QualifierTreeModel.class);

  public QualifierTreeModel(XmlProcessingTreeNode root) {
      super(root);
      Node node = root.getXmlNode();
      // An element root is used as the document branch itself; any other node is replaced by the
      // document that owns it.
      if (node.getNodeType() == Node.ELEMENT_NODE) {
          setDocument((Branch) node);
      } else {
          setDocument(node.getDocument());
      }            
  }
  
  /**
   * @param document the document to show
   */
  public QualifierTreeModel(final Branch document) {
      this(new QualifierTreeNode(document));
  }

  public void setDocument(final Branch document, URI documentLocationURI) {
      branchDocument = document;    
      this.documentLocationURI = documentLocationURI;
      
      // The new root copies the current view flags, so a document change keeps how attributes and
      // values are displayed.
      QualifierTreeNode rootNode = new QualifierTreeNode(document);
      rootNode.setAttributesAsRows(attributesAsRows);
      rootNode.setValuesAsRows(valuesAsRows);
      rootNode.setDistinct(isDistinct);
      
      setRoot(rootNode);
  }
  
  protected void loadSchemasReferencedInDocument(XmlTreeNode rootNode) {
    //do not load Schemas for Document type XmlTree
  }    
  
  public XmlProcessingTreeNode createTreeNode(final Node xmlNode) {
      // The node's name is logged before wrapping, so the node must not be null.
      Tracer.debug("create node: "+ xmlNode.getName());
      QualifierTreeNode ret = new QualifierTreeNode(xmlNode);
      ret.setAttributesAsRows(attributesAsRows);
      ret.setValuesAsRows(valuesAsRows);
      ret.setDistinct(isDistinct);
      return ret;
  }            
}
