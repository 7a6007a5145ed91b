/*
 * Modal dialog that renders an XML document as a Form in design mode inside its own content pane.
 * Its AbstractDialog hooks return null or false, so it supplies no input pane, no description and
 * no first focus component.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.form.Form;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;

import java.awt.Component;

import javax.swing.JComponent;

import org.dom4j.Document;

public class ShowFormDialog extends AbstractDialog {

	private Form _form;
	
	public ShowFormDialog(Component parent) {
		super(parent);
		setModal(true);
		_form = new Form();
		_form.setDesignMode(true);
	}

	@Override
	protected String getDialogTitle() {
		return "Form";
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		return false;
	}

	@Override
	protected JComponent createInputPane() {
		return null;
	}
	
	public void showForm(Document document) {
		_form.showForm(getContentPane(), document);
    	// Sized to the rendered form before showing; because the dialog is modal, setVisible
    	// returns only after it is closed.
    	pack();
		setVisible(true);
	}
	
    public String getComponentName()
    {
        return "ShowForm";
    }
}
