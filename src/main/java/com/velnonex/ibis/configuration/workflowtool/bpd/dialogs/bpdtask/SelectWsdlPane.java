/*
 * Lets the user pick a WSDL, either by typing a URL or by browsing the repository, and choose one
 * of its binding operations. It also copies both values between the form and a BPMNTask. The text
 * field drives everything: a document listener enables the remove button only while the field has
 * text, and a focus listener reloads the operations when the text changed while the field had
 * focus. The browse action and the remove button change the text and then refill or empty the
 * operation combo. fillOperationsField reads the WSDL behind the current text and lists its
 * operations sorted case-insensitively.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.wsdl.WSDLRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.wsdl.BindingOperation;

class SelectWsdlPane extends DialogPanel {

  private static final long serialVersionUID = 1L;

  /**
   * Holds the field's text from the moment it gained focus; on focus loss it is compared with the
   * current text to decide whether the operations must be reloaded.
   */
  protected String previousUsedWSDLUrl = null;

  protected IBISJTextField selectedWSDLField = IBISComponentFactory.createTextField("")
      .withName("SelectedWSDL");
  protected Component selectedWSDLComponent;
  protected IBISImageButton removeSelectedWSDLButton;
  protected IBISJComboBox selectedOperationField;

  public SelectWsdlPane() {

    // Editable so a URL can be typed directly, not only chosen through the browse action.
    this.selectedWSDLField.setEditable(true);

    this.selectedWSDLField.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        this.enableDisableDeleteButton();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        this.enableDisableDeleteButton();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        this.enableDisableDeleteButton();
      }

      private void enableDisableDeleteButton() {
        // Runs on every insert, remove or attribute change, so the button always follows the text;
        // clearing the field through the remove button therefore disables the button again.
        SelectWsdlPane.this.removeSelectedWSDLButton.setEnabled(StringUtil.isSet(SelectWsdlPane.this.selectedWSDLField.getText()));
      }
    });

    this.selectedWSDLField.addFocusListener(new FocusListener() {

      @Override
      public void focusGained(FocusEvent e) {
        // The snapshot is taken on focus rather than per keystroke, so typing several characters
        // causes only one reload when focus leaves.
        SelectWsdlPane.this.previousUsedWSDLUrl = SelectWsdlPane.this.selectedWSDLField.getText();
      }

      @Override
      public void focusLost(FocusEvent e) {

        String currentWSDLUrl = SelectWsdlPane.this.selectedWSDLField.getText();

        if (!SelectWsdlPane.this.previousUsedWSDLUrl.equals(currentWSDLUrl)) {
          // Passing null requests no particular operation, so the first sorted operation ends up
          // selected.
          SelectWsdlPane.this.fillOperationsField(null);
        }
      }
    });

    this.selectedWSDLComponent = new BrowsableTextComponent(this.selectedWSDLField, null, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        String previousWSDLWithOperation = SelectWsdlPane.this.selectedWSDLField.getText();
        String newWSDL = SelectWsdlPane.this.openWSDLFromRepository(previousWSDLWithOperation);
        // An empty result (a canceled browse returns null) or the same URL as before leaves the
        // field and the current operation untouched. Setting the text from code fires no focus
        // event, so the reload is called explicitly here.
        if (StringUtil.isSet(newWSDL) && (previousWSDLWithOperation == null || !previousWSDLWithOperation.equals(newWSDL))) {
          SelectWsdlPane.this.selectedWSDLField.setText(newWSDL);
          SelectWsdlPane.this.fillOperationsField(null);
        }
      }
    });

    this.removeSelectedWSDLButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
        this.getLangString("BPD.AdditionalTaskSettings.SendReceiveService.AssignedWSDL.Remove.Tooltip"), new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {

            // The field and operation list are cleared only when the user answers Yes; any other
            // answer keeps both.
            if (IBISMessage.getInstance().showQuestion(SelectWsdlPane.this.selectedWSDLField,
                SelectWsdlPane.this.getLangString("BPD.AdditionalTaskSettings.SendReceiveService.AssignedWSDL.Remove.Question")) == JOptionPane.YES_OPTION) {
              SelectWsdlPane.this.selectedWSDLField.setText("");
              SelectWsdlPane.this.selectedOperationField.removeAllItems();
            }
          }
        }).withName("RemoveSelectedWSDL");
    // Starts disabled because the field is created empty; the document listener takes over from
    // the first text change.
    this.removeSelectedWSDLButton.setEnabled(false);

    // Not editable, so only operation names read from the WSDL can be chosen.
    this.selectedOperationField = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("SelectedOperation");
    this.selectedOperationField.setEditable(false);

    JPanel selectWSDLComponentContainer = new JPanel(new BorderLayout());
    selectWSDLComponentContainer.add(this.selectedWSDLComponent, BorderLayout.CENTER);
    selectWSDLComponentContainer.add(this.removeSelectedWSDLButton, BorderLayout.EAST);

    this.addAsRow("BPD.AdditionalTaskSettings.SendReceiveService.AssignedWSDL", selectWSDLComponentContainer);
    this.addAsRow("BPD.AdditionalTaskSettings.SendReceiveService.Operation", this.selectedOperationField);
  }

  public void setUIFieldsFrom(BPMNTask moduleSpecificDataObject) {
    // The text is set first because fillOperationsField reads the URL back from the field; the
    // stored operation is passed so it is reselected if the WSDL still offers it.
    this.selectedWSDLField.setText(moduleSpecificDataObject.getWsdl());

    if (StringUtil.isSet(moduleSpecificDataObject.getWsdl())) {
      this.fillOperationsField(moduleSpecificDataObject.getOperation());
    }
  }

  void fillOperationsField(String selectThisOperation) {

    // Cleared first, so an empty field, or a failure before the new model is installed, leaves no
    // stale operations from a previous WSDL.
    this.selectedOperationField.removeAllItems();

    String repositoryURL = this.selectedWSDLField.getText().trim();

    if (repositoryURL.isEmpty()) {
      return;
    }

    try {
      URI repositoryURI = UrlUtil.createURIFromURLString(repositoryURL);
      EndpointWSDLDefinition wsdlDefinition = new EndpointWSDLDefinition(repositoryURI, null, null);

      // When the definition has no binding, no model is installed and the combo stays empty.
      if (wsdlDefinition.getBinding() != null) {
        List<BindingOperation> operations = wsdlDefinition.getBinding().getBindingOperations();

        Vector<String> operationsContainer = new Vector<String>();
        for (BindingOperation bindingOperation : operations) {
          operationsContainer.add(bindingOperation.getName());
        }

        // Sorting ignores case, so names "getOrder", "Cancel", "add" are listed as "add",
        // "Cancel", "getOrder".
        Collections.sort(operationsContainer, String.CASE_INSENSITIVE_ORDER);

        this.selectedOperationField.setModel(new DefaultComboBoxModel<String>(operationsContainer));
        this.selectedOperationField.setSelectedItem(selectThisOperation);
      }

      // Falls back to the first operation when nothing ended up selected, for example after null
      // was requested; an empty list keeps index -1.
      if ((this.selectedOperationField.getSelectedIndex() == -1) && (this.selectedOperationField.getItemCount() > 0)) {
        this.selectedOperationField.setSelectedIndex(0);
      }

    } catch (Exception ex) {
      // Any exception while building the URI or reading the WSDL is shown to the user instead of
      // propagating.
      IBISMessage.getInstance().showError(this, this.getLangString("BPD.AdditionalTaskSettings.Error.LoadWSDL"), ex.getMessage());
    }
  }

  public void setUIFieldsTo(BPMNTask moduleSpecificDataObject) {
    // Stores the trimmed text; a blank field writes null for both WSDL and operation, so an
    // operation is never kept without a WSDL.
    if (StringUtil.isSet(this.selectedWSDLField.getText().trim())) {
      moduleSpecificDataObject.setWsdl(this.selectedWSDLField.getText().trim());
      moduleSpecificDataObject.setOperation((String) this.selectedOperationField.getSelectedItem());
    } else {
      moduleSpecificDataObject.setWsdl(null);
      moduleSpecificDataObject.setOperation(null);
    }
  }

  /**
   * Shows the repository browser with the current URL preselected. If the user picks an object,
   * the method returns that object's path prefixed with the repository scheme; if the dialog was
   * canceled, it returns null.
   */
  String openWSDLFromRepository(String currentRepositoryUrl) {
    RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite, new WSDLRepositoryObjectsPanel(false), false);
    dialog.setSelectedRepositoryObject(currentRepositoryUrl);
    dialog.setVisible(true);

    if (!dialog.isCanceled()) {
      RepositoryObject selectedRepositoryObject = dialog.getSelectedRepositoryObject();
      return "inubitrepository://" + selectedRepositoryObject.getPath();
    } else {
      return null;
    }
  }
}
