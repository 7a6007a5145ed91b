package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;

/**
 * An attribute of an entity in a constraints diagram, stored as a list property named "attribute".
 */
public class UMLAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private static IBISTracer Tracer = IBISTracer.getTracer(UMLAttribute.class);

	public static final String DEFAULT_TYPE = "string";

	/**
	 * The first entry, "1", is the default, and toString omits it.
	 */
	public static final String[] MULTIPLICITIES = {"1", "1..*", "0..1", "*"};

	private String id;
	private TranslatableText name;
	private TranslatableText comment;
	private String type;
	private TypeLink typeLink;
	private String multiplicity;
	private String visibility;
	private String startValue;


	/**
	 * Creates a new attribute with the given name and type and 
	 * all other values set to their defaults.
	 * @param name name of the attribute.
	 * @param type type of the attribute.
	 */
	public UMLAttribute(String name, String type) {
		// The description and start value are empty and the visibility is public.
		this(name, "", type, MULTIPLICITIES[0], "public", "");
	}


	/**
	 * Creates a new and empty attribute.
	 */
	public UMLAttribute() {
		this("", "", DEFAULT_TYPE, MULTIPLICITIES[0], "public", "");
	}


	/**
	 * Creates a new attribute with the given values.
	 * 
	 * @param name name of the attribute
	 * @param description description of the attribute
	 * @param type type of the attribute
	 * @param mul multiplicity of the attribute
	 * @param visibility visibility of the attribute
	 * @param startValue start value of the attribute
	 */
	public UMLAttribute(String name, String description, String type,
			String mul, String visibility, String startValue) {
		super();
		setName(name);
		setComment(description);
		this.type = type;
		this.multiplicity = mul;
		this.visibility = visibility;
		this.startValue = startValue;
	}


	/**
	 * Creates a new attribute and initializes it from the given ListProperty;
	 * 
	 *   The nested Property should contain String Properties called
	 *   'id', 'name', 'comment', 'type', 'multiplicity', 'visibility'
	 *   and 'startvalue'.
	 *   
	 * @param attr the ListProperty to fill this attribute from
	 */
	public UMLAttribute(ListProperty attr) {
		super();
		setValuesFrom(attr);
	}


	public void setValuesFrom(ListProperty attr) {
		// Null input or a list not named "attribute" is logged and leaves every field as it was.
		// After the ListProperty constructor, that means all fields are null.
		if (attr == null
				|| !"attribute".equals(attr.getName())) {
			Tracer.info("Wrong or no 'attribute' list property given.");
			return;
		}

		this.id = UMLUtil.getStringPropertyValue(attr.getProperty("id"));

		setName(UMLUtil.getStringPropertyValue(attr.getProperty("name")));
		getTranslatableName().setAdditionalLanguageTexts((MapProperty) attr.getProperty("names"));
		setComment(UMLUtil.getStringPropertyValue(attr.getProperty("comment")));
		getTranslatableComment().setAdditionalLanguageTexts((MapProperty) attr.getProperty("comments"));

		this.type = UMLUtil.getStringPropertyValue(attr.getProperty("type"));
		// The old link is cleared first, so a map without a complete link leaves none. A link is
		// only built when both WorkflowName and ModuleId are present.
		this.typeLink = null;
		MapProperty typelinkProperty = (MapProperty) attr.getProperty("typelink");
		if (typelinkProperty != null) {
			IBISProperty wfNameProperty = typelinkProperty.get("WorkflowName");
			IBISProperty moduleIdProperty = typelinkProperty.get("ModuleId");
			if (wfNameProperty != null && moduleIdProperty != null) {
				this.typeLink = new TypeLink(wfNameProperty.getStringValue(), moduleIdProperty.getStringValue());
			}
		}
		this.multiplicity = UMLUtil.getStringPropertyValue(attr.getProperty("multiplicity"));
		this.visibility = UMLUtil.getStringPropertyValue(attr.getProperty("visibility"));
		this.startValue = UMLUtil.getStringPropertyValue(attr.getProperty("startvalue"));
	}


	/**
	 * Converts this attribute to a properties object.
	 * @return this attribute as properties.
	 */
	public ListProperty asProperties() {
		ListProperty property = new ListProperty("attribute");

		// The id may be null when this attribute was not read from properties.
		property.addProperty(new StringProperty("id", getId()));
		property.addProperty(new StringProperty("name", getName()));
		MapProperty namesProperty = getTranslatableName().getAdditionalLanguagesAsMapProperty();
		if (namesProperty != null) {
			namesProperty.setName("names");
			property.addProperty(namesProperty);
		}
		// getComment yields null for the empty paragraph, so that value is stored as null.
		property.addProperty(new StringProperty("comment", getComment()));
		MapProperty commentsProperty = getTranslatableComment().getAdditionalLanguagesAsMapProperty();
		if (commentsProperty != null) {
			commentsProperty.setName("comments");
			property.addProperty(commentsProperty);
		}
		property.addProperty(new StringProperty("type", getType()));
		// The typelink map is written only when a link is set, mirroring the check when reading.
		if (typeLink != null) {
			MapProperty typelinkProperty = new MapProperty("typelink");
			typelinkProperty.setProperty(new StringProperty("WorkflowName", typeLink.getWorkflowName()));
			typelinkProperty.setProperty(new StringProperty("ModuleId", typeLink.getModuleId()));
			property.addProperty(typelinkProperty);
		}
		property.addProperty(new StringProperty("multiplicity", getMultiplicity()));
		property.addProperty(new StringProperty("visibility", getVisibility()));
		property.addProperty(new StringProperty("startvalue", getStartValue()));
		return property;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public TranslatableText getTranslatableName() {
		if (name == null) {
			name = new TranslatableText("");
		}
		return name;
	}


	public void setTranslatableName(TranslatableText translatableName) {
		this.name = translatableName;
	}


	public String getName() {
		return getTranslatableName().getDefaultLanguageText();
	}


	public void setName(String name) {
		getTranslatableName().setDefaultLanguageText(name == null ? "" : name);
	}


	public TranslatableText getTranslatableComment() {
		if (comment == null) {
			comment = new TranslatableText("");
		}
		return comment;
	}


	public void setTranslatableComment(TranslatableText translatableComment) {
		this.comment = translatableComment;
	}


	public String getComment() {
		String result = getTranslatableComment().getDefaultLanguageText();
		return isEmptyHTML(result) ? null : result;
	}


	private static boolean isEmptyHTML(String value) {
		return "<p style=\"margin-top: 0\"> </p>".equals(value);
	}


	public void setComment(String description) {
		getTranslatableComment().setDefaultLanguageText(description);
	}


	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public void setTypeLink(TypeLink typeLink) {
		this.typeLink = typeLink;
	}


	public TypeLink getTypeLink() {
		return typeLink;
	}


	public String getMultiplicity() {
		return multiplicity;
	}


	public void setMultiplicity(String mul) {
		this.multiplicity = mul;
	}


	public String getVisibility() {
		return visibility;
	}


	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}


	public String getStartValue() {
		return startValue;
	}


	public void setStartValue(String value) {
		this.startValue = value;
	}


	@Override
	public String toString() {
		// The string includes visibility and uses the standard language.
		return toString(true, null);
	}

	/**
	 * Returns a short version of the attribute in the given language.
	 * @param withVisibility only show visibility in that case.
	 * @param language language of the name; null for the standard language.
	 * @return a String.
	 */
	public String toString(boolean withVisibility, String language) {
		StringBuilder builder = new StringBuilder();
		// For example, name "count", multiplicity "*" and type "int" give the short visibility
		// followed by "count [*] : int". With multiplicity "1" the result is "count : int".
		if (withVisibility) {
			builder.append(Visibilities.getShortVersion(getVisibility()));
		}
		builder.append(getTranslatableName().getText(language));
		if (StringUtil.isSet(getMultiplicity())
				&& ! getMultiplicity().equals("1")) {
			builder.append(" [").append(getMultiplicity()).append("]");
		}
		if (StringUtil.isSet(getType())) {
			builder.append(" : " + getType());
		}
		return builder.toString();
	}


	public static class TypeLink implements Serializable {

		private static final long serialVersionUID = 1L;

		private String workflowName;
		private String moduleId;


		public TypeLink(String workflowName, String moduleId) {
			this.workflowName = workflowName;
			this.moduleId = moduleId;
		}


		public String getWorkflowName() {
			return workflowName;
		}


		public void setWorkflowName(String workflowName) {
			this.workflowName = workflowName;
		}


		public String getModuleId() {
			return moduleId;
		}


		public void setModuleId(String moduleID) {
			this.moduleId = moduleID;
		}
	}


}
