/*
 * Base group panel for a host name and port, stored under the keys vfs.host and vfs.port that all
 * subclasses share. Subclasses choose the default port and the component name, and may add rows of
 * their own.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.StringUtil;

abstract class BasicHostPane extends AbstractVFSDialogGroupPanel {

    protected URLTextComponent urlText;
    /**
     * The initializer value is always replaced by the constructor argument; the field is also the
     * fallback port in loadSettings when vfs.port is absent.
     */
    protected int defaultPort = 445;

    public BasicHostPane(int defaultPort) {
        // Uses the generic component name "url"; the subclasses here call the two-argument
        // constructor to give their URL fields distinct names.
        this(defaultPort, "url");
    }

    BasicHostPane(int defaultPort, String urlTextComponentName) {
        super("vfs.base.host.title");
        this.defaultPort = defaultPort;
        this.urlText = new URLTextComponent(urlTextComponentName, getDefaultPort(), true);
        this.addAsRow("vfs.base.host", this.urlText);
    }

    private int getDefaultPort() {
        return defaultPort;
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
        this.urlText.setHostName(ph.getProperty("vfs.host", ""));
        this.urlText.setPort(ph.getIntProperty("vfs.port", this.defaultPort));
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
        ph.setProperty("vfs.host", this.urlText.getHostName());
        ph.setProperty("vfs.port", this.urlText.getPort());
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
        ph.removeProperty("vfs.host");
        ph.removeProperty("vfs.port");
    }

    @Override
    public void validateSettings(WizardErrors errors) {
        // Only the host is checked; no error is ever raised for the port.
        if (!StringUtil.isSet(urlText.getHostName())) {
            errors.addError(getLangString("vfs.base.host.missingHost"), this.urlText);
        }

    }

    @Override
    public String getComponentName() {
        return "VFSHostSettings";
    }

}
