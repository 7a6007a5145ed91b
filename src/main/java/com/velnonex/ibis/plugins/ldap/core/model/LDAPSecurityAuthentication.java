/*
 * Wraps an LDAP authentication mode string and tells which of five known modes it holds. Each
 * check is an exact, case-sensitive equals against one constant, so a value such as "external"
 * matches none of them.
 */
package com.velnonex.ibis.plugins.ldap.core.model;

public class LDAPSecurityAuthentication {
    public static final String MODE_NONE = "none";
    public static final String MODE_SIMPLE = "simple";
    public static final String MODE_EXTERNAL = "EXTERNAL";
    public static final String MODE_CRAM_MD5 = "CRAM-MD5";
    public static final String MODE_GSSAPI = "GSSAPI";

    private String authenticationMode = MODE_NONE;

    /**
     * Stores the mode unchecked and overwrites the none default, so a null mode makes every
     * is-method throw a NullPointerException.
     */
    public LDAPSecurityAuthentication(final String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public boolean isNone() {
        return this.authenticationMode.equals(MODE_NONE);
    }
    
    public boolean isSimple() {
        return this.authenticationMode.equals(MODE_SIMPLE);
    }
    
    public boolean isExternal() {
        return this.authenticationMode.equals(MODE_EXTERNAL);
    }
    
    public boolean isMD5() {
        return this.authenticationMode.equals(MODE_CRAM_MD5);
    }
    
    public boolean isGSSAPI() {
        return this.authenticationMode.equals(MODE_GSSAPI);
    }
    
    public String getAuthentication() {
        return this.authenticationMode;
    }
}
