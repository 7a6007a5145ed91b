package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnNodeExecutor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * helper class for determining the backup node
 */
public class BackupNodeProvider implements NodeNameProvider {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BackupNodeProvider.class);

  /**
   * Together these bound one determination to 600 tries with 100 ms pauses, so a caller can block
   * for about 60 seconds before the unchanged node is kept.
   */
  public static final long SLEEP_BETWEEN_RETRIES = 100L;
  public static final int MAX_RETRIES_FOR_BACKUP_NODE_DETERMINATION = 600;

  private final CacheManager cacheManager;
  private NodeName backupNode;
  /**
   * Set by forceNewBackupNodeIfNeeded and cleared by compareAndSet in getCurrentOrNewBackupNode,
   * so one request triggers exactly one redetermination even with concurrent callers.
   */
  private final AtomicBoolean backupNodeUpdateNeeded = new AtomicBoolean(false);

  public BackupNodeProvider(CacheManager cacheManager) {
    this.cacheManager = cacheManager;
    // Our own node is the starting value, and isUsingOwnNodeAsBackup stays true until
    // determineNewBackupNode finds another node.
    backupNode = cacheManager.getNodeName();
    determineNewBackupNode();
  }

  /**
   * tests whether, when a new node joins the cluster, a backup node change
   * is needed because:
   * <ul>
   * <li>we are using our own node as backup
   *
   * <li>the new node is in a different zone and we have no different zone
   * nodes yet
   * </ul>
   *
   * @param newNode the newly joined node
   *
   * @return true if a backup node change is needed
   */
  public boolean backupNodeChangeNeeded(final NodeName newNode) {
    // With our own node as backup, any joining node is preferable, so a change is always
    // requested.
    if (isUsingOwnNodeAsBackup()) {
      Tracer.debug("backupNodeChangeNeeded: usingOwnNodeAsBackup => return true");
      return true;
    } else if (nodeIsTheOnlyMemberOf2ndZone(newNode)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debugf("backupNodeChangeNeeded: return true - the new node is in a different "
                + "zone and we have no different zone nodes yet (new node: %s)",
            getTraceStringForNode(newNode));
      }
      return true;
    } else {
      Tracer.debug("backupNodeChangeNeeded: return false");
      return false;
    }
  }

  public boolean isUsingOwnNodeAsBackup() {
    return cacheManager.getNodeName().equals(backupNode);
  }

  /**
   * Checks whether a newly joined node is the only node in a zone different from the zone
   * shared by all other members.
   *
   * @param newNode the newly joined node
   * @return true if all other members belong to a single zone and the new node belongs to a
   * different one
   */
  private boolean nodeIsTheOnlyMemberOf2ndZone(final NodeName newNode) {
    final Set<String> zonesOfMembersExceptNewNode = cacheManager.getZonesOfMembersExceptGivenNode(newNode);
    // Only exactly one other zone counts; with no other members or with several zones the new node
    // changes nothing.
    if (zonesOfMembersExceptNewNode.size() == 1) {
      final String zoneNameForNewNode = cacheManager.getZoneNameForNode(newNode);
      if (zoneNameForNewNode == null) {
        Tracer.warn("nodeIsOnlyMemberOf2ndZone: failed to get zone for new node " + newNode);
        return false;
      }
      final String zoneNameOfAllOtherMembers = zonesOfMembersExceptNewNode.iterator().next();
      return !zoneNameForNewNode.equals(zoneNameOfAllOtherMembers);
    }
    return false;
  }

  /**
   * the cached nodeTarget, that will be used as a backup node
   * @return the current backup node target
   */
  public NodeName getBackupNode() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getBackupNode: backupNode=" + getTraceStringForNode(backupNode));
    }
    return backupNode;
  }

  /**
   * the cached backup node target gets checked for update. If an update is needed, it is updated.
   *
   * @return the current backup node
   */
  public NodeName getCurrentOrNewBackupNode() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCurrentOrNewBackupNode: ");
    }
    if (backupNodeUpdateNeeded.compareAndSet(true, false)) {
      // Runs under the object lock and may wait up to about 60 seconds while retrying.
      determineNewBackupNode();
      Tracer.warn("Using new backupNode = " + backupNode);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getCurrentOrNewBackupNode: backupNode=" + getTraceStringForNode(backupNode));
    }
    return backupNode;
  }

  /**
   * Synchronized so the constructor and concurrent refreshes never interleave their choices; the
   * lock is held through the retry pauses.
   */
  private synchronized void determineNewBackupNode() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("determineNewBackupNode: old backupNode = " + backupNode);
    }
    final int clusterSize = cacheManager.getClusterSize();

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("determineNewBackupNode: clusterSize= " + clusterSize);
    }
    NodeName newBackupNode;
    // A cluster size of 0 also takes the search path; only exactly 1 member goes straight to our
    // own node.
    if (clusterSize != 1) {
      int retry = 0;
      do {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("getNewBackupNode: clusterSize=" + clusterSize + ((retry > 0) ? " (retry " + retry + ")" : ""));
        }
        final List<NodeName> membersToChooseNewBackupNodeFrom = getMembersToChooseNewBackupNodeFrom();
        newBackupNode = getNewBackupNode(membersToChooseNewBackupNodeFrom);
        // If the node being replaced is picked again while other candidates exist, wait and retry
        // to give membership time to change; with one candidate it is accepted at once.
        if (newBackupNode.equals(backupNode) && membersToChooseNewBackupNodeFrom.size() > 1) {
          sleepThread(SLEEP_BETWEEN_RETRIES);
        } else {
          break;
        }
      } while (++retry < MAX_RETRIES_FOR_BACKUP_NODE_DETERMINATION);
    } else {
      newBackupNode = cacheManager.getNodeName();
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("determineNewBackupNode: newBackupNode=" + getTraceStringForNode(newBackupNode));
    }
    backupNode = newBackupNode;
  }

  private NodeName getNewBackupNode(final List<NodeName> membersToChooseBackupNodeFrom) {
    NodeName newBackupNode = null;
    if (membersToChooseBackupNodeFrom.size() > 1) {
      // Our predecessor in the list is taken, wrapping from index 0 to the last entry. If we are
      // absent, a random index is used: with 3 candidates and a random value of 0.7, (int)(0.7 *
      // 3) = 2.
      int ourNodeIndexInList = membersToChooseBackupNodeFrom.lastIndexOf(cacheManager.getNodeName());
      if (ourNodeIndexInList > 0) {
        // if we are on index 3 (of 4), we take the node on index 2
        newBackupNode = membersToChooseBackupNodeFrom.get(ourNodeIndexInList - 1);
      } else if (ourNodeIndexInList == 0) {
        // if we are on index 0 (of 4), take the last one
        newBackupNode = membersToChooseBackupNodeFrom.get(membersToChooseBackupNodeFrom.size() - 1);
      } else {
        // in case we are _not_ contained in the list, choose the node to use as backup randomly
        newBackupNode = membersToChooseBackupNodeFrom.get(
            (int) ((getRandomForNodeFromNodeListChoice() * membersToChooseBackupNodeFrom.size())));
      }
    } else if (membersToChooseBackupNodeFrom.size() == 1) {
      newBackupNode = membersToChooseBackupNodeFrom.get(0);
    }
    // An empty candidate list falls back to our own node, so the result is never null.
    if (newBackupNode == null) {
      newBackupNode = cacheManager.getNodeName();
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getNewBackupNode: newBackupNode=" + getTraceStringForNode(newBackupNode));
    }
    return newBackupNode;
  }

  /**
   * helper method: prefer nodes of different zones for choosing the new backup node if possible.
   *
   * @return a list of active nodes which could be used as backup target
   */
  private List<NodeName> getMembersToChooseNewBackupNodeFrom() {
    // prefer alternative nodes that belong to a different zone for use as backup target if possible
    List<NodeName> activeMembers = getOnlyActiveMembersFromList(
        cacheManager.getNodesBelongingToDifferentZone(cacheManager.getZoneName()));
    // When no node of another zone is active, all cluster members are considered, and that list
    // may include our own node.
    if (activeMembers.isEmpty()) {
      activeMembers = getOnlyActiveMembersFromList(cacheManager.getClusterMembers());
    } else {
      Tracer.debug("getMembersToChooseNewBackupNodeFrom: choosing backup node from nodes belonging to a different zone");
    }
    Tracer.debugf("getMembersToChooseNewBackupNodeFrom: found %d active cluster members, that could be used as backup nodes", activeMembers.size());
    return activeMembers;
  }

  /**
   * Nodes whose check throws are logged and left out, so one unreachable node does not abort the
   * search.
   */
  private List<NodeName> getOnlyActiveMembersFromList(final List<NodeName> membersToChooseBackupNodeFrom)
  {
    final List<NodeName> activeMembersToChooseBackupNodeFrom = new ArrayList<>();
    //now we want to consider only those Nodes, which are actually up & running!
    for (final NodeName nodeName : membersToChooseBackupNodeFrom) {
      try {
        if (isNodeActive(nodeName)) {
          activeMembersToChooseBackupNodeFrom.add(nodeName);
        }
      } catch (VelnonexException e) {
        Tracer.error("getOnlyActiveMembersFromList() did not get an answer for node" + nodeName.getName(), e);
      }
    }
    return activeMembersToChooseBackupNodeFrom;
  }

  /**
   * helper method. Get active state of the node by executing a callable on that node.
   *
   * @param nodeName the node for query
   * @return the active state from the node
   * @throws VelnonexException any exception
   */
  protected boolean isNodeActive(final NodeName nodeName) throws VelnonexException {
    return new OnNodeExecutor<>(new IsNodeActiveCallable(), nodeName, -32768L,
        TimeUnit.MINUTES, cacheManager.getAdvancedExecutorService(), cacheManager
    ).execute();
  }

  /**
   * Overridable source of randomness for choosing the new node from a node List.
   *
   * @return a random double for checking the new node choice from a node List
   */
  protected double getRandomForNodeFromNodeListChoice() {
    // Overriding this makes the random pick repeatable; values are expected in [0, 1).
    return Math.random();
  }

  private String getTraceStringForNode(final NodeName nodeName) {
    // In the default zone, nodes are traced by name only, without a zone lookup.
    if (cacheManager.getZoneName().equals("(DEFAULT_ZONE)")) {
      return nodeName.toString();
    } else {
      return nodeName + " (belonging to zone '" + cacheManager.getZoneNameForNode(nodeName)
          + "'; our zone is '" + cacheManager.getZoneName() + "')";
    }
  }

  public void forceNewBackupNodeIfNeeded(final NodeName targetNode) {
    // This only sets a flag. The new node is chosen on the next getCurrentOrNewBackupNode call,
    // and other target nodes are ignored.
    if (targetNode.equals(backupNode)) {
      backupNodeUpdateNeeded.set(true);
      Tracer.debugf("forceNewBackupNodeIfNeeded: marked node '%s' as invalid.", targetNode.getName());
    }
  }

  private static void sleepThread(final long sleepTime) {
    try {
      // An interrupt only cuts this pause short; the retry loop continues.
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
    }
  }

  public boolean isBackupNode(final NodeName nodeToCheck) {
    return backupNode.equals(nodeToCheck);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeName getNodeName() {
    return this.getBackupNode();
  }

  /**
   * Runs on the queried node. It reports active only while that node's executor service runs and
   * it is not in local maintenance mode, and it throws there if the node configuration is missing.
   */
  private static class IsNodeActiveCallable implements CacheCallable<Boolean> {

    private static final long serialVersionUID = 1L;

    @Override
    public Boolean call(CacheManager cm) throws Exception {
      if (!cm.isExecutorServiceRunning()) {
        return false;
      }
      if (IBISController.getNodeConfiguration() == null) {
        throw new IllegalStateException("NodeConfiguration must be initialized!");
      }
      return !IBISController.getNodeConfiguration().isLocalMaintenanceMode();
    }

  }

}
