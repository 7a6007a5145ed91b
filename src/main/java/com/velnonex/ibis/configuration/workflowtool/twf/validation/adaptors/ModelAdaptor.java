/*
 * Presents a DrawModel as a graph of NodeAdaptor nodes and EdgeAdaptor edges for validation, and
 * rewrites it so that it has a single entry and a single exit. Every query builds fresh adaptor
 * lists from the draw model's current contents, so results reflect edits made through the add and
 * remove helpers, and comparisons rely on the adaptors' equals. combineSourceNodes,
 * combineSinkNodes and interceptDirectEdgesFromSourceToSink insert new workflow-control modules
 * and transitions and register each module in LocalModules. They also record, in the caller's map,
 * which original objects each generated node or edge stands for.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.converter.TechnicalWorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;

import java.awt.Point;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelAdaptor implements BaseModelAdaptor<NodeAdaptor, EdgeAdaptor> {

    private DrawModel adaptee;

    public ModelAdaptor(DrawModel adaptee) {
        this.adaptee = adaptee;
    }

    public DrawModel getAdaptee() {
        return adaptee;
    }

    @Override
    public List<NodeAdaptor> getNodes() {
        List<NodeAdaptor> nodes = new LinkedList<>();
        for (DrawElement element : adaptee.getDrawElements()) {
            if (!(element instanceof ConnectionLine)) {
                NodeAdaptor node = NodeAdaptor.adapt(element, this);
                if (node != null) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    public List<EdgeAdaptor> getEdges() {
        List<EdgeAdaptor> edges = new LinkedList<>();
        for (ConnectionLine edge : adaptee.getConnectionLines()) {
            if (edge instanceof ConnectionLine) {
                edges.add(new EdgeAdaptor(edge, this));
            }
        }
        return edges;
    }

    public List<ProcessObjectAdaptor> getObjects() {
        List<ProcessObjectAdaptor> objects = new LinkedList<>();
        objects.addAll(getNodes());
        objects.addAll(getEdges());
        return objects;
    }

    /**
     * Each of these four queries scans a freshly built list of all edges, so every call takes time
     * in proportion to the edge count; matching uses the endpoint adaptors' equals.
     */
    public List<EdgeAdaptor> getOutgoingEdges(NodeAdaptor node) {
        List<EdgeAdaptor> edges = new LinkedList<>();
        for (EdgeAdaptor edge : getEdges()) {
            if (edge.getSource().equals(node)) {
                edges.add(edge);
            }
        }
        return edges;
    }

    public List<EdgeAdaptor> getIncomingEdges(NodeAdaptor node) {
        List<EdgeAdaptor> edges = new LinkedList<>();
        for (EdgeAdaptor edge : getEdges()) {
            if (edge.getTarget().equals(node)) {
                edges.add(edge);
            }
        }
        return edges;
    }

    public List<NodeAdaptor> getPrecedingNodes(NodeAdaptor node) {
        List<NodeAdaptor> precedents = new LinkedList<>();
        for (EdgeAdaptor edge : getEdges()) {
            if (edge.getTarget().equals(node)) {
                precedents.add(edge.getSource());
            }
        }
        return precedents;
    }

    public List<NodeAdaptor> getSucceedingNodes(NodeAdaptor node) {
        List<NodeAdaptor> successors = new LinkedList<>();
        for (EdgeAdaptor edge : getEdges()) {
            if (edge.getSource().equals(node)) {
                successors.add(edge.getTarget());
            }
        }
        return successors;
    }

    public List<NodeAdaptor> getContainedNodesOf(CompoundDrawElementAdaptor compound) {
        List<NodeAdaptor> contained = new LinkedList<>();
        // A null child list from the draw model means no children and gives an empty list;
        // children that cannot be adapted are dropped.
        List<DrawElement> children = adaptee.getChildDrawElements(compound.getAdaptee());
        if (children == null) {
            return contained;
        }

        for (DrawElement element : children) {
            NodeAdaptor adaptedElement = NodeAdaptor.adapt(element, this);
            if (adaptedElement != null) {
                contained.add(adaptedElement);
            }
        }
        return contained;
    }

    public boolean isDirectlyContainedIn(NodeAdaptor node, CompoundDrawElementAdaptor compound) {
        List<DrawElement> children = adaptee.getChildDrawElements(compound.getAdaptee());
        if (children == null) {
            return false;
        }
        // Membership is tested on the raw draw elements, not on adaptors.
        return children.contains(node.getAdaptee());
    }

    /**
     * Depth-first search: each contained node is checked for equality, and compound children are
     * searched in turn through contains, which calls back into this method. Example: if process P
     * holds scope S and S holds node N, then isContainedIn(N, P) finds S in P, then N in S, and
     * returns true.
     */
    public boolean isContainedIn(NodeAdaptor node, CompoundDrawElementAdaptor compound) {
        for (NodeAdaptor containedNode : compound.getContainedNodes()) {
            if (containedNode.equals(node)) {
                return true;
            }
            if (containedNode.isCompoundNode() &&
                    ((CompoundDrawElementAdaptor)containedNode).contains(node)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<EdgeAdaptor> getFlowEdges() {
        return getEdges();
    }

    public List<TechnicalWorkflowModuleAdaptor> getAllWebApplicationConnectors() {
        List<TechnicalWorkflowModuleAdaptor> webAppConnectors = new LinkedList<>();
        for (NodeAdaptor node : getNodes()) {
            if (node.isTechnicalWorkflowModule()) {
                if (((TechnicalWorkflowModuleAdaptor)node).isWebApplicationConnector()) {
                    webAppConnectors.add((TechnicalWorkflowModuleAdaptor)node);
                }
            }
        }
        return webAppConnectors;
    }

    /**
     * Walks up the parent chain, skipping grouped elements that canAdapt rejects, until it reaches
     * a compound shape or runs out of parents; a node at top level gets null.
     */
    public CompoundDrawElementAdaptor getNodeContaining(NodeAdaptor node) {
        GroupedDrawElement rawParent = adaptee.getParentDrawElement(node.getAdaptee());
        while (rawParent != null && !CompoundDrawElementAdaptor.canAdapt(rawParent)) {
            rawParent = adaptee.getParentDrawElement(rawParent);
        }

        if (rawParent == null) {
            return null;
        }
        return (CompoundDrawElementAdaptor)NodeAdaptor.adapt(rawParent, this);
    }

    /**
     * Adds the adaptee of every current node and edge to a new DefaultDrawModel and wraps it, so
     * the rewriting methods called on the result edit that new model's element list.
     */
    public ModelAdaptor copy() {
        DrawModel copy = new DefaultDrawModel();
        for (ProcessObjectAdaptor object : getObjects()) {
            copy.add(object.getAdaptee());
        }
        return new ModelAdaptor(copy);
    }

    /**
     * Sources are non-compound nodes with no incoming edges. With two or more, a new Demultiplexer
     * module gets an edge to each source, and the map sends the module to the set of all sources
     * and each new edge to its own source. For sources A, B and C that is one module, three edges
     * and four map entries. With zero or one source nothing changes and null is returned.
     */
    public NodeAdaptor combineSourceNodes(Map<ProcessObjectAdaptor, Set<ProcessObjectAdaptor>> generatedObjectsMap) {
        // Sources are gathered before the new module is added, so the module itself, which has no
        // incoming edges, is not counted among them.
        List<NodeAdaptor> sources = getAllSources();
        if (sources.size() > 1) {
            TechnicalWorkflowModuleAdaptor combiningSource = createWorkflowControl("Demultiplexer");
            generatedObjectsMap.put(combiningSource, new HashSet<>(sources));
            for (NodeAdaptor source : sources) {
                EdgeAdaptor edge = addEdge(combiningSource, source);
                generatedObjectsMap.put(edge, new HashSet<>());
                generatedObjectsMap.get(edge).add(source);
            }
            return combiningSource;
        }
        return null;
    }

    private List<NodeAdaptor> getAllSources() {
        List<NodeAdaptor> sources = new LinkedList<>();
        for (NodeAdaptor node : getNodes()) {
            if (node.getIncomingEdges().isEmpty() && !node.isCompoundNode()) {
                sources.add(node);
            }
        }
        return sources;
    }

    /**
     * Builds module data for the named plugin under the Workflow Controls category and picks an
     * unused module name. It then registers the data in LocalModules and adds to the draw model a
     * new TechnicalWorkflowModule that carries that module key.
     */
    private TechnicalWorkflowModuleAdaptor createWorkflowControl(String pluginName) {
        ModuleData moduleData =
            new ModuleData(
                ModulePropertyHandler.getInitializedModulePropertyHandler(
                        "Workflow Controls", pluginName));
        // Extend the name until the module key is not taken yet
        String moduleName = "y";
        moduleData.setModuleName(moduleName);
        // For example, when the keys for y and yy both exist, the module ends up named yyy.
        while (LocalModules.getInstance().getModuleData(moduleData.getModuleKey()) != null) {
            moduleName = moduleName + "y";
            moduleData.setModuleName(moduleName);
        }

        TechnicalWorkflowModule rawModule = new TechnicalWorkflowModule(new Point());
        TechnicalWorkflowDrawElementValue drawElementValue =
                new TechnicalWorkflowDrawElementValue(TechnicalWorkflowToDrawModelConverter.DiagramType.LocalDiagram);
        rawModule.setDrawElementValue(drawElementValue);
        // The key is read after the loop, so it belongs to the final unused name; the module data
        // is registered only after the key is stored on the shape.
        drawElementValue.setModuleKey(moduleData.getModuleKey());
        LocalModules.getInstance().addModuleData(moduleData);

        TechnicalWorkflowModuleAdaptor createdModule = new TechnicalWorkflowModuleAdaptor(rawModule, this);
        addNode(createdModule);
        return createdModule;
    }

    /**
     * Mirrors combineSourceNodes. Two or more non-compound nodes without outgoing edges are each
     * joined by an edge to a new Joiner module, and the map records the module and each edge
     * against the sinks they stand for; otherwise null is returned.
     */
    public NodeAdaptor combineSinkNodes(Map<ProcessObjectAdaptor, Set<ProcessObjectAdaptor>> generatedObjectsMap) {
        List<NodeAdaptor> sinks = getAllSinks();
        if (sinks.size() > 1) {
            TechnicalWorkflowModuleAdaptor combiningSink = createWorkflowControl("Joiner");
            generatedObjectsMap.put(combiningSink, new HashSet<>(sinks));
            for (NodeAdaptor node : sinks) {
                EdgeAdaptor addedEdge = addEdge(node, combiningSink);
                generatedObjectsMap.put(addedEdge, new HashSet<>());
                generatedObjectsMap.get(addedEdge).add(node);
            }
            return combiningSink;
        }
        return null;
    }

    private List<NodeAdaptor> getAllSinks() {
        List<NodeAdaptor> sinks = new LinkedList<>();
        for (NodeAdaptor node : getNodes()) {
            if (node.getOutgoingEdges().isEmpty() && !node.isCompoundNode()) {
                sinks.add(node);
            }
        }
        return sinks;
    }

    /**
     * Iterates over a list built before any change, so the edges added here are never visited. An
     * edge whose source has no incoming edges and whose target has no outgoing edges is replaced
     * by a path from source to an Empty module to target. The module and both new edges are each
     * mapped to the removed edge.
     */
    public void interceptDirectEdgesFromSourceToSink(Map<ProcessObjectAdaptor, Set<ProcessObjectAdaptor>> generatedObjectsMap) {
        for (EdgeAdaptor edge : getEdges()) {
            if (edge.getSource().getIncomingEdges().isEmpty() && edge.getTarget().getOutgoingEdges().isEmpty()) {
                TechnicalWorkflowModuleAdaptor interceptor = createWorkflowControl("Empty");
                EdgeAdaptor edge1 = addEdge(edge.getSource(), interceptor);
                EdgeAdaptor edge2 = addEdge(interceptor, edge.getTarget());
                // The original edge is removed only after both replacement edges are in place.
                remove(edge);
                generatedObjectsMap.put(interceptor, new HashSet<>());
                generatedObjectsMap.get(interceptor).add(edge);
                generatedObjectsMap.put(edge1, new HashSet<>());
                generatedObjectsMap.get(edge1).add(edge);
                generatedObjectsMap.put(edge2, new HashSet<>());
                generatedObjectsMap.get(edge2).add(edge);
            }
        }
    }

    private void addNode(NodeAdaptor node) {
          adaptee.add(node.getAdaptee());
    }

    /**
     * New edges are ModuleTransition shapes added straight to the draw model; the returned adaptor
     * wraps the new transition.
     */
    private EdgeAdaptor addEdge(NodeAdaptor source, NodeAdaptor target) {
        ModuleTransition edge = new ModuleTransition(source.getAdaptee(), target.getAdaptee());
        adaptee.add(edge);
        return new EdgeAdaptor(edge, this);
    }

    private void remove(ProcessObjectAdaptor object) {
        adaptee.remove(object.getAdaptee());
    }

}
