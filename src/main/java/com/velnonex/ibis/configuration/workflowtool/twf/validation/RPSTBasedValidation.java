/*
 * Checks a technical workflow model for structural errors and reports each finding to a
 * TWFValidator as a message id plus related objects. It works on its own copy of the model.
 * Preprocessing merges sources and sinks into artificial nodes and intercepts direct
 * source-to-sink edges, recording generated-to-original objects in generatedObjectsMap. The model
 * is then mapped to an RPST, which is walked top-down: bonds are judged by their direction and end
 * nodes, and triconnected parts by a reachability graph built by TWFSimulator over a reduced
 * model. Sound sub-parts of that reduced model are collapsed into single edges. Before any message
 * is passed on, generated objects are translated back to the original ones.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.validation;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph.ReachabilityGraph;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph.ReachabilityGraphEdge;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph.ReachabilityGraphNode;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph.StateSpaceException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.Direction;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.IllegalComponentException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SinkNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.exceptions.SourceNodeException;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping.MappedRPST;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping.MappedTriconnectedComponent;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.tree.ComponentType;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.ProcessObjectAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.TechnicalWorkflowModuleAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.rpst.TWFMapping;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class implements the validation based on the RPST. <br/>
 * All messages / inconsistencies found by this class shall be transfered to the messages of the @{link TWFValidator}. <br/>
 * Therefore the generation of those messages is assigned to this class.
 *
 */
public class RPSTBasedValidation {	
	
	/**
	 * Errors and debug output go through the tracer registered for the WorkflowPanel class, not
	 * this class.
	 */
	private final static IBISTracer Tracer = IBISTracer.getTracer(WorkflowPanel.class);
			
	/**
	 * The model to be validated by this validation
	 */
	private ModelAdaptor model;
	
	/**
	 * Receives every message; most arrive through addMessage, but validateWebApplicationWorkflow
	 * calls it directly.
	 */
	private TWFValidator validator;
		
	/**
	 * A list of edges which contain a {@link WebApplicationForm}-TWF-Module in them.
	 */
	private List<EdgeAdaptor> edgesContainingWebApplicationForm;

	/**
	 * A map to restore the original association of the nodes and edges of the original model<br/>
	 * The key of this map is the object which was generated, while the values are the objects originally in the model.
	 */
	private Map<ProcessObjectAdaptor, Set<ProcessObjectAdaptor>> generatedObjectsMap;

	/**
	 * The artificial source of the model, that is put in before the RPST is generated
	 */
	private NodeAdaptor artificialSource;
	
	/**
	 * The artificial sink of the model, that is put in before the RPST is generated
	 */
	private NodeAdaptor artificialSink;
	
	public RPSTBasedValidation(ModelAdaptor model, TWFValidator validator) {
		// Preprocessing mutates the model held here, so it works on what copy() returns instead of
		// on the argument itself.
		this.model = model.copy();
		this.validator = validator;
		this.edgesContainingWebApplicationForm = new LinkedList<EdgeAdaptor>();
		this.generatedObjectsMap = new HashMap<ProcessObjectAdaptor, Set<ProcessObjectAdaptor>>();
	}
	
