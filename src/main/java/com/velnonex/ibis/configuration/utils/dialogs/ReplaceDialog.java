/*
 * Collects a search text, a replacement text and match options (case, whole words, regular
 * expression, direction) and passes them to whatever ReplaceableContent was handed to replace().
 * The Replace button handles one occurrence per click and the Replace All button handles all of
 * them. Both read the current field values at click time. The controls are created only in
 * createInputPane, so they are null until the dialog has been built. No input is validated, so an
 * empty From text reaches the content unchanged.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ReplaceDialog extends AbstractDialog
{

  //Replaceable Content
  private ReplaceableContent replaceableContent;
  //UI Controls
  private IBISJTextField fromTextField;
  /**
   * Holds the replacement text. Like the other controls, it keeps its value between calls to
   * replace() because the dialog instance is reused.
   */
  private IBISJTextField toTextField;
  private IBISJCheckBox caseCheckBox;
  private IBISJCheckBox wholeWordsCheckBox;
  private IBISJCheckBox regularExpressionCheckBox;
  /**
   * forwardRadioButton and backwardRadioButton share one ButtonGroup, so only forwardRadioButton's
   * state is sent. Forward is selected initially.
   */
  private IBISJRadioButton forwardRadioButton;
  private IBISJRadioButton backwardRadioButton;

  /**
   * Stores the target that both actions write to, so a later call redirects them. A null text
   * leaves that field's previous content in place; for example, replace(c, null, "x") keeps the
   * last From text and sets To to "x".
   */
  public void replace(ReplaceableContent replaceableContent, String fromText, String toText)
  {
    this.replaceableContent = replaceableContent;
    //If Text given, pass to from and to Input fields
    if (fromText != null)
    {
      fromTextField.setText(fromText);
    }
    if (toText != null)
    {
      toTextField.setText(toText);
    }
    this.pack();
    this.pack();
    this.setVisible(true);
  }

  /**
   * Sends doAll=false, so each click replaces a single occurrence in the direction chosen by the
   * radio buttons.
   */
  @Override
  protected void doOkAction()
  {
    //Replace First!
    this.replaceableContent.replace(fromTextField.getText(),
                                    toTextField.getText(),
                                    false,
                                    caseCheckBox.isSelected(),
                                    wholeWordsCheckBox.isSelected(),
                                    regularExpressionCheckBox.isSelected(),
                                    forwardRadioButton.isSelected());
  }

  @Override
  protected JComponent createButtonPane()
  {

    // okAction, okButton, cancelAction and cancelButton are inherited fields, so they are assigned
    // here instead of being declared as locals.
    okAction = new OkAction();
    okButton = IBISComponentFactory.createButton(okAction).withName("Ok");

    // Uses the OK button's icon scaled to 14 by 14 pixels, so Replace All looks like the Replace
    // button.
    Action replaceAll = new AbstractToolsetAction(getLangString("ReplaceText.ReplaceAll"),
                                                  ImageServer.getInstance().
                                                          getScaledImageIcon(getOkButtonImageIconName(),
                                                                             14,
                                                                             14))
    {
      // Reads replaceableContent when the button is clicked, not when the action is created, so it
      // uses the target from the latest replace() call. Sends doAll=true.
      @Override
      public void perform(ActionEvent e) throws VelnonexException
      {
        //Replace all
        replaceableContent.replace(fromTextField.getText(),
                                   toTextField.getText(),
                                   true,
                                   caseCheckBox.isSelected(),
                                   wholeWordsCheckBox.isSelected(),
                                   regularExpressionCheckBox.isSelected(),
                                   forwardRadioButton.isSelected());
      }
    };
    JButton replaceAllButton = (JButton) IBISComponentFactory.createButton(replaceAll).withName("ReplaceAll");

    cancelAction = new CancelAction();
    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

    // The buttons are passed in the order Replace, Replace All, Cancel.
    return new DialogButtonsPanel(okButton, replaceAllButton, cancelButton);
  }

  @Override
  protected String getOkButtonLabelKey()
  {
    // Relabels the inherited OK button as Replace.
    return "ReplaceText.Replace";
  }

  public ReplaceDialog(Component parent)
  {
    // The super call must come first. The title is set after buildDialog.
    super(parent);
    buildDialog();
    setTitle(getDialogTitle());
  }

  @Override
  protected String getDialogTitle()
  {
    return getLangString("ReplaceText.Title");
  }

  @Override
  protected String getDialogDescription()
  {
    // Returns null, so the dialog has no description text.
    return null;
  }

  @Override
  protected JComponent getFirstFocusComponent()
  {
    // Focus starts in the From field so the user can type the search text at once.
    return fromTextField;
  }

  @Override
  protected boolean validateDialog()
  {
    // Always accepts the input. Empty or invalid patterns are left to the ReplaceableContent
    // implementation.
    return true;
  }

  @Override
  protected JComponent createInputPane()
  {
    //Field Elements 
    //Labels
    JLabel fromLabel = new JLabel(getLangString("ReplaceText.From") + ":");
    //Input Field
    fromTextField = IBISComponentFactory.createTextField().withName("From");
    //Select all on opening.
    fromTextField.selectAll();
    //Labels
    JLabel toLabel = new JLabel(getLangString("ReplaceText.To") + ":");
    //Input Field
    toTextField = IBISComponentFactory.createTextField().withName("To");
    //Fields container
    JPanel fieldsPanel = new JPanel(new PropertyLayout());
    // The fields panel and the options panel share the same INPUT_PANE_BORDER.
    fieldsPanel.setBorder(INPUT_PANE_BORDER);
    //Add components to fieldsPanel
    fieldsPanel.add(fromLabel);
    // Components are added as label and field pairs in this order for the PropertyLayout.
    fieldsPanel.add(fromTextField);
    fieldsPanel.add(toLabel);
    fieldsPanel.add(toTextField);

    //Options elements
    //Checkboxes
    caseCheckBox = IBISComponentFactory.createCheckBox(getLangString("ReplaceText.CaseCheck")).withName("caseCheck");
    wholeWordsCheckBox = IBISComponentFactory.createCheckBox(getLangString("ReplaceText.WholeWords")).withName("wholeWords");
    regularExpressionCheckBox = IBISComponentFactory.createCheckBox(getLangString("ReplaceText.RegularExpression")).withName("regularExpression");
    //Radioboxes 
    forwardRadioButton = IBISComponentFactory.createRadioButton(getLangString("ReplaceText.Forward"), true).withName("forward");
    backwardRadioButton = IBISComponentFactory.createRadioButton(getLangString("ReplaceText.Backward")).withName("backward");
    //Create Radio-button Group
    ButtonGroup buttonGroup = new ButtonGroup();
    // Grouping makes the two direction buttons mutually exclusive, so backward is never sent
    // separately.
    buttonGroup.add(forwardRadioButton);
    buttonGroup.add(backwardRadioButton);
    //Options Container
    JPanel optionsPanel = new JPanel(new PropertyLayout());
    optionsPanel.setBorder(INPUT_PANE_BORDER);
    //Add checkboxes and radio-buttons to Container
    optionsPanel.add(caseCheckBox);
    // Checkboxes and radio buttons are added alternately, which places each direction option next
    // to a match option in the PropertyLayout.
    optionsPanel.add(forwardRadioButton);
    optionsPanel.add(wholeWordsCheckBox);
    optionsPanel.add(backwardRadioButton);
    optionsPanel.add(regularExpressionCheckBox);

    // The text fields fill the centre and the options panel sits below them.
    JPanel inputPanel = new JPanel(new BorderLayout());
    inputPanel.add(fieldsPanel, BorderLayout.CENTER);
    inputPanel.add(optionsPanel, BorderLayout.SOUTH);
    return inputPanel;

  }//-- end createInputPane

}
