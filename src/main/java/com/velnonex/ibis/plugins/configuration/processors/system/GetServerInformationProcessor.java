/*
 * Builds a snapshot of server settings from ServerConfiguration, either as a ServerConfigInfo XML
 * element added to the operation response or as a string map from getServerConfigInformation. Both
 * paths read the same three groups in the same order: the operating system and JDK entries of the
 * ServerInformationDefault map property, then the tracing flag and level, then the scheduler
 * thread count and priority. Each value is stored under a fixed name, and a property that cannot
 * be found is left out rather than written empty.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetServerInformationProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_GET_SERVER_INFORMATION = "getServerConfigInfo";
	   

	@Override
	protected void doProcess() throws Exception {
				
	   // When the client-login check is true, throwRemoteFunctionNotSupported is called before any
	   // configuration is read, so no element is added to the response.
	   if (canLoginWithIBISClient()) {
	     throwRemoteFunctionNotSupported();
	   }
	   
	   // The whole element is built first and then added to the response in one call.
	   Element serverConfigurationElement = createServerConfigurationElement();
	   getResponse().addResponseContent(serverConfigurationElement);	   
	}

	@Override
	protected String getOperationName() {
		return OPERATION_GET_SERVER_INFORMATION;
	}

    private Element createServerConfigurationElement() {
    	Element serverInfo = DocumentHelper.createElement("ServerConfigInfo");
    		
    	// The call order sets the order of children in the XML: OS and JDK entries first, then
    	// tracing, then scheduler.
    	addServerDefaultInformation(serverInfo);
    	addServerTracingInformation(serverInfo);
    	addServerSchedulerInformation(serverInfo);		
		return serverInfo;
	}

	/**
	 * Adds NumberSchedulerThreads and SchedulerThreadsPriority; each one is left out when its
	 * property lookup returns null.
	 */
	private void addServerSchedulerInformation(Element serverInfo) {
		IBISProperty property = ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault);
    	addIBISPropertyValue(serverInfo, property, "NumberSchedulerThreads");
    	
    	property = ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority);
    	addIBISPropertyValue(serverInfo, property, "SchedulerThreadsPriority");        	
	}

	private void addServerTracingInformation(Element serverInfo) {
		IBISProperty prop = ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive);
        addIBISPropertyValue(serverInfo, prop, "TracingIsActive");
        
        prop = ServerConfiguration.getProperty(ServerConfiguration.TracingLevel);
        addIBISPropertyValue(serverInfo, prop, "TracingLevel");		
	}

	/**
	 * Returns early when the map property is missing. That drops all eight OS and JDK children,
	 * but the tracing and scheduler entries added afterwards are still written.
	 */
	private void addServerDefaultInformation(Element serverInfo) {

		MapProperty mapProperty = ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
		if(mapProperty==null){
			return;
		}
		
	    addMapPropertyValue(serverInfo, mapProperty, "ServerOSName");
	    addMapPropertyValue(serverInfo, mapProperty, "ServerOSVersion");
	    addMapPropertyValue(serverInfo, mapProperty, "ServerOSArch");

	    addMapPropertyValue(serverInfo, mapProperty, "ServerJDKName");
	    addMapPropertyValue(serverInfo, mapProperty, "ServerJDKVersion");
	    addMapPropertyValue(serverInfo, mapProperty, "ServerJDKSpec");
	    addMapPropertyValue(serverInfo, mapProperty, "ServerJDKVendor");
	    addMapPropertyValue(serverInfo, mapProperty, "ServerXMX");  

	}

	/**
	 * Uses the same string as the lookup key in the map property and as the element name, so
	 * ServerOSName is read and written under one name.
	 */
	private void addMapPropertyValue(Element serverInfoElement, MapProperty mapProperty, String propertyName) {
		addIBISPropertyValue(serverInfoElement, mapProperty.get(propertyName), propertyName);		
	}

	/**
	 * A null property adds no child at all. A property whose string value is null still adds the
	 * child, with empty text.
	 */
	private void addIBISPropertyValue(Element serverInfoElement, IBISProperty ibisProperty, String elementName) {
		if (ibisProperty != null) {
	    	String value = ibisProperty.getStringValue();
	    	if (value == null) {
	    		value = "";
	    	}
	    	serverInfoElement.addElement(elementName).addText(value);
	    }
	}

    /**
     * Fills a HashMap with the same entries as the XML path, keyed by the element names. A HashMap
     * keeps no insertion order, so callers must look values up by key. Unlike doProcess, this path
     * does not run the client-login check.
     */
    public Map<String, String> getServerConfigInformation() {
		Map<String, String> serverInformationMap = new HashMap<String, String>();
		
		MapProperty mapProperty = ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
		// Unlike addServerDefaultInformation, this does not return early, so tracing and scheduler
		// entries are still collected when the map property is null.
		if(mapProperty!=null){
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerOSName"), "ServerOSName");
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerOSVersion"), "ServerOSVersion");
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerOSArch"), "ServerOSArch");
	
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerJDKName"), "ServerJDKName");
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerJDKVersion"), "ServerJDKVersion");
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerJDKSpec"), "ServerJDKSpec");
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerJDKVendor"), "ServerJDKVendor");
		    addIBISPropertyValue(serverInformationMap, mapProperty.get("ServerXMX"), "ServerXMX");
		}

		IBISProperty prop = ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive);
        addIBISPropertyValue(serverInformationMap, prop, "TracingIsActive");
        
        prop = ServerConfiguration.getProperty(ServerConfiguration.TracingLevel);
        addIBISPropertyValue(serverInformationMap, prop, "TracingLevel");

		IBISProperty property = ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault);
	    addIBISPropertyValue(serverInformationMap, property, "NumberSchedulerThreads");
	    
	    property = ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority);
	    addIBISPropertyValue(serverInformationMap, property, "SchedulerThreadsPriority"); 
	    
		return serverInformationMap;
	}

	/**
	 * Map overload of addIBISPropertyValue. A null property adds no key, and any value that
	 * StringUtil.isNotSet reports as not set is stored as an empty string instead.
	 */
	private void addIBISPropertyValue(Map serverInfo, IBISProperty ibisProperty, String propertyName) {
	    if (ibisProperty != null) {
	    	String value = ibisProperty.getStringValue();
	    	if (StringUtil.isNotSet(value)) {
	    		value = "";
	    	}
	    	serverInfo.put(propertyName, value);
	    }  
	}

	
	
}
