/*
 * Text component wrapper whose browse action opens an XPath assistant dialog, seeded with the
 * current text and namespace map. The dialog builder is created lazily with XPath 1.0 and the
 * variables panel disabled, then reused on every open. After a confirmed dialog, its namespaces
 * replace the stored map, and its XPath replaces the text only if it differs.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;

import java.util.Map;

import javax.swing.text.JTextComponent;

/**
 * This class allows to enter a XPath.
 * 
 */
public class XPathField extends BrowsableTextComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new XPath field for the given text component.
     */
    public XPathField(final JTextComponent textComponent) {
        super(textComponent, BasePanel.getLangString("XMLModuleBtn"));
    }

    @Override
    protected void browseButtonActionPerformed() {
        String currentXPath = getTextComponent().getText();
        String newXPath = openXPathAssistant(currentXPath);

        // Null means the dialog was canceled, so the text stays as it is.
        if (newXPath != null && !currentXPath.equals(newXPath)) {
            getTextComponent().setText(newXPath);
        }
    }

    /**
     * Namespaces passed to each dialog; each confirmed dialog overwrites them with its own.
     */
    private Map<String, String> xpathNamespaces;

    public void setXPathNamespaces(final Map<String, String> namespaces) {
        this.xpathNamespaces = namespaces;
    }

    public Map<String, String> getXPathNamespaces() {
        return this.xpathNamespaces;
    }

    /**
     * Settings on a builder set here, or on the lazily created default, carry over to every later
     * dialog.
     */
    private XPathAssistantDialog.Builder xPathAssistantDialogBuilder;

    public void setXPathAssistantDialogBuilder(final XPathAssistantDialog.Builder builder) {
        this.xPathAssistantDialogBuilder = builder;
    }

    public XPathAssistantDialog.Builder getXPathAssistantDialogBuilder() {
        if (this.xPathAssistantDialogBuilder == null) {
            this.xPathAssistantDialogBuilder = new XPathAssistantDialog.Builder();
            this.xPathAssistantDialogBuilder.setXPathVersion("1.0");
            this.xPathAssistantDialogBuilder.setDisableVariablesPanel(true);
        }
        return this.xPathAssistantDialogBuilder;
    }


    private String openXPathAssistant(final String xPath) {
        String xPathToUse = xPath;
        XPathAssistantDialog.Builder dialogBuilder = getXPathAssistantDialogBuilder();
        // The builder is reused, so the XPath and namespaces are set again on every open.
        dialogBuilder.setXPath(xPathToUse).setXPathNamespaces(getXPathNamespaces());
        XPathAssistantDialog dialog = dialogBuilder.build(this, true);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.saveAndShowFrame();
        if (dialog.isCanceled()) {
            return null;
        }
        String newXPath = dialog.getXPath();
        // A null XPath from a confirmed dialog becomes "", which the caller still treats as a
        // change unless the text was already empty.
        if (newXPath == null) {
            newXPath = "";
        }
        setXPathNamespaces(dialog.getNamespaces());
        return newXPath;
    }

}
