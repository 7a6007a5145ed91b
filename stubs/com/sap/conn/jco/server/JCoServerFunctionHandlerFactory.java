// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// gives the handler for an incoming function call.
package com.sap.conn.jco.server;

public interface JCoServerFunctionHandlerFactory {
    JCoServerFunctionHandler getCallHandler(JCoServerContext context, String functionName);
}
