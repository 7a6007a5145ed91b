/*
 * Text editor used as a viewer that keeps its edit button enabled and opens a TextViewerDialog
 * instead of the editor's dialog.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.TextEditor;

public class TextViewer extends TextEditor {

	public TextViewer() {		
		getEditButton().setEnabled(true);
	}	
	
	@Override
	public AbstractDialog createDialog() {
		return new TextViewerDialog(getOwner());
	}
	
}
