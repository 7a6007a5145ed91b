package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.NodeName;

/**
 * A trivial implementation of a {@link NodeNameProvider}
 * that just returns one static {@link NodeName}
 */
public class NodeNameProviderImpl implements NodeNameProvider {

	private final NodeName nodeName;
	
	/**
	 * The name is fixed at construction, and getNodeName returns the same instance on every call.
	 */
	public NodeNameProviderImpl(NodeName nodeName) {
		super();
		this.nodeName = nodeName;
	}

	@Override
	public NodeName getNodeName() {
		return nodeName;
	}
}
