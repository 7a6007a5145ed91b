/*
 * Languages editor used as a viewer; the constructor only keeps the edit button enabled.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.LanguagesPropertyEditor;

public class LanguagesPropertyViewer extends LanguagesPropertyEditor {

	public LanguagesPropertyViewer() {
		getEditButton().setEnabled(true);
	}
}
