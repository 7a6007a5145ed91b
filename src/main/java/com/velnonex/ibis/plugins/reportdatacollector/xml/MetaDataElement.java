package com.velnonex.ibis.plugins.reportdatacollector.xml;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.FloatProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MultipleMetadataProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NStringProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NTextProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * Writes each metadata property as an "Attribute" element with Name, Unit and Value children.
 * Names and values use the configured diagram language. Properties whose value resolves to null or
 * "" are left out.
 */
public class MetaDataElement {

	static final IBISTracer Tracer = IBISTracer
			.getTracer(MetaDataElement.class);

	List<IBISProperty> metaProperties;

	private final XMLReportConfiguration config;

	/**
	 * Default Constructor
	 * @param metaData
	 * @param config
	 */
	public MetaDataElement(IBISPropertyHandler metaData,
			XMLReportConfiguration config) {
		this.config = config;
		metaProperties = metaData.getPropertyList();
	}

	/**
	 * Generate xml.
	 * 
	 * @param element
	 *            - xml element.
	 */
	void append(Element element) {

		for (IBISProperty property : metaProperties) {

			String propertyName = property.getName(config.getDiagramLanguage());
			// For a MultipleMetadataProperty this value is not written; each map entry gets its
			// own value below.
			String propertyValue = getPropertyStringValue(property);

			if (property instanceof MultipleMetadataProperty) {
				// A multiple property becomes one Attribute holding only a Name plus one nested
				// Attribute per entry. This outer element is added even when every entry is
				// skipped as empty.
				Element multiplePropertyElem = element
						.addElement("Attribute");

				multiplePropertyElem.addElement("Name").setText(
						propertyName);

				Map<String, IBISProperty> propertyMap = ((MultipleMetadataProperty) property)
						.getMapValue();
				// Entries follow the map's key order, and the key is written as the name without
				// translation.
				Iterator<String> keyIter = propertyMap.keySet().iterator();

				while (keyIter.hasNext()) {
					String propName = keyIter.next();
					IBISProperty prop = propertyMap.get(propName);

					propertyValue = getPropertyStringValue(prop);
					appendMetaDataTag(multiplePropertyElem, propName,
							propertyValue);
				}

			} else {
				appendMetaDataTag(element, propertyName, propertyValue);
			}
			
		}
		
	}

	/**
	 * Add the property to the passed element
	 * 
	 * @param element
	 *            to add the property to
	 * @param propertyName
	 *            name of the property
	 * @param propertyValue
	 *            value (stringValue) of this property
	 */
	private void appendMetaDataTag(Element element, String propertyName,
			String propertyValue) {

		// Null or empty values add nothing. So unsupported property types, which resolve to null,
		// vanish from the output.
		if ((propertyValue != null) && !propertyValue.equals("")) {
			Element attributeElement = element
					.addElement("Attribute");

			Element childElement = attributeElement
					.addElement("Name");
			childElement.setText(propertyName);

			childElement = attributeElement.addElement("Unit");
			childElement.setText("");

			childElement = attributeElement.addElement("Value");
			childElement.setText(propertyValue);
		}
	}

	/**
	 * Return the stringValue of the given property.
	 * 
	 * @param prop
	 *            for which the stringValue will be returned.
	 * @return stringValue
	 */
	private String getPropertyStringValue(IBISProperty prop) {

		String diagramLanguage = config.getDiagramLanguage();
		String propertyValue = null;
		
		if (isSimpleProperty(prop)) {

			// These I18N types return their text for the diagram language, cast to String.
			if (prop instanceof I18NTextProperty
					|| prop instanceof I18NStringProperty) {

				// in case of i18n properties return value for the selected
				// diagram language
				propertyValue = (String) ((I18NProperty) prop)
						.getValue(diagramLanguage);
			} else {
				// in other cases return direct the stringValue of the property
				propertyValue = prop.getStringValue();

			}

		} else if (prop instanceof TimePeriodProperty) {

			// in case of TimePeriod return the formatted string value
			propertyValue = PropertyHelper
					.getStringFormattedValue((TimePeriodProperty) prop);
		} else if ((prop instanceof ExternalDocumentProperty)
				|| (prop instanceof I18NExternalDocumentProperty)) {

			propertyValue = getExternalDocumentValue(prop, diagramLanguage);

		} else if (prop instanceof LinkProperty) {

			propertyValue = getLinkValue(prop, diagramLanguage);
		}

		// Null for any type not matched above.
		return propertyValue;
	}

