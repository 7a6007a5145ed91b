package com.velnonex.ibis.configuration.admin.cluster.trace;

import com.velnonex.ibis.configuration.admin.cluster.list.NodeListItem;
import com.velnonex.ibis.server.cluster.ClusterClient;

/**
 * This is the interface which holds the JPanel which is added to the right
 * side in the cluster manager (e.g. operation, cluster trace, etc. ).
 * 
 *
 */
public interface ClusterManagerContentPanel {
	/**
	 * Add a node information display for the given node. 
	 * 
	 * @param nodeToAdd the node whose information should be shown
	 */
	public void showNodeInformation(NodeListItem nodeToAdd);

	/**
	 * Remove the operations panel for the given node.
	 * 
	 * @param nodeToRemove the name of the node to remove
	 */
	public void closeNodeInformation(String nodeToRemove);
	
	/**
	 * Indicates if information for the given node name is displayed.
	 * 
	 * @param nodeName the name of the node to check
	 * @return true if it is there, false otherwise
	 */
	public boolean isDisplayingNodeInformation(String nodeName);

	/**
	 * reload the panel data
	 */
	public void reloadPanelData();
	
	/**
	 * Clear all components from the panel.
	 */
	public void clearContentPanel();

	/**
	 * @return the clusterClient
	 */
	public ClusterClient getClusterClient();

	/**
	 * @return true if the content panel is empty.
	 */
	public boolean isEmpty();
}
