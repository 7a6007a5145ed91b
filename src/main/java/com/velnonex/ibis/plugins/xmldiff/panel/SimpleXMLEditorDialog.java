/*
 * Shows a dom4j document in an XmlPanel for editing, with the new, open, save and save-as actions
 * and schema template generation turned off. The caller passes the document in, shows the dialog,
 * then reads the result through getDocument, which reflects the panel's edits only after
 * validateDialog copies them back.
 */
package com.velnonex.ibis.plugins.xmldiff.panel;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;

import java.awt.Component;

import javax.swing.JComponent;

import org.dom4j.Document;

public class SimpleXMLEditorDialog extends AbstractDialog {

    private transient Document document;

    private XmlPanel xmlPanel;

    public SimpleXMLEditorDialog(Component aParent, Document document) {
        super(aParent);
        this.document = document;
        // The document is stored before buildDialog runs so it is available when the input pane
        // hands it to the panel.
        buildDialog();
    }

    @Override
    protected JComponent createInputPane() {
        xmlPanel
                = new XmlPanel("");
        xmlPanel.setGenerateSchemaTemplateItemEnable(false);

        xmlPanel.setNeuItemEnable(false);
        xmlPanel.setOpenItemEnable(false);
        xmlPanel.getSaverMenu().setVisible(false);
        xmlPanel.setSaveAsItemEnable(false);
        xmlPanel.setDocument(document);

        return xmlPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDialogDescription() {
        return ""; //$NON-NLS-1$
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    protected String getDialogTitle() {
        return getLangString("XmlDiffComponent.Edit.XmlDocument"); //$NON-NLS-1$
    }

    @Override
    public String getComponentName() {
        return "SimpleXMLEditor";  //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent getFirstFocusComponent() {
        return xmlPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean validateDialog() {
        // Always accepts; copying the panel's document here is what makes edits visible through
        // getDocument.
        document = xmlPanel.getDocument();
        return true;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void destruct() {
        super.destruct();
        // The null check and reset let destruct run again without destroying the panel twice.
        if (xmlPanel != null) {
            xmlPanel.destruct();
            xmlPanel = null;
        }
    }
}
