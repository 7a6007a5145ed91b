// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// an unchecked JCo error.
package com.sap.conn.jco;

public class JCoRuntimeException extends RuntimeException {
    private final String key;

    public JCoRuntimeException(String key, String message) {
        super(message);
        this.key = key;
    }

    public String getKey() { return key; }
}
