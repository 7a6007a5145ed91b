/*
 * Common base for node and edge adaptors: each wraps one DrawElement, and the static factory
 * routes construction to the matching subtype.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseElementAdaptor;

/**
 * 
 * A ProcessObjectAdaptor provides a uniform interface to allow for generic
 * treatment of diagrams.<br>
 * 
 */
public abstract class ProcessObjectAdaptor extends AbstractAdaptor implements BaseElementAdaptor {
    
    /**
     * @return The underlying DrawElement
     */
    public abstract DrawElement getAdaptee();

    
    public abstract boolean isNode();
    
    public abstract boolean isEdge();

    /**
     * Matches with instanceof semantics on the wrapped element, so subclasses of type count too,
     * unlike the exact-class filter in AbstractAdaptor; a null adaptee gives false.
     */
    public boolean hasType(Class<? extends DrawElement> type) {
        return type.isInstance( getAdaptee() );
    }
    
    /**
     * Any ConnectionLine becomes an edge adaptor and every other element a node adaptor; no
     * filtering by shape type happens here.
     */
    public static ProcessObjectAdaptor adapt(DrawElement adaptee, ModelAdaptor model) {
        if(adaptee instanceof ConnectionLine){
            return EdgeAdaptor.adapt((ConnectionLine)adaptee, model);
        }else{
            return NodeAdaptor.adapt(adaptee, model);
        }
    }
    
    
}
