/*
 * Details panel for HL7 formats. HL7 composite and element panels replace the base ones, and an
 * extra sub-element card is added through the base class's addAdditionalPanel hook. Selecting a
 * SubElement node shows that card directly, and other node names fall back to the base selection.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.AbstractDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.CompositeDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.ElementDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7.HL7CompositeDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7.HL7ElementDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7.HL7SubElementDetailsPanel;

public class HL7RuleTreeDetailsPanel extends RuleTreeDetailsPanel {
  /**
   * Same key the base class switches to for SubElement nodes, so both paths reach the card added
   * here.
   */
  private static final String CARD_SUB_ELEMENT = "Card_Sub_Element";
  private static final String NAME_SUB_ELEMENT = "SubElement";

  public HL7RuleTreeDetailsPanel() {
    super();
  }

  @Override
  protected CompositeDetailsPanel createCompositeDetailsPanel() {
    return new HL7CompositeDetailsPanel();
  }
  
  @Override
  protected ElementDetailsPanel createElementDetailsPanel() {
    return new HL7ElementDetailsPanel();
  }

  @Override
  protected void addAdditionalPanel() {
    // Runs from the base constructor, after the five standard cards are added.
    addCard(createHL7SubElementDetailsPanel(), CARD_SUB_ELEMENT);
  }

  private HL7SubElementDetailsPanel createHL7SubElementDetailsPanel() {
    return new HL7SubElementDetailsPanel();
  }
  
  @Override
  protected AbstractDetailsPanel showCard(XmlBaseTreeNode selectedNode) {
    String nodeName = selectedNode.getName();
    if (NAME_SUB_ELEMENT.equals(nodeName)) {
      showCard(CARD_SUB_ELEMENT);
      // The cast requires the sub-element card to be an AbstractDetailsPanel.
      return (AbstractDetailsPanel) getCurrentCard();
    }
    
    return super.showCard(selectedNode);
  }
  
  @Override
  public String getComponentName() {
    return "HL7RuleTreeDetails";
  }
}
