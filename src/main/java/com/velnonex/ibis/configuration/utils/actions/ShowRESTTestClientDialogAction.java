/*
 * Toolset action that opens the REST caller test dialog as a non-modal window over the parent
 * given at construction. The label comes from this class's own "actions" resource bundle, and the
 * action is offered only to users allowed to use the plugin named "REST Connector".
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.rest.ui.RESTCallerTestDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Action to show the REST test dialog.
 */
public class ShowRESTTestClientDialogAction extends AbstractToolsetAction {

     /**
      * Field initializers run before the constructor body, so the bundle is ready when the
      * constructor calls getLangString; transient keeps it out of serialized state.
      */
     private final transient ResourceManager bundle = ResourceManager.getInstance(ShowRESTTestClientDialogAction.class, "actions");
    private final Component parent;

    public ShowRESTTestClientDialogAction(Component parent) {
        super("");
        // The name is set after super("") because an instance field such as the bundle cannot be
        // used in the arguments of the super call.
        setName(getLangString("ShowRESTTestClientDialogAction." +
				"OpenEditor"));
        this.parent = parent;
    }

    @Override
    protected String getLangString(String key) {
        return bundle.getString(key);
    }

    @Override
    public boolean canUseAction() {
        // Requires both the inherited check and the current user's permission for the plugin named
        // "REST Connector".
        return super.canUseAction() && CurrentUser.canUsePlugin("REST Connector");
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        RESTCallerTestDialog.openNonModalDialog(parent);
    }

}
