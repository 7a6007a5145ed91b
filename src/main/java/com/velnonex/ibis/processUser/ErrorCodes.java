/*
 * Lists the error codes of an LDAP directory connection test, each bound to a language key, and
 * turns a code into localized text through BasePanel.getLangString, optionally filling in
 * parameters.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.List;

/**
 * Class used to represent the different Error Codes for the LDAP Directory Connection
 */
public class ErrorCodes {

	public static enum LdapErrorCode {
		NoUsersFound("ProcessUserLDAPTestError.NoUsersFound"),
		NoRolesFound("ProcessUserLDAPTestError.NoRolesFound"),
		DuplicatedUser("ProcessUserLDAPTestError.DuplicatedUser"),
		DuplicatedRole("ProcessUserLDAPTestError.DuplicatedRole"),
		MandatoryField("ProcessUserLDAPTestError.MandatoryField"),
		GenderMapping("ProcessUserLDAPTestError.GenderMapping"),
		DatatypeFactoryInstance("ProcessUserLDAPTestError.DatatypeFactoryInstance"),
		NamingException("ProcessUserLDAPTestError.NamingException"),
		NoTenantBase("ProcessUserLDAPTestError.NoTenantBase"),
		NoTenantRequest("ProcessUserLDAPTestError.NoTenantRequest"),
		NotMultitenancyMode("ProcessUserLDAPTestError.NotMultitenancyMode"),
		ConnectionFailed("ProcessUserLDAPTestError.ConnectionFailed"),
		/**
		 * Unlike the codes above, these two keys do not share the ProcessUserLDAPTestError.
		 * prefix.
		 */
		Query("ProcessUserLDAPTestQueryError"),
		Mapping("ProcessUserLDAPTestAttrError");


		private final String keyString;

		LdapErrorCode(String keyString) {
			this.keyString = keyString;
		}

		public String toI18nString() {
			return toI18nString(null);
		}

		/**
		 * A null list takes the plain lookup; any other list, even an empty one, is converted to
		 * an array and passed as parameters.
		 */
		public String toI18nString(List<String> parameters) {
			if (parameters != null) {
				return BasePanel.getLangString(keyString, parameters.toArray(new String[parameters.size()]));
			}
			else {
				return BasePanel.getLangString(keyString);
			}
		}
	}
}
