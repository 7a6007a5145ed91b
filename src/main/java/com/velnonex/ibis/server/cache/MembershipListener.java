package com.velnonex.ibis.server.cache;

/**
 * Listens for MembershipEvents in the cluster.
 *
 */
public interface MembershipListener extends CacheManagerListener {

    /**
     * Called when a member has left the cluster
     * @param event
     */
    public void memberLeft(MembershipEvent event);

    /**
     * Called when a Member has joined the cluster. Please note
     * that this does not mean that a new Node has joined, since
     * every node is a member itself.
     * @param event
     */
    public void memberJoined(MembershipEvent event);
  }
