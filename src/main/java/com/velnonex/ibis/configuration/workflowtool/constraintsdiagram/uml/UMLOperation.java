/*
 * Holds one UML operation of a constraints-diagram class and converts it to and from a
 * ListProperty named "operation". setValuesFrom reads name, comment, visibility and concurrency as
 * strings, then the known modifier flags, a list of UMLParameter children and an optional return
 * parameter. asProperties writes the same keys back, so the two methods form a round trip.
 * UMLParameter handles each parameter in both directions, and toString builds the compact UML
 * signature using the symbol from Visibilities.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents the internal data for an UML operation GUI property in the XMLBean
 * structure.<br>
 * <b>Hint:</b><br>
 * Constructors with listProperties leave the values unset if listProperty isn't an
 * listProperty having the value "operation" as name.
 * 
 */
public class UMLOperation implements Serializable{

	/**
	 * Used only to report input that setValuesFrom rejects.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(UMLOperation.class);

	public static final String CONCURRENCY_SEQUENTIAL = "sequential";
	public static final String CONCURRENCY_CONCURRENT = "concurrent";
	public static final String CONCURRENCY_SYNCHRONIZED = "synchronized";
	/**
	 * Lists the three concurrency values in a fixed order; setConcurrency and setValuesFrom still
	 * accept any string.
	 */
	public static final String[] CONCURRENCIES = { CONCURRENCY_SEQUENTIAL, CONCURRENCY_CONCURRENT,
			CONCURRENCY_SYNCHRONIZED };

	/**
	 * These names also serve as entry names inside the "modifiers" list property.
	 */
	public static final String MODIFIER_ABSTRACT = "abstract";
	public static final String MODIFIER_STATIC = "static";
	public static final String MODIFIER_FINAL = "final";

	private String name;
	private String comment;
	private String visibility;
	private String concurrency;
	private ArrayList<String> modifiers;
	private ArrayList<UMLParameter> parameters;
	private UMLParameter returnParameter;

	public UMLOperation() {
		// default values
		name = "operation";
		comment = "";
		visibility = Visibilities.PUBLIC;
		concurrency = CONCURRENCY_SEQUENTIAL;
		modifiers = new ArrayList<String>();
		parameters = new ArrayList<UMLParameter>();
		// This is the shared static instance from UMLParameter, not a new object, so setters
		// called through getReturnParameter() change it for every operation that still holds the
		// default.
		returnParameter = UMLParameter.DEFAULT_RETURN_PARAMETER;
	}

	/**
	 * If the property is rejected, every field keeps the Java default of null; getModifiers and
	 * getParameters then create empty lists lazily, while the other getters return null.
	 */
	public UMLOperation(ListProperty listProperty) {
		setValuesFrom(listProperty);
	}

	/**
	 * Set all values stored in listProperty.
	 * <br>
	 * <b>Hint:</b><br>
	 * No values was changed if listProperty isn't an listProperty having the
	 * value "operation" as name.
	 * @param listProperty Values for operation to use to set up own data.
	 */
	public void setValuesFrom(ListProperty listProperty) {
		if ((listProperty != null) && "operation".equals(listProperty.getName())) {
			// A missing entry, or one that isn't a StringProperty, becomes "" through
			// UMLUtil.getStringPropertyValue.
			name = UMLUtil.getStringPropertyValue(listProperty.getProperty("name"));
			comment = UMLUtil.getStringPropertyValue(listProperty.getProperty("comment"));
			visibility = UMLUtil.getStringPropertyValue(listProperty.getProperty("visibility"));
			concurrency = UMLUtil.getStringPropertyValue(listProperty.getProperty("concurrency"));
			// The lists are replaced rather than cleared, so lists handed out earlier by the
			// getters no longer belong to this operation.
			modifiers = new ArrayList<String>();
			parameters = new ArrayList<UMLParameter>();
			// fill modifier-list
			ListProperty modifiersProperty = (ListProperty) listProperty.getProperty("modifiers");
			// Only the three known names are checked, by presence alone, and other entries are
			// dropped. The stored order is always abstract, static, final: entries "final" and
			// "abstract" give [abstract, final].
			if (modifiersProperty != null) {
				if (modifiersProperty.containsProperty(MODIFIER_ABSTRACT)) {
					modifiers.add(MODIFIER_ABSTRACT);
				}
				if (modifiersProperty.containsProperty(MODIFIER_STATIC)) {
					modifiers.add(MODIFIER_STATIC);
				}
				if (modifiersProperty.containsProperty(MODIFIER_FINAL)) {
					modifiers.add(MODIFIER_FINAL);
				}
			}
			// fill parameter-list
			ListProperty parametersProperty = (ListProperty) listProperty.getProperty("parameters");
			if (parametersProperty != null) {
				IBISProperty[] parameterProperties = parametersProperty.getPropertyArray();
				// Each child is cast to ListProperty, so a child of another type throws
				// ClassCastException; child names are not checked here, though asProperties writes
				// each one as "parameter".
				for (IBISProperty parameterProperty : parameterProperties) {
					parameters.add(new UMLParameter((ListProperty) parameterProperty));
				}
			}
			// set return parameter
			ListProperty returnProperty = (ListProperty) listProperty.getProperty("return");
			if (returnProperty != null) {
				returnParameter = new UMLParameter(returnProperty);
			} else {
				// A missing "return" entry resets to the shared default, so a reused object
				// doesn't keep an earlier return parameter.
				returnParameter = UMLParameter.DEFAULT_RETURN_PARAMETER;
			}
		} else {
			// Rejected input changes no field; it is only logged.
			Tracer.info("Wrong or none 'operation' list property given.");
		}
	}

