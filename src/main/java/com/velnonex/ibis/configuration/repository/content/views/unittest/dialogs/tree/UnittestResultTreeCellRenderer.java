/*
 * Draws unittest result nodes as a label with a success or failure icon and hands every other tree
 * value to the generic XML renderer.
 */
package com.velnonex.ibis.configuration.repository.content.views.unittest.dialogs.tree;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeCellRenderer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Renders unittest result nodes with a success or failure icon.
 *
 */
public class UnittestResultTreeCellRenderer extends XmlTreeCellRenderer {

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                boolean isSelected, boolean expanded, boolean leaf,
                                                int row, boolean hasFocus) {
    if (value == null) {
      // A null value still needs a component, so an empty label is returned.
      return new MultiColorLabel();
    }

    if (value instanceof UnittestResultTreeNode) {
      UnittestResultTreeNode node = (UnittestResultTreeNode) value;
      String labelText = node.getName();
      // The text is appended only when it is set, e.g. name "testcase" with text "expected 3"
      // gives "testcase : expected 3".
      if (StringUtil.isSet(node.getText())) {
        labelText = labelText + " : " + node.getText();
      }
      // A new label is created on each call rather than reused.
      MultiColorLabel renderer = new MultiColorLabel(labelText);
      if (node.isResultSuccess()) {
        renderer.setIcon(ImageServer.getInstance().getImageIcon(
                "14x14/colored/validation_unittest_ok_14.png"));
      } else {
        renderer.setIcon(ImageServer.getInstance().getImageIcon(
                "14x14/colored/validation_unittest_not-ok_14.png"));
      }

      return renderer;
    } else {
      // Values that are not UnittestResultTreeNode objects, such as non-element nodes from the
      // superclass model, keep the XML renderer's look.
      return super.getTreeCellRendererComponent(tree, value,
              isSelected, expanded, leaf, row, hasFocus);
    }

  }

}
