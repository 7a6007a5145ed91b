/*
 * Gathers the string and QName constants that the xsd code shares: separators, namespace prefixes
 * and URIs, the local names of XML Schema elements, attributes and facets, product specific names,
 * built-in type QNames, and WSDL, SOAP, XSLT and XML namespace values. The class has no state and
 * no methods. Callers compare element or attribute names against these strings, or build qualified
 * names from them by joining a prefix, NAMESPACE_SEPARATOR and a local name. All values are fixed
 * when the class is initialised.
 */
package com.velnonex.ibis.configuration.utils.xsd;

import javax.xml.namespace.QName;

/**
 * Class holding any constants commonly used in xsd schemas.
 * 
 * Contains several different sets of constants representing different concepts
 * (xsd structure vs. ibis constants) and underlying XML Schema specs (wsdl
 * support in XML Schema?!?)
 * 
 * 
 */
public class XsdConstants {

  /**
   * Joins a prefix to a local name when a qualified name is written as text. XSI_TYPE_ATTRIBUTE
   * below, for example, evaluates to xsi:type.
   */
  public static final String NAMESPACE_SEPARATOR = ":";

  public static final String EMPTY_STRING = "";

  public static final String SPACE = " ";

  public static final String RETURN = "\n";

  public static final String AT = "@";

  /**
   * Prefix that goes with XSI_URI. It also forms the first part of XSI_TYPE_ATTRIBUTE, so changing
   * it changes that attribute name too.
   */
  public static final String XSI_PREFIX = "xsi";

  public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Built from XSI_PREFIX, the separator and the literal type, giving xsi:type. This is the
   * prefixed attribute name as text, not a QName, so it only matches where the xsi prefix is
   * actually in use.
   */
  public static final String XSI_TYPE_ATTRIBUTE = XSI_PREFIX + NAMESPACE_SEPARATOR + "type";

  /**
   * Prefix used for the XML Schema namespace in every QNAME_XSD_ constant below. The SOAP section
   * uses xsd instead.
   */
  public static final String XSD_PREFIX = "xs";

  public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

  /**
   * Prefix and namespace of the product's own types. They are paired in the QNAME_IS_ constants.
   */
  public static final String IS_PREFIX = "is";

  public static final String IS_NAMESPACE = "http://velnonex.com/variables/types";

  public static final String example = "example";

  /**
   * Constants describing the XML Schema structure
   */
  public static final String schema = "schema";

  /**
   * The lower-case fields from here on hold bare XML Schema local names without a namespace. A
   * match against one of them says nothing about which namespace the element is in.
   */
  public static final String name = "name";
  
  public static final String type = "type";
  
  public static final String ref = "ref";
  
  public static final String anyType = "anyType";

  public static final String element = "element";
  
  public static final String attribute = "attribute";

  public static final String simpleType = "simpleType";
  
  public static final String complexType = "complexType";
  
  public static final String group = "group";

  public static final String all = "all";

  public static final String annotation = "annotation";

  public static final String anyAttribute = "anyAttribute";

  public static final String attributeGroup = "attributeGroup";

  public static final String choice = "choice";

  public static final String complexContent = "complexContent";

  public static final String sequence = "sequence";

  public static final String simpleContent = "simpleContent";

  public static final String minOccurs = "minOccurs";
  /**
   * Value that minOccurs takes when the attribute is absent. maxOccursDefault is the same, and
   * unbounded holds the keyword for a maximum with no upper limit.
   */
  public static final String minOccursDefault = "1";

  public static final String mixed = "mixed";

  public static final String maxOccurs = "maxOccurs";
  public static final String maxOccursDefault = "1";
  public static final String unbounded = "unbounded";

  /**
   * Name of the attribute whose allowed values are optional, prohibited and required, defined just
   * below.
   */
  public static final String use = "use";
  
  public static final String optional = "optional";

  public static final String prohibited = "prohibited";

  public static final String required = "required";
  
  public static final String include = "include";

  /**
   * Ends in an underscore because import is a reserved word in Java and cannot be a field name.
   * default_, true_ and false_ follow the same rule.
   */
  public static final String import_ = "import";

  public static final String redefine = "redefine";

  public static final String schemaLocation = "schemaLocation";

  public static final String base = "base";

  public static final String fixed = "fixed";
  
  public static final String default_ = "default";

  public static final String qualified = "qualified";

  public static final String unqualified = "unqualified";

  public static final String list = "list";

  public static final String union = "union";

  public static final String memberTypes = "memberTypes";
  
