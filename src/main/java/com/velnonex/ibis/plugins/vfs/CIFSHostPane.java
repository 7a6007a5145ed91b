/*
 * Host panel for CIFS connections with default port 445 and component name cifsUrl; its four
 * overrides only delegate to BasicHostPane, so it stores, clears and checks just vfs.host and
 * vfs.port.
 */
package com.velnonex.ibis.plugins.vfs;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

class CIFSHostPane extends BasicHostPane {

    CIFSHostPane() {
        super(445, "cifsUrl");
    }

    @Override
    public void loadSettings(ModulePropertyHandler ph) {
        super.loadSettings(ph);
    }

    @Override
    public void saveSettings(ModulePropertyHandler ph) {
        super.saveSettings(ph);
    }

    @Override
    public void clearSettings(ModulePropertyHandler ph) {
        super.clearSettings(ph);
    }

    @Override
    public void validateSettings(WizardErrors errors) {
        super.validateSettings(errors);
    }

}
