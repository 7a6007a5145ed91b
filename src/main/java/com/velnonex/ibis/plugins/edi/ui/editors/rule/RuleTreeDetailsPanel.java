/*
 * Card-layout panel holding one details card per kind of rule tree node (message, segment group,
 * segment, composite and element). It switches to the card whose kind matches the selected node's
 * name. The cards come from protected factory methods that subclasses override to swap in
 * format-specific panels, and addAdditionalPanel lets them add more cards; all of these run from
 * the constructor. showDetails first picks the card, then hands it the node, format and layout.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.AbstractDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.CompositeDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.ElementDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.MessageDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.SegmentDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.SegmentGroupDetailsPanel;

public class RuleTreeDetailsPanel extends CardLayoutPanel {
  private static final String CARD_MESSAGE = "Card_Message";
  private static final String CARD_SEGMENT_GROUP = "Card_Segment_Group";
  private static final String CARD_SEGMENT = "Card_Segment";
  private static final String CARD_COMPOSITE = "Card_Composite";
  private static final String CARD_ELEMENT = "Card_Element";
  /**
   * The base class adds no card under this key; HL7RuleTreeDetailsPanel adds one through
   * addAdditionalPanel.
   */
  private static final String CARD_SUB_ELEMENT = "Card_Sub_Element";

  private static final String NAME_MESSAGE = "Message";
  private static final String NAME_SEGMENT_GROUP = "SegmentGroup";
  private static final String NAME_SEGMENT = "Segment";
  private static final String NAME_COMPOSITE = "CompositeElement";
  private static final String NAME_ELEMENT = "Element";
  private static final String NAME_SUB_ELEMENT = "SubElement";

  public RuleTreeDetailsPanel() {
    super(5, 5);
    setBorder(AbstractDialog.INPUT_PANE_BORDER);
    init();
  }

  private void init() {
    // Overridden factory methods are called here during construction, before any subclass field
    // initializers have run.
    addCard(createMessageDetailsPanel(), CARD_MESSAGE);
    addCard(createSegmentGroupDetailsPanel(), CARD_SEGMENT_GROUP);
    addCard(createSegmentDetailsPanel(), CARD_SEGMENT);
    addCard(createCompositeDetailsPanel(), CARD_COMPOSITE);
    addCard(createElementDetailsPanel(), CARD_ELEMENT);
    
    // Called last, so subclass cards are added after the standard five.
    addAdditionalPanel();
  }
  
  protected MessageDetailsPanel createMessageDetailsPanel() {
    return new MessageDetailsPanel();
  }

  protected SegmentGroupDetailsPanel createSegmentGroupDetailsPanel() {
    return new SegmentGroupDetailsPanel();
  }

  protected SegmentDetailsPanel createSegmentDetailsPanel() {
    return new SegmentDetailsPanel();
  }

  protected CompositeDetailsPanel createCompositeDetailsPanel() {
    return new CompositeDetailsPanel();
  }

  protected ElementDetailsPanel createElementDetailsPanel() {
    return new ElementDetailsPanel();
  }

  protected void addAdditionalPanel() {
    // Hook for subclasses to add further cards
  }

  public void showDetails(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
    // A null selection leaves the current card and its contents unchanged.
    if (selectedNode == null)
      return;

    AbstractDetailsPanel detailsPanel = showCard(selectedNode);
    // Only a non-null current card receives the node.
    if (detailsPanel != null) {
      detailsPanel.setNode(selectedNode, format, layout);
    }
  }

  protected AbstractDetailsPanel showCard(XmlBaseTreeNode selectedNode) {
    String nodeName = selectedNode.getName();
    // Example: a node named "Segment" shows the segment card. An unmatched name such as "Loop"
    // switches nothing, so whichever card was already showing is returned and receives the node.
    if (NAME_MESSAGE.equals(nodeName)) {
      showCard(CARD_MESSAGE);
    } else if (NAME_SEGMENT_GROUP.equals(nodeName)) {
      showCard(CARD_SEGMENT_GROUP);
    } else if (NAME_SEGMENT.equals(nodeName)) {
      showCard(CARD_SEGMENT);
    } else if (NAME_COMPOSITE.equals(nodeName)) {
      showCard(CARD_COMPOSITE);
    } else if (NAME_ELEMENT.equals(nodeName)) {
      showCard(CARD_ELEMENT);
    } else if (NAME_SUB_ELEMENT.equals(nodeName)) {
      showCard(CARD_SUB_ELEMENT);
    }
    
    // The cast requires every added card to be an AbstractDetailsPanel.
    return (AbstractDetailsPanel) getCurrentCard();
  }

  @Override
  public String getComponentName() {
    return "RuleTreeDetails";
  }
}
