/*
 * Wraps a tree component so that its edges are model edge adaptors: the constructor maps its own
 * edges through the Mapping and then wraps every child the same way, so the whole subtree is
 * converted eagerly and once. Border nodes are nodes whose adjacent flow touches the subtree's
 * edges and also leaves it, or that have no incoming or no outgoing flow. Their in/out
 * classification orders the two ends in getDirection. getConsistentDirectionOfChildrenAndEdges
 * compares the direction of each direct edge and each child and returns null when any of them
 * disagree.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.Direction;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.IllegalComponentException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.graph.Edge;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree.ComponentType;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree.TriconnectedComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MappedTriconnectedComponent< NodeType extends BaseNodeAdaptor, EdgeType extends BaseEdgeAdaptor >{

    /**
     * Source of the component's type and id, and of the edges and children that are mapped.
     */
    private TriconnectedComponent original;
    /**
     * Model edges in the order the wrapped component lists them; an entry is null where the
     * mapping holds no match for an edge.
     */
    private List< EdgeType > plainEdges = new ArrayList< EdgeType >();
    /**
     * Built recursively in the constructor, so later changes to the mapping are not reflected
     * here.
     */
    private List< MappedTriconnectedComponent< NodeType, EdgeType > > children = new ArrayList< MappedTriconnectedComponent< NodeType, EdgeType > >();

    public MappedTriconnectedComponent( TriconnectedComponent original, Mapping< NodeType, EdgeType> mapping ) {
        this.original = original;
        collectEdges( mapping );
        mapChildren( mapping );
    }

    /**
     * Get the list of plain (={@link EdgeType}) edges of this Component
     * @return edges
     */
    public List<EdgeType> getEdges(){
        // Returns the live list rather than a copy, so changes to it alter every later border and
        // direction computation.
        return plainEdges;
    }

    public ComponentType getType(){
        return original.getType();
    }

    public List< MappedTriconnectedComponent< NodeType, EdgeType > > getChildren(){
        return children;
    }

    @Override
    public String toString(){
        return original.getId();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MappedTriconnectedComponent<NodeType, EdgeType> other = (MappedTriconnectedComponent<NodeType, EdgeType>) obj;
        // Equality also compares the full edge and child lists, so checking two roots compares
        // their whole subtrees.
        if (this.original != other.original && (this.original == null || !this.original.equals(other.original))) {
            return false;
        }
        if (this.plainEdges != other.plainEdges && (this.plainEdges == null || !this.plainEdges.equals(other.plainEdges))) {
            return false;
        }
        if (this.children != other.children && (this.children == null || !this.children.equals(other.children))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals, so equal components hash alike; child hashes
        // recurse through the subtree.
        int hash = 7;
        hash = 79 * hash + (this.original != null ? this.original.hashCode() : 0);
        hash = 79 * hash + (this.plainEdges != null ? this.plainEdges.hashCode() : 0);
        hash = 79 * hash + (this.children != null ? this.children.hashCode() : 0);
        return hash;
    }

    private void collectEdges( Mapping< NodeType, EdgeType> map ) {
        for ( Edge edge : original.getEdges() )
            plainEdges.add( map.getMappedEdge( edge ) );
    }

    private void mapChildren( Mapping< NodeType, EdgeType> map ) {
        for ( TriconnectedComponent tc : original.getChildren() )
            children.add( new MappedTriconnectedComponent( tc, map ) );
    }

    /**
     * Entry test: the subtree holds all of the node's outgoing flow, or none of its incoming flow.
     * For example, with incoming e1 outside and outgoing e2 inside, the first condition holds and
     * the node is incoming.
     */
    public boolean isIncomingBorderNode( NodeType node ) {
        if ( ! isBorderNode( node ) )
            return false;

        List< ? extends BaseEdgeAdaptor > edges = getEdgesRecursively();
        List< ? extends BaseEdgeAdaptor > outoingFlow = node.getOutgoingFlow();
        List< ? extends BaseEdgeAdaptor > incomingFlow = node.getIncomingFlow();
        
        // The emptiness check is needed because containsAll on an empty list is always true.
        if ( edges.containsAll( outoingFlow ) && ! outoingFlow.isEmpty() )
            return true;

        if ( containsNone( edges, incomingFlow ) )
            return true;
        
        return false;
    }

    /**
     * Mirror of isIncomingBorderNode: the subtree holds all incoming flow, or none of the outgoing
     * flow.
     */
    public boolean isOutgoingBorderNode( NodeType node ) {
        if ( ! isBorderNode( node ) )
            return false;

        List< ? extends BaseEdgeAdaptor > edges = getEdgesRecursively();
        List< ? extends BaseEdgeAdaptor > outoingFlow = node.getOutgoingFlow();
        List< ? extends BaseEdgeAdaptor > incomingFlow = node.getIncomingFlow();
        
        if ( edges.containsAll( incomingFlow ) && ! incomingFlow.isEmpty() )
            return true;

        if ( containsNone( edges, outoingFlow ) )
            return true;
        
        return false;
    }

    @SuppressWarnings("unchecked")
	private boolean containsNone(Collection col1, Collection col2) {
        for ( Object colObj : col2 )
            if ( col1.contains( colObj ) )
                return false;
        
        return true;
    }

    public List< NodeType > getBorderNodes() {
        // The set removes repeats, since a node is listed once per edge end; the resulting list
        // order follows HashSet iteration and is not fixed.
        Set< NodeType > borderNodes = new HashSet< NodeType >();
        for( NodeType node : getNodesRecursively() ) {
            if( isBorderNode( node ) ) {
                borderNodes.add( node );
            }
        }
        return new LinkedList<NodeType>( borderNodes );
    }

    private boolean isBorderNode( NodeType node ){
        boolean hasEdgesInComponent = false;
        boolean hasEdgesOutOfComponent = false;
        List< EdgeType > edgesOfComponent = this.getEdgesRecursively();
        // Any edge not found in the subtree, including edges of other components, counts as
        // leaving it.
        for( BaseEdgeAdaptor edge : node.getAdjacentFlow() )
            if( edgesOfComponent.contains( edge ) )
                hasEdgesInComponent = true;
            else
                hasEdgesOutOfComponent = true;

        // The second clause treats a node with no incoming or no outgoing flow as a border node
        // when any of its edges is inside, for example a node with only outgoing flow.
        return (hasEdgesInComponent && hasEdgesOutOfComponent) || (hasEdgesInComponent && (node.getIncomingFlow().isEmpty() || node.getOutgoingFlow().isEmpty()));
    }

    /**
     * Get the list of {@link EdgeType} edges of this TriconnectedComponent
     * <br> and all of its children components.
     * @return edges 
     */
    public List<EdgeType> getEdgesRecursively() {
        // Rebuilt on each call; border checks call this repeatedly.
        List<EdgeType> edges = new LinkedList<EdgeType>();
        edges.addAll( getEdges() );
        for ( MappedTriconnectedComponent< NodeType, EdgeType> component: getChildren() )
            edges.addAll( component.getEdgesRecursively() );

        return edges;
    }

    /**
     * Returns all nodes that are source or target of at least one edge in this component.
     * @return edgeNodes
     */
    public List<NodeType> getNodesRecursively(){
        // A node appears once for each edge end it is on, so the list can hold repeats.
        List<NodeType> nodes = new LinkedList<NodeType>();
        for ( EdgeType edge: getEdges() ) {
            nodes.add( ( NodeType ) edge.getSource() );
            nodes.add( ( NodeType ) edge.getTarget() );
        }

        for ( MappedTriconnectedComponent< NodeType, EdgeType > component: getChildren() )
            nodes.addAll( component.getNodesRecursively() );

        return nodes;
    }

    private Direction< NodeType > directionOf( EdgeType edge ) {
        return new Direction< NodeType >( ( NodeType ) edge.getSource(), ( NodeType ) edge.getTarget() );
    }
    
    public Direction< NodeType > getDirection() throws IllegalComponentException {
        List< NodeType> borderNodes = getBorderNodes();
        // A single border node gives a direction that starts and ends at that node.
        if ( borderNodes.size() == 1 ) {
            return new Direction< NodeType > (
                    borderNodes.get( 0 ), 
                    borderNodes.get( 0 ) );
        }
        if ( borderNodes.size() != 2 ) {
            StringBuilder builder = new StringBuilder();
            for ( NodeType node : borderNodes )
                builder.append( node.getText() ).append( "\n" );
                
            throw new IllegalComponentException( "borderNodes should have 2 elements, but has " + borderNodes.size(), this );   
        }
        // Because the border list order is not fixed, the pair is ordered by test: keep it when
        // the first node is an entry or the second is an exit, otherwise swap.
        if ( isIncomingBorderNode( borderNodes.get( 0 ) ) ||
                isOutgoingBorderNode( borderNodes.get( 1 ) ) )
            return new Direction< NodeType > ( borderNodes.get( 0 ), borderNodes.get( 1) );

        return new Direction< NodeType > ( borderNodes.get( 1 ) , borderNodes.get( 0 ) );
    }
    
    /**
     * Check if all direct children (components and edges)
     * have the same direction and return that direction.
     */
    public Direction< NodeType > getConsistentDirectionOfChildrenAndEdges() throws IllegalComponentException {
        // Stays null until the first edge or child sets it.
        Direction< NodeType > direction = null;
        
        // Edges compare by source and target, so two parallel edges agree and reversed edges do
        // not.
        for ( EdgeType edge : getEdges() ) {
            if ( direction == null )
                direction = directionOf( edge );
            else
                if ( !direction.equals( directionOf( edge ) ) ) 
                    return null;
        }
        
        for ( MappedTriconnectedComponent< NodeType, EdgeType> component : getChildren() ) {
            // Exceptions from a child with other than one or two border nodes propagate to the
            // caller.
            Direction< NodeType > subDirection = component.getDirection();
            if ( subDirection == null )
                return null;
            if ( direction == null )
                direction = subDirection;
            else
                if ( ! direction.equals( subDirection ) )
                    return null;
        }
        // Null also when the component has neither edges nor children.
        return direction;
    }
    
}
