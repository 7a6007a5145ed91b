/*
 * Shows the cluster's nodes as a column of ClusterNodeListIndexPanel rows in a scroll pane, under
 * a toolbar with a centred header. Three structures are kept in step by name: itemMap from node
 * name to row panel, nodeList of items in display order, and the rows inside contentPanel. An
 * empty spacer always sits below the last row and takes up the leftover height, so the rows stay
 * at the top. Status and selection changes go to a row's NodeListItem or to the row itself, which
 * then redraws through its own change listener.
 */
package com.velnonex.ibis.configuration.admin.cluster.list;

import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The default node list implementation in Swing.
 * 
 */
public class ClusterNodeListPanel
        extends IBISJPanel
        implements ClusterNodeList{

    private static final IBISTracer TRACER = IBISTracer.getTracer(ClusterNodeListPanel.class);

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by getNodeName().getName(); it is used for duplicate checks, lookups and the size, and
     * keeps insertion order.
     */
    private final Map<String, ClusterNodeListIndexPanel> itemMap = new LinkedHashMap<String, ClusterNodeListIndexPanel>();
    /**
     * Holds the items in display order; sortListPanel reorders it and getNodes returns this same
     * list object.
     */
    private final LinkedList<NodeListItem> nodeList = new LinkedList<>();

    private final JPanel contentPanel = new JPanel();
    private final transient ClusterStatusPanel clusterStatusPanel;

    /**
     * An empty anonymous subclass, since JComponent itself cannot be created directly; it only
     * fills the space below the rows.
     */
    private final JComponent spacer = new JComponent() {
    };

    /**
     * Creates an instance.
     */
    public ClusterNodeListPanel(ClusterStatusPanel clusterStatusPanel) {
        super(new BorderLayout());
        this.clusterStatusPanel = clusterStatusPanel;
        add(createToolBar(), BorderLayout.NORTH);
        add(createContentPane(), BorderLayout.CENTER);
        setPreferredWidth();

        this.setBorder(BorderFactory.createEtchedBorder());

    }

    private JComponent createContentPane() {
        contentPanel.setLayout(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(null);
        return scrollPane;
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#addNode(com.velnonex.ibis.configuration.admin.cluster.list.NodeListItem)
     */
    @Override
    public void addNode(NodeListItem theNode) {
        if (theNode == null) {
            TRACER.warn("addNode: the node is null.");
            throw new IllegalArgumentException("Unable to add 'null' to the node list.");
        }
        if(TRACER.isDebugEnabled()) TRACER.debug("addNode: Adding node with id: "+ theNode.getNodeName().getName());
        // The duplicate check runs before any change, so a second node named the same leaves the
        // map, list and rows as they were.
        if (itemMap.containsKey(theNode.getNodeName().getName())) {
            throw new IllegalArgumentException("addNode: A node with the name "+ theNode.getNodeName().getName() +" already exists in the list.");
        }
        ClusterNodeListIndexPanel indexPanel = new ClusterNodeListIndexPanel(theNode, clusterStatusPanel);
        itemMap.put(theNode.getNodeName().getName(), indexPanel);
        nodeList.add(theNode);
        addItemInternal(indexPanel, true);
    }

    /**
     * Adds the index panel to the content panel, optionally followed by the spacer.
     * @param indexPanel The panel to add.
     * @param addSpacer <code>true</code> if the spacer is added afterwards.
     */
    private void addItemInternal(ClusterNodeListIndexPanel indexPanel, boolean addSpacer) {
        // Taking the spacer out first lets the new row land below the existing rows, and the
        // spacer is added back after it so it stays last.
        contentPanel.remove(spacer);

        // RELATIVE as gridy puts each added component on the next row; horizontal fill stretches
        // the row across the width.
        GridBagConstraints constraints = new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, 1, 1, 0.1, 0.0,
                GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),
                0,0);
        contentPanel.add(indexPanel, constraints);

        if (addSpacer) {
            addSpacerInternal();
        }
    }

    /**
     * Adds the spacer below the list items.
     */
    private void addSpacerInternal() {
        // weighty 1.0 with fill BOTH gives the spacer all the extra height, for example in a 500
        // pixel view with two 30 pixel rows it takes the other 440.
        GridBagConstraints constraints = new GridBagConstraints(
                0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 0.0, 1.0,
                GridBagConstraints.PAGE_END, GridBagConstraints.BOTH,
                new Insets(0,0,0,0),
                0,0);
        contentPanel.add(spacer, constraints);
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#getNodeByName(java.lang.String)
     */
    @Override
    public NodeListItem getNodeByName(String nodeName) {
        if(TRACER.isDebugEnabled()) TRACER.debug("getNodeByName: "+nodeName);
        ClusterNodeListIndexPanel indexPanel = itemMap.get(nodeName);
        if (indexPanel == null) {
            TRACER.warn("getNodeByName: Node with name "+nodeName+" not found.");
            return null;
        }
        return indexPanel.getNodeListItem();
    }

    /**
     * Creates and initializes the toolbar.
     * @return The toolbar.
     */
    private IBISJToolBar createToolBar() {
        IBISJToolBar tb = IBISComponentFactory
                .createToolBar("")
                .withName("ClusteredNodesToolbar");

        // A glue on each side of the header keeps the label centred in the toolbar.
        Component glue = Box.createHorizontalGlue();
        Component anotherGlue = Box.createHorizontalGlue();
        JLabel header = new JLabel(BasePanel.getLangString("ClusterManager.nodeList"));
        tb.setBorderPainted(false);
        tb.setFloatable(false);
        tb.add(anotherGlue);
        tb.add(header);
        tb.add(glue);
        return tb;
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#removeNodeByName(java.lang.String)
     */
    @Override
    public void removeNodeByName(String nodeName) {
        if(TRACER.isDebugEnabled()) TRACER.debug("removeListItemById: "+nodeName);

        // An unknown name removes nothing and returns early.
        ClusterNodeListIndexPanel indexPanel = itemMap.remove(nodeName);
        if (indexPanel == null) {
            TRACER.debug("removeListItemById: List item with id "+nodeName+" not found.");
            return; // apparently the item is unknown.
        }
        // Removes the item that belongs to the row panel, so the list and the map stay in step.
        nodeList.remove(indexPanel.getNodeListItem());
        contentPanel.remove(indexPanel);
        // recalculate layout and repaint.
        contentPanel.validate();
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#clearNodeList()
     */
    @Override
    public void clearNodeList() {
        itemMap.clear();
        nodeList.clear();
        // This also removes the spacer; the next addNode adds it back because it passes addSpacer
        // as true.
        contentPanel.removeAll();
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#nodeListSize()
     */
    @Override
    public int nodeListSize() {
        // Taken from itemMap, which always holds one entry per row.
        return itemMap.size();
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#getNodes()
     */
    @Override
    public List<NodeListItem> getNodes() {
        return nodeList;
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#sortListPanel(java.util.Comparator)
     */
    @Override
    public void sortListPanel(Comparator<NodeListItem> comparator) {

        // Sorts the item list in place, then rebuilds the rows from it, since row order is the
        // order in which they were added.
        nodeList.sort(comparator);

        contentPanel.removeAll();

        for (NodeListItem nodeListItem : nodeList) {
            ClusterNodeListIndexPanel panel = itemMap.get(nodeListItem.getNodeName().getName());
            // The spacer is held back in this loop and added once after the last row.
            addItemInternal(panel, false);
        }
        addSpacerInternal();

        // Revalidating asks Swing to lay out the rebuilt rows again.
        revalidate();
    }

    /**
     * Sets the preferred width of this Panel to be a fraction of the size of the
     * Workflow Panel - if this can not be retrieved just falls back to 300.
     *
     * Also sets the minimum size to 250.
     */
    private void setPreferredWidth() {
        setMinimumSize(new Dimension(250, 0));
        setPreferredSize(new Dimension(calculatePreferredWidth(), 0));
    }

    /**
     * If the workflowPanel can not be retrieved 300 will be returned
     * @return the preferred width of this
     */
    private int calculatePreferredWidth() {
        try {
            // A quarter of the workflow panel width, for example 1200 pixels gives 300; any
            // exception leads to the 300 fallback below.
            return BasePanel.getWorkflowPanel().getWidth() / 4;
        } catch (Exception e) {
        }
        return 300;
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#setNodeOfflineByName(java.lang.String)
     */
    @Override
    public void setNodeOfflineByName(String nodeName) {
        ClusterNodeListIndexPanel indexPanel = itemMap.get(nodeName);
        if(indexPanel == null) {
            TRACER.warn("Corresponding panel not found.");
            return;
        }

        // setStatus fires the item's change event, so the row swaps to the stopped icon and shows
        // its remove button.
        indexPanel.getNodeListItem().setStatus(Node.Status.OFFLINE);
        indexPanel.validate();
    }

    /**
     * @see com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeList#setNodeSelectedByName(java.lang.String, boolean)
     */
    @Override
    public void setNodeSelectedByName(String nodeName, boolean isSelected) {
        ClusterNodeListIndexPanel indexPanel = itemMap.get(nodeName);
        // An unknown name only logs a warning and changes nothing.
        if(indexPanel == null) {
            TRACER.warn("Corresponding panel not found.");
            return;
        }
        indexPanel.setSelected(isSelected);
    }

}
