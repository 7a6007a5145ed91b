/*
 * Static helpers for JNDI-based LDAP code: closing contexts and result enumerations without
 * propagating errors, turning an LDAP error message into an LDAPResultCode through
 * LDAPResultCodeUtil, and preparing text for XML output.
 */
package com.velnonex.ibis.plugins.ldap.core.utils;

import com.velnonex.ibis.plugins.ldap.core.data.LDAPResultCode;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.oro.text.regex.MatchResult;

public final class LDAPUtil {
    private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPUtil.class);

    private LDAPUtil() {

    }

    /**
     * Null is a no-op, and a NamingException from close is logged as a warning and swallowed, so
     * callers can use this in finally blocks.
     */
    public static void closeQuietly(Context context) {
        if (context == null) {
            return;
        }

        try {
            context.close();
        } catch (NamingException e) {
            Tracer.warn("Unable to close ldap context!", e);
        }
    }

    /**
     * Has the same contract as the Context overload.
     */
    public static void closeQuietly(NamingEnumeration<?> answer) {
        if (answer == null) {
            return;
        }

        try {
            answer.close();
        } catch (NamingException e) {
            Tracer.warn("Unable to close ldap answer!", e);
        }
    }

    public static LDAPResultCode extractErrorCode(Exception exception) {
        if (exception == null) {
            return LDAPResultCode.OTHER;
        }

        return extractErrorCode(exception.getMessage());
    }

    public static LDAPResultCode extractErrorCode(String errorMessage) {
        if (StringUtil.isNotSet(errorMessage)) {
            return LDAPResultCode.OTHER;
        }

        // Looks for text like [LDAP: error code 49 - Invalid Credentials] anywhere in the message.
        // Group 1 captures the digits, so 49 maps to INVALID_CREDENTIALS. A match has two groups:
        // the whole match and the digits.
        MatchResult result = IBISRegExp.matchResult("/\\[LDAP: error code (\\d+) - [^]]*\\]/", errorMessage);
        if (result == null || result.groups() != 2) {
            return LDAPResultCode.OTHER;
        }

        String code = result.group(1);
        try {
            return LDAPResultCodeUtil.fromValue(Integer.parseInt(code));
        } catch (NumberFormatException e) {
            return LDAPResultCode.OTHER;
        }
    }

	/**
	 * Replaces HEX00 chars in the text with spaces and escapes it for XML.
	 * 
	 * @param text text to escape
	 * @return the escaped text, or an empty string for empty input
	 */
    public static String escapeXml(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // Zero characters become spaces before XML escaping, so a\0b becomes a b.
        String escapedText = escapeHex00(text);
        return StringEscapeUtils.escapeXml(escapedText);
    }
    
    private static String escapeHex00(String data) {
    	StringBuilder text = new StringBuilder();
    	for (int i = 0; i < data.length(); i++) {
    	    // Compares the char as an int so that only the zero character is replaced. Every other
    	    // char is copied unchanged.
    	    int c = data.charAt(i);
    	    if (c == 0) {
    	    	text.append(" ");
    	    } else {
    	    	text.append(data.charAt(i));
    	    }
    	}
    	
    	return text.toString();
    }
}
