/*
 * Variant of the test dialog that shows a given list of processing rules as checkboxes and
 * preselects a given subset. dialogType controls its behaviour: "ViewResource" disables the list
 * and shows only an OK button. "EditResource" refuses to confirm when rules exist but none is
 * checked. Any other type accepts any selection. It uses the parent's one-argument constructor,
 * which does not build the dialog, so this constructor sets its fields and then builds the dialog
 * itself.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.list.buttons.CheckBoxList;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SelectProcessingRulesDialog extends TestProcessingRulesDialog {

  private List<ProcessingRule> rulesToSelect;
  private String dialogType;

  public SelectProcessingRulesDialog(Component parent,
      List<ProcessingRule> rulesToDisplay,
      List<ProcessingRule> rulesToSelect, String dialogType) {
    // The one-argument parent constructor leaves fProcessingRuleList unset, so the display list is
    // assigned here, before buildDialog.
    super(parent);
    this.rulesToSelect = rulesToSelect;
    fProcessingRuleList = rulesToDisplay;
    this.dialogType = dialogType;
    
    buildDialog();
    setTitle(getDialogTitle());
    pack();
    pack();

    setLocationRelativeToOwner();
    // After packing, the dialog is widened by 100 pixels and its packed height is kept.
    setSize(new Dimension(getSize().width + 100, getSize().height));
  }

  @Override
  protected JComponent createInputPane() {
    JPanel panel = new JPanel(new BorderLayout());
    DialogGroupPanel processingRuleListPanel = new DialogGroupPanel(
        IBISComplexLookupClient
            .getLangString("SelectProcessingRulesDialog.ProcessingRules.Group.Title")); //$NON-NLS-1$
    // Checkbox labels are rule.toString(), the same text getSelectedProcessingRuleList later
    // matches against.
    fSelectionList = new CheckBoxList();
    for (ProcessingRule rule : fProcessingRuleList) {
      fSelectionList.addButton(rule.toString());
    }
    
    // A null or empty preselection checks every rule. For example, displaying three rules with
    // rulesToSelect empty starts with all three checked.
    if (rulesToSelect == null || rulesToSelect.size() == 0) {
      fSelectionList.selectAllButtons();
    } else {
      // Preselection matches by label text, not by object identity, so a rule counts as selected
      // whenever its toString equals a displayed label.
      for (Object rule : rulesToSelect) {
        fSelectionList.setSelectedButton(rule.toString());
      }
    }
    
    // In view mode the list is disabled, so the preselection is shown but cannot be changed.
    if ("ViewResource".equals(dialogType)) {
      fSelectionList.setEnabled(false);
    }
    
    processingRuleListPanel.addAsRow(new ListDecorator(fSelectionList));
    panel.add(processingRuleListPanel, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected String getDialogDescription() {
    return IBISComplexLookupClient
        .getLangString("SelectProcessingRulesDialog.Description"); //$NON-NLS-1$
  }

  @Override
  protected String getDialogTitle() {
    return IBISComplexLookupClient
        .getLangString("SelectProcessingRulesDialog.Title"); //$NON-NLS-1$
  }

  @Override
  public String getComponentName() {
    return "SelectProcessingRule";
  }
  
  @Override
  protected JComponent createButtonPane() {
    // With "ViewResource" or an empty rule list, the pane holds a single OK button; all other
    // cases use the parent's button pane.
    if ("ViewResource".equals(dialogType) || fProcessingRuleList.size() == 0) {
      // only an OK button, nothing to confirm or cancel
      okButton = IBISComponentFactory
          .createButton(okAction = new AbstractDialog.OkAction()).withName("Ok");
      return new DialogButtonsPanel(okButton);
    }
    return super.createButtonPane();
  }
  
  @Override
  protected boolean validateDialog() {
    // Example: "EditResource" with three rules and none checked shows the error and returns false.
    // With zero rules, or any other dialogType, it returns true even when nothing is checked,
    // unlike the parent, which always requires a selection.
    if ("EditResource".equals(dialogType) && fProcessingRuleList.size() > 0
        && getSelectedProcessingRuleList().isEmpty()) {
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
}
