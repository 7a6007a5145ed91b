/*
 * Contract for LDAP user import validation errors that produce their own display text.
 */
package com.velnonex.ibis.configuration.user.wizards.errors;

public interface LDAPUserImportErrorMessage {
    String getErrorMessage();
}
