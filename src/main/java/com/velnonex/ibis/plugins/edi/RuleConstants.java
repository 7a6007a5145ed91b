/*
 * Collects the string and integer constants of the EDI plugin: element and attribute names of rule
 * XML documents, delimiter and type codes, the required-flag values, format and plugin names, and
 * repository locations. Fields declared in an interface are implicitly public, static and final,
 * so any implementing class can use them unqualified.
 */
package com.velnonex.ibis.plugins.edi;

public interface RuleConstants 
{
	
   //general
   final String FLATFILE = "Flatfile";
   final String NEW_FLATFILE = "New-Flatfile";
   final String MESSAGE = "Message";
   /**
    * These values are compared against node names in rule documents and must match them exactly;
    * Rule uses the same strings as literals ("Segment", "SegmentGroup", "CompositeElement",
    * "Qualifier"), so editing a value here does not change Rule.
    */
   final String SEGMENT = "Segment";
   final String SEGMENTGROUP = "SegmentGroup";
   final String ELEMENT = "Element";
   final String C_ELEMENT = "CompositeElement";
   final String S_ELEMENT = "SubElement"; 
   final String QUALIFIER_ELEMENT = "Qualifier";
   final String ATTR_ID = "id";
   /**
    * Rule.isMandatory treats an element as mandatory only when this attribute equals MANDATORY
    * "M"; OPTIONAL "C", any other value or a missing attribute all count as optional.
    */
   final String ATTR_REQ = "required";
   final String ATTR_NAME = "name";
   final String ATTR_LOOP = "loop";
   final String ATTR_ID_POSITION = "idPos";
   final String ATTR_TYPE = "type";
   final String ATTR_QUALIFIER_REF = "qRef";
   final String ATTR_QUALIFIER_RESTRICT = "qRestrict";
   final String ATTR_DECIMAL_PLACES = "dPlaces";
   final String ATTR_MIN = "minLength";
   final String ATTR_MAX = "maxLength";
   final String ATTR_POS_START = "posStart";
   final String ATTR_POS_END = "posEnd";
   final String ATTR_FILL = "fillChar";
   final String ATTR_ALIGN = "align";
   final String ATTR_TAG = "xmlTag";
   final String ATTR_STANDARD = "standard";
   final String ATTR_LAYOUT = "layout";
   final String ATTR_VERSION = "version";
   final String ATTR_RELEASE = "release";
   final String ATTR_AGENCY = "agency";
   final String ATTR_ASSOC_ASSIGNED = "assoc_assigned";
   final String ATTR_SPARTE = "sparte";
   final String ATTR_NUMBER = "nummer";
   final String ATTR_FORMAT = "format";
   final String ATTR_LENGTH = "length";
   final String ATTR_POS_STARTEND = "posStartposEnd";
   final String ATTR_REGEX = "regex";
    
   
   // delimiter
   final int DELIM_SEGMENT = 0;
   final int DELIM_ELEMENT = 1;
   final int DELIM_C_ELEMENT = 2;
   final int DELIM_ESCAPE = 3;
   final int DELIM_DECIMAL = 4;
   final int DELIM_C_ELEMENT_SUB = 5;
   final int DELIM_REPETITION = 6;
   final int DELIM_DECIMAL_OUT = 7;
    
   //config stuff   
   final String INFINITE_CHAR = "n";
   final String TYPE_NUMBER = "N";
   final String TYPE_STRING = "AN";
   final String TYPE_QUALIFIER = "QL";
   final String TYPE_DECIMAL = "D";
   final String TYPE_BASE64BINARY = "B";
   final String TYPE_REGEX = "RX"; 
   final String MANDATORY = "M";
   final String OPTIONAL = "C";
   final String LEFT = "left";
   final String RIGHT = "right";
   
