// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// the function metadata of an SAP system.
package com.sap.conn.jco;

public interface JCoRepository {
    JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException;
    void clear();
}
