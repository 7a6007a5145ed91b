/*
 * Wizard page for the MIME-XML adapter's three boolean options: lowercase headers, base64 content
 * and preserved transfer encoding. New modules get defaults from setDefaults, while edit and view
 * modes load stored values through setFields; savePanel writes all three back under the
 * IBISMIMEXMLAdapter.Options keys that the adapter reads at run time. Two item listeners keep
 * base64 content and preserved transfer encoding from being selected together.
 */
package com.velnonex.ibis.plugins.mime;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

public class MimeXmlPanel extends ConnectorWizardBasePanel {

    private IBISJCheckBox lowerCaseHeader;
    private IBISJCheckBox contentBase64;
    private IBISJCheckBox preserveTransferEncoding;

    public MimeXmlPanel() {
        setTitle(getLangString("mimexml.wizard.title"));
        setDescription(getLangString("mimexml.wizard.description"));

    }

    @Override
    protected void initializePanel() {
        JPanel wizardPanel = new JPanel(new RowLayout());
        wizardPanel.add(createSettingsPanel());
        addScrollable(wizardPanel);
    }

    private DialogGroupPanel createSettingsPanel() {        
        lowerCaseHeader = IBISComponentFactory.createCheckBox(getLangString("mimexml.xml.lowerCaseHeader")).withName("LowerCaseHeader");

        contentBase64 = IBISComponentFactory.createCheckBox(getLangString("mimexml.xml.contentBase64")).withName("ContentBase64");
        // Selecting base64 clears preserve; the resulting event on preserveTransferEncoding does
        // nothing because that box is no longer selected, so the two listeners do not loop.
        contentBase64.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (contentBase64.isSelected() && preserveTransferEncoding.isSelected()) {
                    preserveTransferEncoding.setSelected(false);
                }
            }
        });

        preserveTransferEncoding = IBISComponentFactory.createCheckBox(getLangString("mimexml.xml.preserveTransferEncoding")).withName("PreserveTransferEncoding");
        // Mirror of the base64 rule: with base64 on, ticking preserve leaves only preserve on.
        preserveTransferEncoding.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (preserveTransferEncoding.isSelected() && contentBase64.isSelected()) {
                    contentBase64.setSelected(false);
                }
            }
        });

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("mimexml.xml.title"));
        panel.addAsRow(lowerCaseHeader);
        panel.addAsRow(contentBase64);
        panel.addAsRow(preserveTransferEncoding);
        return panel;
    }

    /**
     * Left empty: the checkboxes are set by the mode-specific prepare methods below.
     */
    @Override
    protected void prepareComponents() {

    }

    /**
     * Returns an error collection titled with this page and with no entries added, so no check is
     * made on the options.
     */
    @Override
    public WizardErrors validatePanel() {
        return new WizardErrors(getTitle());
    }

    @Override
    public void prepareElementsForModeNew() {
        setDefaults();
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    /**
     * Defaults are lowercase headers and preserved encoding; base64 is not touched here, but if it
     * were selected, ticking preserve would clear it through the listener above.
     */
    private void setDefaults() {
        lowerCaseHeader.setSelected(true);
        preserveTransferEncoding.setSelected(true);
    }

    /**
     * Loads each checkbox from the model in this order, so if both base64 and preserve were stored
     * as true, setting preserve last clears base64 and only preserve stays on.
     */
    private void setFields() {
        ModulePropertyHandler model = getModel();
        lowerCaseHeader.setSelected(model
                .getBoolProperty(IBISMIMEXMLAdapter.Options.HEADER_LOWERCASE));
        contentBase64.setSelected(model
                .getBoolProperty(IBISMIMEXMLAdapter.Options.CONTENT_BASE64));
        preserveTransferEncoding
                .setSelected(model
                        .getBoolProperty(IBISMIMEXMLAdapter.Options.PRESERVE_TRANSPORT_ENCODING));
    }

    /**
     * Stores the current checkbox states, which the listeners keep from having base64 and preserve
     * both true.
     */
    @Override
    public void savePanel() {
        ModulePropertyHandler model = getModel();
        model.setProperty(IBISMIMEXMLAdapter.Options.HEADER_LOWERCASE, lowerCaseHeader.isSelected());
        model.setProperty(IBISMIMEXMLAdapter.Options.CONTENT_BASE64, contentBase64.isSelected());
        model.setProperty(IBISMIMEXMLAdapter.Options.PRESERVE_TRANSPORT_ENCODING, preserveTransferEncoding.isSelected());
    }

}