  public static final String value = "value";

  public static final String documentation = "documentation";

  public static final String appinfo = "appinfo";
  
  public static final String namespace = "namespace";
  
  public static final String true_ = "true";
  
  public static final String false_ = "false";

  public static final String selector = "selector";

  public static final String xpath = "xpath";

  public static final String field = "field";

  public static final String unique = "unique";

  public static final String key = "key";

  public static final String keyref = "keyref";
  
  public static final String refer = "refer";

  public static final String id = "id";

  public static final String alternative = "alternative";
  
  /**
   * Constants describing the Types of XML Schema facets
   */
  public static final String enumeration = "enumeration";

  public static final String minExclusive = "minExclusive";

  public static final String maxExclusive = "maxExclusive";

  public static final String minInclusive = "minInclusive";

  public static final String maxInclusive = "maxInclusive";

  public static final String totalDigits = "totalDigits";

  public static final String fractionDigits = "fractionDigits";
  
  public static final String length = "length";

  public static final String minLength = "minLength";

  public static final String maxLength = "maxLength";

  /**
   * The field is spelled whitespace but its value is whiteSpace, the facet's name in XML Schema.
   * String comparison is case-sensitive, so the value must keep that exact case.
   */
  public static final String whitespace = "whiteSpace";

  public static final String pattern = "pattern";

  /**
   * Constants describing product specific entities
   */
  public static final String buildinType = "buildinType";
  
  public static final String facet = "facet";

  public static final String redefinedPrefix = "__redefined_";

  public static final String attributeFormDefault = "attributeFormDefault";
  
  public static final String elementFormDefault = "elementFormDefault";

  /**
   * Like attributeFormDefault, elementFormDefault, blockDefault, finalDefault and version, this
   * names an attribute of the schema root element. form is the matching attribute on a single
   * declaration.
   */
  public static final String targetNamespace = "targetNamespace";
  
  public static final String blockDefault = "blockDefault";
  
  public static final String finalDefault = "finalDefault";
  
  public static final String version = "version";
  
  public static final String extension = "extension";
  
  /**
   * extension and restriction are the element names of the two derivation kinds. The XsdExtension
   * and XsdRestriction bits correspond to them.
   */
  public static final String restriction = "restriction";
  
  public static final String form = "form";
  
  /**
   * buildin QNAMES
   */
  public static final QName QNAME_XSD_ANYTYPE = new QName(XSD_NAMESPACE, "anyType", XSD_PREFIX);
  /**
   * QName equality compares only the namespace URI and the local part, and hashCode ignores the
   * prefix as well. These constants therefore match a type written with any prefix, and the xs
   * prefix is simply carried along.
   */
  public static final QName QNAME_XSD_ANYSIMPLETYPE = new QName(XSD_NAMESPACE, "anySimpleType", XSD_PREFIX);
  public static final QName QNAME_XSD_UNTYPEDATOMIC = new QName(XSD_NAMESPACE, "untypedAtomic", XSD_PREFIX);
  public static final QName QNAME_XSD_STRING = new QName(XSD_NAMESPACE, "string", XSD_PREFIX);
  public static final QName QNAME_XSD_BOOLEAN = new QName(XSD_NAMESPACE, "boolean", XSD_PREFIX);
  public static final QName QNAME_XSD_BYTE = new QName(XSD_NAMESPACE, "byte", XSD_PREFIX);
  public static final QName QNAME_XSD_UNSIGNEDBYTE = new QName(XSD_NAMESPACE, "unsignedByte", XSD_PREFIX);
  public static final QName QNAME_XSD_SHORT = new QName(XSD_NAMESPACE, "short", XSD_PREFIX);
  public static final QName QNAME_XSD_UNSIGNEDSHORT = new QName(XSD_NAMESPACE, "unsignedShort", XSD_PREFIX);
  public static final QName QNAME_XSD_INT = new QName(XSD_NAMESPACE, "int", XSD_PREFIX);
  public static final QName QNAME_XSD_INTEGER = new QName(XSD_NAMESPACE, "integer", XSD_PREFIX);
  public static final QName QNAME_XSD_UNSIGNEDINT = new QName(XSD_NAMESPACE, "unsignedInt", XSD_PREFIX);
  public static final QName QNAME_XSD_LONG = new QName(XSD_NAMESPACE, "long", XSD_PREFIX);
  public static final QName QNAME_XSD_DOUBLE = new QName(XSD_NAMESPACE, "double", XSD_PREFIX);
  public static final QName QNAME_XSD_FLOAT = new QName(XSD_NAMESPACE, "float", XSD_PREFIX);
  public static final QName QNAME_XSD_DATE = new QName(XSD_NAMESPACE, "date", XSD_PREFIX);
  public static final QName QNAME_XSD_DATETIME = new QName(XSD_NAMESPACE, "dateTime", XSD_PREFIX);
  public static final QName QNAME_XSD_TIME = new QName(XSD_NAMESPACE, "time", XSD_PREFIX);
  public static final QName QNAME_XSD_DURATION = new QName(XSD_NAMESPACE, "duration", XSD_PREFIX);
  public static final QName QNAME_XSD_DAYTIMEDURATION = new QName(XSD_NAMESPACE, "dayTimeDuration", XSD_PREFIX);
  public static final QName QNAME_XSD_YEARMONTHDURATION = new QName(XSD_NAMESPACE, "yearMonthDuration", XSD_PREFIX);
  public static final QName QNAME_XSD_BASE64BINARY = new QName(XSD_NAMESPACE, "base64Binary", XSD_PREFIX);
  public static final QName QNAME_XSD_QNAME = new QName(XSD_NAMESPACE, "QName", XSD_PREFIX);
  public static final QName QNAME_XSD_ANYURI = new QName(XSD_NAMESPACE, "anyURI", XSD_PREFIX);
  
