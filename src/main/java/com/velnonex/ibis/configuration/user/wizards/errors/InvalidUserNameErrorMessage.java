/*
 * Builds the localized message for LDAP import rows whose user name has the wrong format.
 */
package com.velnonex.ibis.configuration.user.wizards.errors;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class InvalidUserNameErrorMessage implements LDAPUserImportErrorMessage {
    private final int userCount;
    private final String[] errorMessageParameters;

    public InvalidUserNameErrorMessage(int userCount, String[] errorMessageParameters) {
        this.userCount = userCount;
        this.errorMessageParameters = errorMessageParameters;
    }

    @Override
    public String getErrorMessage() {
        // A single user gets the bare warning; every other count, including zero, uses the InLIne
        // key with the parameters passed to the constructor.
        if (userCount == 1) {
            return BasePanel.getLangString("UserPanelWarningWrongUserNameFormat");
        }
        return BasePanel.getLangString("UserPanelWarningWrongUserNameFormatInLIne", errorMessageParameters);
    }
}
