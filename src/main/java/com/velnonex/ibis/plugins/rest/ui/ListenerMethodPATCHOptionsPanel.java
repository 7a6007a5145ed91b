/*
 * Options panel for the PATCH listener method: it reuses the POST options panel with a PATCH title
 * and stores its properties under the 'PATCH.' prefix instead.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;

public class ListenerMethodPATCHOptionsPanel extends ListenerMethodPOSTOptionsPanel {

    private static final long serialVersionUID = 1L;

    public ListenerMethodPATCHOptionsPanel(ModuleEditorWizard parentPanel) {
        super("RESTConnector.ListenerWizardPanel2.MethodOptions.PATCH", parentPanel);
    }

    @Override
    public String getPropertyPrefix() {
        return "PATCH.";
    }

}
