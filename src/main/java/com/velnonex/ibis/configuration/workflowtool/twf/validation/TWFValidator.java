package com.velnonex.ibis.configuration.workflowtool.twf.validation;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.I_ModelValidatorFactory;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ModelLinkValidator;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.CompoundDrawElementAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.ProcessObjectAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.TechnicalWorkflowModuleAdaptor;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TWFValidator extends AbstractModelValidator {

	public TWFValidator(DrawModel pModel, String pModelName,
			I_Workflow pWorkflow) {
		super(pModel, pModelName, pWorkflow);
	}

	/**
	 * A new validator is built for each createValidator call, so its modelAdaptor is never shared
	 * between models.
	 */
	public static I_ModelValidatorFactory getFactory(){
		return new I_ModelValidatorFactory() {
			@Override
			public AbstractModelValidator createValidator(DrawModel pModel,
					String pModelName, I_Workflow pWorkflow) {
				return new TWFValidator(pModel, pModelName, pWorkflow);
			}
		};
	}

	@Override
	protected String getMessagePropertiesIDPrefix() {
		return "TWF";
	}

	protected ModelAdaptor modelAdaptor;

	/**
	 * Here we actually do the validation steps
	 */
	@Override
	protected void doValidation() {

		// Build the adaptor first: every check below reads this field, so moving this line later
		// would leave them working on a stale or null model.
		modelAdaptor = new ModelAdaptor(getModel());

		for (NodeAdaptor node : modelAdaptor.getNodes()) {
			if (node.isTechnicalWorkflowModule()) {
				// A node can pass both checks, so these are two separate ifs rather than an
				// if/else.
				validateTechnicalWorkflowModule((TechnicalWorkflowModuleAdaptor) node);
			}
			if (node.isCompoundNode()) {
				validateCompoundNode((CompoundDrawElementAdaptor) node);
			}
		}

		validateBlockStructure();
		validateWorkflowControlReuse();
		// Link and RPST checks run after the local checks and write into the same result list, so
		// their messages come after the ones added here.
		new ModelLinkValidator(modelAdaptor.getAdaptee(), getValidationResults(), getMessageProperties(), getModelName()).doValidation();
		new RPSTBasedValidation(modelAdaptor, this).doValidation();
	}

	/**
	 * demux, exit and throw validation
	 * @param module the technical workflow module to validate
	 */
	private void validateTechnicalWorkflowModule(
			TechnicalWorkflowModuleAdaptor module) {
		if (module.isDemultiplexer()) {
			validateDemultiplexer(module);
		}
		if (module.isExit() || module.isThrow()) {
			validateExitOrThrow(module);
		}

	}

	/**
	 * Exit and throw end the flow, so any outgoing edge from them is reported.
	 */
	private void validateExitOrThrow(TechnicalWorkflowModuleAdaptor module) {
		// no outgoing edges
		if (!module.getOutgoingEdges().isEmpty()) {
			addMessage("exitOrThrowWithOutgoingEdge", module);
		}
	}

	/**
	 * If there is no default output (i.e. only if, it is okay if there is only one possible outgoing edge:
	 * if then can have the default output
	 * @param demux the demultiplexer
	 */
	private void validateDemultiplexer(TechnicalWorkflowModuleAdaptor demux) {
		// A demux that has a default output, or at most one outgoing edge, is never reported.
		if (!demux.hasProperty("DefaultOutput") && demux.getOutgoingEdges().size() > 1) {

			for (NodeAdaptor node : demux.getSucceedingNodes()) {

				// the suffix "@@@DeMuxInput" must be concatenated
				// with the decorated module name to obtain the key
				// to the value we are looking for

				String decoratedModuleName = node.getDecoratedModuleName();
				if (!demux.hasProperty(decoratedModuleName + "@@@DeMuxInput")) {
					return; // we need no default output: everything is matched by if then
				}
			}
			// if not returned at this point: several outgoing edges but if thens do not match all cases
			addMessage("demuxWithoutDefaultOutput", demux);
		}

	}

	// compound node validations
	private void validateCompoundNode(CompoundDrawElementAdaptor node) {
		if (node.isScope()) {
			validateScope(node);
		}
		if (node.isIf()) {
			validateIf(node);
		}
		validateInboundOutboundNodeUsage(node);
	}


	private void validateScope(CompoundDrawElementAdaptor scope) {
		NodeAdaptor faultHandler = scope.getFaultHandlerChild();

		// A scope without a fault handler child is not checked.
		if (faultHandler == null) {
			return;
		}

		// The fault handler must have at least one outgoing edge to count as defined.
		if (faultHandler.getOutgoingEdges().isEmpty()) {
			// even if there is no analysis, there must be at least a throw
			// we already need an edge here
			addMessage("faultHanlerNotDefined", scope);
		}
	}

	/**
	 * Every if needs an else (a default output).
	 */
	private void validateIf(CompoundDrawElementAdaptor ifNode) {
		// The else branch of an if is represented by the "DefaultOutput" property.
		if (!ifNode.hasProperty("DefaultOutput")) {
			addMessage("noElse", ifNode);
		}

	}

	private void validateInboundOutboundNodeUsage(CompoundDrawElementAdaptor node) {
		// Inbound and outbound children are checked only on block nodes.
		if (node.isBlockNode()) {
			validateInboundNodeOf(node);
			validateOutboundNodeOf(node);
		}
	}

	private void validateOutboundNodeOf(CompoundDrawElementAdaptor block) {
		NodeAdaptor outboundNode = block.getOutboundChild();

		// A block without an outbound child is accepted.
		if (outboundNode == null) {
			return;
		}

		// An outbound child with no incoming edge can never be reached from inside the block.
		if (outboundNode.getIncomingEdges().isEmpty()) {
			addMessage("outboundNodeWithoutIncomingFlow", outboundNode);
		}

	}

	private void validateInboundNodeOf(CompoundDrawElementAdaptor block) {
		NodeAdaptor inboundNode = block.getInboundChild();

		// A block without an inbound child is accepted.
		if (inboundNode == null) {
			return;
		}

		// An inbound child with no outgoing edge leads nowhere inside the block.
		if (inboundNode.getOutgoingEdges().isEmpty()) {
			addMessage("inboundNodeWithoutOutgoingFlow", inboundNode);
		}

	}

// VALIDATIONS CONCERNING EVERY NODE
	/**
	 * outgoing and incoming edges of a compound node
	 * are only allowed if the respective child is a block child
	 */
	private void validateBlockStructure() {
		for (EdgeAdaptor edge : modelAdaptor.getEdges()) {
			if (violatesBlockStructure(edge)) {
				addMessage("blockstructureViolated", edge);
			}
		}
	}

	private boolean violatesBlockStructure(EdgeAdaptor edge) {
		CompoundDrawElementAdaptor sourceBlock;
		// Outbound and handler children lead out of their parent, so the edge counts as starting
		// in the block that encloses the parent. Without this, every outbound edge would look like
		// it leaves the parent block.
		if (edge.getSource().isOutboundChild() || edge.getSource().isHandlerChild()) {
			sourceBlock = edge.getSource().getParent().getContainingBlock();
		} else {
			sourceBlock = edge.getSource().getContainingBlock();
		}

		CompoundDrawElementAdaptor targetBlock;
		// Likewise, an edge into an inbound child counts as entering from the block that encloses
		// the parent.
		if (edge.getTarget().isInboundChild()) {
			targetBlock = edge.getTarget().getParent().getContainingBlock();
		} else {
			targetBlock = edge.getTarget().getContainingBlock();
		}

		// An edge between two nodes that are outside any block is never a violation.
		if (sourceBlock == null) {
			return targetBlock != null && targetBlock.isBlockNode(); // blocks only reachable by inbound nodes
		}
		if (targetBlock == null) {
			return sourceBlock.isBlockNode(); // blocks only leaved by outbound nodes
		}

		// Edges inside one block, or touching a non-block container, are allowed; only a jump
		// between two different blocks is flagged.
		return sourceBlock.isBlockNode() && // blocks only leaved by inbound or outbound nodes
			   targetBlock.isBlockNode() && // blocks only reachable by inbound or outbound nodes
			   !sourceBlock.equals(targetBlock); // block only directly reachable by some node in a different block
	}

	/**
	 * all nodes must be reachable from a process node
	 * or be on the fault handling way of a process node
	 */
	private void validateProcessNodeUsage() {

		CompoundDrawElementAdaptor process = getProcessNode();
		if (process == null) {
			addMessage("processNodeMissing", (ProcessObjectAdaptor) null);
			return;
		}

		/*
		 *  only nodes reachable by fault handler edges or by being in the block
		 *  have no containing block
		 *
		 *  so to test whether a node is reachable from the process or not,
		 *  we can test for a property containing block == null
		 */

		Set<NodeAdaptor> faultHandlingNodes = getReachableNodesFrom(process.getFaultHandlerChild());

		List<NodeAdaptor> nodesOutOfProcess = new LinkedList<NodeAdaptor>();
		for (NodeAdaptor node : modelAdaptor.getNodes()) {
			if (!faultHandlingNodes.contains(node) && node.getContainingBlock() == null) {
				nodesOutOfProcess.add(node);
			}
		}

		if (!nodesOutOfProcess.isEmpty()) {
			addMessage("nodesOutOfProcess", nodesOutOfProcess);
		}
	}

	private CompoundDrawElementAdaptor getProcessNode() {
		for (NodeAdaptor node : modelAdaptor.getNodes()) {
			if (node.isCompoundNode() && ((CompoundDrawElementAdaptor) node).isProcess()) {
				return (CompoundDrawElementAdaptor) node;
			}
		}
		return null;
	}

	private Set<NodeAdaptor> getReachableNodesFrom(NodeAdaptor start) {
		Set<NodeAdaptor> reachableNodes = new HashSet<NodeAdaptor>();
		Set<NodeAdaptor> currentNodes = new HashSet<NodeAdaptor>();

		reachableNodes.add(start);
		currentNodes.add(start);

		while (!currentNodes.isEmpty()) {

			currentNodes = getDirectlyReachableNodes(currentNodes);
			currentNodes.removeAll(reachableNodes); // nodes we have already reached are not interesting anymore
			reachableNodes.addAll(currentNodes);
		}

		return reachableNodes;
	}

	/**
	 * method to facilitate
	 * breadth first search
	 */
	private Set<NodeAdaptor> getDirectlyReachableNodes(Set<NodeAdaptor> currentNodes) {
		Set<NodeAdaptor> nextNodes = new HashSet<NodeAdaptor>();

		for (NodeAdaptor currentNode : currentNodes) {
			if (currentNode.isAnchoredChild()) {
				NodeAdaptor parent = currentNode.getParent();
				nextNodes.add(parent);
				nextNodes.addAll(((CompoundDrawElementAdaptor) parent).getHandlerChildren());
			}
			nextNodes.addAll(currentNode.getSucceedingNodes());
		}


		return nextNodes;
	}

	/**
	 * if several workflow controls have the same module data
	 * the validator should warn about this since it is probably not needed
	 * (provided that the graphical model should be a good representation of the runtime model)
	 */
	private void validateWorkflowControlReuse() {
		List<Set<TechnicalWorkflowModuleAdaptor>> equivalenceClasses = determineWorkflowControlEquivalenceClasses();
		// only add messages to equivalence classes of size > 1
		for (Set<TechnicalWorkflowModuleAdaptor> equivalenceClass : equivalenceClasses) {
			if (!allHaveSameModuleData(equivalenceClass)) {
				addMessage("workflowControlReuse", equivalenceClass);
			}
		}
	}

	private List<Set<TechnicalWorkflowModuleAdaptor>> determineWorkflowControlEquivalenceClasses() {
		List<Set<TechnicalWorkflowModuleAdaptor>> equivalenceClasses = new LinkedList<Set<TechnicalWorkflowModuleAdaptor>>();
		for (NodeAdaptor node : modelAdaptor.getNodes()) {
			if (node.isTechnicalWorkflowModule()) {
				TechnicalWorkflowModuleAdaptor module = (TechnicalWorkflowModuleAdaptor) node;
				// Workflow starters are left out, so they never join a class and are never
				// reported for reuse.
				if (module.isWorkflowControl() && !module.isWorkflowStarter()) {
					addWorkflowModuleToEquivalenceClass(module, equivalenceClasses);
				}
			}
		}
		return equivalenceClasses;
	}

	/**
	 * The module joins the first class whose representative matches, otherwise it starts a new
	 * class of its own. The result depends on areEqualWorkflowControls being transitive.
	 */
	private void addWorkflowModuleToEquivalenceClass(TechnicalWorkflowModuleAdaptor module,
			List<Set<TechnicalWorkflowModuleAdaptor>> equivalenceClasses) {
		for (Set<TechnicalWorkflowModuleAdaptor> equivalenceClass : equivalenceClasses) {
			// Never empty: every class is created below with one member, so next() always has an
			// element.
			TechnicalWorkflowModuleAdaptor anyInClass = equivalenceClass.iterator().next();
			if (areEqualWorkflowControls(module, anyInClass)) {	// remember that equivalence must be transitive
				equivalenceClass.add(module);
				return;
			}
		}

		Set<TechnicalWorkflowModuleAdaptor> newClass = new HashSet<TechnicalWorkflowModuleAdaptor>();
		newClass.add(module);
		equivalenceClasses.add(newClass);
	}

	/**
	 * Two null ModuleData values count as equal; a null against a non-null value counts as
	 * different.
	 */
	private boolean areEqualWorkflowControls(TechnicalWorkflowModuleAdaptor module1, TechnicalWorkflowModuleAdaptor module2) {
		ModuleData data1 = module1.getModuleData();
		ModuleData data2 = module2.getModuleData();
		if (data1 == null) {
			return data2 == null;
		}
		if (data2 == null) {
			return false;
		}
		return equal(data1.getPluginName(), data2.getPluginName()) &&
			   equal(data1.getPluginGroup(), data2.getPluginGroup()) &&
			   equal(data1.getInputMessageType(), data2.getInputMessageType()) &&
			   equal(data1.getOutputMessageType(), data2.getOutputMessageType()) &&
			   data1.isSchemaCheckOfInputMessage() == data2.isSchemaCheckOfInputMessage() &&
			   data1.isSchemaCheckOfOutputMessage() == data2.isSchemaCheckOfOutputMessage() &&
			   equal(data1.getSchemaForInputMessageCheck(), data2.getSchemaForInputMessageCheck()) &&
			   equal(data1.getSchemaForOutputMessageCheck(), data2.getSchemaForOutputMessageCheck()) &&
			   equal(data1.getComment(), data2.getComment()) &&
			   data1.isErrorSuppression() == data2.isErrorSuppression() &&
			   (!module1.isWorkflowConnector() || areEqualWorkflowConnectors(module1, module2));
	}

	// null and "" are treated as equal
	private boolean equal(String s1, String s2) {
		// Example: equal(null, "") and equal("", null) are true, equal(null, "a") is false, and
		// equal("a", "a") is true.
		return (s1 == null) ? (s2 == null ? true : s2.equals("")) : (s2 == null ? s1.equals("") : s1.equals(s2));
	}

	/**
	 * Compares the connector properties WorkflowName, ModuleNameAndId, SynchronousMode,
	 * CreateNewProcessId, ErrorHandling and IgnoreWaitingAndError.
	 */
	private boolean areEqualWorkflowConnectors(
			TechnicalWorkflowModuleAdaptor module1,
			TechnicalWorkflowModuleAdaptor module2) {
		// If either module is not a connector, this returns false, so a connector never matches a
		// plain control.
		if (!(module1.isWorkflowConnector() && module2.isWorkflowConnector())) {
			return false;
		}
		ModulePropertyHandler handler1 = module1.getDrawElementValue().getModulePropertyHandler();
		ModulePropertyHandler handler2 = module2.getDrawElementValue().getModulePropertyHandler();

		// A missing property handler on either side makes the connectors unequal.
		if (handler1 == null || handler2 == null) {
			return false;
		}

		return equal(handler1.getProperty("WorkflowName"), handler2.getProperty("WorkflowName")) &&
		   equal(handler1.getProperty("ModuleNameAndId"), handler2.getProperty("ModuleNameAndId")) &&
		   equal(handler1.getProperty("SynchronousMode"), handler2.getProperty("SynchronousMode")) &&
		   equal(handler1.getProperty("CreateNewProcessId"), handler2.getProperty("CreateNewProcessId")) &&
		   equal(handler1.getProperty("ErrorHandling"), handler2.getProperty("ErrorHandling")) &&
		   equal(handler1.getProperty("IgnoreWaitingAndError"), handler2.getProperty("IgnoreWaitingAndError"));
	}

	private boolean allHaveSameModuleData(Set<TechnicalWorkflowModuleAdaptor> modules) {
		if (modules.isEmpty()) {
			return true;
		}

		ModuleData comparatorData = modules.iterator().next().getModuleData();
		for (TechnicalWorkflowModuleAdaptor module : modules) {
			// This compares references, not field values. A class is reported when its members
			// hold distinct ModuleData objects, even if those objects are field-equal. A class
			// with one member never gets a message.
			if (module.getModuleData() != comparatorData) {
				return false;
			}
		}
		return true;
	}

// MESSAGE ADDING
	/**
	 * this is a convenience method to add a message
	 * which is related only to the given object.
	 * This object is not added to the message if it is <code>null</code>
	 */
	public void addMessage(String id, ProcessObjectAdaptor object) {
		// With a null object, the message is still recorded, but with an empty related list.
		List<ProcessObjectAdaptor> objects = new LinkedList<ProcessObjectAdaptor>();
		if (object != null) {
			objects.add(object);
		}
		addMessage(id, objects);
	}

	/**
	 * Adaptors are unwrapped to their DrawElements before the result is stored, so results never
	 * refer to adaptor objects.
	 */
	public void addMessage(String id, Collection<? extends ProcessObjectAdaptor> relatedObjects) {
		List<DrawElement> related = new LinkedList<DrawElement>();
		for (ProcessObjectAdaptor object : relatedObjects) {
			related.add(object.getAdaptee());
		}
		addResult(id, related);
	}
}
