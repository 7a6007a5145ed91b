package com.velnonex.ibis.plugins.xlsx;

/**
 * Statics class for communication between Client and Adapter.
 */
interface XLSXStatics{
	
	public static final String PLUGIN_NAME = "XLSX Adapter";
	public static final String TYPE_XLSX2XML = "xlsx2xml";
	public static final String TYPE_XML2XLSX = "xml2xlsx";
	/**
	 * Key for the direction property; its values are TYPE_XLSX2XML or TYPE_XML2XLSX and must match
	 * on client and adapter.
	 */
	public static final String PROP_TYPE = "type";
	
}
