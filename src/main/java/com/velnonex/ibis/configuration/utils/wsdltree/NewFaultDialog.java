/*
 * Asks the user for the name of a new fault on the given binding operation. createInputPane builds
 * a plain text field. validateDialog checks it against XML name rules and against the operation's
 * existing faults, and getFaultName returns its text afterwards.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.wsdl.BindingOperation;

/**
 * Dialog to query a new fault name from the user
 */
class NewFaultDialog extends AbstractDialog {

  private static final long serialVersionUID = 1L;
  private JTextField nameField;
  /**
   * Consulted only in validateDialog, to reject a name the operation already uses for a fault.
   */
  private BindingOperation bindingOperation;

  public NewFaultDialog(Component parent, BindingOperation bindingOperation) {
    super(parent);
    this.bindingOperation = bindingOperation;
    buildDialog();
  }

  public String getFaultName(){
    return nameField.getText();
  }
  
  @Override
  protected JComponent createInputPane() {
    DialogGroupPanel faultPanel = new DialogGroupPanel(getLangString("WSDLTree.FaultDialog.NewFault"));
    faultPanel.setBorder(INPUT_PANE_BORDER);
    faultPanel.add(new JLabel(getLangString("WSDLTree.FaultDialog.FaultName")));
    nameField = new JTextField();
    faultPanel.add(nameField);
    return faultPanel;
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("WSDLTree.FaultDialog.Title");
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return nameField;
  }

  @Override
  protected boolean validateDialog() {
    // An empty name is rejected before the NMTOKEN check. Each failure warns, moves focus back to
    // the field and returns false.
    if (nameField.getText().isEmpty()){
      IBISMessage.getInstance().showWarning(this, getLangString("WSDLTree.FaultDialog.Error.InsertName"));
      nameField.requestFocus();

      return false;
    }
    
    if (!XmlUtil.isNmtoken(nameField.getText())){
      IBISMessage.getInstance().showWarning(this, getLangString("WSDLTree.FaultDialog.Error.FaultNameInvalid"));
      nameField.requestFocus();

      return false;
    }
    
    // A non-null result from the name lookup means a binding fault with exactly this name exists.
    // A name that passed the syntax check still fails here if it repeats an existing fault's name.
    if (bindingOperation.getBindingFault(nameField.getText()) != null) {
      IBISMessage.getInstance().showWarning(this, getLangString("WSDLTree.FaultDialog.Error.FaultAlreadyExists"));
      nameField.requestFocus();

      return false;
    }

    return true;
  }

  @Override
  public String getComponentName() {
    return "NewFault";
  }

}
