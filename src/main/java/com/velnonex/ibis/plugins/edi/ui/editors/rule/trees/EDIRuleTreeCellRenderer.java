package com.velnonex.ibis.plugins.edi.ui.editors.rule.trees;

import com.velnonex.ibis.configuration.ui.tree.xml.XmlBaseTreeCellRenderer;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlAttributeTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

import org.apache.commons.lang3.StringUtils;

/**
 * Draws rule tree nodes as multi-colour labels, labelled by their id when present and given an
 * icon chosen by element name.
 */
public class EDIRuleTreeCellRenderer extends XmlBaseTreeCellRenderer {

  /** The icon for a Message tree node. */
  private final Icon messageIcon = ImageServer.getInstance().getScaledImageIcon(
      "16x16/xml_message_16.png", 16, 16);

  /** The icon for a Segment tree node. */
  private final Icon segmentIcon = ImageServer.getInstance().getScaledImageIcon(
      "16x16/xml_segment_16.png", 16, 16);
  
  /** The icon for a SegmentGroup tree node. */
  private final Icon segmentGroupIcon = ImageServer.getInstance().getScaledImageIcon(
      "16x16/xml_segment-group_16.png", 16, 16);

  /** The icon for a complex Element tree node. */
  private final Icon complexElementIcon = ImageServer.getInstance().getScaledImageIcon(
      "16x16/xml_composite-element_16.png", 16, 16);

  /** The icon for an ElementGroup tree node. */
  private final Icon elementGroupIcon = ImageServer.getInstance().getImageIcon(
      "16x16/colored/xml_element-group_16.png");

  /** The icon for an Element tree node. */
  private final Icon elementIcon = ImageServer.getInstance().getScaledImageIcon(
      "16x16/xml_element_16.png", 16, 16);

  /** The icon for an Attribute tree node. */
  private final Icon attributeIcon = ImageServer.getInstance().getImageIcon(
      "16x16/colored/xml_attribute(2)_16.png");

  /** The icon for a leaf node in an IGML tree. */
  private final Icon leafIcon = ImageServer.getInstance().getImageIcon("16x16/colored/xml_element_16.png");

  public EDIRuleTreeCellRenderer() {
    super();
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
      boolean expanded, boolean isLeaf, int row, boolean focus) {
    // XML nodes get a new MultiColorLabel on every call instead of a reused component; any other
    // value falls back to the superclass renderer.
    if (value instanceof XmlBaseTreeNode) {
      XmlBaseTreeNode node = (XmlBaseTreeNode) value;
      MultiColorLabel renderer = new MultiColorLabel(getLabelText(node));
      renderer.setFont(tree.getFont());
      renderer.setIcon(getRendererIcon(tree, node, isLeaf));
      // Colours depend on both row and selection, so they are set for each cell rather than once.
      renderer.setForeground(getForeground(row, isSelected));
      renderer.setBackground(getBackground(row, isSelected));
      renderer.doLayout();
      return renderer;
    } else {
      return super.getTreeCellRendererComponent(tree, value, isSelected, expanded, isLeaf, row,
          focus);
    }
  }

  /**
   * Returns the text, which is correct for the label.
   * 
   * @param treeNode
   *          the tree node.
   * 
   * @return the text.
   */
  private String getLabelText(XmlBaseTreeNode treeNode) {
    if (treeNode instanceof XmlElementTreeNode) {
      XmlElementTreeNode elementNode = (XmlElementTreeNode) treeNode;
      String id = elementNode.getAttributeValue("id");
      // A null or empty id falls back to the node's toString, so unnamed elements still get a
      // label.
      if (StringUtils.isNotEmpty(id)) {
        return id;
      }
    }
    return treeNode.toString();
  }

  /**
   * Return the renderer icon for the current node.
   * 
   * @param tree
   *          the tree.
   * @param treeNode
   *          the tree node to be rendered.
   * @param isLeaf
   *          flag that indicates whether this node is a leaf node.
   * 
   * @return the render icon.
   */
  private Icon getRendererIcon(JTree tree, XmlBaseTreeNode treeNode, boolean isLeaf) {
    if (this.isIGMLTree(tree)) {
      if (treeNode instanceof XmlAttributeTreeNode) {
        return this.attributeIcon;
      } 
      if(isLeaf) {
        return this.leafIcon;
      }
    } else {
      // Names are matched exactly and are case-sensitive; an element with any other name gets the
      // element group icon.
      if (treeNode instanceof XmlElementTreeNode) {
        if (treeNode.getName().equals("Segment")) {
          return this.segmentIcon;
        } else if (treeNode.getName().equals("Message")) {
          return this.messageIcon;
        } else if (treeNode.getName().equals("SegmentGroup")) {
          return this.segmentGroupIcon;
        } else if (treeNode.getName().equals("CompositeElement")) {
          return this.complexElementIcon;
        } else if (treeNode.getName().equals("Element")) {
          return this.elementIcon;
        }
      }
    }
    // Fallback for non-element nodes and unmatched element names.
    return this.elementGroupIcon;
  }
  
  /**
   * @param tree the {@link JTree}
   * @return always <code>false</code>; IGML trees are not detected
   */
  private boolean isIGMLTree(JTree tree) {
    return false;
  }
}
