/*
 * Holds six connection values for a deployment target, set once in the constructor and returned
 * unchanged by one getter each; nothing is checked, trimmed or defaulted, so nulls and empty
 * strings pass straight through.
 */
package com.velnonex.ibis.configuration.deploy;

/**
 * The remote server a compare wizard deploys to: protocol, host, port, login and the REST end point.
 */
public class RemoteSystemDetails {
    private final String protocol;
    private final String deploymentServerIp;
    /**
     * Kept as text rather than as a number, so whatever form the caller passed, even one that is
     * not numeric, comes back exactly as given.
     */
    private final String deploymentServerPort;
    private final String userName;
    private final String password;
    private final String restEndPoint;

    public RemoteSystemDetails(String protocol, String deploymentServerIp, String deploymentServerPort, String userName,
            String password, String restEndPoint) {
        this.protocol = protocol;
        this.deploymentServerIp = deploymentServerIp;
        this.deploymentServerPort = deploymentServerPort;
        this.userName = userName;
        this.password = password;
        this.restEndPoint = restEndPoint;
    }

    public String getProtocol() { return protocol; }
    public String getDeploymentServerIp() { return deploymentServerIp; }
    public String getDeploymentServerPort() { return deploymentServerPort; }
    public String getUserName() { return userName; }
    public String getPassword() { return password; }
    public String getRestEndPoint() { return restEndPoint; }
}
