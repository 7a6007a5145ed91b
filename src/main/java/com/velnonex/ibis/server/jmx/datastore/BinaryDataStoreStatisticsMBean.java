/*
 * Declares the read-only JMX attributes for the runtime data cache's size in bytes and for the
 * backup node's name, address and zone. Each attribute is labelled by a Description annotation,
 * with GROUP as a constant group name.
 */
package com.velnonex.ibis.server.jmx.datastore;

import com.velnonex.ibis.server.jmx.annotations.Description;

public interface BinaryDataStoreStatisticsMBean {
    public static final String GROUP = "DataStore.Binary";

    @Description("Max. size of XMX runtime data cache (Bytes)")
    long getRuntimeDataCacheMaxSize();

    @Description("Utilization of runtime data cache (Bytes)")
    long getRuntimeDataCacheUtilization();

    @Description("Name of node with backups of runtime data")
    String getRuntimeDataBackupNode();

    @Description("JGroups address of node with backups of runtime data")
    String getRuntimeDataBackupNodeAddress();

    @Description("JGroups zone of node with backups of runtime data")
    String getRuntimeDataBackupNodeZone();

}
