package com.velnonex.ibis.plugins.ldap.core.data;

/**
 * Provides a lot of constants for LDAP Result codes.
 */
public final class LDAPResultCodeConstants {

    /** Success */
    public static final int CODE_SUCCESS = 0;
    /** Operation Error */
    public static final int CODE_OPERATION_ERROR = 1;
    /** Protocol Error */
    public static final int CODE_PROTOCOL_ERROR = 2;
    /** Time Limit Exceeded */
    public static final int CODE_TIME_LIMIT_EXCEEDED = 3;
    /** Size Limit Exceeded */
    public static final int CODE_SIZE_LIMIT_EXCEEDED = 4;
    /** Compare False */
    public static final int CODE_COMPARE_FALSE = 5;
    /** Compare True */
    public static final int CODE_COMPARE_TRUE = 6;
    /** Authentication method not supported */
    public static final int CODE_AUTH_METHOD_NOT_SUPPORTED = 7;
    /** Strong authentication required */
    public static final int CODE_STRONG_AUTH_REQUIRED = 8;
    /** Referral */
    public static final int CODE_REFERRAL = 10;
    /** Admin Limit Exceeded */
    public static final int CODE_ADMIN_LIMIT_EXCEEDED = 11;
    /** Unavailable Critical Extension */
    public static final int CODE_UNAVAILABLE_CRITICAL_EXTENSION = 12;
    /** Confidentiality Required */
    public static final int CODE_CONFIDENTIALITY_REQUIRED = 13;
    /** SASL Bind in progress */
    public static final int CODE_SASL_BIND_IN_PROGRESS = 14;
    /** No Such Attribute */
    public static final int CODE_NO_SUCH_ATTRIBUTE = 16;
    /** Undefined Attribute Type */
    public static final int CODE_UNDEFINED_ATTRIBUTE_TYPE = 17;
    /** Inappropriate Matching */
    public static final int CODE_INAPPROPRIATE_MATCHING = 18;
    /** Constraint Violation */
    public static final int CODE_CONSTRAINT_VIOLATION = 19;
    /** Attribute Or Value Exists */
    public static final int CODE_ATTRIBUTE_OR_VALUE_EXISTS = 20;
    /** Invalid Attribute Syntax */
    public static final int CODE_INVALID_ATTRIBUTE_SYNTAX = 21;
    /** No Such Object */
    public static final int CODE_NO_SUCH_OBJECT = 32;
    /** Alias Problem */
    public static final int CODE_ALIAS_PROBLEM = 33;
    /** Invalid DN Syntax */
    public static final int CODE_INVALID_DN_SYNTAX = 34;
    /** Alias Dereferencing Problem */
    public static final int CODE_ALIAS_DEREFERENCING_PROBLEM = 36;
    /** Inappropriate Authentication */
    public static final int CODE_INAPPROPRIATE_AUTHENTICATION = 48;
    /** Invalid Credentials */
    public static final int CODE_INVALID_CREDENTIALS = 49;
    /** Insufficient Access Rights */
    public static final int CODE_INSUFFICIENT_ACCESS_RIGHTS = 50;
    /** Busy */
    public static final int CODE_BUSY = 51;
    /** Unavailable */
    public static final int CODE_UNAVAILABLE = 52;
    /** Unwilling To Perform */
    public static final int CODE_UNWILLING_TO_PERFORM = 53;
    /** Loop Detect */
    public static final int CODE_LOOP_DETECT = 54;
    /** Naming Violation */
    public static final int CODE_NAMING_VIOLATION = 64;
    /** Object Class Violation */
    public static final int CODE_OBJECT_CLASS_VIOLATION = 65;
    /** Not allowed on non-leaf */
    public static final int CODE_NOT_ALLOWED_ON_NON_LEAF = 66;
    /** Not Allowed on RDN */
    public static final int CODE_NOT_ALLOWED_ON_ROW = 67;
    /** Entry Already Exists */
    public static final int CODE_ENTRY_ALREADY_EXISTS = 68;
    /** Object Class Mods Prohibited */
    public static final int CODE_OBJECT_CLASS_MODS_PROHIBITED = 69;
    /** Affect multiple directory servers */
    public static final int CODE_AFFECT_MULTIPLE_DS_AS = 71;
    /** Other */
    public static final int CODE_OTHER = 80;

}
