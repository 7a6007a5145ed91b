/*
 * Contract for objects that accept a finished LDAP test result.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

public interface LDAPTestResultReceiver {
    public void setLDAPTestResult(LDAPTestResult result);
}
