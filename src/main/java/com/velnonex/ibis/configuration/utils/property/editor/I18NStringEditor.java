/*
 * Property editor for language-keyed string values that edits them in an I18NStringEditorDialog
 * and fires a property change when the user confirms.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.utils.DeepCopy;

/**
 * 
 * An editor for I18nValues based on Strings.
 *
 */
public class I18NStringEditor extends I18NAbstractObjectEditor<String> implements I_IBISComponent {

	private String componentName = "I18NString";
	
	@Override
	protected void editDialog() {
	    I18NStringEditorDialog myDialog = (I18NStringEditorDialog) createDialog();
	    // The dialog gets a deep copy because its getValue clears and refills the map it was
	    // given, and a cancelled edit must leave myValue unchanged.
	    myDialog.setValue(DeepCopy.copy(myValue));
	    myDialog.pack();
	    myDialog.setLocationRelativeTo(getOwner());
	    myDialog.setVisible(true);
	    if (myDialog.isCanceled()) {
	        return;
	    }	    
		// The old value is kept so the change event carries both the old value and the new one.
		Object old = myValue;
	    setValue(myDialog.getValue());
		firePropertyChange(old, myValue);
	}
	
	public AbstractDialog createDialog() {
		return new I18NStringEditorDialog(getOwner(), true);
	}

	@Override
	public String getComponentName() {
		return this.componentName;
	}

	@Override
	public void setComponentName(String componentName) {
		this.componentName = componentName;		
	}
		
}
