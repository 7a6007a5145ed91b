package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.IntegerProperty;

/**
 * Holds three tree and editor dividers that share the default 240. Their separate keys let each
 * panel keep its own position.
 */
public final class UserConfigOptions {

	/**
	 * Private, so no instances exist.
	 */
	private UserConfigOptions() {
	}

	/**
	 * Divider Location between Tree and Editor (Users)
	 */
	public static final IntegerProperty DividerLocationUsers = new IntegerProperty(
			"UserConfig.divider.Users", Integer.valueOf(240));

	/**
	 * Divider Location between Tree and Editor (UserRoles)
	 */
	public static final IntegerProperty DividerLocationUserRoles = new IntegerProperty(
			"UserConfig.divider.UserRoles", Integer.valueOf(240));

	/**
	 * Divider Location between Tree and Editor (ProcessRoles)
	 */
	public static final IntegerProperty DividerLocationProcessRoles = new IntegerProperty(
			"UserConfig.divider.ProcessRoles", Integer.valueOf(240));
}
