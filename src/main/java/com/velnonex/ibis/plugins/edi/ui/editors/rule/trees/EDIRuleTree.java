/*
 * Shows an EDI rule XML document as a tree and adds editing actions for it. The tree model is
 * narrowed so only element nodes appear, and elements named SubElement are drawn as leaves. Three
 * append actions are built on first use by private getters. Both the key-binding methods and the
 * context menu go through those getters, so each kind of action exists once per tree. The document
 * is set and read through the tree model, and the root element's layout and standard attributes
 * become EDILayout and EDIFormat values.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.trees;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.XmlBaseTree;
import com.velnonex.ibis.configuration.ui.tree.xml.XmlBaseTreeCellRenderer;
import com.velnonex.ibis.configuration.ui.tree.xml.XmlBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.actions.AppendComplexElementAction;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.actions.AppendSegmentAction;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.actions.AppendSegmentGroupAction;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Document;

public class EDIRuleTree extends XmlBaseTree {

  /**
   * Each of these three actions stays null until its getter first runs, so use the getters rather
   * than the fields.
   */
  private AppendComplexElementAction appendComplexElementAction;
  private AppendSegmentAction appendSegmentAction;
  private AppendSegmentGroupAction appendSegmentGroupAction;

  @Override
  public XmlBaseTreeModel getXmlTreeModel() {
    XmlBaseTreeModel xmlTreeModel = super.getXmlTreeModel();
    // Each call installs both filters on the model returned by the superclass; the node filter
    // hides every node that is not an XmlElementTreeNode.
    xmlTreeModel.setFilter(new TreeFilter() {

      @Override
      public boolean accepts(DefaultMutableTreeNode treeNode) {
        return treeNode instanceof XmlElementTreeNode;
      }
    });
    xmlTreeModel.setLeafFilter(new TreeLeafFilter() {

      @Override
      public boolean isLeaf(TreeNode treeNode) {
        if (treeNode instanceof XmlElementTreeNode) {
          // A SubElement element counts as a leaf even when it has children, so it cannot be
          // expanded; any other node keeps its own leaf state.
          return "SubElement".equals(((XmlElementTreeNode) treeNode).getName())
              || treeNode.isLeaf();
        }
        return treeNode.isLeaf();
      }
    });
    return xmlTreeModel;
  }

  @Override
  public XmlBaseTreeCellRenderer getXmlTreeCellRenderer() {
    return new EDIRuleTreeCellRenderer();
  }

  @Override
  public void registerKeyBindings() {
    super.registerKeyBindings();
    registerKeyBinding(getAppendSegmentAction());
    registerKeyBinding(getAppendSegmentGroupAction());
    registerKeyBinding(getAppendComplexElementAction());
  }

  @Override
  public void deregisterKeyBindings() {
    super.deregisterKeyBindings();
    // The same getters hand back the instances bound in registerKeyBindings, so the same objects
    // are unbound.
    deregisterKeyBinding(getAppendSegmentAction());
    deregisterKeyBinding(getAppendSegmentGroupAction());
    deregisterKeyBinding(getAppendComplexElementAction());
  }

  @Override
  protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
    // The menu lists segment group, then segment, then complex element, which differs from the
    // key-binding order.
    popupMenu.addActionMenuItem(getAppendSegmentGroupAction());
    popupMenu.addActionMenuItem(getAppendSegmentAction());
    popupMenu.addActionMenuItem(getAppendComplexElementAction());
  }

  private AppendTreeNodeAction<XmlBaseTreeNode> getAppendComplexElementAction() {
    if (appendComplexElementAction == null) {
      // The anonymous subclass ties the action to this tree by returning the enclosing instance
      // from getBaseTree.
      appendComplexElementAction = new AppendComplexElementAction() {

        @Override
        public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
          return EDIRuleTree.this;
        }
      };
    }
    return appendComplexElementAction;
  }

  private AppendTreeNodeAction<XmlBaseTreeNode> getAppendSegmentAction() {
    if (appendSegmentAction == null) {
      appendSegmentAction = new AppendSegmentAction() {

        @Override
        public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
          return EDIRuleTree.this;
        }
      };
    }
    return appendSegmentAction;
  }

  private AppendTreeNodeAction<XmlBaseTreeNode> getAppendSegmentGroupAction() {
    if (appendSegmentGroupAction == null) {
      appendSegmentGroupAction = new AppendSegmentGroupAction() {

        @Override
        public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
          return EDIRuleTree.this;
        }
      };
    }
    return appendSegmentGroupAction;
  }

  @Override
  public String getComponentName() {
    return "EDIRule";
  }

  /**
   * Both document accessors cast getTreeModel to XmlBaseTreeModel, so the tree model must be of
   * that type.
   */
  public void setDocument(Document ruleDocument) {
	  ((XmlBaseTreeModel)this.getTreeModel()).setDocument(ruleDocument);
  }

  public Document getDocument() {
	  return ((XmlBaseTreeModel)this.getTreeModel()).getDocument();
  }

  public EDILayout getRuleLayout() {
    String layout = "";
    // With no root node, the initial value of layout is passed on unchanged; a root that exists
    // must be an XmlElementTreeNode for the cast to succeed.
    XmlElementTreeNode rootNode = (XmlElementTreeNode) getRootNode();
    if (rootNode != null) {
      layout = rootNode.getAttributeValue("layout");
    }
    return new EDILayout(layout);
  }

  public EDIFormat getRuleFormat() {
    String format = "";
    // Follows the same pattern as getRuleLayout, but reads the standard attribute instead of
    // layout.
    XmlElementTreeNode rootNode = (XmlElementTreeNode) getRootNode();
    if (rootNode != null) {
      format = rootNode.getAttributeValue("standard");
    }
    return new EDIFormat(format);
  }

}
