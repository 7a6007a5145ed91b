/*
 * Holds the shared constants of the JSON adapter plugin: its conversion type values, option names
 * and resource keys. It also holds two XSLT 3.0 stylesheets, one that turns XML into JSON text and
 * one that turns JSON text inside data elements into XML.
 */
package com.velnonex.ibis.plugins.json;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

public class JSONAdapterConstants {

	// Constants
	public static final String TYPE_JSON2XML = "json2xml";
	public static final String TYPE_XML2JSON = "xml2json";
	public static final String JSON_PLUGIN_NAME = "JSON Adapter";
	/**
	 * The component name is the plugin name itself, so both read the same.
	 */
	public static final String JSON_COMPONENT_NAME = JSON_PLUGIN_NAME;
	public static final String OPTION_ADAPTER_ENCODING = "adapterEncoding";

	/**
	 * Obtained once, at class initialisation, by passing this class and the name bundle to
	 * ResourceManager.getInstance.
	 */
	public static final ResourceManager RES = ResourceManager.getInstance(JSONAdapterConstants.class, "bundle");
	public static final String LANGUAGE_KEY_WIZARD_TITLE = "WizardPanelTitle";
	public static final String LANGUAGE_KEY_WIZARD_DESCRIPTION = "WizardPanelDescription";
	public static final String LANGUAGE_KEY_MISSING_INPUT = "MissingInput";
	public static final String LANGUAGE_KEY_WIZARD_PANEL_PLUGIN_TYPE = "WizardPanelPluginType";

	public static final String LANGUAGE_KEY_WIZARD_PANEL_BASE_SETTINGS = "WizardPanelBaseSettings";
	public static final String LANGUAGE_KEY_OPTION_TYPE_XML_TO_JSON = "XmlToJson";
	public static final String LANGUAGE_KEY_OPTION_TYPE_JSON_TO_XML = "JsonToXml";

	public static final String LANGUAGE_KEY_CONVERSION_TYPE_GENERIC = "generic";
	public static final String LANGUAGE_KEY_CONVERSION_TYPE_DOMAIN = "domain";
	/**
	 * Each TYPE_ value differs from the matching LANGUAGE_KEY_ value, for example typegeneric
	 * against generic, so one cannot stand in for the other.
	 */
	public static final String TYPE_GENERIC = "typegeneric";
	public static final String TYPE_DOMAIN = "typedomain";
	public static final String ROOT_ELEMENT_NAME = "rootelement";

	public static final String LANGUAGE_KEY_WIZARD_PANEL_CONVERSION_TYPE = "WizardPanelConversionType";
	public static final String LANGUAGE_KEY_WIZARD_PANEL_ROOT_TAG = "rootelementname";
	public static final String LANGUAGE_KEY_WIZARD_PANEL_TYPE_CONVERSION_SETTINGS = "WizardPanelTypeConversionSetttings";
	public static final String LANGUAGE_KEY_CONVERSION_TYPE_XSLT = "xsltxmltojson";
	public static final String TYPE_XSLT = "typexslt";
	/**
	 * Matches the document root and writes, as plain text, the result of xml-to-json on it. That
	 * function belongs to XSLT 3.0, hence the version attribute. It expects its input in the XML
	 * representation of JSON that the function defines.
	 */
	public static final String XSLT_STYLESHEET =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" +
					"    version=\"3.0\">\n" +
					"  <xsl:output method=\"text\"/>\n" +
					"  <xsl:template match=\"/\">\n" +
					"      <xsl:value-of select=\"xml-to-json(.)\"/>\n" +
					"  </xsl:template>\n" +
					"</xsl:stylesheet>\n";

	/**
	 * Only elements named data are matched, and the string value of each is parsed by json-to-xml
	 * and copied into indented output. Other nodes fall to the built-in XSLT rules, which pass
	 * their text through.
	 */
	public static final String JSON_STYLESHEET = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:math=\"http://www.w3.org/2005/xpath-functions/math\" exclude-result-prefixes=\"xs math\" version=\"3.0\">\n" +
			"    <xsl:output indent=\"yes\"/>\n" +
			"    <xsl:template match=\"data\">\n" +
			"        <xsl:copy-of select=\"json-to-xml(.)\"/>\n" +
			"    </xsl:template>\n" +
			"</xsl:stylesheet>";


	/**
	 * A new adapter starts as a JSON to XML conversion of the generic type.
	 */
	public interface Defaults {
		public static final String TYPE = TYPE_JSON2XML;
		public static final String CONVERSION_TYPE = TYPE_GENERIC;
	}

	/**
	 * Names of the adapter's options, each carrying the json. prefix.
	 */
	public interface Options {
		public static final String TYPE = "json.Type";
		public static final String TYPE_XML_DOMAIN = "json.domain.Type";
		public static final String TYPE_ROOT = "json.root";
	}
}
