package com.velnonex.ibis.server.jmx.workflows;

import com.velnonex.ibis.server.IBISLogging;

import javax.management.MBeanException;

public abstract class AbstractStatistics {

	/**
	 * Returned by process for any filter a subclass does not handle.
	 */
	public static final long INVALID_VALUE = -1;
	
	/**
	 * toString yields the label, which for ERRORS is "Error" rather than the constant name.
	 */
	enum Filter {
		PROCESSING("Processing"), 
		ERRORS("Error"),
		QUEUED("Queued"),
		WAITING("Waiting");
		
		private final String filterName;
		
		Filter(String filterName) {
			this.filterName = filterName;
		}
		
		@Override
		public String toString() {
			return filterName;
		}
	}
	
	protected final IBISLogging ibisLogging;
	
	public AbstractStatistics(IBISLogging ibisLogging){
		this.ibisLogging = ibisLogging;
	}
	
	
	/**
	 * Processes the statistics according to the
	 * given filter. The return value depends on the
	 * given filter and can be an absolute value or
	 * a size/length of a list.
	 * 
	 * @param filter the statistic to compute
	 * @throws MBeanException
	 * @return The actual value matching the given filter. 
	 */
	public abstract long process(Filter filter) throws MBeanException;
	
	/**
	 * Returns the username.
	 * 
	 * @return Username
	 */
	public String getUser() {
		// Always the literal "root", whatever the logging instance or filter.
		return "root";
	}
}
