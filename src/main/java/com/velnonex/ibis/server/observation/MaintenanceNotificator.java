/*
 * Reacts to disk-usage and read-only file system alarms from the observation engine by writing a
 * fatal trace and putting the local node into maintenance mode through the maintenance mode
 * manager; every other event type is ignored. It is also registered for configuration changes but
 * does nothing with them.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.observation.events.DiskUsageAlarm;
import com.velnonex.ibis.server.observation.events.FileSystemReadAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class MaintenanceNotificator implements ObservationListener, PropertyChangeListener {

    private static final IBISTracer Tracer = IBISTracer.getTracer(MaintenanceNotificator.class);

    @Override
    public void observationAssert(ObservationEvent event) {
        // instanceof also matches subclasses of the two alarm types.
        if (event instanceof DiskUsageAlarm) {
            activateMaintenanceMode("The upper limit of the hard disk usage has been reached! Node will be set into maintenance mode");
        } else if (event instanceof FileSystemReadAlarm) {
            activateMaintenanceMode("File system is in read mode! Node will be set into maintenance mode");
        }
    }

    private void activateMaintenanceMode(String message) {
        Tracer.fatal(message);
        IBISProperty maintenanceModeProp = NodeConfiguration.LOCAL_MAINTENANCE_MODE.copy();
        maintenanceModeProp.setValue(true);

        // The node name comes from the local cache manager, so only this node is switched, unlike
        // the license path, which sets all nodes.
        NodeName ourNodeName = ((CacheDataFacade)com.velnonex.ibis.server.ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().getNodeName();
        try {
            ServerComponentRegistry.getInstance().getMaintenanceModeManager().setNodeMaintenanceMode(ourNodeName, true);
        } catch (VelnonexException e) {
            // A failed switch is only logged; nothing retries until another matching alarm
            // arrives.
            Tracer.error("activateMaintenanceMode: cannot set maintenance mode", e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

    }
}
