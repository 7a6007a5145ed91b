/*
 * Reuses the HTTP post-variable dialog to edit the given name-to-value table as HTTP headers,
 * changing only the dialog's title and description texts.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.plugins.http.HTTPPostVarDialog;

import java.awt.Component;
import java.util.Hashtable;

public class HTTPHeaderDialog extends HTTPPostVarDialog {

    public HTTPHeaderDialog(Component owner, Hashtable<String, String> varTable) {
        super(owner, varTable);
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("HttpConnectorDialogHeadersTitle");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("HttpConnectorDialogHeadersDesc");
    }

}
