/*
 * Passes the owner and header table to HTTPPostVarDialog and overrides only the dialog title and
 * description, which it looks up by localized string keys.
 */
package com.velnonex.ibis.plugins.http;

import java.awt.Component;
import java.util.Hashtable;

public class HTTPHeaderDialog extends HTTPPostVarDialog {

	public HTTPHeaderDialog(Component owner, Hashtable<String, String> headers) {
		super(owner, headers);
	}


	protected String getDialogTitle() {
		return getLangString("HttpConnectorDialogHeadersTitle");
	}

	protected String getDialogDescription() {
		return getLangString("HttpConnectorDialogHeadersDesc");
	}

}
