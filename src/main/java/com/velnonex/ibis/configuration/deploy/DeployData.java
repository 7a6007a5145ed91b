/*
 * Mutable bean filled through setters and read by the deploying code. It performs no checks, so
 * any field may be null, for example plugin and driver names outside a library deployment.
 */
package com.velnonex.ibis.configuration.deploy;

/**
 * What a compare wizard deploys to the remote system: the deployment type, its data ("@@@"
 * separated names) and, for a library deployment, the plugin and driver names.
 */
public class DeployData {
    private String type;
    private String data;
    private String pluginData;
    private String driverData;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getPluginData() { return pluginData; }
    public void setPluginData(String pluginData) { this.pluginData = pluginData; }
    public String getDriverData() { return driverData; }
    public void setDriverData(String driverData) { this.driverData = driverData; }
}
