/*
 * Builds the localized message for LDAP import rows whose password and repeated password differ.
 */
package com.velnonex.ibis.configuration.user.wizards.errors;

import com.velnonex.ibis.configuration.utils.BasePanel;

public class PasswordsNotEqualsErrorMessage implements LDAPUserImportErrorMessage {
    private final int userCount;
    private final String[] errorMessageParameters;

    public PasswordsNotEqualsErrorMessage(int userCount, String[] errorMessageParameters) {
        this.userCount = userCount;
        this.errorMessageParameters = errorMessageParameters;
    }

    @Override
    public String getErrorMessage() {
        // For exactly one user the plain key is used; for other counts the InLine key receives the
        // stored parameters.
        if (userCount == 1) {
            return BasePanel.getLangString("NewPwdsDifferent");
        }
        return BasePanel.getLangString("NewPwdsDifferentInLine", errorMessageParameters);
    }
}
