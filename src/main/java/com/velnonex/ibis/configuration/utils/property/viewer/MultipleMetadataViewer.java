/*
 * Multiple metadata editor used as a viewer: the edit button stays enabled, and each dialog
 * request creates a new MapPropertyDialog with its flag false.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.MultipleMetadatadaEditor;

public class MultipleMetadataViewer extends MultipleMetadatadaEditor {

	public MultipleMetadataViewer() {
		getEditButton().setEnabled(true);
	}
	
	@Override
	public AbstractDialog createDialog() {
		return new MapPropertyDialog(getOwner(), false);
	}
	
}
