/*
 * Builds the localized message for LDAP import rows that have no e-mail address.
 */
package com.velnonex.ibis.configuration.user.wizards.errors;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class EMailNotSetErrorMessage implements LDAPUserImportErrorMessage {
    private final int userCount;
    private final String[] errorMessageParameters;

    public EMailNotSetErrorMessage(int userCount, String[] errorMessageParameters) {
        this.userCount = userCount;
        this.errorMessageParameters = errorMessageParameters;
    }

    @Override
    public String getErrorMessage() {
        // A count of exactly one gets the plain text; any other count, zero included, gets the
        // InLine variant filled with the stored parameters.
        if (userCount == 1) {
            return BasePanel.getLangString("MissingEMail");
        }
        return BasePanel.getLangString("MissingEMailInLine", errorMessageParameters);
    }
}
