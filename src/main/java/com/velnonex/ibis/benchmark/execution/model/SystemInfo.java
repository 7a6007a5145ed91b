package com.velnonex.ibis.benchmark.execution.model;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

/**
 * Holds extracted information from the jmx server response
 *
 */
public class SystemInfo {

	/**
	 * Server status counters use -1 for "not reported" so that it stays distinct from a real count
	 * of 0. Memory fields default to 0 instead.
	 */
	private static final int INT_NOT_SET = -1;

	/**
	 * Core id maps to usage, sorted by id; a repeated id overwrites the earlier entry.
	 */
	private final Map<Integer, Integer> cpuUsage;
	//MEMORY INFORMATION
	private int totalMemory;
	private int freeMemory;
	private int percentageFree;
	private int usedMemory;
	private int percentageUsed;
	//Server Status Information
	private int queued;
	private int processing;
	private int waitings;
	private int errors;

	public SystemInfo() {
		this.cpuUsage = new TreeMap<Integer, Integer>();
		this.totalMemory = 0;
		this.freeMemory = 0;
		this.percentageFree = 0;
		this.usedMemory = 0;
		this.percentageUsed = 0;
		this.queued = INT_NOT_SET;
		this.processing = INT_NOT_SET;
		this.waitings = INT_NOT_SET;
		this.errors = INT_NOT_SET;
	}

	public SystemInfo( final Element infoElement ) {
		this();
		parse( infoElement );
	}

	/**
	 * parses the given system-element and adds all recognized informations to the internal maps
	 * @param infoElement
	 */
	private void parse( Element infoElement ) {
		setCPUUsage( infoElement.element( "CPUUsage" ) );
		// A missing child gives null text, which fails parsing and yields the default.
		this.totalMemory = getIntValue( infoElement, "TotalMemory", 0 );
		this.freeMemory = getIntValue( infoElement, "FreeMemory", 0 );
		this.percentageFree = getIntValue( infoElement, "PercentageFree", 0 );
		this.usedMemory = getIntValue( infoElement, "UsedMemory", 0 );
		this.percentageUsed = getIntValue( infoElement, "PercentageUsed", 0 );
		this.queued = getIntValue( infoElement, "Queued", INT_NOT_SET );
		this.processing = getIntValue( infoElement, "Processing", INT_NOT_SET );
		// The child names are singular, "Error" and "Waiting", unlike the field names.
		this.errors = getIntValue( infoElement, "Error", INT_NOT_SET );
		this.waitings = getIntValue( infoElement, "Waiting", INT_NOT_SET );
	}

	/**
	 * parses the CPUUSage-element and reads all cores into the logstorage
	 * @param cpuUsage
	 */
	private void setCPUUsage( final Element cpuUsage ) {
		// A missing CPUUsage element leaves the map empty, so the average and CPU count are 0.
		if ( cpuUsage != null ) {
			@SuppressWarnings ( "unchecked" ) List<Element> elm = cpuUsage.elements();
			for ( Element core : elm ) {
				try {
					// A missing or non-numeric id or usage is parsed to -1. Such cores all share
					// key -1, and a -1 usage lowers the average.
					Integer key = getCpuUsageId( core );
					Integer value = getCPUUsageValue( core );
					this.cpuUsage.put( key, value );
				} catch ( NumberFormatException e ) {
					//do nothing
				}
			}
		}
	}

	/**
	 * gives the avg-usage of the given core-element of that systemlog-entry
	 * @param core
	 * @return the avg-usage
	 */
	private Integer getCPUUsageValue( final Element core ) {
		// The "" fallback does not parse, so a missing attribute becomes INT_NOT_SET.
		String usage = core.attributeValue( "usage", "" );
		return getIntegerValue( usage );
	}

	/**
	 * gets the id of the given element
	 * @param core
	 * @return the corenumber-id
	 */
	private Integer getCpuUsageId( final Element core ) {
		String id = core.attributeValue( "id", "" );
		return getIntegerValue( id );
	}

	/**
	 * looks for a specific textentry with a numeric-value and performs a numberformat on it
	 * In case of an errorduringparsing. the defaultvalue will be returned
	 * @param element the xml-element
	 * @param elementName the child to be searched
	 * @param defaultValue what to be returned on total default
	 * @return the value
	 */
	private int getIntValue( final Element element, final String elementName, final int defaultValue ) {
		String elementText = element.elementText( elementName );
		return getIntValue( elementText, defaultValue );
	}

	/**
	 * gets the Integervalue for the given string value.
	 * @param text the text-representation of the value
	 * @return the value if possible, or theh INT_NOT_SET otherwise
	 */
	private Integer getIntegerValue( final String text ) {
		return getIntValue( text );
	}

	/**
	 * gets the Integervalue for the given string value.
	 * @param text the text-representation of the value
	 * @return the value if possible, or theh INT_NOT_SET instead
	 */
	private int getIntValue( final String text ) {
		return getIntValue( text, INT_NOT_SET );
	}

	/**
	 * gets the Integervalue for the given string value.
	 * @param text the text-representation of the value
	 * @param defaultValue what to return in case of an error
	 * @return the value if possible, or theh defaultValue instead
	 */
	private int getIntValue( final String text, final int defaultValue ) {
		try {
			// parseInt does not trim, so " 512 " returns the default just like null or "abc".
			return Integer.parseInt( text );
		} catch ( NumberFormatException e ) {
			return defaultValue;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append( "Memory total: " ).append( this.totalMemory ).append( "MB; " );
		builder.append( "free: " ).append( this.freeMemory ).append( "MB " );
		builder.append( "(" ).append( this.percentageFree ).append( "%); " );
		// Used memory is taken as reported or set, not computed from total minus free.
		builder.append( "used:" ).append( getMemoryUsed() ).append( "MB " );
		builder.append( "(" ).append( getMemoryUsedPercent() ).append( "%); " );
		builder.append( "CPU: " ).append( getAverageCPUUsage() ).append( "%" );
		return builder.toString();
	}

	/**
	 * gets the averagecpuUsage.<br />
	 * The calculation is reached by adding all available cpu-usage and dividing the result with
	 * the cpu-amount. <br />
	 * In case the map is empty, 0 is returned
	 *
	 * @return the average cpuUsage in percent
	 */
	public int getAverageCPUUsage() {
		// Integer division truncates, e.g. cores at 30 and 45 give 37.
		int usageSum = 0;
		for ( Integer usage : this.cpuUsage.values() ) {
			usageSum += usage;
		}
		if ( !this.cpuUsage.isEmpty() ) {
			return usageSum / this.cpuUsage.size();
		} else {
			return usageSum;
		}
	}

	/**
	 * @return the UsedMemory in MB
	 */
	public int getMemoryUsed() {
		return this.usedMemory;
	}

	public void setMemoryUsed( int _memoryUsed ) {
		this.usedMemory = _memoryUsed;
	}

	/**
	 * @return the UsedMemory in percent
	 */
	public int getMemoryUsedPercent() {
		return this.percentageUsed;
	}

	public int getQueued() {
		return queued;
	}

	public void setQueued( int _queued ) {
		this.queued = _queued;
	}

	public int getProcessing() {
		return processing;
	}

	public void setProcessing( int _processing ) {
		this.processing = _processing;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors( int errors ) {
		this.errors = errors;
	}

	public int getWaitings() {
		return waitings;
	}

	public void setWaitings( int waitings ) {
		this.waitings = waitings;
	}

	public int getCPUCount() {
		// This counts distinct core ids, so duplicate ids are counted once.
		return this.cpuUsage.keySet().size();
	}

}
