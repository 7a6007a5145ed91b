/*
 * Builds the localized message for LDAP import rows whose e-mail address has the wrong format.
 */
package com.velnonex.ibis.configuration.user.wizards.errors;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class InvalidEMailErrorMessage implements LDAPUserImportErrorMessage {
    private final int userCount;
    private final String[] errorMessageParameters;

    public InvalidEMailErrorMessage(int userCount, String[] errorMessageParameters) {
        this.userCount = userCount;
        this.errorMessageParameters = errorMessageParameters;
    }

    @Override
    public String getErrorMessage() {
        // With one user the message needs no parameters; for any other count the InLIne key is
        // formatted with the stored parameters.
        if (userCount == 1) {
            return BasePanel.getLangString("UserPanelWarningWrongEmailFormat");
        }
        return BasePanel.getLangString("UserPanelWarningWrongEmailFormatInLIne", errorMessageParameters);
    }
}