	/**
	 * Check if the given property is one of the "simple" properties.
	 * 
	 * @param prop
	 *            to check
	 * @return true if simple, false if not
	 */
	private boolean isSimpleProperty(IBISProperty prop) {
		if ((prop instanceof DoubleProperty)
				|| (prop instanceof FloatProperty)
				|| (prop instanceof IntegerProperty)
				|| (prop instanceof LongProperty)
				|| (prop instanceof StringProperty)
				|| (prop instanceof DateProperty)
				|| (prop instanceof BooleanProperty)
				|| (prop instanceof TextProperty)) {
			return true;
		}

		if ((prop instanceof I18NTextProperty)
				|| (prop instanceof I18NStringProperty)) {
			return true;
		}

		return false;
	}

	/**
	 * Return a String representing the specified link
	 * 
	 * @param prop
	 *            LinkProperty
	 * @param diagramLanguage
	 *            selected diagram language
	 * @return name of the linked module, or name of the linked workflow if the
	 *         module has no name
	 */
	private String getLinkValue(IBISProperty prop, String diagramLanguage) {

		// Expects a non-null LinkToObject value; getModelName is called on it directly.
		LinkToObject link = (LinkToObject) prop.getValue();
		String workflowName = link.getModelName();
		String propertyValue = null;

		// No model name, or no workflow found for it, leaves the value null and the attribute is
		// omitted.
		if (workflowName != null) {

			// get the corresponding iworkflow for the name
			I_Workflow workflow = XMLReportGenerator.getIWorkflowByName(
					workflowName, config);

			if (workflow != null) {

				// if the name of the linked module is null or empty display the
				// name of the workflow
				if ((link.getObjectID() == null)
						|| (workflow.getModuleById(link.getObjectID()) == null)
						||

						(workflow.getModuleById(link.getObjectID()).getTranslatableName()
								.getText(diagramLanguage) == null)

								|| 

								("".equals(workflow.getModuleById(link.getObjectID())
										.getTranslatableName().getText(diagramLanguage)))) {

					propertyValue = workflow.getTranslatableName().getText(diagramLanguage);

				} else {

					if ((link.getObjectID() != null)
							&& workflow.getModuleById(link.getObjectID()) != null) {
						propertyValue = workflow.getModuleById(
								link.getObjectID()).getTranslatableName()
								.getText(diagramLanguage);
					}
				}
			} 

			
		}

		return propertyValue;
	}

	/**
	 * Return String representing the given external document property
	 * 
	 * @param prop
	 *            I18NExternalDocumentProperty or ExternalDocumentProperty
	 * @param diagramLanguage
	 *            selected diagram language
	 * @return value of the property.
	 */
	private String getExternalDocumentValue(IBISProperty prop,
			String diagramLanguage) {
		ExternalDocument doc;

		if (prop instanceof I18NExternalDocumentProperty) {
			doc = ((I18NExternalDocumentProperty) prop)
					.getValue(diagramLanguage);
		} else {
			doc = (ExternalDocument) prop.getValue();
		}

		// Stays "" (so nothing is written) unless both profile and parameter are set; doc itself
		// must be non-null.
		String propertyValue = "";

		if ((doc.getApplicationProfile() != null)
				&& (doc.getParameter() != null)) {

			propertyValue = doc.getApplicationProfile() + ": ";

			// make URLs split-able - therefore insert a space
			// whenever the collected part would exceed 40 characters
			StringTokenizer tokenizer = new StringTokenizer(doc.getParameter(),
					"/", true);
			String urlPart = "";

			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();

				Tracer.log("TOK:" + token);
				if ((urlPart.length() + token.length()) > 40) {
					propertyValue = propertyValue + " " + urlPart;
					urlPart = token;
				} else {
					if (urlPart.equalsIgnoreCase("")) {
						urlPart = token;
					} else {
						urlPart = urlPart + token;
					}
				}
			}
			// Flushes the last collected part, which the loop never writes.
			propertyValue = propertyValue + " " + urlPart;
		}

		return propertyValue;
	}

	
}
