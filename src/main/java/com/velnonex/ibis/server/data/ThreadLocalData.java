/*
 * Mutable holder of per-thread request values. The constructors cover the user-only and the
 * user-with-tag cases, and all fields start null.
 */
package com.velnonex.ibis.server.data;

/**
 * The data that IBISController keeps per thread: the user the thread works for, the repository tag
 * it reads ("head" or none for the newest) and the address a load balancer forwarded the request for.
 */
public class ThreadLocalData {

	private String user;

	private String tag;

	private String loadBalancerAddress;

	/**
	 * Used where the fields are filled in later through the setters.
	 */
	public ThreadLocalData() {
	}

	/**
	 * Leaves the tag null.
	 */
	public ThreadLocalData(String user) {
		this.user = user;
	}

	public ThreadLocalData(String user, String tag) {
		this.user = user;
		this.tag = tag;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setLoadBalancerAddress(String loadBalancerAddress) {
		this.loadBalancerAddress = loadBalancerAddress;
	}
}
