package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdAttributeUMLAttribute;

import java.io.Serializable;

/**
 * Row of the {@link XsdAttributesTable}. Displays the name and the type of a {@link XsdAttribute}.
 */
public class XsdAttributeTableRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final XsdAttribute xsdAttributeOrigin;
	private final String originalTypeName;

	/**
	 * Name and type are working copies. The origin XsdAttribute is changed only when
	 * XsdAttributesTable.saveData writes them back.
	 */
	private String name;
	private XsdType type;

	/**
	 * Create an empty row
	 */
	public XsdAttributeTableRow(){
		// A new row has no origin and no original type name. Its type stays null until set.
		this.xsdAttributeOrigin = null;
		this.originalTypeName = null;
		this.name = "";
	}

	/**
	 * Create a row representing a single XsdAttribute
	 *
	 * @param xsdUMLAttribute XsdAttributeUMLAttribute to represent (not null)
	 */
	public XsdAttributeTableRow(XsdAttributeUMLAttribute xsdUMLAttribute) {
		this.xsdAttributeOrigin = xsdUMLAttribute.getXsdAttribute();
		this.originalTypeName = xsdUMLAttribute.getTypeQNameString();
		this.name = xsdUMLAttribute.getXsdAttribute().getName();
		// An unresolved type leaves the type null. The table then shows originalTypeName with an
		// error icon, and saving keeps the declaration's current type.
		if(!xsdUMLAttribute.isTypeNotFound()){
			this.type = xsdUMLAttribute.getXsdAttribute().getType();
		}
	}

	/**
	 * @return origin of this row; can be null if this xsd attribute is a new attribute
	 */
	public XsdAttribute getXsdAttributeOrigin() {
		return xsdAttributeOrigin;
	}

	/**
	 * @return name of this row; this value is not linked to the original attribute
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name to display; this value is not linked to the origin
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return type of this row; this value is not linked to the original uml attribute
	 */
	public XsdType getType() {
		return type;
	}

	/**
	 * @param type to display; this value is not linked to the origin attribute
	 */
	public void setType(XsdType type) {
		this.type = type;
	}

	/**
	 * @return qname string of the original type; can be null if this xsd attribute is a new attribute
	 */
	public String getOriginalTypeName() {
		return originalTypeName;
	}
}
