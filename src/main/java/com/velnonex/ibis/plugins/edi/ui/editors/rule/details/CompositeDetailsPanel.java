/*
 * Shows details for a composite node: the shared properties rows followed by conditional options,
 * repeating options and a base type panel. The three sub-panels are built during base construction
 * and then refreshed together whenever an element node is selected.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.BaseTypePanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.ConditionalOptionsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.RepeatingOptionsPanel;

public class CompositeDetailsPanel extends AbstractDetailsPanel {

  private ConditionalOptionsPanel conditionalOptionsPanel;
  private RepeatingOptionsPanel repeatingOptionsPanel;
  private BaseTypePanel baseTypePanel;
  
  /**
   * normalizeDividerPosition runs after super(), when every row from init has been added.
   */
  public CompositeDetailsPanel() {
    super();
    normalizeDividerPosition();
  }
  @Override
  protected void addAdditionalPanel() {
    // Runs from the base constructor, so these fields have no initializers; adding initializers
    // would reset them to null after this assignment.
    conditionalOptionsPanel = new ConditionalOptionsPanel();
    repeatingOptionsPanel = new RepeatingOptionsPanel();
    // Overridable factory; an override runs before the subclass's own fields are initialized.
    baseTypePanel = createTypePanel();

    addAsRow(conditionalOptionsPanel);
    addAsRow(repeatingOptionsPanel);
    addAsRow(baseTypePanel);
  }

  @Override
  public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
    super.setNode(selectedNode, format, layout);
    // For any other node type, or null, only the properties panel receives the node and these
    // three panels keep their previous content.
    if (selectedNode instanceof XmlElementTreeNode) {
      XmlElementTreeNode node = (XmlElementTreeNode)selectedNode;
      conditionalOptionsPanel.setNode(node);
      repeatingOptionsPanel.setNode(node);
      baseTypePanel.setNode(node);
    }
  }

  protected BaseTypePanel createTypePanel() {
    return new BaseTypePanel();
  }

  @Override
  public String getComponentName() {
    return "CompositeDetails";
  }

}
