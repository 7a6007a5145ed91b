/*
 * Asks the user for the name and style of a new operation to add to the given WSDL binding. The
 * constructor stores the binding and then calls buildDialog. createInputPane creates the name
 * field and the style combo box, which validateDialog and the getters read later. validateDialog
 * rejects an empty name, a name that is not an XML NMTOKEN, and a name that DefinitionUtil reports
 * as already used in the binding for the chosen style. Callers then read the result through
 * getOperationName and isRequestResponse.
 */
package com.velnonex.ibis.configuration.utils.wsdltree;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.wsdl.Binding;

/**
 * 
 * Dialog to create a new binding operation
 * 
 *
 */
public class NewBindingOperationDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Created in createInputPane; null until that method has run.
	 */
	private IBISJTextField nameField;
	/**
	 * Binding that will receive the new operation; read only by the duplicate-name check in
	 * validateDialog.
	 */
	private Binding binding;
	/**
	 * Holds exactly two localized labels, request-response first, so the selected mode can only be
	 * recognized by its display text.
	 */
	private IBISJComboBox operationModeCB;

	
	/**
	 * @param parent
	 * @param binding
	 * 
	 */
	public NewBindingOperationDialog(Component parent, Binding binding) {
		super(parent);
		this.binding = binding;
		buildDialog();
	}
	
	public String getOperationName(){
  	return nameField.getText();
  }
	
	/**
	 * Compares the selected label with the localized request-response label, so selecting the
	 * request-only label yields false.
	 */
	public boolean isRequestResponse() {
		return operationModeCB.getSelectedItem().toString().equals(getLangString("WSDLTree.BindingOperationDialog.RequestResponse"));
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {
		DialogGroupPanel operationPanel = new DialogGroupPanel(getLangString("WSDLTree.BindingOperationDialog.NewOperation"));
    operationPanel.setBorder(INPUT_PANE_BORDER);

    operationPanel.add(new JLabel(getLangString("WSDLTree.BindingOperationDialog.OperationName")));
    nameField = IBISComponentFactory.createTextField().withName("OperationName");
    operationPanel.add(nameField);
    
    	    
    operationPanel.add(new JLabel(getLangString("WSDLTree.BindingOperationDialog.OperationStyle")));
  	// Both items are localized strings; isRequestResponse depends on the first item being the same
  	// lang string it compares against.
  	operationModeCB = (IBISJComboBox) IBISComponentFactory.createComboBox(new Object[]{getLangString("WSDLTree.BindingOperationDialog.RequestResponse"), getLangString("WSDLTree.BindingOperationDialog.RequestOnly")}).withName("OperationMode");
    operationPanel.add(operationModeCB);
  	
    return operationPanel;
  }

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("WSDLTree.BindingOperationDialog.Description");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("WSDLTree.BindingOperationDialog.Title");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return nameField;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		// The checks run in a fixed order: empty, NMTOKEN syntax, then uniqueness. The first
		// failure shows a warning, puts focus back on the name field and returns false, so the
		// later checks only see a non-empty, well-formed name.
		if (nameField.getText().length()==0){
      IBISMessage.getInstance().showWarning(this, getLangString("WSDLTree.BindingOperationDialog.Error.InsertName"));
      nameField.requestFocus();
      return false;
    }
		// A value such as "get order" fails here because the space is not allowed in an NMTOKEN.
		if (!XmlUtil.isNmtoken(nameField.getText())){
      IBISMessage.getInstance().showWarning(this, getLangString("WSDLTree.BindingOperationDialog.Error.OperationNameInvalid"));
      nameField.requestFocus();
      return false;
    }
		// The selected style is passed in as well, so whether a name counts as taken can differ
		// between request-response and request-only.
		if (DefinitionUtil.isOperationNameUsed(binding, nameField.getText(), isRequestResponse())) {
	      IBISMessage.getInstance().showWarning(this, getLangString("WSDLTree.BindingOperationDialog.Error.OperationAlreadyExists"));
	      nameField.requestFocus();

	      return false;
	    }
    return true;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.utils.BasePanel#getComponentName()
	 */
	@Override
	public String getComponentName() {
		return "NewBindingOperation";
	}
	

}
