/*
 * Reuses the AS2 key store editor as a read-only view: once the editor's constructor has run, its
 * clear and edit buttons are disabled.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.AS2KeyStoreEditor;

/**
 * Viewer to show an AS2 key store: like the editor, but the store can only be opened, neither
 * replaced nor cleared.
 */
public class AS2KeyStoreViewer extends AS2KeyStoreEditor {

	public AS2KeyStoreViewer() {
		super();
		getClearButton().setEnabled(false);
		getEditButton().setEnabled(false);
	}
}
