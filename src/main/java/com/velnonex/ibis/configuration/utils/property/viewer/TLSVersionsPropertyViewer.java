/*
 * TLS versions editor used as a viewer; the constructor only keeps its edit button enabled.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.TLSVersionsPropertyEditor;

public class TLSVersionsPropertyViewer extends TLSVersionsPropertyEditor {

	public TLSVersionsPropertyViewer() {
		getEditButton().setEnabled(true);
	}

}
