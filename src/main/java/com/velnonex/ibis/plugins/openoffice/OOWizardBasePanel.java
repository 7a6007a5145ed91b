/*
 * Wizard page for the OpenOffice connector, made of a settings group for host and port and a
 * connection-test group. SettingsPane loads the host and port properties into a URL field,
 * defaulting to localhost and port 8100, and checks that a host is given when the pane is visible.
 * It writes both values back under the keys OOConnector.execute reads. The test case sends the
 * panel's serialized model to the server's testConnection under the current user and the plugin
 * name.
 */
package com.velnonex.ibis.plugins.openoffice;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.compressor.AbstractDialogGroupPanel;
import com.velnonex.ibis.plugins.compressor.AbstractWizardPanel;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;

public class OOWizardBasePanel extends AbstractWizardPanel implements OOStatics {

    /**
     * Serves both as the URL field's default port and as the fallback when no port property is
     * stored.
     */
    private static final int DEFAULT_PORT = 8100;

    public OOWizardBasePanel() {
        setTitle(getLangString("oo.title"));
    }

    @Override
    public ResourceManager getResourceManager() {
        return RES;
    }

    /**
     * Abstract method for the initialization of the panel
     */
    @Override
    protected void initializePanel() {
        addGroupPane(new SettingsPane());
        addGroupPane(new TestConnectionPanel(this));
    }

    private class SettingsPane extends AbstractDialogGroupPanel {

        private URLTextComponent url = new URLTextComponent("Host", DEFAULT_PORT, true);

        public SettingsPane() {
            super("oo.settings");
            addAsRow("oo.host", url);
        }

        @Override
        public ResourceManager getResourceManager() {
            return RES;
        }

        @Override
        public void loadSettings(ModulePropertyHandler ph) {
            url.setHostName(ph.getProperty(HOST, "localhost"));
            url.setPort(ph.getIntProperty(PORT, DEFAULT_PORT));
        }

        @Override
        public void validateSettings(WizardErrors errors) {
            // Hidden panes are not validated, so a missing host there raises no error.
            if (! this.isVisible()){
                //panel is not visible dont test the settings
                return;
            }
            // Only the host is checked here; the connector itself rejects a port of 0 or below.
            if (StringUtil.isNotSet(url.getHostName())){
                errors.addError(getLangString("oo.missingHost"), url);
            }
        }

        @Override
        public void saveSettings(ModulePropertyHandler ph) {
            ph.setProperty(HOST, url.getHostName());
            ph.setProperty(PORT, url.getPort());
        }
    }


    @Override
    public TestCase getTestCase() {
        return new OOTestCase(this);
    }


    private class OOTestCase extends TestCase {

        public OOTestCase(WizardBasePanel panel) {
            super(panel);
        }

        @Override
        public void runTest() throws Exception {
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            // The whole model is serialized to a string and sent with the plugin name, so the
            // server runs the test with the host and port held in the model.
            client.testConnection(CurrentUser.getName(), PLUGIN_NAME, OOWizardBasePanel.this.getModel().saveToString());
        }
    }
}
