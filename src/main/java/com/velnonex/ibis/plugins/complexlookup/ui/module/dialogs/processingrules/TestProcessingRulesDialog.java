/*
 * Dialog that lists processing rules as checkboxes, all checked at first, and hands back the
 * checked subset. The two-argument constructor stores the list, builds the dialog, packs it and
 * widens it. The one-argument constructor only calls the superclass, so a subclass must set
 * fProcessingRuleList and build the dialog itself. Checked labels are mapped back to rules by
 * comparing toString text. Validation rejects an empty selection.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TestProcessingRulesDialog extends AbstractDialog {

  /**
   * Shared with subclasses; it must be set before createInputPane or getSelectedProcessingRuleList
   * iterates it, or those loops fail on null.
   */
  protected List<ProcessingRule> fProcessingRuleList = null;

  /**
   * Holds one checkbox per rule, labelled with rule.toString().
   */
  protected CheckBoxList fSelectionList;

  public TestProcessingRulesDialog(Component parent, List<ProcessingRule> activeProcessingRuleList) {
    super(parent);

    fProcessingRuleList = activeProcessingRuleList;
    
    buildDialog();
    setTitle(getDialogTitle());
    pack();
    pack();

    setLocationRelativeToOwner();
    setSize(new Dimension(getSize().width + 100, getSize().height));
  }
  
  /**
   * Builds nothing; used by subclasses that assign their fields before building.
   */
  public TestProcessingRulesDialog(Component parent) {
    super(parent);
  }

  @Override
  protected JComponent createInputPane() {
    JPanel panel = new JPanel(new BorderLayout());
    DialogGroupPanel processingRuleListPanel = new DialogGroupPanel(
        IBISComplexLookupClient
            .getLangString("TestProcessingRulesDialog.ActiveProcessingRules.Group.Title")); //$NON-NLS-1$
    fSelectionList = new CheckBoxList();
    for (ProcessingRule rule : fProcessingRuleList) {
      fSelectionList.addButton(rule.toString());
    }
    // all contained entries will be selected by default.
    fSelectionList.selectAllButtons();

    processingRuleListPanel.addAsRow(new ListDecorator(fSelectionList));
    panel.add(processingRuleListPanel, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected String getDialogDescription() {
    return IBISComplexLookupClient
        .getLangString("TestProcessingRulesDialog.Description"); //$NON-NLS-1$
  }

  @Override
  protected String getDialogTitle() {
    return IBISComplexLookupClient
        .getLangString("TestProcessingRulesDialog.Title"); //$NON-NLS-1$
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    // Returning null names no component to receive focus first.
    return null;
  }

  /**
   * Matches on getName(), not the toString label used by the checkbox list. It returns the first
   * rule with that name, or null if none matches.
   */
  ProcessingRule getRule(String ruleName) {
    for (ProcessingRule rule : fProcessingRuleList) {
      if (rule.getName().equals(ruleName)) {
        return rule;
      }
    }
    return null;
  }


  /**
   * The result follows fProcessingRuleList order, not the order of the checkboxes. If two rules
   * share a label, checking that label selects both.
   */
  public List<ProcessingRule> getSelectedProcessingRuleList() {
    List<ProcessingRule> selectedProcessingRuleList =
        new ArrayList<ProcessingRule>();
    List<String> prNames = fSelectionList.getSelectedButtonTexts();
    for (ProcessingRule rule : fProcessingRuleList) {
      String ruleName = rule.toString();
      if (prNames.contains(ruleName)) {
        selectedProcessingRuleList.add(rule);
      }
    }
    return selectedProcessingRuleList;
  }
  
  @Override
  protected boolean validateDialog() {
    // An empty selection, which is always the case when the rule list is empty, shows the
    // localized error and returns false.
    if (getSelectedProcessingRuleList().isEmpty()) {
      IBISMessage
          .getInstance()
          .showError(
              this,
              IBISComplexLookupClient
                  .getLangString("TestProcessingRulesDialog.Error.NoProcessingRuleSelected")); //$NON-NLS-1$
      return false;
    }
    return true;
  }
  
  @Override
  public String getComponentName() {
    return "TestProcessingRule";
  }

}
