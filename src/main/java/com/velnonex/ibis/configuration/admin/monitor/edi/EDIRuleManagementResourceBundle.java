/*
 * Looks up texts in the "ediRuleManagement" resource set, returning plain strings by key or
 * formatted messages when parameters are given.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public class EDIRuleManagementResourceBundle {

    private final ResourceManager bundle;

    public EDIRuleManagementResourceBundle() {
        bundle = ResourceManager.getInstance(EDIRuleManagementResourceBundle.class, "ediRuleManagement");
    }

    public String getLangString(final String i18nKey) {
        return bundle.getString(i18nKey);
    }

    /**
     * The parameters fill the placeholders of the message stored under the key.
     */
    public String getLangString(final String i18nKey, final Object... params) {
        return bundle.getMessage(i18nKey, params);
    }
}
