/*
 * Lists the four UML visibility names and maps each one to its one-character UML symbol.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.utils.StringUtil;

public class Visibilities {

	public static final String PUBLIC = "public";
	public static final String PRIVATE = "private";
	public static final String PROTECTED = "protected";
	public static final String PACKAGE = "package";

	public static final String[] ALL = { PUBLIC, PRIVATE, PROTECTED, PACKAGE };

	/**
	 * Matching is case-sensitive: "protected" gives '#', while "Public", unset or unknown text
	 * gives a space.
	 */
	public static char getShortVersion(String visibility) {
		if (StringUtil.isSet(visibility)) {
			if (PUBLIC.equals(visibility)) {
				return '+';
			} else if (PRIVATE.equals(visibility)) {
				return '-';
			} else if (PROTECTED.equals(visibility)) {
				return '#';
			} else if (PACKAGE.equals(visibility)) {
				return '~';
			}
		}
		return ' ';
	}
}
