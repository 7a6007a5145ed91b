/*
 * Rolls the server license file back to the one stored as "license.xml.imported" after the user
 * confirms. The action is usable only for system administrators on top of the base checks. After a
 * successful rollback, listeners are told synchronously to restart the toolset and the local
 * license is refreshed. Any failure is traced and shown as an error dialog over parent.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class RollbackLicenseAction extends AbstractToolsetAction {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RollbackLicenseAction.class);

    private final Component parent;
    
    public RollbackLicenseAction(Component parent) {
    	super(BasePanel.getLangString("RollbackLicenzeFileMenu"));
    	this.parent = parent;
	}

    @Override
    public boolean canUseAction() {
        // Both conditions must hold; the base check comes first.
        return super.canUseAction() && CurrentUser.isSystemAdministrator();
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        int questionResult = IBISMessage.getInstance().showQuestion(getLangString("QuestionExitRollbackLicenseFile"), 2);

        // Any answer other than 0, the first option, ends the action without touching the server.
        if (questionResult != 0) {
            return;
        }

        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        // Without a connected client the action ends silently, with no message.
        if (client == null) {
            return;
        }

        try {
			client.rollbackLicenseFile(CurrentUser.getName(), "license.xml.imported", "license");
			// Runs only after the rollback call returned; the restart notice is delivered
			// synchronously before the license is refreshed.
			ObservationManager.notifySync("TOOLSET_RESTART");
			License.refreshLicense();
		} catch (Exception e) {
			TRACER.error("Rollback license failed.", e);
			// An empty title is passed, so only the message keyed "RollbackLicenzeFileFailed"
			// identifies the failure.
			IBISMessage.getInstance().showErrorByKey(parent, "", "RollbackLicenzeFileFailed", e);
		}
    }
}
