// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// the parameters of a function call.
package com.sap.conn.jco;

public interface JCoParameterList extends JCoRecord {
    JCoFieldIterator getParameterFieldIterator();
}
