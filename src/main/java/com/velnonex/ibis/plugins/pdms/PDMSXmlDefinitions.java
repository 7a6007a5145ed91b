/*
 * String constants that name the elements and attributes of the connector's XML, plus shared date
 * and time formats and boolean literals. Several constants share a value: COMMAND_AT_TYPE and
 * ENTITY_TYPE are both "Type", and ENTITY_PROPERTY_AT_NAME and ENTITY_COMPONENT_NAME are both
 * "Name".
 */
package com.velnonex.ibis.plugins.pdms;

import java.text.SimpleDateFormat;

/**
 * XML Definitions for this PDMS plugin
 * 
 */
public interface PDMSXmlDefinitions {

	public static final String ROOT = "LivelinkArchivingConnector";

	public static final String COMMANDS = "Commands";

	public static final String COMMAND = "Command";
	public static final String COMMAND_AT_TYPE = "Type";
	public static final String COMMAND_AT_DETAILEDRESULT = "DetailedResult";
	
	public static final String ENTITIES = "Entities";
	public static final String ENTITIES_AT_CREATED = "Created";

	public static final String ENTITY = "Entity";
	public static final String ENTITY_TYPE = "Type";
	public static final String ENTITY_ID = "Id";
	public static final String ENTITY_VERSION = "Version";
	
	public static final String ENTITY_PROPERTIES = "Properties";
	public static final String ENTITY_PROPERTY = "Property";
	public static final String ENTITY_PROPERTY_AT_NAME = "Name";
	public static final String ENTITY_PROPERTY_AT_MULTIVALUE = "MultiValue";
	
	public static final String ENTITY_PROPERTY_VALUE = "Value";
	
	public static final String ENTITY_COMPONENTS = "Components";
	public static final String ENTITY_COMPONENT = "Component";
	public static final String ENTITY_COMPONENT_NAME = "Name";
	public static final String ENTITY_COMPONENT_FORMAT = "Format";
	public static final String ENTITY_COMPONENT_ENCODING = "Encoding";
	public static final String ENTITY_COMPONENT_DATA = "Data";
	
	public static final String COMMAND_CONDITION = "Condition";

    /**
     * Interface fields are public, static and final even without those modifiers. These formatters
     * use the JVM default time zone, and XML_DATE_TIME joins date and time with a literal T and
     * writes no zone offset.
     */
    static final SimpleDateFormat XML_DATE = new SimpleDateFormat("yyyy-MM-dd");
    static final SimpleDateFormat XML_TIME = new SimpleDateFormat("HH:mm:ss");
    static final SimpleDateFormat XML_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Lowercase literals, the same text that Boolean.toString produces.
     */
    static final String BOOL_TRUE = "true";
    static final String BOOL_FALSE = "false";
    
}
