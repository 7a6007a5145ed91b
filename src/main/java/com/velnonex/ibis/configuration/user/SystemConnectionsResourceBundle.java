/*
 * Wraps the "systemConnections" resources that ResourceManager loads for this class. It offers
 * plain lookups by key and messages filled with parameters.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public class SystemConnectionsResourceBundle
{
    private final ResourceManager bundle;
    public SystemConnectionsResourceBundle() {
        this.bundle = ResourceManager.getInstance(SystemConnectionsResourceBundle.class,  "systemConnections");
    }

    public String getLangString(String i18nKey)
    {
        return this.bundle.getString(i18nKey);
    }

    /**
     * The varargs overload goes through getMessage so that the parameters fill the message's
     * placeholders.
     */
    public String getLangString(String i18nKey, Object... params)
    {
        return this.bundle.getMessage(i18nKey, params);
    }
}
