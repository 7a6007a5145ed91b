/*
 * Modeless dialog that hosts an XmlPanelWithFileHistory editor with a single Close button. It
 * keeps the editor's file history and last opened file in WorkSpace properties between sessions.
 * createXmlEditorDialog builds the dialog and then calls restoreSettings, which refills the
 * history and reopens the last file. closeDialog writes both back before closing. restoreSettings
 * and saveSettings both dereference xmlEditor, which createInputPane assigns and destruct clears.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.options.XMLEditorDialogOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithFileHistory;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.dom4j.Document;

/**
 * A dialog to display an XML Editor.
 */
public class XMLEditorDialog extends AbstractDialog {


    /**
     * Assigned in createInputPane and set to null by destruct, so it must not be used after
     * destruct.
     */
    public XmlPanelWithFileHistory xmlEditor;

    /**
     * Constructor
     * 
     * @param parent
     */
    private XMLEditorDialog(final Component parent) {
        super(parent);
        buildDialog();
        // Dialog bounds are persisted under the XMLEditorDialogOptions.Bounds key.
        setPersistableDialogBounds(XMLEditorDialogOptions.Bounds);
    }

    @Override
    protected JComponent createInputPane() {
        final JPanel panel = new JPanel(new BorderLayout());

        xmlEditor = new XmlPanelWithFileHistory();
        // Registers this dialog with the editor for undo handling.
        xmlEditor.setUndoSupport(this);

        panel.add(xmlEditor, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected String getDialogTitle() {
        return "Editor";
    }

    @Override
    protected String getCancelButtonLabelKey() {
        return "Close";
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return xmlEditor;
    }

    @Override
    protected boolean validateDialog() {
        // Nothing to validate; the dialog only has Close.
        return true;
    }

    @Override
    public String getHelpIdentifier() {
        return "XMLEditor";
    }

    @Override
    public String getComponentName() {
        return "XMLEditor";
    }

    /**
     * Opens a non-modal dialog whose editor does its file I/O in the foreground.
     * 
     * @param parent
     */
    public static void openNonModalDialog(final Component parent) {
        final XMLEditorDialog dialog = createXmlEditorDialog(parent);

        dialog.xmlEditor.setIOInBackground(false);
        dialog.setVisible(true);
    }

    /**
     * Opens a non-modal dialog whose editor does its file I/O in the background.
     * 
     * @param parent
     * @param document
     *            The document to open in this dialog's editor.
     */
    public static void openNonModalDialog(final Component parent, final Document document) {
        final XMLEditorDialog dialog = createXmlEditorDialog(parent);

        dialog.xmlEditor.setIOInBackground(true);
        // restoreSettings may already have opened the last file before this document is set.
        dialog.xmlEditor.setDocument(document);
        dialog.setVisible(true);
    }

    public static XMLEditorDialog createXmlEditorDialog(final Component parent) {
        final XMLEditorDialog dialog = new XMLEditorDialog(parent);

        // MODELESS with NO_EXCLUDE lets the dialog stay open alongside other windows.
        // restoreSettings runs last so the editor exists when history and the last file are
        // loaded.
        dialog.setModalityType(Dialog.ModalityType.MODELESS);
        dialog.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
        dialog.restoreSettings();

        return dialog;
    }

    /**
     * A missing FileHistory property gives an empty history. The last file is opened only when
     * StringUtil.isSet accepts it.
     */
    private void restoreSettings() {
        final List<String> fileHistoryEntries = new ArrayList<>();
        final ListProperty fileHistoryProperty = (ListProperty) WorkSpace.getProperty(XMLEditorDialogOptions.FileHistory);

        if (fileHistoryProperty != null) {
            final IBISProperty[] props = fileHistoryProperty.getPropertyArray();

            for (final IBISProperty prop : props) {
                fileHistoryEntries.add(prop.getStringValue());
            }
        }

        xmlEditor.addFileHistoryEntries(fileHistoryEntries);

        final String lastFile = WorkSpace.getStringProperty(XMLEditorDialogOptions.LastFile);

        if (StringUtil.isSet(lastFile)) {
            xmlEditor.open(lastFile);
        }
    }

    @Override
    protected JComponent createButtonPane() {
        super.createButtonPane();

        // Only cancelButton ("Close") goes into the returned panel; the parent's pane is
        // discarded.
        return new DialogButtonsPanel(cancelButton);
    }

    @Override
    protected void closeDialog() {
        // Settings are saved before the parent closes the dialog, while xmlEditor is still set.
        saveSettings();

        super.closeDialog();
    }

    @Override
    protected void destruct() {
        super.destruct();
        
        // The null check lets destruct run more than once without failing.
        if( null != this.xmlEditor ) {
        	this.xmlEditor.destruct();
        	this.xmlEditor = null;
        }
    }

    /**
     * Prefers the editor's file name and falls back to its location URI. If neither is set, the
     * stored last file is removed. Example: an empty file name with a non-null URI stores
     * URI.toString().
     */
    private void saveSettings() {
        String lastOpenedFile = xmlEditor.getFileName();

        if (!StringUtil.isSet(lastOpenedFile)) {
            final URI locationURI = xmlEditor.getLocationURI();
            if (locationURI != null) {
                lastOpenedFile = locationURI.toString();
            }
        }

        if (StringUtil.isSet(lastOpenedFile)) {
            WorkSpace.setStringProperty(XMLEditorDialogOptions.LastFile, lastOpenedFile);
        } else {
            WorkSpace.removeProperty(XMLEditorDialogOptions.LastFile);
        }

        final ListProperty fileHistoryProperty = (ListProperty) WorkSpace.getProperty(XMLEditorDialogOptions.FileHistory);
        // No null check here, unlike restoreSettings, so the FileHistory property must exist when
        // closing.
        fileHistoryProperty.clear();

        final List<String> fileHistoryEntries = xmlEditor.getFileHistoryEntries();

        for (int i = 0; i < fileHistoryEntries.size(); i++) {
            final String fileHistoryEntry = fileHistoryEntries.get(i);

            // The history is cleared first, then each entry is stored under its index as key ("0",
            // "1", ...), so removed entries do not linger.
            fileHistoryProperty.addProperty(new StringProperty(Integer.toString(i), fileHistoryEntry));
        }
    }
}