	/**
	 * Perform the validation. <br/>
	 * The results are added as messages to the {@link TWFValidator}. <br/>
	 */
	public void doValidation() {
		// Must run before TWFMapping is built, because the mapping reads the model with its
		// artificial source and sink already in place.
		doModelPreprocessing();
		
		MappedRPST<NodeAdaptor, EdgeAdaptor> rpst = null;
		try {
			TWFMapping mapping = new TWFMapping(model);
			// Even after sources are combined, more than one source remains possible; the message
			// cites the generated objects, which addMessage expands back to the originals.
			if(mapping.getGraph().getSources().size() > 1) {
				addMessage("mappedGraphMultipleNodes", generatedObjectsMap.keySet());
				return;
			}
			if(mapping.getGraph().getSources().size() == 0) {
				addMessage("mappedGraphNoStartNodeDefined", generatedObjectsMap.keySet());
				return;
			}
			// If this throws SinkNodeException, the error is only logged and rpst stays null, so
			// the component checks and the web application check are skipped but cleanup still
			// runs.
			rpst = new MappedRPST<NodeAdaptor, EdgeAdaptor>(mapping);
		} catch (SinkNodeException e) {
			Tracer.error(e);
		} catch (SourceNodeException e){
			addMessage("mappedGraphMultipleNodes", generatedObjectsMap.keySet());
			return;
		}
		
		try {
			if(null != rpst) {
				validate(rpst.getRoot());
			}
			// Only a connector with no incoming edges, or with exactly one incoming edge from
			// artificialSource, triggers the check. A connector with two incoming edges is
			// skipped, and every connector is skipped when rpst is null.
			for(TechnicalWorkflowModuleAdaptor connector: model.getAllWebApplicationConnectors()) {
				if(null == rpst || !connector.getIncomingEdges().isEmpty() && 
					(connector.getIncomingEdges().size() != 1 ||
						!connector.getIncomingEdges().get(0).getSource().equals(artificialSource))) {
					continue;
				}
				validateWebApplicationWorkflow(rpst);
				// The whole-workflow check covers the entire RPST, so it runs at most once however
				// many connectors qualify.
				break;
			}
		} catch(IllegalComponentException ex) {
			// An illegal component stops the rest of the traversal, but doCleanup below still
			// runs.
			Tracer.error("There was an illegal RPST-component due to an error in the model or an internal error.", ex);
		}
		doCleanup();
	}

	private void doModelPreprocessing() {
		// Cleared so that the translation of messages only sees objects generated by this run.
		generatedObjectsMap.clear();
		// The returned node is kept so later checks can exempt blocks that start at the artificial
		// source; the map records which original sources it replaces.
		artificialSource = model.combineSourceNodes(generatedObjectsMap);
		artificialSink = model.combineSinkNodes(generatedObjectsMap);
		// Runs after both artificial nodes exist, since it acts on edges between the source and
		// sink sides.
		model.interceptDirectEdgesFromSourceToSink(generatedObjectsMap);
	}
	
	private void doCleanup() {
		// Only generated nodes that are technical workflow modules have module data, and it is
		// removed from the LocalModules registry so they don't outlive the validation.
		for(ProcessObjectAdaptor object: generatedObjectsMap.keySet()) {
			if(object.isNode() && ((NodeAdaptor) object).isTechnicalWorkflowModule()) {
				TechnicalWorkflowModuleAdaptor module = (TechnicalWorkflowModuleAdaptor) object;
				LocalModules.getInstance().removeModuleData(module.getModuleData());
			}
		}
	}
	
