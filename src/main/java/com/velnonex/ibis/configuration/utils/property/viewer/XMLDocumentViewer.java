/*
 * Reuses the XML document editor's edit button, forced enabled, but opens a TextViewerDialog on
 * the owner instead of the editor's dialog.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.editor.XMLDocumentEditor;

public class XMLDocumentViewer extends XMLDocumentEditor {

    public XMLDocumentViewer() {
        getEditButton().setEnabled( true );
    }

    @Override
    public AbstractDialog createDialog() {
        TextViewerDialog dialog = new TextViewerDialog( getOwner());
        return dialog;
	}
}
