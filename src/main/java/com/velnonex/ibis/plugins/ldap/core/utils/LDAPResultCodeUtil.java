/*
 * Translates between numeric LDAP result codes and LDAPResultCode constants in both directions
 * using two hand-written switches. fromValue maps a number to a constant and codeFromValue maps a
 * constant back, and both tables list the same pairs, so a listed constant survives a round trip
 * unchanged. Integers without a case collapse to OTHER, and OTHER encodes as 80, so an unlisted
 * integer does not survive the reverse trip: fromValue(35) gives OTHER and codeFromValue(OTHER)
 * gives 80.
 */
package com.velnonex.ibis.plugins.ldap.core.utils;

import com.velnonex.ibis.plugins.ldap.core.data.LDAPResultCode;

public class LDAPResultCodeUtil {
	/**
	 * Looks the code up in a switch. Numbers in the gaps between listed cases (9, 15, 22 to 31,
	 * 35, 37 to 47 and so on) and negative numbers all fall through to the default branch. Adding
	 * a constant means adding a case here and the matching case in codeFromValue, or the round
	 * trip breaks.
	 */
	public static LDAPResultCode fromValue(int code) {
		switch (code) {
		case 0:
			return LDAPResultCode.SUCCESS;
		case 1:
			return LDAPResultCode.OPERATIONS_ERROR;
		case 2:
			return LDAPResultCode.PROTOCOL_ERROR;
		case 3:
			return LDAPResultCode.TIME_LIMIT_EXCEEDED;
		case 4:
			return LDAPResultCode.SIZE_LIMIT_EXCEEDED;
		case 5:
			return LDAPResultCode.COMPARE_FALSE;
		case 6:
			return LDAPResultCode.COMPARE_TRUE;
		case 7:
			return LDAPResultCode.AUTH_METHOD_NOT_SUPPORTED;
		case 8:
			return LDAPResultCode.STRONG_AUTH_REQUIRED;
		case 10:
			return LDAPResultCode.REFERRAL;
		case 11:
			return LDAPResultCode.ADMIN_LIMIT_EXCEEDED;
		case 12:
			return LDAPResultCode.UNAVAILABLE_CRITICAL_EXTENSION;
		case 13:
			return LDAPResultCode.CONFIDENTIALITY_REQUIRED;
		case 14:
			return LDAPResultCode.SASL_BIND_IN_PROGRESS;
		case 16:
			return LDAPResultCode.NO_SUCH_ATTRIBUTE;
		case 17:
			return LDAPResultCode.UNDEFINED_ATTRIBUTE_TYPE;
		case 18:
			return LDAPResultCode.INAPPROPRIATE_MATCHING;
		case 19:
			return LDAPResultCode.CONSTRAINT_VIOLATION;
		case 20:
			return LDAPResultCode.ATTRIBUTE_OR_VALUE_EXISTS;
		case 21:
			return LDAPResultCode.INVALID_ATTRIBUTE_SYNTAX;
		case 32:
			return LDAPResultCode.NO_SUCH_OBJECT;
		case 33:
			return LDAPResultCode.ALIAS_PROBLEM;
		case 34:
			return LDAPResultCode.INVALID_DN_SYNTAX;
		// Code 35 is not used
		case 36:
			return LDAPResultCode.ALIAS_DEREFENCING_PROBLEM;
		case 48:
			return LDAPResultCode.INAPPROPRIATE_AUTHENTICATION;
		case 49:
			return LDAPResultCode.INVALID_CREDENTIALS;
		case 50:
			return LDAPResultCode.INSUFFICIENT_ACCESS_RIGHTS;
		case 51:
			return LDAPResultCode.BUSY;
		case 52:
			return LDAPResultCode.UNAVAILABLE;
		case 53:
			return LDAPResultCode.UNWILLING_TO_PERFORM;
		case 54:
			return LDAPResultCode.LOOP_DETECT;
		case 64:
			return LDAPResultCode.NAMING_VIOLATION;
		case 65:
			return LDAPResultCode.OBJECT_CLASS_VIOLATION;
		case 66:
			return LDAPResultCode.NOT_ALLOWED_ON_NON_LEAF;
		case 67:
			return LDAPResultCode.NOT_ALLOWED_ON_RDN;
		case 68:
			return LDAPResultCode.ENTRY_ALREADY_EXISTS;
		case 69:
			return LDAPResultCode.OBJECT_CLASS_MODS_PROHIBITED;
		// Code 70 is not used
		case 71:
			return LDAPResultCode.AFFECT_MULTIPLE_DS_AS;
		// Code 80 and all unknown codes map to some other (unknown) error
		default:
			return LDAPResultCode.OTHER;
		}
	}

	/**
	 * Inverse of fromValue: each constant listed there returns the number it was read from, for
	 * example INVALID_CREDENTIALS gives 49. Switching on a null argument throws
	 * NullPointerException before any case is reached.
	 */
	public static int codeFromValue(LDAPResultCode code) {
		switch (code) {
		case SUCCESS:
			return 0;
		case OPERATIONS_ERROR:
			return 1;
		case PROTOCOL_ERROR:
			return 2;
		case TIME_LIMIT_EXCEEDED:
			return 3;
		case SIZE_LIMIT_EXCEEDED:
			return 4;
		case COMPARE_FALSE:
			return 5;
		case COMPARE_TRUE:
			return 6;
		case AUTH_METHOD_NOT_SUPPORTED:
			return 7;
		case STRONG_AUTH_REQUIRED:
			return 8;
		case REFERRAL:
			return 10;
		case ADMIN_LIMIT_EXCEEDED:
			return 11;
		case UNAVAILABLE_CRITICAL_EXTENSION:
			return 12;
		case CONFIDENTIALITY_REQUIRED:
			return 13;
		case SASL_BIND_IN_PROGRESS:
			return 14;
		case NO_SUCH_ATTRIBUTE:
			return 16;
		case UNDEFINED_ATTRIBUTE_TYPE:
			return 17;
		case INAPPROPRIATE_MATCHING:
			return 18;
		case CONSTRAINT_VIOLATION:
			return 19;
		case ATTRIBUTE_OR_VALUE_EXISTS:
			return 20;
		case INVALID_ATTRIBUTE_SYNTAX:
			return 21;
		case NO_SUCH_OBJECT:
			return 32;
		case ALIAS_PROBLEM:
			return 33;
		case INVALID_DN_SYNTAX:
			return 34;
		case ALIAS_DEREFENCING_PROBLEM:
			return 36;
		case INAPPROPRIATE_AUTHENTICATION:
			return 48;
		case INVALID_CREDENTIALS:
			return 49;
		case INSUFFICIENT_ACCESS_RIGHTS:
			return 50;
		case BUSY:
			return 51;
		case UNAVAILABLE:
			return 52;
		case UNWILLING_TO_PERFORM:
			return 53;
		case LOOP_DETECT:
			return 54;
		case NAMING_VIOLATION:
			return 64;
		case OBJECT_CLASS_VIOLATION:
			return 65;
		case NOT_ALLOWED_ON_NON_LEAF:
			return 66;
		case NOT_ALLOWED_ON_RDN:
			return 67;
		case ENTRY_ALREADY_EXISTS:
			return 68;
		case OBJECT_CLASS_MODS_PROHIBITED:
			return 69;
		case AFFECT_MULTIPLE_DS_AS:
			return 71;
		// OTHER and any constant not named above share this branch and yield 80.
		case OTHER:
		default:
			return 80;
		}
	}

}
