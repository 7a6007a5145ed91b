package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;

/**
 * Base for generators that turn a dom4j rule document into an XML Schema document. The qualifier
 * and environment documents and the header, annotation and tag name settings are optional inputs
 * read through the getters. Subclasses implement generate and may keep the result with setSchema.
 */
public abstract class XMLSchemaGenerator
{
	protected static final String ATTRIBUTE_NAME_BASE = "base";
	protected static final String ATTRIBUTE_NAME_DEF = "def";
	protected static final String ATTRIBUTE_NAME_FIXED = "fixed";
	protected static final String ATTRIBUTE_NAME_MAXOCCURS = "maxOccurs";
	protected static final String ATTRIBUTE_NAME_MINOCCURS = "minOccurs";
	protected static final String ATTRIBUTE_NAME_NAME = "name";
	protected static final String ATTRIBUTE_NAME_QUALIFIERREFERENCE = "qRef";
	protected static final String ATTRIBUTE_NAME_QUALIFIERRESTRICTION = "qRestrict";
	protected static final String ATTRIBUTE_NAME_REF = "ref";
	protected static final String ATTRIBUTE_NAME_TYPE = "type";
	protected static final String ATTRIBUTE_NAME_USE = "use";
	protected static final String ATTRIBUTE_NAME_VALUE = "value";

	protected static final String ATTRIBUTE_VALUE_AGENCY = "agency";
	protected static final String ATTRIBUTE_VALUE_ASSOCASSIGNED = "assoc_assigned";
	protected static final String ATTRIBUTE_VALUE_FORMAT = "format";
	protected static final String ATTRIBUTE_VALUE_OPTIONAL = "optional";
	protected static final String ATTRIBUTE_VALUE_QUALIFIERLIST = "QL";
	protected static final String ATTRIBUTE_VALUE_RELEASE = "release";
	protected static final String ATTRIBUTE_VALUE_REQUIRED = "required";
	protected static final String ATTRIBUTE_VALUE_TYPE = "type";
	protected static final String ATTRIBUTE_VALUE_UNBOUNDED = "unbounded";
	protected static final String ATTRIBUTE_VALUE_VERSION = "version";
	/**
	 * Codes compared against the type attribute of rule elements by the is...Type checks.
	 */
	private static final String ATTRIBUTE_VALUE_NUMERIC = "N";
	private static final String ATTRIBUTE_VALUE_DECIMAL = "D";
	private static final String ATTRIBUTE_VALUE_BINARY = "B";
	private static final String ATTRIBUTE_VALUE_REGEX = "RX";
	protected static final String ATTRIBUTE_VALUE_UNADATA = "unaData";

	private static final String SCHEMA_ATTRIBUTE_TYPE_BINARY = "xsd:base64Binary";
	private static final String SCHEMA_ATTRIBUTE_TYPE_REGEX = "xsd:token";

	protected static final String SCHEMA_ATTRIBUTE_TYPE_STRING = "xsd:string";
	protected static final String SCHEMA_ATTRIBUTE_TYPE_DECIMAL = "xsd:decimal";

	protected static final String SCHEMA_ELEMENT_NAME_ANNOTATION = "xsd:annotation";
	protected static final String SCHEMA_ELEMENT_NAME_ATTRIBUTE = "xsd:attribute";
	protected static final String SCHEMA_ELEMENT_NAME_CHOICE = "xsd:choice";
	protected static final String SCHEMA_ELEMENT_NAME_COMPLEX_TYPE = "xsd:complexType";
	protected static final String SCHEMA_ELEMENT_NAME_DOCUMENTATION = "xsd:documentation";
	protected static final String SCHEMA_ELEMENT_NAME_ELMENT = "xsd:element";
	protected static final String SCHEMA_ELEMENT_NAME_ENUMERATION = "xsd:enumeration";
	protected static final String SCHEMA_ELEMENT_NAME_PATTERN = "xsd:pattern";
	protected static final String SCHEMA_ELEMENT_NAME_TOTALDIGITS = "xsd:totalDigits";
	protected static final String SCHEMA_ELEMENT_NAME_LENGTH = "xsd:length";
	protected static final String SCHEMA_ELEMENT_NAME_MINLENGTH = "xsd:minLength";
	protected static final String SCHEMA_ELEMENT_NAME_MAXLENGTH = "xsd:maxLength";
	protected static final String SCHEMA_ELEMENT_NAME_RESTRICTION = "xsd:restriction";
	protected static final String SCHEMA_ELEMENT_NAME_SCHEMA = "xsd:schema";
	protected static final String SCHEMA_ELEMENT_NAME_SEQUENCE = "xsd:sequence";
	protected static final String SCHEMA_ELEMENT_NAME_SIMPLE_TYPE = "xsd:simpleType";

