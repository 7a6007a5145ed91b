/*
 * Declares the two read-only connection pool attributes for JMX, each labelled by a Description
 * annotation, with GROUP as a constant group name.
 */
package com.velnonex.ibis.server.jmx.databasePool;

import com.velnonex.ibis.server.jmx.annotations.Description;

import javax.management.MBeanException;

public interface DatabasePoolMBean {
	public static final String GROUP = "Database.Pool";

	@Description("Maximum Pool Size")
	public int getMaxPoolSize() throws MBeanException;

	@Description("Number of Busy Connection")
	public int getNumBusyConnections() throws MBeanException;

}
