/*
 * Base panel for per-HTTP-method listener options in a module editor wizard. Subclasses supply the
 * property prefix their settings live under and override setData, validateData and saveData where
 * needed. The base class removes all properties under that prefix and looks up response header
 * values stored as prefix + 'Response.Header.' + header name.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;

import java.util.List;

public abstract class ListenerMethodOptionsPanel extends DialogGroupPanel {

    private static final long serialVersionUID = 1L;

    protected final ModuleEditorWizard parentPanel;

    public ListenerMethodOptionsPanel(String titleLangKey, ModuleEditorWizard parentPanel) {
        super(RESTConnectorClient.getLangString(titleLangKey));
        this.parentPanel = parentPanel;
    }

    /**
     * The default hooks do nothing, so subclasses override only the ones they need.
     */
    public void setData() {
        // to be implemented by sub-classes if necessary
    }

    public void validateData(WizardErrors errors) {
        // to be implemented by sub-classes if necessary
    }

    public void saveData() {
        // to be implemented by sub-classes if necessary
    }

    public void removeProperties() {
        List<String> propertyNames = parentPanel.getModel().getPropertyNames();
        for(String propertyName : propertyNames) {
            // Prefix match: with 'GET.' every property such as 'GET.Response.Header.Content-Type'
            // is removed.
            if(propertyName.startsWith(getPropertyPrefix())) {
                parentPanel.getModel().removeProperty(propertyName);
            }
        }
    }

    public abstract String getPropertyPrefix();

    protected String getResponseHeaderPropertyValue(String headerName) {
        String headerPropertyName = getPropertyPrefix() + "Response.Header." + headerName;
        String headerValue = parentPanel.getModel().getProperty(headerPropertyName);
        // The exact name is tried first; only if it is absent are all names scanned ignoring case,
        // so 'content-type' still finds a stored 'GET.Response.Header.Content-Type'. The first
        // case-insensitive match, in the order getPropertyNames returns, wins.
        if(headerValue != null) {
            return headerValue;
        }
        else {
            for(String propertyNameInLoop : parentPanel.getModel().getPropertyNames()) {
                if(propertyNameInLoop.equalsIgnoreCase(headerPropertyName)) {
                    return parentPanel.getModel().getProperty(propertyNameInLoop);
                }
            }
        }
        // Null when no name matches, even ignoring case.
        return null;
    }
}
