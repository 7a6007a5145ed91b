/*
 * Converts between a list of per-user attribute maps and one nested MapProperty in the wizard's
 * property model, so user data can pass from one wizard panel to the next. Saving writes one child
 * entry per list element, named with its index. Loading reads those entries back in index order
 * until the first missing index.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LDAPUserImportModelHelper {
	
	private static final String PROPERTY_KEY_LDAP_USER_VALUES = "ldap_user_values";
	/**
	 * Child entries are named with this prefix plus a zero-based index, for example
	 * "ldap_user_value0", then "ldap_user_value1".
	 */
	private static final String PROPERTY_KEY_USER_VALUE_ENTRY = "ldap_user_value";

	public static List<Map<String, Object>> getUserDetailsList(IBISPropertyHandler model) {
		if (model.containsProperty(PROPERTY_KEY_LDAP_USER_VALUES)) {
			MapProperty property = (MapProperty) model.get(PROPERTY_KEY_LDAP_USER_VALUES);
			List<Map<String,Object>> users = new ArrayList<Map<String,Object>>();
			if (property != null) {
				int i = 0;
				String key = PROPERTY_KEY_USER_VALUE_ENTRY + i;
				// Reading stops at the first gap in the index sequence, so any entries stored
				// after a missing index are not returned.
				while (property.containsProperty(key)) {
					MapProperty valueMap = (MapProperty)property.get(key);
					users.add(valueMap.toMap());
					i += 1;
					key =  PROPERTY_KEY_USER_VALUE_ENTRY + i;
				}
			}
			return users;
		}
		// An absent property yields an empty, modifiable list rather than null.
		return new ArrayList<Map<String,Object>>();
	}
	
	public static void saveUserDetailsList(List<Map<String,Object>> ldapUserValues, IBISPropertyHandler model) {
		MapProperty valuesMap = getMapProperty(ldapUserValues);
		model.setProperty(valuesMap);
	}

	private static MapProperty getMapProperty(List<Map<String, Object>> ldapUserValues) {
		MapProperty valuesMap = new MapProperty(PROPERTY_KEY_LDAP_USER_VALUES);
		for (int i = 0; i < ldapUserValues.size(); i++) {
			Map<String, Object> ldapUserValue = ldapUserValues.get(i);
			MapProperty valueMap = MapProperty.valueOf(PROPERTY_KEY_USER_VALUE_ENTRY + i, ldapUserValue);
			valuesMap.setProperty(valueMap);
		}
		return valuesMap;
	}
}
