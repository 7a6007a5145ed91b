/*
 * Reacts to cluster membership and maintenance events by deciding whether this node's backup node
 * needs to change, and delegates the actual change to the subclass. Only events about the current
 * backup node, as told by BackupNodeProvider, trigger a change. The exceptions are joining, which
 * only logs, and server-ready, where the provider decides. A maintenance-mode event is ignored
 * when the configuration says the whole cluster is in maintenance.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.MembershipEvent;
import com.velnonex.ibis.server.cache.MembershipListener;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.event.ISClusterEvent;
import com.velnonex.ibis.server.cluster.event.ISClusterListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

/**
 * {@link MembershipListener} and {@link ISClusterListener} implementation which
 * will be notified whenever our backup node possibly changes.
 */
public abstract class BackupNodeChangeListener implements MembershipListener, ISClusterListener {

    private final static IBISTracer Tracer = IBISTracer.getTracer(BackupNodeChangeListener.class);

    private final BackupNodeProvider backupNodeProvider;

    public BackupNodeChangeListener(BackupNodeProvider backupNodeProvider) {
        this.backupNodeProvider = backupNodeProvider;
    }

    @Override
    public void memberJoined(MembershipEvent event) {
        Tracer.info("memberJoined: nodeName - " + event.getNodeName());
        // Will look for a backup node when its serverReady event occurs.
    }

    @Override
    public void memberLeft(MembershipEvent event) {
        final NodeName goneNode = event.getNodeName();
        // Other nodes leaving are ignored, and the node that left is passed on.
        if (backupNodeProvider.isBackupNode(goneNode)) {
            Tracer.infof("memberLeft: our backupNode %s has left", goneNode);
            onBackupNodeChange(goneNode);
        }
    }

    @Override
    public void localMaintenanceModeActivated(ISClusterEvent event) {
        final NodeName newlyInMaintenanceModeNode = event.getNodeName();
        if (backupNodeProvider.isBackupNode(newlyInMaintenanceModeNode)) {
            // Checks isInitialized first, so an unready configuration counts as "not whole-cluster
            // maintenance" and a change is triggered.
            if (ServerConfiguration.isInitialized() && ServerConfiguration.isMaintenanceMode()) {
                // The whole cluster is in maintenance mode; keep the current backup node.
                Tracer.debugf("localMaintenanceModeActivated: localMaintenanceMode has been activated for our backupNode %s and the whole cluster; keeping things as is", newlyInMaintenanceModeNode);
            } else {
                Tracer.infof("localMaintenanceModeActivated: localMaintenanceMode has been activated for our backupNode %s; should look for a different backupNode", newlyInMaintenanceModeNode);
                onBackupNodeChange(newlyInMaintenanceModeNode);
            }
        }
    }

    @Override
    public void localMaintenanceModeDeactivated(ISClusterEvent event) {
        final NodeName eventNode = event.getNodeName();
        // Only logs, so a backup node replaced during maintenance is not switched back when
        // maintenance ends.
        if (backupNodeProvider.isBackupNode(eventNode)) {
            Tracer.infof("localMaintenanceModeActivated: localMaintenanceMode has been deactivated for our backupNode %s; keeping it as backupNode", eventNode);
        }
    }

    @Override
    public void serverReady(ISClusterEvent event) {
        final NodeName newNode = event.getNodeName();
        Tracer.infof("serverReady: nodeName - %s", newNode);

        // The ready node is only an input to the provider's decision. The argument passed on is
        // the provider's current backup node, not necessarily the node that became ready.
        if (backupNodeProvider.backupNodeChangeNeeded(newNode)) {
            onBackupNodeChange(backupNodeProvider.getBackupNode());
        }
    }

    /**
     * Called when the backup node has to change; receives the node that triggered the change.
     */
    protected abstract void onBackupNodeChange(NodeName nodeName);
}
