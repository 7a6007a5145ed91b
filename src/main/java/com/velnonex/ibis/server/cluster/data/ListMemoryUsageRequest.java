/*
 * Requests memory usage for named caches. It carries a doRemoteLookup attribute and lists the
 * names as cacheName elements inside a cacheNames wrapper.
 */
package com.velnonex.ibis.server.cluster.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListMemoryUsage")
@XmlAccessorType(XmlAccessType.FIELD)
public class ListMemoryUsageRequest {

	@XmlAttribute(name = "doRemoteLookup")
	boolean isDoRemoteLookup;

	public boolean isDoRemoteLookup() {
		return isDoRemoteLookup;
	}

	public void setDoRemoteLookup(boolean doRemoteLookup) {
		isDoRemoteLookup = doRemoteLookup;
	}

	@XmlElementWrapper(name = "cacheNames")
	@XmlElement(name = "cacheName")
	List<String> cacheNames = new ArrayList<>();
	public List<String> getCacheNames() {
		return cacheNames;
	}
	/**
	 * Appends the set's names to the existing list instead of replacing it, so repeated calls
	 * accumulate. Order follows the set's iteration, and a null set throws.
	 */
	public void setCacheNames(final Set<String> cacheNames) {
		this.cacheNames.addAll(cacheNames);
	}
}