	/**
	 * Pre-order walk: a component is checked before its children. Only BOND and TRICONNECTED
	 * components are checked themselves; every other type is just descended into.
	 */
	private void validate(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {	
		if(component.getType().equals(ComponentType.BOND)) {
			validateBond(component);
		} else if(component.getType().equals(ComponentType.TRICONNECTED)) {
			validateTriconnected(component);
		}
		for(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> child: component.getChildren()) {
			validate(child);
		}
	}

	private void validateBond(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {		
		// A null result means the children and edges are not consistently oriented, which is
		// treated as a loop.
		Direction<NodeAdaptor> direction = component.getConsistentDirectionOfChildrenAndEdges();
		if(direction == null) {
			validateLoopBond(component);
		} else {
			validateUnidirectionalBond(direction);
		}
	}
	
	/**
	 * This method validates bonds whose children and edges have no consistent {@linkplain Direction}
	 * and, thus, represent a loop. A multiplexer at the start of the loop and a loop from a joiner
	 * to a splitter are reported.
	 */
	private void validateLoopBond(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> bond) throws IllegalComponentException {
		// Nothing is reported unless both ends of the loop are technical workflow modules.
		Direction<NodeAdaptor> direction = bond.getDirection();
		if(direction.getSource().isTechnicalWorkflowModule() && direction.getTarget().isTechnicalWorkflowModule()) {
			TechnicalWorkflowModuleAdaptor source = (TechnicalWorkflowModuleAdaptor) direction.getSource();
			TechnicalWorkflowModuleAdaptor target = (TechnicalWorkflowModuleAdaptor) direction.getTarget();
		
			if(source.isMultiplexer()) {
				addMessage("muxAtStartOfLoop", source);
			} else if(source.isJoiner() && target.isSplitter() && !target.equals(artificialSink) && !containsWebApplicationForm(bond)) {
				addMessage("loopFromJoinerToSplitter", direction.asList());
			}
		}
	}
	
	/**
	 *  In this method unidirectional bonds, that is bonds with a defined source and target direction,
	 *  will be validated. If both sides are {@link TechnicalWorkflowModuleAdaptor}s, the block between
	 *  them is checked for matching split and join modules. Otherwise inbound and outbound nodes
	 *  must be used in pairs.
	 */
	private void validateUnidirectionalBond(Direction<NodeAdaptor> direction) {
		if(direction.getSource().isTechnicalWorkflowModule() && direction.getTarget().isTechnicalWorkflowModule()) {
			validateUnidirectionalBondBetweenTWFModules(
					(TechnicalWorkflowModuleAdaptor) direction.getSource(),
					(TechnicalWorkflowModuleAdaptor) direction.getTarget());
		} else {
			validateUnidirectionalBondBetweenOtherNodesThanTWFModules(direction);
		}
	}
	
	private void validateUnidirectionalBondBetweenTWFModules(TechnicalWorkflowModuleAdaptor source, TechnicalWorkflowModuleAdaptor target) {
		if(source.isDemultiplexer()) {
			// Demultiplexer to multiplexer is reported unless the block starts at the artificial
			// source and ends in a FIFO multiplexer. For example, artificialSource to a FIFO
			// multiplexer passes, while artificialSource to a plain multiplexer is reported.
			if(target.isMultiplexer() &&
					(!source.equals(artificialSource) || !target.isFIFOMultiplexer())) {
				addMessage("blockFromDemuxToMux", listOf(source, target));
			}
		} else if(source.isSplitter()) {
			// The FIFO multiplexer test comes first, so a splitter followed by a FIFO multiplexer
			// only yields fifoMuxAfterSplit. A joiner target is exempt only when it is the
			// artificial sink.
			if(target.isFIFOMultiplexer()) {
				addMessage("fifoMuxAfterSplit", target);
			} else if(target.isJoiner() && !target.equals(artificialSink)) {
				addMessage("blockFromSplitterToJoiner", listOf(source, target));
			}
		}
	}
	
	/**
	 * Keeps source before target, matching the order in which the messages name the two modules.
	 */
	private List<NodeAdaptor> listOf(NodeAdaptor node1, NodeAdaptor node2) {
		List<NodeAdaptor> list = new LinkedList<NodeAdaptor>();
		list.add(node1);
		list.add(node2);
		return list;
	}
	
	private void validateUnidirectionalBondBetweenOtherNodesThanTWFModules(Direction<NodeAdaptor> direction) {
		// A parent is only looked up for inbound/outbound nodes, so a null parent means that end
		// is not such a node.
		NodeAdaptor sourceParent = null, targetParent = null;
		
		if(direction.getSource().isInOutBoundNode()) {
			sourceParent = direction.getSource().getParent();
		}
		if(direction.getTarget().isInOutBoundNode()) {
			targetParent = direction.getTarget().getParent();
		}
		
		// Neither end is an inbound/outbound node, so there is no pairing to check.
		if(sourceParent == null && targetParent == null) {
			return;
		}
		
		// Both-null was excluded above, so a null targetParent means only the source is
		// inbound/outbound; this is not reported when the target is the artificial sink. If both
		// parents are set, no message is produced and the parents are not compared.
		if(targetParent == null && !direction.getTarget().equals(artificialSink)) {
			addMessage("sourceIsInboundNodeButTargetNotOutbound", direction.asList());
		} else if(sourceParent == null) {
			addMessage("targetIsOutboundNodeButSourceNotInbound", direction.asList());
		}
	}
	
	private void validateTriconnected(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {
		ReachabilityGraph g = null;
		try {
			// When the state space grows too large, the component is skipped silently at debug
			// level and no message is produced.
			g = createReachabilityGraphForComponent(component);
		}catch(StateSpaceException ex) {
			Tracer.debug("Too many states have been generated", ex);
			return;
		}
		
		if(g.hasDeadlock()) {
			List<NodeAdaptor> nodes = new LinkedList<NodeAdaptor>();
			// Only NodeAdaptor instances can be named in the message; other BaseNodeAdaptor kinds
			// are dropped from it.
			for(BaseNodeAdaptor b: g.getDeadlockCausingNodes()) {
				if(b instanceof NodeAdaptor) {
					nodes.add((NodeAdaptor)b);
				}
			}
			addMessage("triconnectedDeadlock", nodes);
		}
		
		// The lifelock and completion checks are skipped whenever a web application form sits
		// anywhere inside the component. Improper completion is also ignored when the component
		// ends at the artificial sink.
		if(!containsWebApplicationForm(component) && g.hasLifelock()) {
			addMessage("triconnectedLifelock", component.getNodesRecursively());
		}
		
		if(!containsWebApplicationForm(component) && !g.hasProperCompletion() &&
				!component.getDirection().getTarget().equals(artificialSink)) {
			addMessage("triconnectedImproperCompletion", component.getNodesRecursively());
		}
	}
	
	private void validateWebApplicationWorkflow(MappedRPST<NodeAdaptor, EdgeAdaptor> rpst) throws IllegalComponentException {
		// Reset before step 1, because building the graph through modelFromComponent refills this
		// list with the collapsed edges that hide a web application form.
		edgesContainingWebApplicationForm = new LinkedList<EdgeAdaptor>();		
		
		//1. Calculate Graph
		ReachabilityGraph g = null;
		try {
			// Built over the root, so the reduced model spans the whole workflow with sound
			// sub-parts collapsed.
			g = createReachabilityGraphForComponent(rpst.getRoot());
		}catch(StateSpaceException ex) {
			Tracer.debug("Too many states have been generated", ex);
			return;
		}
		

		//2. For every node -> check if path with WebForm reachable
		Set<ReachabilityGraphNode> nodesReachingWAForm = new HashSet<ReachabilityGraphNode>();
		// Every reachable state must lead to an edge carrying a web form; the first state that
		// doesn't causes a single message and ends the check. The shared set caches states already
		// proven good.
		for(ReachabilityGraphNode rgNode: g.getNodes()) {
			if(!isWAFormReachableFrom(rgNode, nodesReachingWAForm)) {
				// Sent straight to the validator with no related shape, bypassing translation; the
				// cast selects the single-object overload.
				validator.addMessage("webApplicationProcessEndsWithoutForm", (NodeAdaptor)null);
				return;
			}
		}

		//3. If all nodes checked and WAForm always reachable: WF is OK
	}
	
	// == HELPING METHODS ==
	
	private ReachabilityGraph createReachabilityGraphForComponent(
			MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws StateSpaceException, IllegalComponentException {
				// Nodes are re-adapted against the reduced model so the simulator's start and end
				// belong to it. Exit and throw nodes are still gathered from the whole copied
				// model and act as cancellation nodes.
				ModelAdaptor reducedModel = modelFromComponent(component);
				Direction<NodeAdaptor> direction = component.getDirection();
				NodeAdaptor initialNode = NodeAdaptor.adapt(direction.getSource().getAdaptee(), reducedModel);
				NodeAdaptor finalNode = NodeAdaptor.adapt(direction.getTarget().getAdaptee(), reducedModel);
				return new ReachabilityGraph(initialNode, finalNode, new TWFSimulator(reducedModel, getExitAndThrowNodes(), finalNode));
	}

	private boolean isWAFormReachableFrom(ReachabilityGraphNode s, Set<ReachabilityGraphNode> nodesReachingWAForm) {
		// Cache hit from an earlier search.
		if(nodesReachingWAForm.contains(s)){
			//already known to reach a form
			return true;
		}
		Set<ReachabilityGraphNode> reachedNodes = new HashSet<ReachabilityGraphNode>();
		Set<ReachabilityGraphNode> currentNodes = new HashSet<ReachabilityGraphNode>();
		currentNodes.add(s);
		
		// Breadth-first search, one layer per loop pass. For example, with s to a to b where the
		// edge a to b executes a collapsed form edge, the first pass queues a, and the second
		// finds the form and caches both a and s. States in between are not cached.
		while(!currentNodes.isEmpty()) {
			Set<ReachabilityGraphNode> currentCopy = new HashSet<ReachabilityGraphNode>(currentNodes);
			currentNodes.clear();
			for(ReachabilityGraphNode rgNode: currentCopy) {
				for(ReachabilityGraphEdge edge: rgNode.getOutgoingEdges()) {
					if(haveCommonElement(edge.getExecutedProcessObjects(), edgesContainingWebApplicationForm)) {
						nodesReachingWAForm.add(rgNode);
						nodesReachingWAForm.add(s);
						return true;
					}
					// reachedNodes keeps each target from being queued twice, which makes the
					// search end on cyclic graphs.
					if(!reachedNodes.contains(edge.getTarget())) {
						reachedNodes.add(edge.getTarget());
						currentNodes.add(edge.getTarget());
					}
				}
			}
		}
		// The frontier ran dry without meeting any edge that executes a form-carrying edge.
		return false;
	}
	
	/**
	 * Compares by contains on the second collection, so the result relies on the element types'
	 * equals.
	 */
	private boolean haveCommonElement(Collection elements, Collection others) {
		for(Object object: elements) {
			if(others.contains(object)) {
				return true;
			}
		}		
		return false;
	}

	private ModelAdaptor modelFromComponent(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {
		// Edges of the component plus either collapsed or inlined edges of its children; the node
		// set makes sure each node's shape is added to the new draw model only once.
		List<EdgeAdaptor> edges = virtualAndRealEdges(component);
		Set<NodeAdaptor> nodes = new HashSet<NodeAdaptor>();
		DrawModel newModel = new DefaultDrawModel();
		for(EdgeAdaptor edge: edges) {
			if(!nodes.contains(edge.getSource())) {
				nodes.add(edge.getSource());
				// The underlying shapes go into a fresh DefaultDrawModel, which is then wrapped as
				// a separate ModelAdaptor.
				newModel.add(edge.getSource().getAdaptee());
			}
		
			if(!nodes.contains(edge.getTarget())) {
				nodes.add(edge.getTarget());
				newModel.add(edge.getTarget().getAdaptee());
			}
			newModel.add(edge.getAdaptee());
		}
		
		return new ModelAdaptor(newModel);
	}
	
	private List<EdgeAdaptor> virtualAndRealEdges(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {
		List<EdgeAdaptor> edges = component.getEdges();		
		for(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> subComponent: component.getChildren()) {
			// A child that contains an exit or throw node, or that is not sound, is inlined edge
			// by edge. Any other child is replaced by one ModuleTransition from its entry to its
			// exit, so the simulator passes it in a single step.
			if(containsExitOrThrow(subComponent)|| !isSound(subComponent) ) {
				edges.addAll(virtualAndRealEdges(subComponent));
			} else {
				Direction<NodeAdaptor> direction = subComponent.getDirection();
				ModuleTransition rawEdge = new ModuleTransition(direction.getSource().getAdaptee(), direction.getTarget().getAdaptee());				
				// The new edge is adapted against the full copied model, not the reduced one being
				// built.
				EdgeAdaptor newEdge = new EdgeAdaptor(rawEdge, model);
				edges.add(newEdge);
				
				if(containsWebApplicationForm(subComponent)) {
					// Recorded so that isWAFormReachableFrom can see that executing this edge
					// passes through a form. isRigidSound also reaches this step, so the soundness
					// checks can add entries too.
					edgesContainingWebApplicationForm.add(newEdge);
				}
			}
		}
		return edges;
	}
	
	private boolean containsWebApplicationForm(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) {
		// Searches all nested children, not only this component's own nodes.
		for(NodeAdaptor node: component.getNodesRecursively()) {
			if(node.isTechnicalWorkflowModule() && 
					((TechnicalWorkflowModuleAdaptor)node).isWebApplicationForm()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean containsExitOrThrow(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) {
		for(NodeAdaptor node: component.getNodesRecursively()) {
			if(node.isTechnicalWorkflowModule() && (
					(((TechnicalWorkflowModuleAdaptor)node).isExit() ||
					((TechnicalWorkflowModuleAdaptor)node).isThrow()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * TRIVIAL is sound, and TRICONNECTED is decided by its reachability graph. Other types need
	 * every child to be sound; bonds then also need isBondSound, and any remaining type is sound
	 * once its children are.
	 */
	private boolean isSound(
			MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {
		if(component.getType().equals(ComponentType.TRIVIAL)) {
			return true;
		}
		
		if(component.getType().equals(ComponentType.TRICONNECTED)) {
			return isRigidSound(component);
		}
		
		for(MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> child: component.getChildren()) {
			if(!isSound(child)) {
				return false;
			}
		}
		
		if(component.getType().equals(ComponentType.BOND)) {
			return isBondSound(component);
		}
		return true;
	}

	/**
	 * Sound only without deadlock and lifelock and with proper completion; hitting the state limit
	 * counts as unsound.
	 */
	public boolean isRigidSound(
			MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {
		ModelAdaptor componentModel = modelFromComponent(component);
		Direction<NodeAdaptor> direction = component.getDirection();
		NodeAdaptor initialNode = NodeAdaptor.adapt(direction.getSource().getAdaptee(), componentModel);
		NodeAdaptor finalNode = NodeAdaptor.adapt(direction.getTarget().getAdaptee(), componentModel);
		ReachabilityGraph g = null;
		try {	
			g = new ReachabilityGraph(initialNode, finalNode,
					new TWFSimulator(componentModel, getExitAndThrowNodes(), finalNode));
		} catch (StateSpaceException ex) {
			return false;
		}
		
		return	!g.hasDeadlock() &&
				!g.hasLifelock() &&
				g.hasProperCompletion();
	}
	
	/**
	 * Taken from the whole copied model, including nodes outside the component being simulated.
	 */
	private List<NodeAdaptor> getExitAndThrowNodes() {
		List<NodeAdaptor> nodes = new LinkedList<NodeAdaptor>();
		for(NodeAdaptor node: model.getNodes()) {
			if(node.isTechnicalWorkflowModule() && (
					(((TechnicalWorkflowModuleAdaptor)node).isExit() ||
					((TechnicalWorkflowModuleAdaptor)node).isThrow()))) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	public boolean isBondSound(
			MappedTriconnectedComponent<NodeAdaptor, EdgeAdaptor> component) throws IllegalComponentException {
		// A loop bond is sound unless it starts at a parallel join or ends at a parallel split. A
		// directed bond needs a parallel split at its source exactly when there is a parallel join
		// at its target: a split followed by a non-join gives true == false, so it is unsound.
		Direction<NodeAdaptor> direction = component.getConsistentDirectionOfChildrenAndEdges();
		if(direction == null) {
			direction = component.getDirection();
			return !direction.getSource().isParallelJoin() && !direction.getTarget().isParallelSplit();
		} else {
			return direction.getSource().isParallelSplit() == direction.getTarget().isParallelJoin();
		}
	}
	
	private void addMessage(String id, ProcessObjectAdaptor relatedObject) {
		// Every message passes through translation, so generated objects are never reported as
		// such.
		validator.addMessage(id, translateGeneratedObject(relatedObject));
	}
	
	private void addMessage(String id, Collection<? extends ProcessObjectAdaptor> relatedObjects) {
		validator.addMessage(id, translateGeneratedObjects(relatedObjects));
	}
	
	/**
	 * Translate an object that was originally part of the model, but changed there as soon as
	 * {@link RPSTBasedValidation#doModelPreprocessing()} was called, to a set of corresponding shapes. <br/>
	 * That is, this method will restore the original state of this model and return all objects belonging to 
	 * the original state of the 'virtual' object. For instance: the artificial source could break down to
	 * multiple sources if the original model had several sources. Thus, the provided list will contain all the 
	 * sources again. <br/>
	 * 
	 * If the provided object was not modified, the list will just contain the provided object as a single entry.
	 */
	private List<ProcessObjectAdaptor> translateGeneratedObject(ProcessObjectAdaptor object) {
		// Mapped objects are translated again, so a generated object that maps to other generated
		// objects resolves down to originals. For example, an artificial source that replaced s1
		// and s2 yields a list of s1 and s2.
		if(generatedObjectsMap.containsKey(object)) {
			return translateGeneratedObjects(generatedObjectsMap.get(object));
		}
		List<ProcessObjectAdaptor> list = new LinkedList<ProcessObjectAdaptor>();
		list.add(object);
		return list;
	}
	
	private List<ProcessObjectAdaptor> translateGeneratedObjects(Collection<? extends ProcessObjectAdaptor> objects) {
		// The result follows the iteration order of the given collection, and an object listed
		// twice appears twice.
		List<ProcessObjectAdaptor> translated = new LinkedList<ProcessObjectAdaptor>();
		for(ProcessObjectAdaptor object: objects) {
			translated.addAll(translateGeneratedObject(object));
		}
		return translated;
	}
}
