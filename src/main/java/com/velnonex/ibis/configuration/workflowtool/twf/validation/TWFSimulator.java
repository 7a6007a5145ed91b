package com.velnonex.ibis.configuration.workflowtool.twf.validation;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph.AbstractSimulator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph.ProcessState;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.twf.validation.adaptors.TechnicalWorkflowModuleAdaptor;

import java.util.LinkedList;
import java.util.List;

public class TWFSimulator extends AbstractSimulator {
	
	public TWFSimulator(ModelAdaptor model, List<NodeAdaptor> cancellationNodes, NodeAdaptor outgoingNode) {
		super(model, cancellationNodes, outgoingNode);
	}
	
	@Override
	protected List<ProcessState> consumeTokens(BaseNodeAdaptor baseNode,
			ProcessState state) {
		// Objects that are not a NodeAdaptor produce no successor states.
		if(!(baseNode instanceof NodeAdaptor)) {
			return new LinkedList<ProcessState>();
		}
		NodeAdaptor node = (NodeAdaptor)baseNode;
		// A parallel join consumes tokens from all incoming edges; every other node consumes one.
		if(node.isParallelJoin()) {
			return consumeAllIncomingTokens(node, state);
		}
		return consumeOneToken(node, state);
	}

	@Override
	protected List<ProcessState> forceExecute(BaseNodeAdaptor baseNode,
			ProcessState state) {
		if(!(baseNode instanceof NodeAdaptor)) {
			return new LinkedList<ProcessState>();
		}
		NodeAdaptor node = (NodeAdaptor)baseNode;
		// Reaching an exit or throw node discards the current marking. The only successor is a new
		// ProcessState built with true.
		if(cancellationNodes.contains(node)) {
			List<ProcessState> result = new LinkedList<ProcessState>();
			result.add(new ProcessState(model, true));
			return result;
		}
		
		if(node.isParallelSplit()) {
			return forceExecuteParallelSplit(node, state);
		}
		return forceExecuteExclusiveSplit(node, state);
	}
		

	/**
	 * Enabling function for the {@link TWFSimulator}. <br/>
	 * All nodes are considered to be enabled if they have marked any incoming edge 
	 * with a token, while parallel joins expect all edges, and especially the FifoMultiplexer
	 * expects all edges that are able to get a token.
	 * @return <code>true</code> if node is enabled according to the JoinModule rules
	 */
	@Override
	protected boolean isEnabled(BaseNodeAdaptor baseNode,
			ProcessState state) {
		// Objects that are not a NodeAdaptor are never enabled.
		if(!(baseNode instanceof NodeAdaptor)) {
			return false;
		}
		NodeAdaptor node = (NodeAdaptor)baseNode;
		// This is tested before the parallel join case, so a FIFO multiplexer always uses the
		// inclusive join rule.
		if(node.isTechnicalWorkflowModule() && ((TechnicalWorkflowModuleAdaptor)node).isFIFOMultiplexer()) {			
			return isInclusiveJoinEnabled(node, state);			
		} else if(node.isParallelJoin()) {
			return areAllIncommingFlowsEnabled(node, state);
		}
		return isOneIncommingFlowEnabled(node, state);			
	}
}
