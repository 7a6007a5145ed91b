/*
 * Shared names and property keys; the Host and Port keys the panel writes are the ones the sender
 * reads.
 */
package com.velnonex.ibis.plugins.udp;

public class UDPConnectorConstants {

    public static final String PLUGIN_NAME = "UDP Connector";
    public static final String COMPONENT_NAME = "UDPConnector";
    public static final String SERVER_NAME = "Host";
    public static final String PORT = "Port";
    public static final String STANDARD_SERVER = "0.0.0.0"; // all interfaces
    public static final int STANDARD_PORT = 7000;
}