	protected static final String ZERO = "0";
	protected static final String ONE = "1";

	protected static final String SCHEMA_NAMESPACE_PREFIX = "xsd";

	protected static final String PREFIX_TYPE = "t_";

	protected static final String PREFIX_COMPLEX_TYPE = "ct_";
	protected static final String PREFIX_SIMPLE_TYPE = "st_";

	protected static final String PREFIX_SEGMENT = "S_";
	protected static final String PREFIX_SEGMENT_GROUP = "G_";
	protected static final String PREFIX_ELEMENT = "D_";
	protected static final String PREFIX_COMPLEX_ELEMENT = "C_";
	protected static final String PREFIX_SEGMENT_ELEMENT = "B_";



	private Document rules = null;
	private Document schema = null;
	/**
	 * Default attribute holding the XML tag name; setTagNameAttribute replaces it.
	 */
	private String nameATTR = "xmlTag";
	private boolean annotation = false;
	private boolean intHeader = false;
	private boolean functionalGroupHeader = false;

	private Document qualifier = null;
	private Document envRules = null;

	/**
	 * Constructor.
	 */
	public XMLSchemaGenerator()
	{
		// Leaves the rule document null; only the other constructor sets it.
		super();
	}

	/**
	 * Initialize class with input rules document.
	 * @param ruleDocument dom4j document containing rules information
	 */
	public XMLSchemaGenerator(Document ruleDocument)
	{
		super();

		rules = ruleDocument;
	}

	@SuppressWarnings("unchecked")
    protected List<Element> createMessageElementAttributes(Element ruleRoot)
	{
		// Capacity matches the five attributes built below. Every entry is a detached element,
		// ready to be added to a schema element.
		List<Element> msgAttrList = new ArrayList<Element>(5);

		/*
			<xsd:attribute name="type" use="required" fixed="..." type="xsd:string"/>
			<xsd:attribute name="version" use="optional" type="xsd:string"/>
			<xsd:attribute name="release" use="optional" type="xsd:string"/>
			<xsd:attribute name="agency" use="optional" type="xsd:string"/>
			<xsd:attribute name="assoc_assigned" use="optional" type="xsd:string"/>
		 */
		Element attr = DocumentHelper.createElement("xsd:attribute");
		attr.addAttribute("name", "type");
		attr.addAttribute("use", "required");
		// A missing type attribute on the rule root yields null here, and dom4j then adds no fixed
		// attribute.
		attr.addAttribute("fixed", ruleRoot.attributeValue("type"));
		attr.addAttribute("type", "xsd:string");
		msgAttrList.add(attr);

		attr = DocumentHelper.createElement("xsd:attribute");
		attr.addAttribute("name", "version");
		attr.addAttribute("use", "optional");
		attr.addAttribute("type", "xsd:string");
		msgAttrList.add(attr.createCopy());

		attr = DocumentHelper.createElement("xsd:attribute");
		attr.addAttribute("name", "release");
		attr.addAttribute("use", "optional");
		attr.addAttribute("type", "xsd:string");
		msgAttrList.add(attr.createCopy());

		attr = DocumentHelper.createElement("xsd:attribute");
		attr.addAttribute("name", "agency");
		attr.addAttribute("use", "optional");
		attr.addAttribute("type", "xsd:string");
		msgAttrList.add(attr.createCopy());

		attr = DocumentHelper.createElement("xsd:attribute");
		attr.addAttribute("name", "assoc_assigned");
		attr.addAttribute("use", "optional");
		attr.addAttribute("type", "xsd:string");
		msgAttrList.add(attr.createCopy());

		return msgAttrList;
	}

	/**
	 * Generate target namespace specific schema document.
	 * @return dom4j document containing XML schema representation of rules document passed to constructor
	 */
	public abstract Document generate()
		throws VelnonexException;

	/**
	 * Gets the Document object of the current environment rules.
	 */
	protected Document getEnvRules()
	{
		return envRules;
	}
	/**
	 * Gets the Document object of the current qualifier rules.
	 */
	public Document getQualifier()
	{
		return qualifier;
	}

