/*
 * Checkbox property editor for a visibility flag. Clearing the box shows a warning that the
 * component will be hidden, through showInformationOrNotAgain with its own message key.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.l2fprod.common.beans.editor.BooleanAsCheckBoxPropertyEditor;

import javax.swing.JCheckBox;

public class XulVisibleEditor extends BooleanAsCheckBoxPropertyEditor {
	
	public XulVisibleEditor(){
		editor = new JCheckBox();
		((JCheckBox)editor).setOpaque(false);
		
		((JCheckBox)editor).addActionListener(e->
		 {
			// The old value is the inverse of the new selection. Checking the box reports FALSE to
			// TRUE, and clearing it reports TRUE to FALSE.
			firePropertyChange(((JCheckBox)editor).isSelected() ? Boolean.FALSE : Boolean.TRUE,
					((JCheckBox)editor).isSelected() ? Boolean.TRUE : Boolean.FALSE);

			if (!((JCheckBox) editor).isSelected()) {
				IBISMessage.getInstance()
						.showInformationOrNotAgain(BasePanel.getWorkflowPanel(), null, null,
								BasePanel.getLangString("XulHiddenComponentWarning"),
								"XulVisibleEditor.XulComponent.HiddenWarning.Done");

			}
			((JCheckBox) editor).transferFocus();
		});
	}

}
