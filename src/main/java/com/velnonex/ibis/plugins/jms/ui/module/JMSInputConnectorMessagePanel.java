/*
 * Builds a wizard page with a checkbox-headed group holding a wrapped text area for a message
 * selector. The page is loaded from the model's "UseMessageSelector" and "MessageSelector"
 * properties, checked for missing input and written back. Both messageSelectorCheckBox and
 * messageSelectorPanel end up pointing at the same group object. Toggling the group calls
 * updateMessageSelector, which keeps the text area editable only while the group is checked.
 */
package com.velnonex.ibis.plugins.jms.ui.module;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class JMSInputConnectorMessagePanel extends ModuleEditorWizardBasePanel
{
  /**
   * Holds the group returned by createMessageSelectorPanel, so it is the same object as
   * messageSelectorPanel once initializePanel has run; setFields, validatePanel and savePanel read
   * it.
   */
  private CheckBoxedGroupPanel messageSelectorCheckBox;
  private IBISJTextArea messageSelectorTextArea;
  private CheckBoxedGroupPanel messageSelectorPanel;

  public JMSInputConnectorMessagePanel()
  {
    setTitle(getLangString("JMSConnectorDialogTitle5"));
  }

  /**
   * returns help string (description) for this section of the wizard.
   */
  @Override
  public String getDescription()
  {
    return getLangString("JMSConnectorDialogMessage5");
  }

  @Override
  public void initializePanel()
  {
    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(messageSelectorCheckBox = createMessageSelectorPanel(), "fill");

    addCentered(wizardPanel);
  }

  private CheckBoxedGroupPanel createMessageSelectorPanel()
  {
    messageSelectorTextArea = IBISComponentFactory.createTextArea().withName("MessageSelector");
    messageSelectorTextArea.setLineWrap(true);
    // The anonymous subclass gives the group the component name "UseMessageSelector", the same
    // string as the model key used by setFields and savePanel.
    messageSelectorPanel = new CheckBoxedGroupPanel(getLangString("JMSConnectorDialogUseMessageSelector"), new BorderLayout())
    {

      @Override
      public String getComponentName()
      {
        return "UseMessageSelector";
      }
    };

    // The listener is attached after this call, so this initial unchecked state does not run
    // updateMessageSelector; prepareComponents does that sync.
    messageSelectorPanel.setSelected(false);
    messageSelectorPanel.addItemListener(new ItemListener()
    {

      @Override
      public void itemStateChanged(ItemEvent evt)
      {
        updateMessageSelector();
      }
    });

    messageSelectorPanel.add(ScrollPaneFactory.createScrollPane(messageSelectorTextArea), BorderLayout.CENTER);
    return messageSelectorPanel;
  }

  void updateMessageSelector()
  {
    // Called from the item listener and from prepareComponents, so the text area's editability
    // follows the group's checked state.
    messageSelectorTextArea.setEditable(messageSelectorPanel.isSelected());
  }

  @Override
  public void prepareComponents()
  {
    updateMessageSelector();

  }

  @Override
  public void prepareElementsForModeEdit()
  {
    super.prepareElementsForModeEdit();
    setFields();
  }

  @Override
  public void prepareElementsForModeView()
  {
    super.prepareElementsForModeView();
    setFields();
  }

  /**
   * fills panel fields from model data
   */
  private void setFields()
  {
    // Absent properties give an unchecked group and an empty text area.
    messageSelectorCheckBox.setSelected(getModel().getBoolProperty("UseMessageSelector", false));
    messageSelectorTextArea.setText(getModel().getProperty("MessageSelector", ""));
  }

  @Override
  public WizardErrors validatePanel()
  {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // An error is reported only when the group is checked and the selector text is not set, so an
    // unchecked group with empty text passes.
    if (messageSelectorCheckBox.isSelected() && StringUtil.isNotSet(messageSelectorTextArea.getText())) {
      errors.addError(getLangString("JMSInputConnectorMessagePanel.Error.MessageSelectorMissing"), messageSelectorTextArea);
    }
    return errors;
  }

  /**
   * saves model data from panel fields
   */
  @Override
  public void savePanel()
  {
    getModel().setProperty("UseMessageSelector", messageSelectorCheckBox.isSelected());
    // The selector text is written only when checked, so saving while unchecked leaves any earlier
    // MessageSelector value in the model unchanged.
    if (messageSelectorCheckBox.isSelected()) {
      getModel().setProperty("MessageSelector", messageSelectorTextArea.getText());
    }
  }
}
