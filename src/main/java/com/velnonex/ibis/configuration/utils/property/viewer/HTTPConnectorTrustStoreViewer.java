/*
 * Reuses the HTTP connector trust store editor unchanged, except that its clear and edit buttons
 * are disabled once the editor's constructor has run, so users cannot alter the store.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.editor.HTTPConnectorTrustStoreEditor;

/**
 * Viewer to show the trust store of an HTTP connector: like the editor, but the store can only be opened, neither
 * replaced nor cleared.
 */
public class HTTPConnectorTrustStoreViewer extends HTTPConnectorTrustStoreEditor {

	public HTTPConnectorTrustStoreViewer() {
		super();
		getClearButton().setEnabled(false);
		getEditButton().setEnabled(false);
	}
}
