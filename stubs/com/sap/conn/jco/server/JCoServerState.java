// Stand-in for SAP JCo (com.sap.conn.jco.server), which no package registry serves; the SAP system is a host that is not rebuilt:
// the states of a server.
package com.sap.conn.jco.server;

public enum JCoServerState { STOPPED, STARTED, ALIVE, DEAD, STOPPING }
