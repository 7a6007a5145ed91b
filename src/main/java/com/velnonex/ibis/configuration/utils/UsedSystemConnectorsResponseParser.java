/*
 * Parses the server's used-connectors string into a count and a list of SystemConnection objects.
 * The string holds the count, then groups separated by "###". Each group is "<type>_<url>"
 * followed by modules separated by "@@@", and a module is a name, optionally followed by a space
 * and an owner in parentheses. Example: "2###A_u1@@@m1 (g1)@@@m2###B_u2@@@m3" yields count 2 and
 * connections (A,u1,m1,g1), (A,u1,m2,"") and (B,u2,m3,"").
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.user.SystemConnection;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class UsedSystemConnectorsResponseParser {

    private final static IBISTracer TRACER = IBISTracer.getTracer(UsedSystemConnectorsResponseParser.class);
    
    private List<SystemConnection> systemConnections = Collections.emptyList();
    /**
     * Stays -1 until a valid response has been parsed.
     */
    private int systemConnectorCount = -1;
    
    public int getSystemConnectorTypeURLCount() {
        return this.systemConnectorCount;
    }
    
    public List<SystemConnection> getSystemConnections() {
        return this.systemConnections;
    }
    
    public void parseServerResponse(final String response) {
        TRACER.debug("response=" + response);
        // A response without "###" leaves both fields at their previous values.
        if (!this.isValidResponse(response)) {
            return;
        }
        // The count is the number before the first "###". It is not compared with the number of
        // groups actually parsed.
        this.systemConnectorCount = this.extractSystemConnectorCount(response);
        this.systemConnections = this.extractSystemConnectionDetails(response);
    }
    
    private boolean isValidResponse(final String response) {
        return response.contains("###");
    }
    
    private int extractSystemConnectorCount(final String response) {
        final int index = response.indexOf("###");
        return Integer.parseInt(response.substring(0, index));
    }
    
    private List<SystemConnection> extractSystemConnectionDetails(final String response) {
        final int index = response.indexOf("###");
        final String systemConnectorDetails = response.substring(index + "###".length());
        // The modules of all groups are flattened into one unmodifiable list in response order.
        return Arrays.stream(systemConnectorDetails.split("###"))
                .map(this::toSystemConnections)
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableList());
    }
    
    private List<SystemConnection> toSystemConnections(final String details) {
        final String moduleType = this.getModuleType(details);
        final String connectionURL = this.getConnectionURL(details);
        final int index = details.indexOf("@@@");
        final String value = details.substring(index + "@@@".length());
        return Arrays.stream(value.split("@@@"))
                .map(moduleNameAndGroup -> this.getSystemConnection(moduleType, connectionURL, moduleNameAndGroup))
                .collect(Collectors.toUnmodifiableList());
    }
    
    private SystemConnection getSystemConnection(final String moduleType,
                                                 final String connectionURL,
                                                 final String moduleUId) {
        String moduleName = moduleUId;
        String owner = "";
        // The module is split at the first space. Everything after it, with parentheses removed,
        // becomes the owner, so "m1 (g1)" gives "m1" and "g1".
        final int moduleIdx = moduleUId.indexOf(" ");
        if (moduleIdx > -1) {
            moduleName = moduleUId.substring(0, moduleIdx);
            owner = moduleUId.substring(moduleIdx + 1)
                    .replace("(", "")
                    .replace(")", "");
        }
        return new SystemConnection(moduleType, connectionURL, moduleName, owner);
    }
    
    private String getModuleType(final String details) {
        final int index = details.indexOf("@@@");
        final String moduleTypeAndConnectionURL = details.substring(0, index);
        // The split happens at the first underscore, so the type cannot contain "_" but the URL
        // part may.
        final int keyIdx = moduleTypeAndConnectionURL.indexOf("_");
        return moduleTypeAndConnectionURL.substring(0, keyIdx);
    }
    
    private String getConnectionURL(final String details) {
        final int index = details.indexOf("@@@");
        final String moduleTypeAndConnectionURL = details.substring(0, index);
        final int keyIdx = moduleTypeAndConnectionURL.indexOf("_");
        return moduleTypeAndConnectionURL.substring(keyIdx + "_".length());
    }
    
}
