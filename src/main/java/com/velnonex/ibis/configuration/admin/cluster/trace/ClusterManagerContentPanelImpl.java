/*
 * Keeps one ClusterNodeDetailsPanel for each displayed cluster node, keyed by node name, and lays
 * them out in a GridLayout on this panel. showNodeInformation adds a panel, closeNodeInformation
 * removes one and leaves the Swing removal to the event thread, and clearContentPanel drops all of
 * them. The map and the child components are kept in step only through these methods.
 */
package com.velnonex.ibis.configuration.admin.cluster.trace;

import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanel;
import com.velnonex.ibis.configuration.admin.cluster.list.NodeListItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.GridLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * 
 * The panel which is added on the right side of the cluster UI.
 * It adds for each selected node the interface with node information (if not already added) and arranges them in a grid.  
 * 
 *
 */
public class ClusterManagerContentPanelImpl extends IBISJPanel implements ClusterManagerContentPanel {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(ClusterManagerContentPanelImpl.class);
	private static final long serialVersionUID = 1L;
	private final transient ClusterClient clusterClient;
	private final transient ClusterStatusPanel clusterStatusPanel;
	private final Map<String, ClusterNodeDetailsPanel> componentMap = new HashMap<String, ClusterNodeDetailsPanel>();
	
	/**
	 * Starts as a 1x1 grid with 2 pixel gaps, which holds the single panel shown before a second
	 * node is added.
	 */
	public ClusterManagerContentPanelImpl(ClusterClient clusterClient, ClusterStatusPanel clusterStatusPanel) {
		GridLayout gr = new GridLayout(1,1,2,2);
        setLayout(gr);
        this.clusterClient = clusterClient;
        this.clusterStatusPanel = clusterStatusPanel;
	}

	@Override
	public void reloadPanelData() {
		
		if(TRACER.isDebugEnabled()){
			TRACER.debug("reloadPanelData");
		}
		
		for(Map.Entry<String, ClusterNodeDetailsPanel> entry : componentMap.entrySet()){
			ClusterNodeDetailsPanel panel = entry.getValue();
			if (panel != null) {
				panel.refreshPanel("");
			}
		}
		
	}
	
	@Override
	public void clearContentPanel(){
		// Every panel gets its cleanup call before the map and the components are emptied.
		for(ClusterNodeDetailsPanel panel : componentMap.values()){
			panel.cleanup();
		}
		componentMap.clear();
		removeAll();
	}

	@Override
	public void showNodeInformation(NodeListItem node) {
		// A node name already in the map keeps its existing panel, so repeated calls for the same
		// node do nothing.
		if(componentMap.get(node.getNodeName().getName()) != null){
			return;
		}
		
		if(Node.Status.OFFLINE.equals(node.getStatus())){
			// Do not use the node if it is offline.
			return;
		}
		
		ClusterNodeDetailsPanel cndp = new ClusterNodeDetailsPanel(node, clusterStatusPanel);
		componentMap.put(node.getNodeName().getName(), cndp);
		// With rows set, GridLayout derives the column count from the number of components: 2
		// panels give 1 row by 2 columns, 3 give 1 by 3, and 4 give 2 by 2.
		if(componentMap.size() >= 2){
			GridLayout gr = (GridLayout) this.getLayout();
			gr.setRows(componentMap.size()/2);
		}
		
		add(cndp);
		
		revalidate();
		
	}

	@Override
	public void closeNodeInformation(String nodeName) {
		// The map entry goes at once, so isDisplayingNodeInformation is false immediately, while
		// the component removal and relayout run later on the event thread.
		final ClusterNodeDetailsPanel comp = componentMap.remove(nodeName);
		if(comp == null){
			return;
		}
		
		comp.cleanup();
		SwingUtilities.invokeLater(
			() -> {
				remove(comp);
					
				if(componentMap.size() >= 2){
					GridLayout gr = (GridLayout) getLayout();
					gr.setRows(componentMap.size()/2);
				}
				revalidate();
				repaint();
		    }
		);
		
	}
	
	@Override
	public ClusterClient getClusterClient() {
		return clusterClient;
	}

	@Override
	public boolean isEmpty() {
		return componentMap.isEmpty();
	}
	
	@Override
	public boolean isDisplayingNodeInformation(String nodeName) {
		return componentMap.containsKey(nodeName);
	}
	
	/**
	 * Returns the map's live values view, so it follows later adds and removes.
	 */
	public Collection<ClusterNodeDetailsPanel> getComponentMapValues(){
		return componentMap.values();
	}
}
