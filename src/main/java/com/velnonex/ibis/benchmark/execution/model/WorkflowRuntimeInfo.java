/*
 * Reads a workflow's average runtime and the number of entries behind it from an XML element. Both
 * values start at 0, and any value that cannot be read keeps its default.
 */
package com.velnonex.ibis.benchmark.execution.model;

import org.dom4j.Element;

/**
 * 
 * Holds information about the workflow-runtime <br />
 * 
 *
 */
public class WorkflowRuntimeInfo {
	
	private int averageRuntime;
	private int entriesCountForAverageCalculation;
	
	
	public WorkflowRuntimeInfo() {
		this.averageRuntime = 0;
		this.entriesCountForAverageCalculation = 0;
	}
	
	public WorkflowRuntimeInfo( Element infoElement ) {
		this();
		this.parse( infoElement );
	}

	private void parse( Element infoElement ) {
		// If the child is missing, _average is null and the resulting exception is caught below.
		Element _average = infoElement.element( "AverageRuntimeInMilliseconds" );

		try {
			double avg = Double.parseDouble( _average.getTextTrim() );
			// The fraction is dropped, e.g. "1234.9" gives 1234.
			this.setAverageRuntime( (int) avg );
		}
		catch ( Exception e ) {
			// TODO: log exception
		}

		// Parsed in its own try so a bad average does not stop the count from being read.
		Element _count = infoElement.element( "EntriesCountForAverageCalculation" );

		try {
			this
					.setEntriesCountForAverageCalculation( Integer.parseInt( _count
							.getTextTrim() ) );
		}
		catch ( Exception e ) {
			// TODO: log exception
		}

	}
	
	
	public void setAverageRuntime( int runtime ) {
		this.averageRuntime =  runtime;
	}
	
	public int getAverageRuntime() {
		return this.averageRuntime;
	}
	
	public void setEntriesCountForAverageCalculation( int count ) {
		this.entriesCountForAverageCalculation =  count;
	}
	
	public int getEntriesCountForAverageCalculation() {
		return this.entriesCountForAverageCalculation;
	}
	
}
