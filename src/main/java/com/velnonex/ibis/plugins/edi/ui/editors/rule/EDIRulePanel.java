/*
 * Splits the rule editor into a rule tree on the left and a scrollable details panel on the right,
 * which shows the node selected in the tree. Selecting a node calls showDetails on whichever
 * details panel is current, passing the tree's format and layout. Loading a rule document through
 * setRuleDocument replaces the details panel with one chosen from the format and layout. The
 * choices are HL7, GDV, a plain panel for the listed min/max-length layouts, or a fixed-length
 * panel for every other layout.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.trees.EDIRuleTree;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;

import org.dom4j.Document;

public class EDIRulePanel extends IBISJPanel {
  /**
   * Layout names that get the plain min/max-length details panel instead of the fixed-length one.
   */
  private static final String[] MIN_MAX_LENGTH_LAYOUTS = {"hwed", "mswed"};
  
  private EDIRuleTree ediRuleTree;
  private RuleTreeDetailsPanel ediRuleDetailsPanel;
  private JSplitPane split;
  private Document qualifierDocument;

  public EDIRulePanel() {
    super();
    init();
  }

  private void init() {
    setLayout(new BorderLayout());
    Component ruleTreePanel = createRuleTreePanel();
    ediRuleDetailsPanel = createRuleTreeDetailsPanel();
    JScrollPane scrollPane = createScrollPanel(ediRuleDetailsPanel);
    // The plain details panel is shown until a rule document is set.
    split = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(ruleTreePanel, scrollPane).withName("Split");
    // Gives the left tree about a third of any extra width when the split is resized.
    split.setResizeWeight(0.33);
    split.resetToPreferredSizes();
    add(split, BorderLayout.CENTER);
  }

  private Component createRuleTreePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    // The anonymous tree reads ediRuleDetailsPanel on each selection, so after
    // recreateDetailsPanel swaps the panel, selections reach the new one.
    ediRuleTree = new EDIRuleTree() {
      @Override
      public void showDetailsForSelectedNode(XmlBaseTreeNode selectedNode) {
        ediRuleDetailsPanel.showDetails(selectedNode, getEDIRuleTree().getRuleFormat(), getEDIRuleTree().getRuleLayout());
      }
    };
    panel.add(new TreeDecorator(ediRuleTree), BorderLayout.CENTER);
    return panel;
  }
  
  private RuleTreeDetailsPanel createRuleTreeDetailsPanel() {
    return new RuleTreeDetailsPanel();
  }
  
  private RuleTreeDetailsPanel createFixedLengthRuleTreeDetailsPanel() {
    return new FixedLengthRuleTreeDetailsPanel();
  }

  private EDIRuleTree getEDIRuleTree() {
    return ediRuleTree;
  }
  
  @Override
  public String getComponentName() {
    return "EDIRule";
  }
  
  public void setRuleDocument(Document ruleDocument) {
    getEDIRuleTree().setDocument(ruleDocument);
    // Runs after setDocument, because the panel choice reads the format and layout from the tree.
    recreateDetailsPanel();
  }

  private void recreateDetailsPanel() {
    ediRuleDetailsPanel = createEDIRuleDetailsPanel();
    // A fresh scroll pane wraps the new panel and replaces the right side of the split.
    split.setRightComponent(createScrollPanel(ediRuleDetailsPanel));
  }
  
  private JScrollPane createScrollPanel(RuleTreeDetailsPanel panel) {
    JScrollPane scrollPane = ScrollPaneFactory.createStrippedScrollPane(panel);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    return scrollPane;
  }
  
  private RuleTreeDetailsPanel createEDIRuleDetailsPanel() {
    EDIFormat format = getEDIRuleTree().getRuleFormat();
    EDILayout layout = getEDIRuleTree().getRuleLayout();
    return createEDIRuleDetailsPanel(format, layout);
  }

  
  private RuleTreeDetailsPanel createEDIRuleDetailsPanel(EDIFormat format, EDILayout layout) {
    // Checks run in order, so HL7 and GDV take precedence over any layout. Example: a format that
    // is neither HL7 nor GDV with layout "hwed" gets the plain panel, while any other layout gets
    // the fixed-length one.
    if (format.isHL7())
      return new HL7RuleTreeDetailsPanel();
    else if (format.isGDV())
      return new GDVRuleTreeDetailsPanel();
    else if (isMinMaxLengthFormat(layout))
      return createRuleTreeDetailsPanel();
    else
      return createFixedLengthRuleTreeDetailsPanel();
  }

  private boolean isMinMaxLengthFormat(EDILayout ediLayout) {
    return StringUtil.isOneOf(ediLayout.getLayout(), MIN_MAX_LENGTH_LAYOUTS);
  }

  public void setRuleQualifierDocument(Document qualifierDocument) {
    this.qualifierDocument = qualifierDocument;
  }
}
