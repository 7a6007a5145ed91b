// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// an ABAP exception a function raises (key and message), also raised by a server-side handler.
package com.sap.conn.jco;

public class AbapException extends JCoException {
    public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

    public AbapException(String key, String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message);
    }
}
