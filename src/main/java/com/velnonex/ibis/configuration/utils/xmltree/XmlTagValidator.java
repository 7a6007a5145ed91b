package com.velnonex.ibis.configuration.utils.xmltree;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Finds attribute names that do not clash with existing attributes of an
 * element.
 */
public class XmlTagValidator {

	/**
	 * Returns the given attribute name, with "_" appended until the parent has
	 * no attribute of that name or that attribute is the corresponding one.
	 * 
	 * @return an attribute name usable on the parent
	 */
	public static QName getValidAttributeQName(QName attributeQName,
			Element parent, Attribute correspondingAttribute) {
		// Example: if the parent has "id" and "id_", and neither is the corresponding attribute,
		// this returns "id__"; if "id" is the corresponding attribute, "id" comes back unchanged.
		QName attributeQNameToUse = attributeQName;
		// Check until no tag with the same name exist or the one with the same
		// name and content has been found
		while (parent.attribute(attributeQNameToUse) != null
				&& (correspondingAttribute == null || parent
						.attribute(attributeQNameToUse) != correspondingAttribute)) {
			// The suffix goes on the qualified name, so "p:id" becomes "p:id_" and keeps the
			// original namespace URI.
			attributeQNameToUse = QName.get(attributeQNameToUse
					.getQualifiedName() + "_", attributeQNameToUse
					.getNamespace().getURI());
		}
		return attributeQNameToUse;
	}

	/**
	 * Returns the given attribute name, with "_" appended until the parent has
	 * no attribute of that name or that attribute is the corresponding one.
	 * 
	 * @return an attribute name usable on the parent
	 */
	public static String getValidAttributeName(String attributeName,
			Element parent, Attribute correspondingAttribute) {
		// The match is by plain name only.
		String attributeNameToUse = attributeName;
		// Check until no tag with the same name exist or the one with the same
		// name and content has been found
		while (parent.attribute(attributeNameToUse) != null
				&& (correspondingAttribute == null || parent
						.attribute(attributeNameToUse) != correspondingAttribute)) {
			attributeNameToUse = attributeNameToUse + "_";
		}
		return attributeNameToUse;
	}
}
