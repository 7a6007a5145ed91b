package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.NodeName;

/**
 * Provides a name for a distributed node.
 * Used to provide the name dynamically
 * to the {@link RemoteNodeChunkOutputStream}.
 */
interface NodeNameProvider {

	/**
	 * @return the name of the target node
	 */
	NodeName getNodeName();
	
}
