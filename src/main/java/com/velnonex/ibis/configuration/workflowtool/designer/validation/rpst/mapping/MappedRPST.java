package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SinkNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SourceNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree.RPST;

/**
 * Pairs an RPST built from a mapping with that same mapping, so tree components can be turned back
 * into model edges.
 */
public class MappedRPST< NodeType extends BaseNodeAdaptor, EdgeType extends BaseEdgeAdaptor > {

    private Mapping< NodeType, EdgeType > mapping;
    private RPST rpst;


    /**
     * Creates a new RPST representation and mappes it.
     * @param mapping The mapping between abstrat 
     *                nodes and edges.
     * @throws SinkNodeException
     * @throws SourceNodeException
     */
    public MappedRPST( Mapping< NodeType, EdgeType > mapping ) throws SinkNodeException, SourceNodeException {
        // The RPST is built before the mapping is stored, so a sink or source exception leaves no
        // partly set object.
        this.rpst = new RPST( mapping );
        this.mapping = mapping;
    }

    /**
     * Returns a mapped and usable RPST representation<br>with the root of the underlying RPST as root component.
     * @return The root component
     */
    public MappedTriconnectedComponent< NodeType, EdgeType > getRoot() {
        // Each call wraps the whole tree again and nothing is cached, so repeated calls repeat the
        // full recursive walk.
        return new MappedTriconnectedComponent< NodeType, EdgeType > ( this.rpst.getRoot(), mapping );
    }
    
}
