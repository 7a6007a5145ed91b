/*
 * Holds one parameter or return value of a UML operation and converts it to and from a
 * ListProperty. setValuesFrom reads name, comment, kindof, type and the final flag. asListProperty
 * writes the same keys under a name the caller chooses, which UMLOperation sets to "parameter" or
 * "return". Unlike UMLOperation, reading accepts a list property of any name.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents the internal data for an UML parameters list GUI property in the
 * XMLBean structure.
 * 
 */
public class UMLParameter implements Serializable {

	/**
	 * UMLOperation assigns this same instance to every operation that has no explicit return, so
	 * changing its fields affects all of those operations.
	 */
	public static UMLParameter DEFAULT_RETURN_PARAMETER = new UMLParameter("returnParameter", "", "return", "void",
			null);

	public static final String KINDOF_IN = "in";
	public static final String KINDOF_OUT = "out";
	public static final String KINDOF_INOUT = "inout";
	public static final String KINDOF_RETURN = "return";
	public static final String[] KINDOFS = { KINDOF_IN, KINDOF_OUT, "in/out" };

	public static final String MODIFIER_FINAL = "final";

	private String name;
	private String comment;
	private String kindOf;
	private String type;
	private ArrayList<String> modifiers;

	/**
	 * The default is an "in" parameter named "parameter" of type int, with a null modifiers list
	 * until getModifiers creates one.
	 */
	public UMLParameter() {
		this("parameter", "", KINDOF_IN, "int", null);
	}

	public UMLParameter(String name, String comment, String kindOf, String type, ArrayList<String> modifiers) {
		this.name = name;
		this.comment = comment;
		this.kindOf = kindOf;
		this.type = type;
		this.modifiers = modifiers;
	}

	/**
	 * A null argument leaves every field null.
	 */
	public UMLParameter(ListProperty listProperty) {
		setValuesFrom(listProperty);
	}

	/**
	 * Set all values stored in listProperty.
	 * @param listProperty Values for parameter to use to set up own data.
	 */
	public void setValuesFrom(ListProperty listProperty) {
		if (listProperty != null) {
			name = UMLUtil.getStringPropertyValue(listProperty.getProperty("name"));
			comment = UMLUtil.getStringPropertyValue(listProperty.getProperty("comment"));
			kindOf = UMLUtil.getStringPropertyValue(listProperty.getProperty("kindof"));
			type = UMLUtil.getStringPropertyValue(listProperty.getProperty("type"));
			// Only "final" is recognised and any other modifier entry is dropped; existsProperty
			// returns false when the "modifiers" entry is missing.
			modifiers = new ArrayList<String>();
			// fill modifier-list
			ListProperty modifiersProperty = (ListProperty) listProperty.getProperty("modifiers");
			if (UMLUtil.existsProperty(modifiersProperty, MODIFIER_FINAL)) {
				modifiers.add(MODIFIER_FINAL);
			}
		}
	}

	/**
	 * @param propertyName Property String for listProperty to use
	 * @return XMLBean style listproperty having the given propertyName for this
	 *         UMLParameter.
	 */
	public ListProperty asListProperty(String propertyName) {
		ListProperty property = new ListProperty(propertyName);
		// name
		property.addProperty(new StringProperty("name", name));
		// comment
		property.addProperty(new StringProperty("comment", comment));
		// kindof
		property.addProperty(new StringProperty("kindof", kindOf));
		// type
		property.addProperty(new StringProperty("type", type));
		// modifiers
		ListProperty modifiersProperty = new ListProperty("modifiers");
		// A null list and a list without "final" both produce an empty "modifiers" entry.
		if (modifiers != null) {
			if (modifiers.contains(MODIFIER_FINAL)) {
				modifiersProperty.addProperty(new StringProperty(MODIFIER_FINAL, ""));
			}
		}
		property.addProperty(modifiersProperty);

		return property;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getKindOf() {
		return kindOf;
	}

	public void setKindOf(String kindOf) {
		this.kindOf = kindOf;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<String> getModifiers() {
		if (modifiers == null) {
			modifiers = new ArrayList<String>();
		}
		return modifiers;
	}

	public void setModifiers(ArrayList<String> modifiers) {
		this.modifiers = modifiers;
	}

	@Override
	public String toString() {
		// For example, name "count" and type "int" give "count:int"; kind, comment and modifiers
		// are not included.
		return new StringBuffer(name).append(":").append(type).toString();
	}

}
