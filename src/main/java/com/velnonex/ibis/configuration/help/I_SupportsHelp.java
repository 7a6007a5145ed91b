package com.velnonex.ibis.configuration.help;

/**
 * This interface defines that an object can provide a Helpidentifier that is
 * resolved to a help url.
 *
 */
public interface I_SupportsHelp {

    /**
     * @return the helpidentifier for this object
     */
    public String getHelpIdentifier();
}
