package com.velnonex.ibis.configuration.ruleeditor.qualifier;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.dom4j.Node;

/**
 * Implementation of the {@link XmlProcessingTreeNode} that manages
 * reinitialization of the branch (adding new children) by creating
 * new QualifierTreeNode wrapping every child node
 */
public class QualifierTreeNode extends XmlTreeNode {
  
  static IBISTracer Tracer = IBISTracer
      .getTracer(QualifierTreeNode.class);        

  /**
   * @param node the XML node to wrap
   */
  public QualifierTreeNode(final Node node) {
      super(node);
  }

  public QualifierTreeNode(final XmlProcessingTreeNode parent, final Node node) {        
    super(parent, node);  
  }
  
  /**
   * @param node the XML child node to wrap
   * @return the QualifierTreeNode wrapping the child node
   */
  protected TreeNode createChildTreeNode(final Node node) {
      // A child is created with this node as its parent and inherits this node's three display
      // flags.
      QualifierTreeNode ret = new QualifierTreeNode(this, node);
      ret.setAttributesAsRows(_attributesAsRows);
      ret.setValuesAsRows(_valuesAsRows);
      ret.setDistinct(_isDistinct);
      return ret;
  }
  
  /** 
   * Reinitializes the branch for nodes up to level 1; deeper nodes get an
   * empty list of children.
   * @param forceNewList passed on to the base reinitialization
   */
  public void reinitBranch(boolean forceNewList) {
      // The root is level 0, so only the root and its children build child lists. Nodes at level 2
      // and deeper get an empty list. For example, with a document root the tree shows the
      // document, the root element and the root element's children, but not those children's own
      // children.
      if(this.getLevel() <= 1) {                      
        super.reinitBranch(forceNewList);
    } else {
      children = new Vector();
    }                
  }
}
