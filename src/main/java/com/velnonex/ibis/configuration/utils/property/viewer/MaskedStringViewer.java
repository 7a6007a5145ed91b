package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.MaskedStringEditor;

import javax.swing.JPasswordField;

/**
 * The viewer class for a MaskedStringEditor
 */
public class MaskedStringViewer extends MaskedStringEditor {

	/**
	 * A maskedStringviewer
	 */
	public MaskedStringViewer() {
		((JPasswordField)getCustomEditor()).setEditable(false);
	}
	
}
