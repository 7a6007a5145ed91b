/*
 * Settings dialog that shows a ClientConfigurationPanel as its input pane and passes storeChanges
 * on to it. The constructor attaches the dialog to the top frame of the given component, then
 * calls the base class's buildDialog.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.awt.Component;

import javax.swing.JComponent;

public class ConfigurationDialog extends AbstractDialog {

    /**
     * Assigned only in createInputPane and null until then, so storeChanges must not be called
     * before that.
     */
    private ClientConfigurationPanel clientConfigurationPanel;

    private final transient ResourceManager bundle = ResourceManager.getInstance(ConfigurationDialog.class, "bundle");


    public ConfigurationDialog(Component parent) {
        super(getTopParentFrame(parent));
        buildDialog();
    }

    @Override
    protected JComponent createInputPane() {
        clientConfigurationPanel = new ClientConfigurationPanel();
        clientConfigurationPanel.setBorder(INPUT_PANE_BORDER);
        return clientConfigurationPanel;
    }

    @Override
    protected String getDialogDescription() {
        // No description text, no preferred first focus component, and validateDialog accepts
        // every input.
        return "";
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("ClientConfigurationTitle");
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return null;
    }

    @Override
    protected boolean validateDialog() {
        return true;
    }

    public void storeChanges() {
        clientConfigurationPanel.storeChanges();
    }

    @Override
    public String getComponentName() {
        return "Configuration";
    }

    @Override
    public String getHelpIdentifier() {
        return "Changing.velnonex.Workbench.Settings";
    }

    @Override
    protected String getLangString(String i18nKey) {
        return this.bundle.getString(i18nKey);
    }

}
