/*
 * Static helper for the time dialog's numeric check: isValidNumber returns true when
 * IBISRegExp.match reports a match for a non-digit pattern or the text fails to parse as a long.
 */
package com.velnonex.ibis.configuration.utils.property.editor.dialogs;

import com.velnonex.ibis.utils.IBISRegExp;

public class TimeDialogUtils {

	public static final String LIMITED_IDENTIFIER_STRING_NUMERIC = "LimitedIdentifierStringNumeric";

	private TimeDialogUtils() {
		//NOP
	}
	
	public static boolean isValidNumber(String number) {
		return IBISRegExp.match("/[^0-9]/", number) || !isLongValue(number);
	}

	private static boolean isLongValue(String potentialLongValue) {
		try {
			Long.parseLong(potentialLongValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
}
