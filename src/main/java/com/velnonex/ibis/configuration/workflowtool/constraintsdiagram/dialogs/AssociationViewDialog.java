/*
 * Shows an association read-only. It reuses AssociationEditDialog's layout and value loading, then
 * disables the input widgets. The usual buttons are replaced by a single button that runs the
 * cancel action, labelled Ok with a submit icon, so closing the dialog follows the cancel path.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;

import java.awt.Component;

import javax.swing.JComponent;

public class AssociationViewDialog extends AssociationEditDialog {

  /**
   * Initializes the read-only dialog
   * @param parent Parent component.
   * @param umlAssociation The association to show.
   */
  public AssociationViewDialog(Component parent, UMLAssociation umlAssociation) {
    super(parent, umlAssociation);
    // Runs after super, so the widgets already exist and already hold the association's values
    // when they are disabled.
    ComponentUtils.setEnableComponents(associationType, false);
    ComponentUtils.setEnableComponents(associationName, false);
    ComponentUtils.setEnableComponents(associationComment, false);
    
    // Each side panel is passed as a whole rather than field by field.
    ComponentUtils.setEnableComponents(associationStart, false);
    ComponentUtils.setEnableComponents(associationEnd, false);
  }
  
  @Override
  protected String getDialogDescription() {
    return null;
  }
  
  @Override
  protected String getCancelButtonLabelKey() {
    // This key, together with the mnemonic and icon below, relabels the inherited cancel button as
    // an acknowledgement.
    return "Ok";
  }
  
  @Override
  protected String getCancelButtonLabelMnemonicKey() {
    return "Ok_MNEMONIC";
  }
  
  @Override
  protected String getCancelButtonImageIconName() {
    return "16x16/colored/submit_16.png";
  }  
  
  @Override
  protected JComponent createButtonPane() {
    // Fills the inherited cancelAction and cancelButton fields. The resulting panel has only this
    // button.
    cancelAction = new AbstractDialog.CancelAction();
    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
    return new DialogButtonsPanel(cancelButton);
  }
  
  /** inherited */
  @Override
  public String getComponentName() {
    return "AssociationView";
  }
}
