/*
 * Fixed set of cluster settings, each pairing an XML element name with a default value and a
 * description text. XmlConfigMerger walks the constants in declaration order to build the migrated
 * configuration file. It copies a value from the old file when the element exists and otherwise
 * uses the default, and it uses the description as the element's comment when the old file gives
 * none.
 */
package com.velnonex.ibis.server.clustermanager;

public enum ClusterConfigProperty {

    CLUSTER_NAME("clusterName",
            "service-cluster",
            "Defines the name of the JGroups cluster that the node connects to.\n" +
            "All nodes using the same JGroups cluster name will be part of the\n" +
            "same cluster. By using different names, it is possible to operate\n" +
            "multiple clusters simultaneously."
    ),

    /**
     * Defaults are stored as strings even for numeric settings; the ranges in the descriptions are
     * text only and nothing in this enum checks them.
     */
    PRIORITY("priority",
            "10",
            "Prioritize to select Master node in same cluster. The higher the number the higher the priority.\n" +
            "The node with the highest priority will be elected as leader node.\n" +
            "type: Integer\n" +
            "range: 0 to 2147483647\n"

    ),
    APPLICATION_HEARTBEAT_URL("applicationHeartbeatUrl",
            "http://localhost:8000/ibis/rest/ready",
            "Heartbeat URL to check the monitored application connection status, whether it is up and running.\n" +
            "type: URL\n" +
            "range: NA"
    ),

    APPLICATION_PORT("applicationPort",
            "8000",
            "Monitored application port currently running\n" +
            "type: Integer\n" +
            "range: 0 to 65535"

    ),

    MASTER_PROXY_PORT("masterProxyPort",
            "9000",
            "Proxy port for monitored application directly communicate to master in cluster manager.\n" +
            "type: Integer\n" +
            "range: 0 to 65535"

    ),

    STATUS_FILE_PATH("statusFilePath",
            "/tmp",
            "File path to place master / backup status file\n" +
            "type: File path\n" +
            "range: any exisiting folder"

    );

    /**
     * Used as the exact element name both when reading the legacy file and when writing the new
     * one.
     */
    private final String tagName;
    private final String defaultValue;
    private final String description;

    ClusterConfigProperty(String tagName, String defaultValue, String description) {
        this.tagName = tagName;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public String getTagName() {
        return tagName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }
}
