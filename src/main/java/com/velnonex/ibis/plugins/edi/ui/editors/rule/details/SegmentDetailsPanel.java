/*
 * Shows details for a segment: properties rows followed by conditional and repeating options
 * panels. The two panels are created during base construction and both receive the node when an
 * element node is selected.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.ConditionalOptionsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.RepeatingOptionsPanel;

public class SegmentDetailsPanel extends AbstractDetailsPanel {

  private ConditionalOptionsPanel conditionalOptionsPanel;
  private RepeatingOptionsPanel repeatingOptionsPanel;

  public SegmentDetailsPanel() {
    super();
    normalizeDividerPosition();
  }

  @Override
  protected void addAdditionalPanel() {
    // Runs inside the base constructor; the fields have no initializers, so these assignments
    // survive subclass construction.
    conditionalOptionsPanel = new ConditionalOptionsPanel();
    repeatingOptionsPanel = new RepeatingOptionsPanel();

    addAsRow(conditionalOptionsPanel);
    addAsRow(repeatingOptionsPanel);
  }

  @Override
  public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
    super.setNode(selectedNode,format,layout);
    // Nodes that are not elements, including null, leave both option panels unchanged; only the
    // properties panel gets the node.
    if (selectedNode instanceof XmlElementTreeNode) {
      XmlElementTreeNode node = (XmlElementTreeNode)selectedNode;
      conditionalOptionsPanel.setNode(node);
      repeatingOptionsPanel.setNode(node);
    }
  }

  @Override
  public String getComponentName() {
    return "SegmentDetails";
  }
}
