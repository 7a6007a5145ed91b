/*
 * Property editor for language-keyed text values that opens an I18NTextEditorDialog and publishes
 * the confirmed result as a property change.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.utils.DeepCopy;

public class I18NTextEditor extends I18NAbstractObjectEditor<String> implements I_IBISComponent {

	private String componentName = "I18NText";
		
	@Override
	protected void editDialog() {
	    I18NTextEditorDialog myDialog = (I18NTextEditorDialog) createDialog();
	    // The dialog works on a deep copy, since its getValue empties and refills that map, and
	    // cancelling must leave myValue untouched.
	    myDialog.setValue(DeepCopy.copy(this.myValue));
	    myDialog.pack();
	    myDialog.setLocationRelativeTo(getOwner());
	    myDialog.setVisible(true);
	    if (myDialog.isCanceled()) {
	        return;
	    }	    
		// The previous value is captured before setValue so that firePropertyChange can report
		// both values.
		Object old = myValue;
	    setValue(myDialog.getValue());
		firePropertyChange(old, myValue);
	}
	
	public AbstractDialog createDialog() {
		return new I18NTextEditorDialog(getOwner(), true);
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
