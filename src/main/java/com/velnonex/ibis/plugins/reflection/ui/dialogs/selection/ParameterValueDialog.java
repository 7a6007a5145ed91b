/*
 * Asks the user for one text value for a parameter of the given type and returns it trimmed. Both
 * constructors store their arguments and then call init, which titles, builds, sizes and centres
 * the dialog over its owner. The text field starts with the optional initial value, and any input
 * is accepted.
 */
package com.velnonex.ibis.plugins.reflection.ui.dialogs.selection;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;

import java.awt.Dialog;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ParameterValueDialog extends AbstractDialog {

  private static final int DIALOG_WIDTH = 400;
  private static final int DIALOG_HEIGHT = 200;
  /**
   * Only used as the argument substituted into the dialog description.
   */
  private final String parameterClass;
  private IBISJTextField txtValue = null;
  private String initialValue = "";

  public ParameterValueDialog(Dialog dialog, String parameterClass) {
    super(dialog);
    this.parameterClass = parameterClass;
    init(dialog);
  }

  public ParameterValueDialog(Dialog dialog, String parameterClass, String initialValue) {
    super(dialog);
    this.parameterClass = parameterClass;
    // Assigned before init, so the value is already present when the dialog is built.
    this.initialValue = initialValue;
    init(dialog);
  }

  @Override
  protected JComponent createInputPane() {
    return createValuePanel();
  }

  private JPanel createValuePanel() {
    JPanel panel = new JPanel(new PropertyLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    // parameter value label
    JLabel lblValue =
        new JLabel(ReflectionConnectorClient.getLangString("ParameterValueDialog.Label.Value") + ":");
    // parameter value text field
    txtValue = IBISComponentFactory.createTextField(initialValue).withName("Value");
    panel.add(lblValue);
    panel.add(txtValue);
    return panel;
  }

  @Override
  protected String getDialogDescription() {
    return ReflectionConnectorClient.getLangString("ParameterValueDialog.Description", new String[] {parameterClass});
  }

  @Override
  protected String getDialogTitle() {
    return ReflectionConnectorClient.getLangString("ParameterValueDialog.Title");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return txtValue;
  }

  /**
   * Surrounding whitespace is removed, so "  42 " becomes "42"; before the text field exists the
   * result is "".
   */
  public String getUserValue() {
    if (txtValue == null) {
      return "";
    }
    return txtValue.getText().trim();
  }

  /**
   * Sizing and positioning come after buildDialog: the dialog is 400 by 200 pixels and centred
   * relative to the owning dialog.
   */
  private void init(Dialog dialog) {
    setTitle(getDialogTitle());
    buildDialog();
    setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
    setLocationRelativeTo(dialog);
  }

  /**
   * The value is not checked; an empty entry is accepted as well.
   */
  @Override
  protected boolean validateDialog() {
    return true;
  }

  @Override
  public String getComponentName() {
    return "ParameterValue";
  }

}