	/**
	 * Builds an xsd:restriction on xsd:string with one enumeration per qualifier code of the list
	 * whose id is name. Returns null when no qualifier document is set or no codes are found.
	 */
	@SuppressWarnings("unchecked")
    public Element getQRestriction(String name, boolean annotate, String restricttionID)
	{
		Element restriction = null;

		if (getQualifier() != null)
		{
			// Names are quoted through toXPathLiteral so a quote inside a name cannot end the
			// literal early.
			String xPath = "/Qualifier/List[@id=" + toXPathLiteral(name) + "]/Code";
			List<? extends Node> nodes = null;

			// With a restriction id the restricted code set is tried first; an empty result falls
			// back to the full code list.
			if (restricttionID != null)
			{
				String sxPath = "/Qualifier/List[@id=" + toXPathLiteral(name) +
								"]/Restrictions/Element[@id=" + toXPathLiteral(restricttionID) +
								"]/Code";
				nodes = getQualifier().selectNodes(sxPath);
			}
			if (nodes == null || nodes.size() == 0)
			{
				nodes = getQualifier().selectNodes(xPath);
			}
			if (nodes != null && nodes.size() > 0)
			{
				restriction = DocumentHelper.createElement(
						SCHEMA_ELEMENT_NAME_RESTRICTION);
				restriction.addAttribute(ATTRIBUTE_NAME_BASE,
						SCHEMA_ATTRIBUTE_TYPE_STRING);
				for (Node ncode : nodes)
				{
					Element code = (Element) ncode;
					Element enumeration = DocumentHelper.createElement(
							SCHEMA_ELEMENT_NAME_ENUMERATION);
					enumeration.addAttribute(ATTRIBUTE_NAME_VALUE, code.getText());
					// Only codes with a non-empty def attribute get documentation, and only when
					// annotate is true.
					if (annotate)
					{
						String def =
								code.attributeValue(ATTRIBUTE_NAME_DEF);
						if (StringUtil.isSet(def))
						{
							Element anno =
									DocumentHelper.createElement(SCHEMA_ELEMENT_NAME_ANNOTATION);
							Element doc =
									DocumentHelper.createElement(SCHEMA_ELEMENT_NAME_DOCUMENTATION);
							doc.addText(def);
							anno.add(doc);
							enumeration.add(anno);
						}
					}
					restriction.add(enumeration);
				}
			}
		}
		return restriction;
	}

