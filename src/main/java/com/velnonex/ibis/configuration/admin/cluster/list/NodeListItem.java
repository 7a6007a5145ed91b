package com.velnonex.ibis.configuration.admin.cluster.list;

import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.datafacade.NodeInformation;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Wraps a Node and notifies ChangeListeners when the node or its status is set through this class.
 * Name, status and version are read from the current node, so the node must be non-null for them.
 */
public class NodeListItem {

    private Node node;

    private EventListenerList nodeChangeListener = new EventListenerList();

    /**
     * Created lazily on the first notification and then reused for all of them. Its source is this
     * item.
     */
    private ChangeEvent statusChangeEvent;

    /**
     * Creates an item for the given node.
     * @param node The node.
     */
    public NodeListItem(Node node) {
        this.node = node;
    }

    /**
     * @return The node.
     */
    public final Node getNode() {
        return node;
    }

    /**
     * Sets the node and fires a node change event.
     * @param node The node.
     */
    public final void setNode(Node node) {
        // Fires the change event, unlike setNode(node, true).
        setNode(node, false);
    }

    /**
     * Sets the node.
     * @param node The node.
     * @param suppressNodeChangeEvent <code>true</code> if no node change event is fired.
     */
    public final void setNode(Node node, boolean suppressNodeChangeEvent) {
        this.node = node;
        if (!suppressNodeChangeEvent) {
            fireNodeChangedEvent();
        }
    }

    /**
     * Adds a {@link ChangeListener} for the status change event.
     * @param nodeChangeListener The listener to add.
     */
    public void addNodeChangeListener(ChangeListener nodeChangeListener){
        this.nodeChangeListener.add(ChangeListener.class, nodeChangeListener);
    }

    /**
     * Removes a {@link ChangeListener} for the status change event.
     * @param nodeChangeListener The listener to remove.
     */
    public void removeNodeChangeListener(ChangeListener nodeChangeListener){
        this.nodeChangeListener.remove(ChangeListener.class, nodeChangeListener);
    }

    /**
     * Fires a node change event to the registered Listeners.
     */
    private void fireNodeChangedEvent(){
        Object[] listeners = nodeChangeListener.getListenerList();
        // Process the listeners last to first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                // Lazily create the event:
                if (statusChangeEvent == null)
                    statusChangeEvent = new ChangeEvent(this);
                ((ChangeListener)listeners[i+1]).stateChanged(statusChangeEvent);
            }
        }
    }

    /**
     * @see com.velnonex.ibis.server.cluster.data.Node#getStatus()
     */
    public Node.Status getStatus() {
        return node.getStatus();
    }

    /**
     * @see com.velnonex.ibis.server.cluster.data.Node#getNodeName()
     */
    public NodeName getNodeName() {
        return node.getNodeName();
    }

    /**
     * @see com.velnonex.ibis.server.cluster.data.Node#getVersion()
     */
    public String getVersion() {
        return node.getVersion();
    }

    public void setStatus(Node.Status status) {
        // This changes the wrapped Node itself, then notifies listeners.
        node.setStatus(status);
        fireNodeChangedEvent();
    }

    public NodeInformation getNodeInformation() {
        return node.getNodeInformation();
    }
}
