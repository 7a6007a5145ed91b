/*
 * A SystemConfiguration subtype whose getType always returns the fixed TYPE constant, so every
 * instance reports the same type.
 */
package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;

public class ProcessUserSystemBpcAccessConfiguration extends SystemConfiguration {
    public static final String TYPE = "ProcessUserBPC";

    @Override
    public String getType() {
        return TYPE;
    }

}