	/**
	 * Quotes a value as an XPath string literal, using concat() when it contains both quote types.
	 */
	private static String toXPathLiteral(String value)
	{
		// A null value becomes the text null. O'Brien gives "O'Brien"; a'b"c holds both quote
		// types and gives concat('a',"'",'b"c').
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0)
		{
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0)
		{
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Gets the Document object of the current rules.
	 */
	protected Document getRule()
	{
		return rules;
	}
	/**
	 * Gets the Document object of the current schema.
	 */
	protected Document getSchema()
	{
		return schema;
	}
	/**
	 * Gets the attribute name containing information for XML tag name.
	 */
	public String getTagNameAttribute()
	{
		return nameATTR;
	}

	/**
	 * get method for the annotation attribute
	 */
	public boolean isAnnotationSet()
	{
		return annotation;
	}

	public boolean isInterchangeHeader()
	{
		return intHeader;
	}
	/**
	 * Sets the boolean value of annotation attribute
	 * @param annotation
	 */
	public void setAnnotation(boolean annotation)
	{
		this.annotation = annotation;
	}

	/**
	 * Sets the rule document of environment
	 * @param rule
	 */
	public void setEnvRules(Document rule)
	{
		envRules = rule;
	}
	/**
	 * Sets the rule document of environment
	 * @param rule
	 */
	public void setEnvRules(org.w3c.dom.Document rule)
	{
		// DOMReader builds a separate dom4j copy, so later changes to the W3C document are not
		// seen.
		envRules = new DOMReader().read(rule);
	}
	/**
	 * Sets the rule document of environment
	 * @param ruleFile
	 */
	public void setEnvRules(String ruleFile)
	{
		envRules = XmlUtil.getDocument(ruleFile);
	}
	public void setInterchangeHeader(boolean header)
	{
		intHeader = header;
	}
	/**
	 * Sets the qualifier document
	 * @param qual
	 */
	public void setQualifier(Document qual)
	{
		qualifier = qual;
	}

	/**
	 * Sets the schema object containing the XML Schema representation of the rules document.
	 * @param schemaDocument   The XML schema dom4j document object.
	 */
	protected void setSchema(Document schemaDocument)
	{
		schema = schemaDocument;
	}

	/**
	 * Sets the attribute name containing information for XML tag name.
	 * @param attr   The attribute name.
	 */
	public void setTagNameAttribute(String attr)
	{
		nameATTR = attr;
	}

	/**
	 * utility method to add numeric restriction
	 */
	protected void setRestrictionNumeric(Element restrictionElement, int max)
	{
		restrictionElement.addAttribute(ATTRIBUTE_NAME_BASE, SCHEMA_ATTRIBUTE_TYPE_DECIMAL);

		Element pattern = DocumentHelper.createElement(SCHEMA_ELEMENT_NAME_PATTERN);
		// Accepts optional surrounding whitespace, an optional sign, digits and an optional
		// fraction after a separator, e.g. " -12,50 ". With max 5 a totalDigits of 5 is added; max
		// 0 or less adds no digit limit.
		pattern.addAttribute(ATTRIBUTE_NAME_VALUE, "\\s*[+-]?\\d*[0-9](|.\\d*[0-9]|,\\d*[0-9])?\\s*");
		if(max>0)
		{
			Element maxLength = DocumentHelper.createElement(SCHEMA_ELEMENT_NAME_TOTALDIGITS);
			maxLength.addAttribute(ATTRIBUTE_NAME_VALUE, ""+max);
			restrictionElement.add(maxLength);
		}
		restrictionElement.add(pattern);
	}
	/**
	 * utility method to verify if a certain element node has a
	 * certain restriction type (here: regular expression).
	 *
	 * @param ruleElement
	 * @return true, if the passed element node has type regular expression, otherwise false
	 */
	public boolean isRegularExpressionType(Element ruleElement)
	{
		// A missing type attribute reads as empty and gives false. The comparison is
		// case-sensitive.
		String type = ruleElement.attributeValue(ATTRIBUTE_VALUE_TYPE, "");
		if (StringUtil.isNotSet(type))
		{
			return false;
		}
		return (type.equals(ATTRIBUTE_VALUE_REGEX));
	}
	/**
	 * utility method to verify if a certain element node has a
	 * certain restriction type (here: binary).
	 *
	 * @param ruleElement
	 * @return true, if the passed element node has type binary, otherwise false
	 */
	public boolean isBinaryType(Element ruleElement)
	{
		String type = ruleElement.attributeValue(ATTRIBUTE_VALUE_TYPE, "");
		if (StringUtil.isNotSet(type))
		{
			return false;
		}
		return (type.equals(ATTRIBUTE_VALUE_BINARY));
	}
	/**
	 * utility method to verify if a certain element node has a
	 * certain restriction type (here: qualifier list).
	 *
	 * @param ruleElement
	 * @return true, if the passed element node has type qualifier list, otherwise false
	 */
	public boolean isQualifierType(Element ruleElement)
	{
		String type = ruleElement.attributeValue(ATTRIBUTE_VALUE_TYPE, "");
		if (StringUtil.isNotSet(type))
		{
			return false;
		}
		return (type.equals(ATTRIBUTE_VALUE_QUALIFIERLIST));
	}
	/**
	 * utility method to verify if a certain element node has a
	 * certain restriction type (here: numeric or decimal).
	 *
	 * @param ruleElement
	 * @return true, if the passed element node has type numeric or decimal, otherwise false
	 */
	public boolean isNumericType(Element ruleElement)
	{
		String type = ruleElement.attributeValue(ATTRIBUTE_VALUE_TYPE, "");
		if (StringUtil.isNotSet(type))
		{
			return false;
		}
		// Both the NUMERIC and the DECIMAL code count as numeric.
		if (type.equals(ATTRIBUTE_VALUE_NUMERIC))
		{
			return true;
		}
		return (type.equals(ATTRIBUTE_VALUE_DECIMAL));
	}

	/**
	 * utility method to set binary restriction
	 */
	protected void setRestrictionBinary(Element restrictionElement)
	{
		restrictionElement.addAttribute(ATTRIBUTE_NAME_BASE, SCHEMA_ATTRIBUTE_TYPE_BINARY);
	}
	/**
	 * utility method to set regular expression restriction
	 */
	protected void setRestrictionRegEx(Element restrictionElement, String regEx)
	{
		// Regular expressions use xsd:token as base, and the expression is added as the pattern
		// unchanged.
		restrictionElement.addAttribute(ATTRIBUTE_NAME_BASE, SCHEMA_ATTRIBUTE_TYPE_REGEX);

		Element patternElement = DocumentHelper.createElement(SCHEMA_ELEMENT_NAME_PATTERN);
		patternElement.addAttribute(ATTRIBUTE_NAME_VALUE, regEx);
		restrictionElement.add(patternElement);
	}

	/**
	 * utility method to set string restriction
	 */
	protected void setRestrictionString(Element restrictionElement)
	{
		restrictionElement.addAttribute(ATTRIBUTE_NAME_BASE, SCHEMA_ATTRIBUTE_TYPE_STRING);
	}

    public boolean isFunctionalGroupHeader()
    {
        return functionalGroupHeader;
    }

    public void setFunctionalGroupHeader(boolean functionalGroupHeader)
    {
        this.functionalGroupHeader = functionalGroupHeader;
    }
}
