/*
 * Builds the graph that the Mapping base class analyses from a workflow model's node and edge
 * adaptors. createMapping first turns qualifying adaptor nodes into graph nodes, marking sources
 * and sinks, and then adds a graph edge for each adaptor edge whose two ends were both mapped. The
 * node map is local to one run, while each created graph edge is recorded in edgeMap against its
 * adaptor edge.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.rpst;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Edge;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Node;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping.Mapping;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.NodeAdaptor;

import java.util.HashMap;
import java.util.Map;

public class TWFMapping extends Mapping<NodeAdaptor, EdgeAdaptor> 
{
	public TWFMapping(ModelAdaptor model) 
	{
		super(model);
	}
	
	@Override
	protected void createMapping() 
	{		
		// Nodes must be mapped first, because mapEdges finds edge endpoints only through this map.
		Map<NodeAdaptor, Node> nodeMap = createNodeMapping();
		mapEdges(nodeMap);		
	}	
	
	private Map<NodeAdaptor, Node> createNodeMapping()
	{
		Map<NodeAdaptor, Node> nodeMap = new HashMap<NodeAdaptor, Node>();
		for (NodeAdaptor node : this.nodes) 
		{			
			Node graphNode = null;
			// Compound nodes and nodes with no adjacent flow get no graph node, so any edge
			// touching them is dropped later.
			if (!nodeMap.containsKey(node) && !node.isCompoundNode() && !node.getAdjacentFlow().isEmpty())
			{
				graphNode = graph.createNode(node.getText());
				nodeMap.put(node, graphNode);
				// A node with no incoming edges is registered as a source, and one with no
				// outgoing edges as a sink.
				if (node.getIncomingEdges().isEmpty())
					graph.addSource(graphNode);
				if (node.getOutgoingEdges().isEmpty())
					graph.addSink(graphNode);
			}	
		}
		return nodeMap;		
	}
	
	private void mapEdges(Map<NodeAdaptor, Node> nodeMap)
	{
		for (EdgeAdaptor edge : this.edges) 
		{	
			Node source = nodeMap.get(edge.getSource());
			Node target = nodeMap.get(edge.getTarget());		
			// Edges with an unmapped end are skipped, so the graph only holds edges between mapped
			// nodes.
			if (source!=null && target!=null)
			{
				Edge graphEdge = graph.createEdge(source, target);
				this.edgeMap.put(graphEdge, edge);
			}
		}
	}
}
