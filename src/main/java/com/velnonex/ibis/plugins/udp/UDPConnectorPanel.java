/*
 * Wizard page for entering the UDP target as a host and port in one URL field. initializePanel
 * builds the field and a test-connection section, and prepareComponents copies the stored Host and
 * Port values into the field. validatePanel rejects an empty host or a port of 1 or less, and
 * savePanel writes the field back under the same keys. The connection test sends the serialized
 * model to the client under the plugin name.
 */
package com.velnonex.ibis.plugins.udp;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanelWithHelp;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import javax.swing.JPanel;

public class UDPConnectorPanel extends ConnectorWizardBasePanel {

    private static IBISTracer Tracer = IBISTracer
            .getTracer(UDPConnectorPanel.class);
    /**
     * Assigned only in createConnectionPanel, so every method that reads it depends on
     * initializePanel having run first.
     */
    private URLTextComponent urlText;

    public UDPConnectorPanel() {
        setTitle(getLangString("UDPConnectionDialogTitle"));
    }

    @Override
    public String getDescription() {
        return getLangString("UDPConnectionDialogMessage");
    }

    @Override
    protected void initializePanel() {
        JPanel wizardPanel = new JPanel(new RowLayout());
        wizardPanel.add(createConnectionPanel());
        wizardPanel.add(TestConnectionPanelWithHelp.factory(this,
                    getLangString("UDPConnectionDialogTestHelptext")));
        addScrollable(wizardPanel);
    }

    private JPanel createConnectionPanel() {
        // 7000 is the port shown when the model holds none; it is the same value as STANDARD_PORT.
        urlText = new URLTextComponent("url", 7000, true);
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("UDPConnectionDialogTitle"));
        panel.addAsRow("UDPConnectionHost", urlText);
        return panel;
    }

    @Override
    protected void prepareComponents() {
        setFields();
    }

    /**
     * Each stored value falls back to what the field already shows, so a module with no Host or
     * Port keeps the field's defaults instead of being blanked.
     */
    private void setFields() {
        ModulePropertyHandler model = getModel();
        urlText.setHostName(model.getProperty(UDPConnectorConstants.SERVER_NAME,
                urlText.getHostName()));
        urlText.setPort(model.getIntProperty(UDPConnectorConstants.PORT, urlText.getPort()));
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        if (urlText.getHostName().isEmpty()) {
            errors.addError(getLangString("UDPConnectionPanel.Error.HostMissing"), urlText);
        }

        // Ports 0 and 1 are both rejected, while 2 and above pass; the runtime sender rejects only
        // 0.
        if (urlText.getPort() <= 1) {
            errors.addError(getLangString("UDPConnectionPanel.Error.PortMissing"), urlText);
        }

        return errors;
    }

    @Override
    public void savePanel() {
        // These keys are the ones read by UDPConnector.testConnection and sendMessage, so the
        // saved host and port are exactly what the sender uses.
        ModulePropertyHandler model = getModel();
        model.setProperty(UDPConnectorConstants.SERVER_NAME,
            urlText.getHostName());
        model.setProperty(UDPConnectorConstants.PORT, urlText.getPort());
    }

    @Override
    public TestCase getTestCase() {
        // The test uses the model as it stands when the test runs, serialized with saveToString
        // and sent with the current user's name and the plugin name.
        return new TestCase(this) {

            @Override
            public void runTest() throws Exception {
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                // Try to connect with the current settings
                client.testConnection(CurrentUser.getName(),
                    UDPConnectorConstants.PLUGIN_NAME, UDPConnectorPanel.this.getModel().saveToString());
            }
        };
    }

}
