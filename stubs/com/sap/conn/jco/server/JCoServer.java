// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// a server that takes calls from an SAP system.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoRepository;

public interface JCoServer {
    String getProgramID();
    JCoRepository getRepository();
    void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory);
    void setTIDHandler(JCoServerTIDHandler handler);
    void addServerExceptionListener(JCoServerExceptionListener listener);
    void removeServerExceptionListener(JCoServerExceptionListener listener);
    void addServerErrorListener(JCoServerErrorListener listener);
    void removeServerErrorListener(JCoServerErrorListener listener);
    void addServerStateChangedListener(JCoServerStateChangedListener listener);
    void removeServerStateChangedListener(JCoServerStateChangedListener listener);
    void start();
    void stop();
}
