/*
 * Declares the read-only JMX attributes describing this node: its coordinator roles, configured
 * operation and backup modes, node name and local maintenance mode. Each is labelled by a
 * Description annotation, with GROUP as a constant group name.
 */
package com.velnonex.ibis.server.jmx.node;

import com.velnonex.ibis.server.jmx.annotations.Description;

public interface NodeInfoMBean {
    public static final String GROUP = "Server";

    @Description("Is the current node the cluster coordinator?")
    boolean isCoordinator();

    @Description("Is node in single mode as configured in ibis.xml (OperationMode)?")
    boolean isSingleMode();

    @Description("Backup mode property as configured in ibis.xml (RuntimeDataBackupStore)")
    String getRuntimeDataBackupStore();

    @Description("Node current name")
    String getNodeName();

    @Description("Is local MaintenanceMode on node enabled ?")
    boolean getLocalMaintenanceMode();
    
    @Description("Is the current node the active node coordinator?")
    boolean isActiveNodeCoordinator();
}
