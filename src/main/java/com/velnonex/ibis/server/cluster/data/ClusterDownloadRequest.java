/*
 * Asks a cluster node for a file by name, carrying fileName as a required attribute and the target
 * as a NodeName element. It declares the same NodeName field as AbstractNodeRequest itself rather
 * than extending that class, so changes to the base class do not reach it.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.server.cache.NodeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ClusterDownload")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClusterDownloadRequest {

	@XmlAttribute(name = "fileName", required = true)
	private String fileName;
	@XmlElement(name = "NodeName")
	private NodeName nodeName;
	
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	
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
