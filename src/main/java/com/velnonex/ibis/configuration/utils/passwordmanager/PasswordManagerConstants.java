/*
 * Property key names for an alias, whether an alias is selected, and that alias's user name and
 * password.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

public class PasswordManagerConstants {
    public static final String PROPERTY_KEY_ALIAS = "Alias";
    public static final String PROPERTY_KEY_IS_ALIAS_SELECTED = "IsAliasSelected";
    public static final String PROPERTY_KEY_ALIAS_USERNAME = "AliasUserName";
    public static final String PROPERTY_KEY_ALIAS_PASSWORD = "AliasPassword";
}
