/*
 * Options panel for the GET listener method, holding a single response Content-Type field.
 * setData, validateData and saveData forward to the content-type panel, which reads and writes the
 * property GET.Response.Header.Content-Type in the wizard's model; validation is told the method
 * is GET.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Options panel for the GET method.
 *
 */
public class ListenerMethodGETOptionsPanel extends ListenerMethodOptionsPanel {

    private static final long serialVersionUID = 1L;

    private ContentTypeHeaderPanel contentTypeHeaderPanel;

    public ListenerMethodGETOptionsPanel(ModuleEditorWizard parentPanel) {
        super("RESTConnector.ListenerWizardPanel2.MethodOptions.GET", parentPanel);
        initPanel();
    }

    private final void initPanel() {
        this.contentTypeHeaderPanel = new ContentTypeHeaderPanel();
        // A left inset of 18 indents the field under its label.
        this.contentTypeHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 0));

        add(new JLabel(RESTConnectorClient.getLangString("RESTConnector.ListenerWizardPanel2.GET.Field.ResponseContentType")), "FullRow");
        add(contentTypeHeaderPanel, "FullRow");
    }

    @Override
    public void setData() {
        contentTypeHeaderPanel.setData(getContentTypePropertyName(), parentPanel.getModel());
    }

    @Override
    public void validateData(WizardErrors errors) {
        contentTypeHeaderPanel.validateData(errors, "GET");
    }

    @Override
    public void saveData() {
        contentTypeHeaderPanel.saveData(getContentTypePropertyName(), parentPanel.getModel());
    }

    @Override
    public String getPropertyPrefix() {
        // Every property this panel owns starts with this prefix, so removeProperties in the base
        // class deletes all of them.
        return "GET.";
    }

    private String getContentTypePropertyName() {
        return getPropertyPrefix() + "Response.Header." + "Content-Type";
    }
}
