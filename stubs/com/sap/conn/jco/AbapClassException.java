// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// an ABAP class-based exception.
package com.sap.conn.jco;

public class AbapClassException extends AbapException {
    public AbapClassException(String key, String message) {
        super(key, message);
    }
}
