package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.DirectedMultiGraph;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Edge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the graph used for the RPST to model adaptors. Subclasses fill graph and edgeMap in
 * createMapping.
 */
public abstract class Mapping< NodeType extends BaseNodeAdaptor, EdgeType extends BaseEdgeAdaptor > {
    
    protected List< NodeType > nodes;
    protected List< EdgeType > edges;
    protected DirectedMultiGraph graph = new DirectedMultiGraph();
    /**
     * Keys are graph edges, and lookups go through the HashMap's use of Edge equals and hashCode.
     */
    protected Map< Edge, EdgeType > edgeMap = new HashMap< Edge, EdgeType >();

    protected Mapping( BaseModelAdaptor model ) {
        nodes = model.getNodes();
        edges = model.getFlowEdges();
        // Runs from this constructor after nodes and edges are set. Field initialisers in a
        // subclass have not run yet at this point.
        createMapping();
    }

    /**
     * Gets the matching edge for the parameter 
     * <i>e</i>
     * @param e
     * @return The matching, abstact 
     *         edge, or <i>null</i>
     */
    public EdgeType getMappedEdge( Edge e ){
        return edgeMap.get( e );
    }
    /**
     * Removes a {@link Edge} link.
     */
    public EdgeType removeEdgeMapping( Edge e ) {
        // Returns the removed model edge, or null if e had no mapping.
        return edgeMap.remove( e );
    }
    
    /**
     * Add an {@link Edge} link.
     */
    public void putEdgeMapping( Edge e, EdgeType t ) {
        edgeMap.put( e, t );
    }
    
    /**
     * Get the graph data structure
     * that represents the underlying model.
     * 
     * @return the graph.
     */
    public DirectedMultiGraph getGraph(){
        return graph;
    }

    /**
     * Creates the graph and
     * sets the mapping between
     * nodes & edges.
     */
    protected abstract void createMapping();
    
}
