/*
 * Base for requests aimed at a single cluster node. It holds the NodeName that JAXB maps, through
 * field access, to a NodeName child element, and subclasses inherit it.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.server.cache.NodeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractNodeRequest {
	
	@XmlElement(name = "NodeName")
	private NodeName nodeName;

	/**
	 * @return the nodeName
	 */
	public NodeName getNodeName() {
		return nodeName;
	}

	/**
	 * @param nodeName the nodeName to set
	 */
	public void setNodeName(NodeName nodeName) {
		this.nodeName = nodeName;
	}
	
}
