/*
 * Holds fixed file names and repository paths for offline modeling data. The private constructor
 * prevents instances.
 */
package com.velnonex.ibis.utils.offlinedata;

/**
 * Constants for offline modeling data.
 */
public class OfflineModelingDataConstants {

	public static final String OFFLINE_DATA_FOLDER_NAME = "offlinedata";

	public static final String EMPTY_XSL_FILE_NAME = "empty.xsl";
	public static final String FORMELEMENTS_XML_NAME = "formelements.xml";
	public static final String EDITFACT_ENVELOPER_NAME = "EDIFACT-ENVELOPER.xml";
	public static final String HL7_ENVELOPER_XML_NAME = "HL7-ENVELOPER.xml";
	
	/**
	 * Each path ends in the file name held by the matching name constant above, so renaming a file
	 * means changing both constants.
	 */
	public static final String EMPTY_XSL_PATH = "/Global/System/Mapping Templates/empty.xsl";
	public static final String FORMELEMENTS_XML_PATH = "/Global/System/Mapping Templates/Form Elements/formelements.xml";
	public static final String EDITFACT_ENVELOPER_PATH = "/Global/System/EDI Specification/Rule Metadata/EDIFACT-ENVELOPER.xml";
	public static final String HL7_ENVELOPER_PATH = "/Global/System/EDI Specification/Rule Metadata/HL7-ENVELOPER.xml";
	
	private OfflineModelingDataConstants() {
		// no instances
	}
	
}
