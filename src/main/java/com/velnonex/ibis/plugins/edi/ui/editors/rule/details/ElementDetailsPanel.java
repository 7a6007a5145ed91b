/*
 * Shows details for a single element: properties rows, then conditional options, base type and a
 * length panel. Each sub-panel is created lazily through a getter, with factory hooks for the type
 * and length panels that subclasses replace. setNode pushes the selected element into all three.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.AbstractLengthPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.BaseTypePanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.ConditionalOptionsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.MinMaxLengthPanel;

import java.awt.Component;

public class ElementDetailsPanel extends AbstractDetailsPanel {
  private ConditionalOptionsPanel conditionalOptionsPanel;
  private BaseTypePanel baseTypePanel;
  private AbstractLengthPanel lengthPanel;

  public ElementDetailsPanel() {
    super();
    normalizeDividerPosition();
  }

  /**
   * Called during base construction; the getters create each panel once and fix the row order.
   */
  @Override
  protected void addAdditionalPanel() {
    addAsRow(getConditionalOptionsPanel());
    addAsRow(getTypePanel());
    addAsRow(getLengthPanel());
  }

  /**
   * Typed as Component because the panel is only added as a row; setNode reads the field directly.
   */
  private Component getConditionalOptionsPanel() {
    if(conditionalOptionsPanel == null) {
      conditionalOptionsPanel = createConditionOptionalPanel();
    }
    return conditionalOptionsPanel;
  }

  private ConditionalOptionsPanel createConditionOptionalPanel() {
    return new ConditionalOptionsPanel();
  }

  private BaseTypePanel getTypePanel() {
    if(baseTypePanel == null) {
      baseTypePanel = createTypePanel();
    }
    return baseTypePanel;
  }

  protected BaseTypePanel createTypePanel() {
    return new BaseTypePanel();
  }

  private Component getLengthPanel() {
    if(lengthPanel == null) {
      lengthPanel = createLengthPanel();
    }
    return lengthPanel;
  }


  /**
   * Defaults to a min/max length panel; subclasses substitute another AbstractLengthPanel, which
   * setNode then updates the same way.
   */
  protected AbstractLengthPanel createLengthPanel() {
    return new MinMaxLengthPanel();
  }

  @Override
  public String getComponentName() {
    return "ElementDetails";
  }



  @Override
  public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
    super.setNode(selectedNode, format, layout);
    // The fields are non-null here because addAdditionalPanel ran in the constructor; a node that
    // is not an element updates only the properties rows.
    if (selectedNode instanceof XmlElementTreeNode) {
      XmlElementTreeNode node = (XmlElementTreeNode)selectedNode;
      conditionalOptionsPanel.setNode(node);
      baseTypePanel.setNode(node);
      lengthPanel.setNode(node);
    }
  }
}
