/*
 * Shared base for mappers that turn class draw elements into XSD parts: it resolves qualified type
 * and element names against the document being built, the built-in XSD types and an optional
 * external schemas locator. A name is first turned into a QName through the context's prefix map.
 * A non-empty namespace that differs from the target namespace goes to the locator when one is
 * set, and any part found there gets its schema imported; every other name is looked up by local
 * name alone. It also converts UML multiplicity strings to minOccurs/maxOccurs, checks facet names
 * and orders attributes by name.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleType;
import com.velnonex.ibis.configuration.utils.xsd.XsdTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Holds the options and the context passed in by the converter; lookups here can change the
 * context's document, because they add imports and namespace declarations to it.
 */
public abstract class BaseDrawElementToXsdBitMapper {

	protected final ConverterOptions converterOptions;
	protected final ConverterContext ctxt;

	public BaseDrawElementToXsdBitMapper(ConverterOptions converterOptions, ConverterContext ctxt) {
		this.converterOptions = converterOptions;
		this.ctxt = ctxt;
	}

	/**
	 * Keeps a prefix only when the text before the colon is already a valid NCName, and then
	 * converts just the local part, so for "tns:Order" the prefix "tns" survives; otherwise the
	 * whole name, colon included, goes through convertToNCName.
	 */
	public static String getTypeNameFromClassName(String className) {
		if (className.contains(":")) {
			String prefix = XsdHelper.getPrefix(className);
			if (XmlUtil.isNCName(prefix)) {
				return prefix + ":" + XmlUtil.convertToNCName(XsdHelper.getLocalName(className));
			}
		}
		return XmlUtil.convertToNCName(className);
	}

	/**
	 * Drops any prefix that getTypeNameFromClassName kept.
	 */
	public static String getTypeLocalNameFromClassName(String className) {
		return XsdHelper.getLocalName(getTypeNameFromClassName(className));
	}

	/**
	 * Does nothing for null or for parts of the document being built. Otherwise, once per imported
	 * schema, it picks a prefix, declares it on the schema root if that prefix is not bound yet,
	 * and adds the import.
	 */
	private void addImportForXsdBitDocumentIfNeeded(XsdBit externalXsdBit) {
		if (externalXsdBit == null || externalXsdBit.getSchema() == ctxt.getXsdDocument()) {
			return;
		}
		// Checking the imported schemas first keeps a second lookup into the same schema from
		// adding a duplicate import.
		if (!ctxt.getXsdDocument().getImportedSchemas().containsValue(externalXsdBit.getSchema())) {
			String prefixToUse = externalXsdBit.getSchema().getTargetNamespacePrefix();
			String namespaceURI = externalXsdBit.getSchema().getTargetNamespaceURI();

			//check if we can use a prefix from the namespace declaration of the imported document
			for (Map.Entry<String, String> nsEntry : ctxt.getNamespaces().entrySet()) {
				if (StringUtil.isSet(nsEntry.getKey()) && StringUtil.isSet(nsEntry.getValue())
						&& nsEntry.getValue().equals(namespaceURI)) {
					prefixToUse = nsEntry.getKey();
				}
			}

			// Without both a prefix and a URI no declaration is written, but the import below is
			// still added.
			if (StringUtil.isSet(prefixToUse)
					&& StringUtil.isSet(namespaceURI)) {
				if (ctxt.getXsdDocument().getSchemaXmlDefinition().getRootElement()
						.getNamespaceForPrefix(prefixToUse) == null) {
					ctxt.getXsdDocument().getSchemaXmlDefinition().getRootElement()
							.addNamespace(prefixToUse, namespaceURI);
				}
			}

			ctxt.getXsdDocument().addImport(externalXsdBit.getSchema(), namespaceURI);
		}
	}

	protected XsdTypeTopLevel findType(String typeQualifiedName) {
		QName typeQName = XmlUtil.getQName(typeQualifiedName, ctxt.getNamespaces());
		return findType(typeQName);
	}

	/**
	 * Returns null when neither the locator nor the local lookup finds the name; a null from the
	 * locator is passed safely through addImportForXsdBitDocumentIfNeeded. Without a locator, even
	 * a foreign namespace falls back to the local lookup.
	 */
	protected XsdTypeTopLevel findType(QName typeQName) {
		if (StringUtil.isSet(typeQName.getNamespaceURI())
				&& !typeQName.getNamespaceURI().equals(ctxt.getXsdDocument().getTargetNamespaceURI())
				&& ctxt.getExternalSchemasLocator() != null) {
			XsdTypeTopLevel type = ctxt.getExternalSchemasLocator()
					.findType(typeQName.getNamespaceURI(), typeQName.getLocalPart());
			addImportForXsdBitDocumentIfNeeded(type);
			return type;
		}
		else {
			return findTypeInDocumentOrBuiltInTypes(typeQName.getLocalPart());
		}
	}

	/**
	 * Gives null both for unknown names and for complex types, since instanceof is false for null.
	 */
	protected XsdTypeTopLevel findSimpleType(String typeQualifiedName) {
		XsdTypeTopLevel type = findType(typeQualifiedName);
		if (type instanceof XsdSimpleType == false) {
			return null;
		}
		return (type);
	}