   // Element Type Identifiers
   final String INTERCHANGE = "Interchange";
   final String INTERCHANGE_HEADER = "InterchangeHeader";
   final String INTERCHANGE_TRAILER = "InterchangeTrailer";
   final String GROUP = "FunctionalGroup";
   final String GROUP_HEADER = "FunctionalGroupHeader";
   final String GROUP_DETAIL = "FunctionalGroupDetail";
   final String GROUP_TRAILER = "FunctionalGroupTrailer";
   final String OBJECT_HEADER = "ObjectHeader";
   final String OBJECT_TRAILER = "ObjectTrailer";
   final String OBJECT = "Object";
   /**
    * MSG is defined as MESSAGE, so both hold "Message" and change together.
    */
   final String MSG = MESSAGE;	
    
   // IDs
   final int TYPE_MESSAGE = 0;
   final int TYPE_GROUP = 1;
   final int TYPE_SEGMENT = 2;
   final int TYPE_COMPOSITE = 3;
   final int TYPE_ELEMENT = 4;
   final int TYPE_SUBELEMENT = 5;
   final int TYPE_SEGMENT_GDV = 6;
    
    // data TYPES
   final int DATA_TYPE_STRING = 0;
   final int DATA_TYPE_NUMBER = 1;
   final int DATA_TYPE_DECIMAL = 2;
   final int DATA_TYPE_BASE64BINARY = 3;
   
   // Aligninfo
   final int ALIGN_LEFT = 0;
   final int ALIGN_RIGHT = 1;    
   
   final String FORMAT_EDIFACT = "EDIFACT";
   final String FORMAT_X12 = "X12";
   final String FORMAT_DATANORM = "DATANORM";
   final String FORMAT_EDIGAS = "EDIGAS";
   final String FORMAT_GDV = "GDV";
   final String FORMAT_HL7 = "HL7";
   final String FORMAT_ODETTE = "ODETTE";
   final String FORMAT_VDA = "VDA";
   final String FORMAT_BEMIS = "BEMIS";
   final String FORMAT_SAP_IDOC = "IDOC";
   final String FORMAT_SWIFT = "SWIFT";
    
   final String PLUGIN_NAME_XMLEDI = "XML-EDI Adapter";
   final String PLUGIN_NAME_EDIXML = "EDI-XML Adapter";
   /**
    * Conversion directions are numbered 1 through 4, EDI or flat file to XML and back.
    */
   final int TYPE_EDI_XML = 1;
   final int TYPE_XML_EDI = 2;
   final int TYPE_FLAT_XML = 3;
   final int TYPE_XML_FLAT = 4;
   
   // Repository
   final String EDI_SPECIFICATION_REPOSITORY_DIR = "/Global/System/EDI Specification";
   /**
    * The rule metadata path repeats the specification directory literally instead of being built
    * from EDI_SPECIFICATION_REPOSITORY_DIR, so a change to one needs the same change in the other.
    */
   final String EDI_RULE_MEATADATA_REPOSITORY_DIR = "/Global/System/EDI Specification/Rule Metadata";
   final String EDI_RULE_PRIMARY_MIME_TYPE = "application";
   final String EDI_RULE_SUB_MIME_TYPE = "edi+xml";
   /**
    * This concatenation of two constants is itself a compile-time constant with the value
    * "application/edi+xml".
    */
   final String EDI_RULE_MIME_TYPE = EDI_RULE_PRIMARY_MIME_TYPE + "/" + EDI_RULE_SUB_MIME_TYPE;
   final String EDI_AUTODETECT_RULE_NAME = "edi.autodetect.rule.name";
   final String EDI_AUTODETECT_RULE_PATH = "edi.autodetect.rule.path";
   
   // Custom Import
   final String UNA_DATA = "unaData";
   
   // EDIGAS
   final String EDIGAS_MESSAGES_XML_REPOSITORY_OBJECT = "EDIGAS-MESSAGES.xml";
   final String EDIGAS_SUBSETS_XML_REPOSITORY_OBJECT = "EDIGAS-SUBSETS.xml";
   
   // Repository Nodes
   final String EDI_SPECIFICATION_REPOSITORY_NODE = "EDI Specification";
   final String RULE_METADATA_REPOSITORY_NODE = "Rule Metadata";
   final String SYSTEM_REPOSITORY_NODE = "System";
   
}
