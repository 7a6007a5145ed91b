package com.velnonex.ibis.external.process;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.velnonex.ibis.external.process package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation of XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of
 * schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.velnonex.ibis.external.process
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Process }
	 * 
	 */
	public Process createProcess() {
		// The new Process has nodeId at 0 and every other attribute at null until it is set or
		// unmarshalled.
		return new Process();
	}

	/**
	 * Create an instance of {@link ProcessList }
	 * 
	 */
	public ProcessList createProcessList() {
		// The new ProcessList holds no list yet; the first call to getProcesses creates it.
		return new ProcessList();
	}

}