	private XsdTypeTopLevel findTypeInDocumentOrBuiltInTypes(
			String typeLocalName) {
		// Built-in names are checked first, so a document type with the same local name as a
		// built-in type is never returned here; simple types are checked before complex ones.
		if (XsdHelper.isBuildInType(typeLocalName)) {
			return XsdHelper.getBuildInType(typeLocalName);
		}
		else {
			if (ctxt.getXsdDocument().getDefinedBits().isSimpleType(typeLocalName)) {
				return ctxt.getXsdDocument().getDefinedBits().getSimpleType(typeLocalName);
			}
			if (ctxt.getXsdDocument().getDefinedBits().isComplexType(typeLocalName)) {
				return ctxt.getXsdDocument().getDefinedBits().getComplexType(typeLocalName);
			}
		}
		return null;
	}

	protected XsdElementTopLevel findElement(String elementQualifiedName) {
		QName elementQName = XmlUtil.getQName(elementQualifiedName, ctxt.getNamespaces());
		return findElement(elementQName);
	}

	protected XsdElementTopLevel findElement(QName elementQName) {
		if (StringUtil.isSet(elementQName.getNamespaceURI())
				&& !elementQName.getNamespaceURI().equals(ctxt.getXsdDocument().getTargetNamespaceURI())
				&& ctxt.getExternalSchemasLocator() != null) {
			XsdElementTopLevel element = ctxt.getExternalSchemasLocator()
					.findElement(elementQName.getNamespaceURI(), elementQName.getLocalPart());
			addImportForXsdBitDocumentIfNeeded(element);
			return element;
		}
		else {
			return findElementInDocumentOrBuiltInElements(elementQName.getLocalPart());
		}
	}

	private XsdElementTopLevel findElementInDocumentOrBuiltInElements(
			String elementLocalName) {
		//TODO: No support for built in schema elements yet
		if (ctxt.getXsdDocument().getDefinedBits().isElement(elementLocalName)) {
			return ctxt.getXsdDocument().getDefinedBits().getElement(elementLocalName);
		}
		return null;
	}

	/**
	 * Examples: "*" gives 0 and unbounded (-1), "1..5" gives 1 and 5, "0..*" gives 0 and -1, and
	 * "3" gives 3 and 3. An unset multiplicity leaves the element unchanged.
	 */
	protected static void applyMultiplicityToXsdElement(String multiplicity,
			XsdElement xsdElement) {
		if (StringUtil.isNotSet(multiplicity)) {
			return; //nothing to do
		}
		if (multiplicity.equals("*")) {
			xsdElement.setMinOccurs(0);
			xsdElement.setMaxOccurs(-1); //unbounded
		}
		else {
			if (multiplicity.contains("..")) {
				// The string is split at the first "..", so for "2..4" the bounds read are "2" and
				// "4".
				int separator = multiplicity.indexOf("..");
				int minOccurs = parseMinOccursString(multiplicity.substring(0,
						separator));
				int maxOccurs = parseMaxOccursString(multiplicity.substring(separator
						+ 2));

				xsdElement.setMinOccurs(minOccurs);
				xsdElement.setMaxOccurs(maxOccurs);
			}
			else {
				int minMaxOccurs = parseMinOccursString(multiplicity);
				xsdElement.setMinOccurs(minMaxOccurs);
				xsdElement.setMaxOccurs(minMaxOccurs);
			}
		}
	}

	/**
	 * Any text that Integer.parseInt rejects yields 1; for "..5" the lower part is empty, so the
	 * result is 1 to 5.
	 */
	private static int parseMinOccursString(String minOccursString) {
		try {
			int minOccurs = Integer.parseInt(minOccursString);
			//TODO: Filter or trow exception if minOccurs < 0
			return minOccurs;
		}
		catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * "*" maps to -1, the unbounded marker used above. Text that does not parse yields 1, so "2.."
	 * gives 2 to 1.
	 */
	private static int parseMaxOccursString(String maxOccursString) {
		if (maxOccursString.equals("*")) {
			return -1; //unbounded
		}
		try {
			int maxOccurs = Integer.parseInt(maxOccursString);
			//TODO: Filter or trow exception if maxOccurs < 0
			return maxOccurs;
		}
		catch (NumberFormatException e) {
			return 1;
		}
	}

	/**
	 * Accepts exactly the twelve XSD constraining facet names, compared case-sensitively. A null
	 * name gives false because each literal's equals is called.
	 */
	protected static boolean isLegalFacetName(String facetName) {
		return "enumeration".equals(facetName)
				|| "minExclusive".equals(facetName)
				|| "maxExclusive".equals(facetName)
				|| "minInclusive".equals(facetName)
				|| "maxInclusive".equals(facetName)
				|| "totalDigits".equals(facetName)
				|| "fractionDigits".equals(facetName)
				|| "length".equals(facetName)
				|| "minLength".equals(facetName)
				|| "maxLength".equals(facetName)
				|| "whiteSpace".equals(facetName)
				|| "pattern".equals(facetName);
	}

	/**
	 * Orders attributes by name while ignoring case. Being Serializable lets a sorted collection
	 * that holds this comparator be serialized too.
	 */
	public static class UMLAttributeComparator implements Comparator<UMLAttribute>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(UMLAttribute attribute1, UMLAttribute attribute2) {
			return String.CASE_INSENSITIVE_ORDER.compare(attribute1.getName(),
					attribute2.getName());
		}
	}
}
