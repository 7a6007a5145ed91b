/*
 * Tracks which cluster nodes are active and makes the first ACTIVE node in name order the
 * coordinator. The constructor seeds the node map with the local node's maintenance-mode status
 * and probes every other current member remotely. initNodeChangeListener must be called afterwards
 * so that server-ready, maintenance-mode and member-left events reach the map. Each such event
 * stores the node's new status, recomputes the coordinator under the object lock and, if the
 * coordinator changed, notifies the registered listeners with the old and new names. memberJoined
 * does nothing, so a joining node enters the map through a later serverReady or maintenance-mode
 * event.
 */
package com.velnonex.ibis.server.cluster;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.CacheManagerListener;
import com.velnonex.ibis.server.cache.MembershipEvent;
import com.velnonex.ibis.server.cache.MembershipListener;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.RetryingOnNodeExecutor;
import com.velnonex.ibis.server.cluster.event.ISClusterEvent;
import com.velnonex.ibis.server.cluster.event.ISClusterListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ActiveNodeCoordinatorProvider {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ActiveNodeCoordinatorProvider.class);

	private final CacheManager cacheManager;

	/**
	 * Null whenever no node in clusterNodes is ACTIVE. It is replaced as a whole by
	 * updateClusterNodeMapAndDetermineCoordinator after every status change.
	 */
	private NodeName currentCoordinatorNodeName;

	enum NodeStatus {
		ACTIVE,
		INACTIVE;
	}

	/**
	 * A copy-on-write list lets listeners be added or removed while
	 * fireActiveNodeCoordinatorChanged is iterating, because the loop walks a snapshot.
	 */
	private final List<ActiveNodeCoordinatorChangedListener> listeners = new CopyOnWriteArrayList<ActiveNodeCoordinatorChangedListener>();

	/**
	 * Keys are ordered by the name string, so keySet order is the coordinator priority. Two
	 * NodeName objects with the same getName() are the same key. With alpha=INACTIVE, beta=ACTIVE
	 * and gamma=ACTIVE, the coordinator is beta.
	 */
	private final SortedMap<NodeName, NodeStatus> clusterNodes = Collections
			.synchronizedSortedMap(new TreeMap<NodeName, NodeStatus>(new Comparator<NodeName>() {
				@Override
				public int compare(NodeName o1, NodeName o2) {
					return o1.getName().compareTo(o2.getName());
				}
			}));

	/**
	 * The constructor runs init(), which makes a remote call to each other member, so construction
	 * blocks until every probe has answered or given up.
	 */
	public ActiveNodeCoordinatorProvider(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
		init();
	}

	/**
	 * The own node is added first, from local configuration. Every other member gets ACTIVE or
	 * INACTIVE from a probe that swallows errors, so an unreachable member is recorded as
	 * INACTIVE. No event listeners are registered here.
	 */
	protected void init() {
		putOwnNodeInClusterNodeMap();
		NodeName ownNodeName = cacheManager.getNodeName();
		for (NodeName nodeName : cacheManager.getClusterMembers()) {
			if (!nodeName.equals(ownNodeName)) {
				if (isNodeActiveCheckDuringInit(nodeName)) {
					clusterNodes.put(nodeName, NodeStatus.ACTIVE);
				} else {
					clusterNodes.put(nodeName, NodeStatus.INACTIVE);
				}
			}
		}
		currentCoordinatorNodeName = determineCoordinatorNode();
		Tracer.info("init() done.\n" + toString());
	}

	private void putOwnNodeInClusterNodeMap() {
		NodeName nodeName = this.cacheManager.getNodeName();
		// The local node is judged only by its own maintenance-mode flag, not by a remote probe.
		NodeStatus status = IBISController.getNodeConfiguration().isLocalMaintenanceMode() ? NodeStatus.INACTIVE
				: NodeStatus.ACTIVE;
		this.clusterNodes.put(nodeName, status);
	}

	/**
	 * The same listener object is registered with both the cache manager and the cluster event
	 * manager, because it receives membership events from one and server-ready and maintenance
	 * events from the other.
	 */
	public void initNodeChangeListener() {
		InternalNodeChangeListener nodeChangeListener = new InternalNodeChangeListener();
		this.cacheManager.addListener(nodeChangeListener);
		ServerComponentRegistry.getInstance().getISClusterEventManager().addListener(nodeChangeListener);
	}

	public boolean isActiveNodeCoordinator() {
		// Returns false while no coordinator exists, even if the local node is in the map.
		return currentCoordinatorNodeName != null && cacheManager.getNodeName().equals(currentCoordinatorNodeName);
	}

	public NodeName getCoordinatorNode() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("ActiveNodeCoordinatorProvider.getCoordinatorNode:\n" + toString());
		}
		// May be null when every known node is INACTIVE.
		return currentCoordinatorNodeName;
	}

	private NodeName determineCoordinatorNode() {

		// the first active node in name order is the coordinator
		NodeName coordinatorNode = null;
		// The loop stops at the first ACTIVE entry in comparator order, so later entries are never
		// inspected.
		for (NodeName nodeName : clusterNodes.keySet()) {
			if (clusterNodes.get(nodeName) == NodeStatus.ACTIVE) {
				coordinatorNode = nodeName;
				break;
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("ActiveNodeCoordinatorProvider.determineCoordinatorNode: " + toString());
		}
		// Null here means the map has no ACTIVE node, for example when the only node is in local
		// maintenance mode.
		if (coordinatorNode == null) {
			if (Tracer.isWarnEnabled()) {
				Tracer.warn(
						"ActiveNodeCoordinatorProvider.determineCoordinatorNode: seems that all nodes in cluster are inactive - coordinator is not available");
			}
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("ActiveNodeCoordinatorProvider.determineCoordinatorNode return: " + coordinatorNode);
		}
		return coordinatorNode;
	}

	protected boolean isNodeActive(NodeName nodeName) throws VelnonexException {
		// Runs IsNodeActiveCallable on the target node and lets failures propagate as
		// VelnonexException. The caller maps any exception to INACTIVE. Unlike the init variant,
		// it passes no executor service and uses different retry arguments.
		return new RetryingOnNodeExecutor<Boolean>(new IsNodeActiveCallable(), nodeName, -32768L,
				TimeUnit.MINUTES, null, this.cacheManager, 3, 3000).execute();
	}

	protected boolean isNodeActiveCheckDuringInit(NodeName nodeName) {
		// executeIgnoreErrors returns null instead of throwing, and a null result is treated as
		// INACTIVE.
		Boolean result = new RetryingOnNodeExecutor<Boolean>(new IsNodeActiveCallable(), nodeName, -32768L,
				TimeUnit.MINUTES, this.cacheManager.getAdvancedExecutorService(), this.cacheManager, 1, 1000)
						.executeIgnoreErrors();
		return result != null ? result.booleanValue() : false;
	}

	/**
	 * The callable is serialized and executed on the target node, so both checks read that node's
	 * state. It returns true only when the node's executor service is running and the node is not
	 * in local maintenance mode.
	 */
	private static class IsNodeActiveCallable implements CacheCallable<Boolean> {

		private static final long serialVersionUID = 1L;

		@Override
		public Boolean call(CacheManager cm) throws Exception {
			return cm.isExecutorServiceRunning() && !IBISController.getNodeConfiguration().isLocalMaintenanceMode();
		}
	}

	private void updateNodesStatusOnServerReady(NodeName nodeName) {

		// The coordinator is captured before the update so that the change check afterwards
		// compares before and after.
		NodeName oldCoordinatorName = this.currentCoordinatorNodeName;
		NodeStatus nodeStatus;

		try {
			nodeStatus = isNodeActive(nodeName) ? NodeStatus.ACTIVE : NodeStatus.INACTIVE;
		} catch (Exception e) {
			Tracer.infof("updateNodesStatusOnServerReady() did not get an answer for node %s, note status is set to inactive",
					nodeName.getName());
			// A node that cannot be reached when its server-ready event arrives is stored as
			// INACTIVE rather than left at its previous status.
			nodeStatus = NodeStatus.INACTIVE;
		}
		updateClusterNodeMapAndDetermineCoordinator(nodeName, nodeStatus);
		if (isNodeDifferentFromCoordinator(oldCoordinatorName)) {
			fireActiveNodeCoordinatorChanged(oldCoordinatorName);
		}

	}

	private void updateNodesStatusOnMemberLeft(NodeName nodeName) {

		NodeName oldCoordinatorName = this.currentCoordinatorNodeName;

		// A departed node stays in the map as INACTIVE instead of being removed, so it keeps its
		// key until a later event changes its status.
		updateClusterNodeMapAndDetermineCoordinator(nodeName, NodeStatus.INACTIVE);

		if (isNodeDifferentFromCoordinator(oldCoordinatorName)) {
			fireActiveNodeCoordinatorChanged(oldCoordinatorName);
		}
	}

	private void updateNodesStatusOnLocalMaintenanceModeChange(NodeName nodeName, NodeStatus newStatus) {

		NodeName oldCoordinatorName = this.currentCoordinatorNodeName;
		updateClusterNodeMapAndDetermineCoordinator(nodeName, newStatus);
		if (isNodeDifferentFromCoordinator(oldCoordinatorName)) {
			fireActiveNodeCoordinatorChanged(oldCoordinatorName);
		}
	}

	private boolean isNodeDifferentFromCoordinator(NodeName oldCoordinatorName) {
		// True for any change, including transitions to or from null. Old null and new "a" gives
		// true, old "a" and new null gives true, both null gives false, and both "a" gives false.
		return (oldCoordinatorName != null && !oldCoordinatorName.equals(currentCoordinatorNodeName))
				|| (currentCoordinatorNodeName != null && !currentCoordinatorNodeName.equals(oldCoordinatorName));
	}

	/**
	 * Synchronized so that the put and the recomputation happen as one step relative to other
	 * concurrent status updates.
	 */
	private synchronized void updateClusterNodeMapAndDetermineCoordinator(NodeName nodeName, NodeStatus status) {
		clusterNodes.put(nodeName, status);
		currentCoordinatorNodeName = determineCoordinatorNode();
	}

	private void fireActiveNodeCoordinatorChanged(NodeName oldCoordinatorName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("fireActiveNodeCoordinatorChanged: oldCoordinatorName="
					+ oldCoordinatorName + ", currentCoordinatorNodeName=" + currentCoordinatorNodeName);
		}
		ActiveNodeCoordinatorChangedEvent event = new ActiveNodeCoordinatorChangedEvent(oldCoordinatorName,
				currentCoordinatorNodeName);
		// Listeners are called synchronously on the event thread. An exception from one listener
		// skips the rest and propagates to the event source.
		for (ActiveNodeCoordinatorChangedListener listener : this.listeners) {
			listener.activeNodeCoordinatorChanged(event);
		}
	}

	public void addListener(ActiveNodeCoordinatorChangedListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(ActiveNodeCoordinatorChangedListener listener) {
		this.listeners.remove(listener);
	}

	public void removeAllListeners() {
		this.listeners.clear();
	}

	@Override
	public String toString() {
		StringBuilder nodeStateBuilder = new StringBuilder();
		nodeStateBuilder.append("ActiveNodeCoordinatorProvider nodelist:\n");
		for (NodeName nodeName : this.clusterNodes.keySet()) {
			nodeStateBuilder.append("[NodeName - ").append(nodeName.getName()).append(" is ")
					.append(clusterNodes.get(nodeName)).append("]\n");
		}
		return nodeStateBuilder.toString();
	}

	public interface ActiveNodeCoordinatorChangedListener {
		void activeNodeCoordinatorChanged(ActiveNodeCoordinatorChangedEvent event);
	}

	/**
	 * Either name may be null: the old one when there was no coordinator before, and the new one
	 * when no ACTIVE node remains.
	 */
	public static class ActiveNodeCoordinatorChangedEvent {

		private final NodeName oldActiveNodeCoordinator;
		private final NodeName newActiveNodeCoordinator;

		public ActiveNodeCoordinatorChangedEvent(NodeName oldActiveNodeCoordinator, NodeName newActiveNodeCoordinator) {
			this.newActiveNodeCoordinator = newActiveNodeCoordinator;
			this.oldActiveNodeCoordinator = oldActiveNodeCoordinator;
		}

		public NodeName getNewActiveNodeCoordinator() {
			return newActiveNodeCoordinator;
		}

		public NodeName getOldActiveNodeCoordinator() {
			return oldActiveNodeCoordinator;
		}
	}

	private class InternalNodeChangeListener implements CacheManagerListener, ISClusterListener, MembershipListener {

		/**
		 * Joining members are not probed here. Their status is set when their serverReady event
		 * arrives.
		 */
		@Override
		public void memberJoined(MembershipEvent event) {
			//not yet needed
		}

		@Override
		public void serverReady(ISClusterEvent event) {
			Tracer.infof("NodeChangeListener.serverReady node - %s", event.getNodeName());
			updateNodesStatusOnServerReady(event.getNodeName());
		}

		@Override
		public void localMaintenanceModeDeactivated(ISClusterEvent event) {
			NodeName maintenanceNode = event.getNodeName();
			Tracer.infof("NodeChangeListener.localMaintenanceModeDeactivated: nodeName - %s", maintenanceNode);
			updateNodesStatusOnLocalMaintenanceModeChange(event.getNodeName(), NodeStatus.ACTIVE);
		}

		@Override
		public void localMaintenanceModeActivated(ISClusterEvent event) {
			Tracer.infof("NodeChangeListener.localMaintenanceModeActivated - node: %s", event.getNodeName());
			updateNodesStatusOnLocalMaintenanceModeChange(event.getNodeName(), NodeStatus.INACTIVE);
		}

		@Override
		public void memberLeft(MembershipEvent event) {
			Tracer.infof("NodeChangeListener.memberLeft - node: %s", event.getNodeName());
			updateNodesStatusOnMemberLeft(event.getNodeName());
		}
	}
}
