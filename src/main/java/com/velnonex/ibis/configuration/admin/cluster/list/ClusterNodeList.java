package com.velnonex.ibis.configuration.admin.cluster.list;

import java.util.Comparator;
import java.util.List;

/**
 * Contract for the node list shown in the cluster view. Every method names an item by the name
 * from its node name, called id in the parameters. Lookups, removal and status updates for an
 * unknown name are expected to return null or do nothing rather than throw.
 */
public interface ClusterNodeList {

    /**
     * Adds an item to the node list. If the item (determined by its id) already exists, an {@link IllegalArgumentException} is thrown.
     * @param nodeListItem the item to add.
     * @throws IllegalArgumentException If the item is null or already exists.
     */
    public void addNode(NodeListItem nodeListItem);

    /**
     * Removes an item via its id.
     * @param id The id of the item to remove.
     */
    public void removeNodeByName(String id);

    /**
     * Returns an item by its id.
     * @param id The id to search for.
     * @return The corresponding item or null if the item is not part of the list.
     */
    public NodeListItem getNodeByName(String id);

    /**
     * Clears the complete node list.
     */
    public void clearNodeList();

    /**
     * Returns the size of the node list.
     * @return The size of the node list.
     */
    public int nodeListSize();

    /**
     * Returns the internal list.
     * @return The internal list.
     */
    public List<NodeListItem> getNodes();

    /**
     * Sorts the list items for the list display.
     * @param comparator The comparator used for sorting.
     */
    public void sortListPanel(Comparator<NodeListItem> comparator);

    /**
     * Sets the node status as offline in the UI.
     * @param id The nodes name.
     */
    public void setNodeOfflineByName(String id);

    /**
     * Sets the node selected.
     * @param id The nodes name.
     * @param isSelected <code>true</code> if the node is selected, otherwise <code>false</code>.
     */
    public void setNodeSelectedByName(String id, boolean isSelected);

}
