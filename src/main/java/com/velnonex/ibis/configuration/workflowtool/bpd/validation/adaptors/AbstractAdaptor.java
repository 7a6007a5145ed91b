/*
 * Turns lists of diagram elements into lists of adaptor wrappers for validation, keeping only
 * elements whose runtime class is in a fixed set of shape classes. Each of the three helpers walks
 * its input in order, skips anything outside that set, and passes the rest to a static adapt
 * factory along with the shared ModelAdaptor context. Edge lists go through EdgeAdaptor, node
 * lists through NodeAdaptor, and mixed lists through ProcessObjectAdaptor, which picks between the
 * two. A null input list yields an empty, modifiable LinkedList rather than null.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * An Adaptor provides a uniform interface to allow for generic
 * treatment of diagrams.<br>
 * 
 */
public abstract class AbstractAdaptor {

    /**
     * Shape classes that get adapted; an element of any other class, including a subclass of one
     * listed here, is silently dropped by the helpers below.
     */
    @SuppressWarnings("unchecked")
    private static final Class[] relevantElementTypesArray = new Class[]{
        Association.class,
        CallActivity.class, CallChoreographyActivity.class, CallConversation.class, ChoreographySubProcess.class, ChoreographyTask.class, Communication.class, ConversationLink.class,
        DataInput.class, DataObject.class, DataOutput.class, DataStore.class,
        EndEvent.class,
        Gateway.class,
        IntermediateEvent.class,
        Message.class,MessageFlow.class, 
        Pool.class, PoolLane.class,  
        SequenceFlow.class, StartEvent.class,
        SubConversation.class, SubProcess.class,
        Task.class, TextAnnotation.class
            };
    /**
     * contains compares Class objects with equals, so matching is by exact runtime class and is a
     * linear scan over the 25 entries.
     */
    private static final List<Class> relevantElementTypes = Arrays.asList( relevantElementTypesArray );

    @SuppressWarnings("unchecked")
    protected List<EdgeAdaptor> adaptEdgeList(List<? extends ConnectionLine> edges, ModelAdaptor context){
        List<EdgeAdaptor> result = new LinkedList<EdgeAdaptor>();
        // A null list is treated as empty, so callers can pass an unset collection without
        // checking it first.
        if(edges == null){
            return result;
        }
        for (ConnectionLine edge : edges) {
            // Because getClass is compared exactly, a connection line whose class only extends a
            // listed type is skipped rather than adapted.
            if(!relevantElementTypes.contains( edge.getClass() ))
                continue;
            result.add(EdgeAdaptor.adapt(edge, context));
        }
        return result;
    }

    /**
     * The caller chooses the element type of the result, and the cast to NodeType is unchecked, so
     * a wrong choice only fails later where an element is read as that type.
     */
    protected <NodeType extends NodeAdaptor>List<NodeType> adaptNodeList(List<? extends DrawElement> nodes, ModelAdaptor context){
        List<NodeType> result = new LinkedList<NodeType>();
        if(nodes == null){
            return result;
        }
        for (DrawElement node : nodes) {
            // Connection lines are excluded first even if their class is listed, so a list mixing
            // nodes and edges yields only node adaptors.
            if(node instanceof ConnectionLine)
                continue;
            if(!relevantElementTypes.contains( node.getClass() ))
                continue;
            result.add((NodeType)NodeAdaptor.adapt(node, context));
        }
        return result;
    }
    
    /**
     * Unlike the two helpers above, keeps both nodes and edges and lets ProcessObjectAdaptor.adapt
     * decide per element which kind of adaptor to build; input order is preserved.
     */
    protected List<ProcessObjectAdaptor> adaptElementsList(List<? extends DrawElement> elements, ModelAdaptor context){
        List<ProcessObjectAdaptor> result = new LinkedList<ProcessObjectAdaptor>();
        if(elements == null){
            return result;
        }
        for (DrawElement element : elements) {
            if(!relevantElementTypes.contains( element.getClass() ))
                continue;
            result.add(ProcessObjectAdaptor.adapt(element, context));
        }
        return result;
    }

}
