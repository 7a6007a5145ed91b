/*
 * Fetches the system connections in use from the server and exposes them through a response parser
 * it owns. read() must be called first. Until a read has been parsed, getCount returns -1 and the
 * connection list is empty, which are the parser's initial values.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.user.SystemConnection;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

/**
 * This class represents all used system connections on the current ibis system.
 */
public class UsedSystemConnectors {
    
    private static final IBISTracer TRACER = IBISTracer.getTracer(UsedSystemConnectors.class);
    
    private final UsedSystemConnectorsResponseParser parser = new UsedSystemConnectorsResponseParser();
 
    public int getCount() {
    	return this.parser.getSystemConnectorTypeURLCount();
    }
    
    public List<SystemConnection> getUsedSystemConnections() {
    	return this.parser.getSystemConnections();
    }
    
    /**
     * Reads the used system connections from the server via the
     * CurrentUsedSystemConnectors property of the current user.
     */
    public void read() {
        TRACER.debug("read()");
        try {
            final String serverResult =
                    IBISClient.getInstance()
                            .getIBISProperty(CurrentUser.getName(), "CurrentUsedSystemConnectors");
            this.parser.parseServerResponse(serverResult);
        } catch (final Exception ex) {
            TRACER.error("Could not get the used system connectors from the server.", ex);
        }
    }
    
}