  /**
   * Built the same way as the QNAME_XSD_ constants, but in the product namespace with the is
   * prefix. A QName only equals one of these if its namespace is IS_NAMESPACE.
   */
  public static final QName QNAME_IS_ANYELEMENT = new QName(IS_NAMESPACE, "anyElement", IS_PREFIX);
  public static final QName QNAME_IS_ANYPROPERTY = new QName(IS_NAMESPACE, "anyProperty", IS_PREFIX);
  public static final QName QNAME_IS_PASSWORD = new QName(IS_NAMESPACE, "password", IS_PREFIX);
  public static final QName QNAME_IS_MASKEDSTRING = new QName(IS_NAMESPACE, "maskedString", IS_PREFIX);
  public static final QName QNAME_IS_ENCRYPTED_PASSWORD_STRING = new QName(IS_NAMESPACE, "encryptedPasswordString", IS_PREFIX);

  public static final String IS_RESOURCES = "ISResources";

  public static final String IS_SCHEMA = "ISSchema";

  /***********************
   * WSDL - CONSTANTS ****
   ***********************/
  public static final String WSDL_ARRAY_TYPE = "arrayType";

  public static final String WSDL_TYPE_URI = "http://schemas.xmlsoap.org/wsdl/";

  public static final String WSDL_ARRAY_ITEM = "item";

  public static final String WSDL_ROOT = "definitions";

  /***********************
   * SOAP - CONSTANTS *
   ***********************/
  public static final String SOAP_XSD_PREFIX = "xsd";

  /**
   * These pair a different prefix and a different schema namespace URI from XSD_PREFIX and
   * XSD_NAMESPACE. QNames built from them are therefore not equal to the QNAME_XSD_ constants.
   */
  public static final String SOAP_XSD_URI = "http://www.w3.org/1999/XMLSchema";

  public static final String SOAP_TARGET_URI = "http://schemas.xmlsoap.org/soap/envelope/";

  public static final String SOAP_ENCODING_URI = "http://schemas.xmlsoap.org/soap/encoding/";

  public static final String SOAP_SOAP = "soap";

  /* SOAP Stuff */
  public final static String SOAP_TYPE_RPC = "rpc";

  public final static String SOAP_TYPE_DOCUMENT = "document";

  public static final String SOAP_V11_ENVELOPE_SCHEMA = "SOAPv1.1Envelope.xml";

  /**
   * Both SOAP encoding QNames use the literal prefix soapenc, which has no constant of its own. As
   * with every QName, the prefix plays no part in equality.
   */
  public static final QName QNAME_SOAP_ENCODING_BASE64 = new QName(SOAP_ENCODING_URI, "base64", "soapenc");

  public static final QName QNAME_SOAP_ENCODING_ARRAY = new QName(SOAP_ENCODING_URI, "Array", "soapenc");
  /**
   * the xslt namespace
   */
  public static final String XSLT_NAMESPACE_1 = "http://www.w3.org/1999/XSL/Transform";

  /**
   * XML namespace - to access standard attributes from xml like xml:lang etc.
   */
  public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  /**
   * user prefix for accessing the {@link #XML_NAMESPACE}.
   */
  public static final String XML_PREFIX = "xml";
  
}