	/**
	 * @return XMLBean style listproperty having the name "operation" for this
	 *         UMLOperation.
	 */
	public ListProperty asProperties() {
		ListProperty property = new ListProperty("operation");
		// name
		property.addProperty(new StringProperty("name", name));
		// comment
		property.addProperty(new StringProperty("comment", comment));
		// visibility
		property.addProperty(new StringProperty("visibility", visibility));
		// concurrancy
		property.addProperty(new StringProperty("concurrency", concurrency));
		// modifiers
		ListProperty modifiersProperty = new ListProperty("modifiers");
		if (modifiers != null) {
			if (!modifiers.isEmpty()) {
				for (String modifier : modifiers) {
					// A modifier is stored as an entry named after it with an empty value, because
					// setValuesFrom tests only for the presence of that name.
					modifiersProperty.addProperty(new StringProperty(modifier, ""));
				}
			}
		}
		property.addProperty(modifiersProperty);
		// parameters
		ListProperty parametersProperty = new ListProperty("parameters");
		if (parameters != null) {
			if (!parameters.isEmpty()) {
				for (UMLParameter parameter : parameters) {
					parametersProperty.addProperty(parameter.asListProperty("parameter"));
				}
			}
		}
		// The "modifiers" and "parameters" lists are added even when empty, so the keys
		// setValuesFrom looks for are always present.
		property.addProperty(parametersProperty);
		// return
		property.addProperty(returnParameter.asListProperty("return"));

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

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public String getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(String concurrency) {
		this.concurrency = concurrency;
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

	/**
	 * Goes through getModifiers so that a null list counts as having no modifiers.
	 */
	public boolean isModifierAbstract() {
		return getModifiers().contains(MODIFIER_ABSTRACT);
	}

	public boolean isModifierStatic() {
		return getModifiers().contains(MODIFIER_STATIC);
	}

	public boolean isModifierFinal() {
		return getModifiers().contains(MODIFIER_FINAL);
	}

	public ArrayList<UMLParameter> getParameters() {
		if (parameters == null) {
			parameters = new ArrayList<UMLParameter>();
		}
		return parameters;
	}

	public void setParameters(ArrayList<UMLParameter> parameters) {
		this.parameters = parameters;
	}

	public UMLParameter getReturnParameter() {
		return returnParameter;
	}

	public void setReturnParameter(UMLParameter returnParameter) {
		this.returnParameter = returnParameter;
	}

	@Override
	public String toString() {
		ArrayList<String> parametersAsStrings = new ArrayList<String>();
		for (UMLParameter parameter : parameters) {
			parametersAsStrings.add(parameter.toString());
		}
		// The result is the visibility symbol, then the name, then the parameter strings joined
		// with ", " by StringUtil.implode inside parentheses, and finally a colon and the return
		// type.
		return new StringBuffer().append(Visibilities.getShortVersion(visibility)).append(name).append("(").append(
				StringUtil.implode(", ", StringUtil.convertStringArray(parametersAsStrings))).append(")").append(":")
				.append(returnParameter.getType()).toString();
	}

}
