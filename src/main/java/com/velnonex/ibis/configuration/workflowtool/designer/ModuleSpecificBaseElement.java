/*
 * Reads and writes per-module values kept in the "ModuleSpecific" map property of a draw element
 * or a workflow object. The static getters first find that map, then look up a named entry and
 * return it only when it exists with the expected property class; otherwise they return the
 * caller's default. Subclasses override setValuesFromMapProperty and setValuesToMapProperty.
 * asMapProperty builds a fresh map through the latter, and the saveSettingsTo overloads write that
 * map back onto the owner.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

/**
 * Storage for module specific data, kept in the "ModuleSpecific" map property
 * of a draw element or workflow object.
 * 
 * The methods of this class provide simple and easy way to see if some properties
 * are set for the element, get them out of the MapProperty (if any) and save them there.
 * 
 * The get(...)-methods return the given default value if no value has been set for
 * the needed property or the property is of the wrong type.
 *
 */
public class ModuleSpecificBaseElement {

	public static final String BASE_PROPERTY_NAME = "ModuleSpecific";
	
	/**
	 * Never returns null. A missing element, value or entry yields a new empty map, and this
	 * method does not attach that map to the element, so edits to it only persist through a later
	 * save.
	 */
	public static MapProperty getMapProperty(DrawElement drawElement) {
		MapProperty moduleSpecificProperty = null;
		if (drawElement != null) {
			DrawElementValue drawElementValue = drawElement.getDrawElementValue();
			if (drawElementValue != null) {
				if (drawElementValue.hasProperties() && drawElementValue.getProperties().containsProperty(BASE_PROPERTY_NAME)) {
					// The entry is assumed to be a MapProperty; any other type under this name
					// throws ClassCastException.
					moduleSpecificProperty = (MapProperty)(drawElementValue.getProperties().get(BASE_PROPERTY_NAME));
				} else {
					moduleSpecificProperty = new MapProperty(BASE_PROPERTY_NAME);
				}
			}
		}
		if (moduleSpecificProperty == null) {
			moduleSpecificProperty = new MapProperty(BASE_PROPERTY_NAME);
		}
		return moduleSpecificProperty;
	}
	
	/**
	 * The module and its property handler are dereferenced without a null check. As with the other
	 * overload, a new map is returned detached when none is stored.
	 */
	public static MapProperty getMapProperty(I_WorkflowObject module) {
		IBISPropertyHandler moduleProperties = module.getProperties();
		if (moduleProperties.containsProperty(BASE_PROPERTY_NAME)) {
			return (MapProperty)(moduleProperties.get(BASE_PROPERTY_NAME));
		}
		return new MapProperty(BASE_PROPERTY_NAME);
	}
	
	/**
	 * A null map gives false, so every getter below falls back to its default on null.
	 */
	public static boolean existsProperty(String propertyName, MapProperty mapPropertyOfDrawElement) {
		return (mapPropertyOfDrawElement != null && mapPropertyOfDrawElement.containsProperty(propertyName));
	}

	/**
	 * Hook for subclasses to read their fields from the map; this base version does nothing.
	 */
	public void setValuesFromMapProperty(MapProperty mapProperty) {
		// To be overridden
	}
	
	// GETTERS

	public static Document getXMLDocumentPropertyValue(String propertyName, MapProperty mapPropertyOfDrawElement, Document defaultValue) {
	
		if (existsProperty(propertyName, mapPropertyOfDrawElement)) {
			IBISProperty property = mapPropertyOfDrawElement.get(propertyName);
			if (property instanceof XMLDocumentProperty) {
				 return ((XMLDocumentProperty)property).documentValue();
			}
		}
		return defaultValue;
	}

	public static String getStringPropertyValue(String propertyName, MapProperty mapPropertyOfDrawElement, String defaultValue) {

		if (existsProperty(propertyName, mapPropertyOfDrawElement)) {
			IBISProperty property = mapPropertyOfDrawElement.get(propertyName);
			if (property instanceof StringProperty) {
				 return property.getStringValue();
			}		 
		}
		return defaultValue;
	}

	public static Integer getIntegerPropertyValue(String propertyName, MapProperty mapPropertyOfDrawElement, Integer defaultValue) {

		// Type must match exactly: a value stored as a StringProperty "5" is not converted, and
		// the default is returned.
		if (existsProperty(propertyName, mapPropertyOfDrawElement)) {
			IBISProperty property = mapPropertyOfDrawElement.get(propertyName);
			if (property instanceof IntegerProperty) {
				 return ((IntegerProperty)property).getIntegerValue();
			}		 
		}
		return defaultValue;
	}

	public static Double getDoublePropertyValue(String propertyName, MapProperty mapPropertyOfDrawElement, Double defaultValue) {
	
		if (existsProperty(propertyName, mapPropertyOfDrawElement)) {
			IBISProperty property = mapPropertyOfDrawElement.get(propertyName);
			if (property instanceof DoubleProperty) {
				 return ((DoubleProperty)property).getDoubleValue();
			}			 
		}
		return defaultValue;
	}

	/**
	 * Takes a primitive default, so unlike the other getters it can never return null.
	 */
	public static boolean getBooleanPropertyValue(String propertyName, MapProperty mapPropertyOfDrawElement, boolean defaultValue) {
	
		if (existsProperty(propertyName, mapPropertyOfDrawElement)) {
			IBISProperty property = mapPropertyOfDrawElement.get(propertyName);
			if (property instanceof BooleanProperty) {
				 return ((BooleanProperty)property).getBoolean();
			}		 
		}
		return defaultValue;
	}

	/**
	 * Copies each nested entry's name and string value into a new HashMap, and a later duplicate
	 * name overwrites an earlier one. A missing entry or wrong type returns
	 * Collections.emptyMap(), which is immutable.
	 */
	public static Map<String, String> getStringMapPropertyValue(String propertyName, MapProperty mapPropertyOfDrawElement) {
		if (existsProperty(propertyName, mapPropertyOfDrawElement)) {
			IBISProperty property = mapPropertyOfDrawElement.get(propertyName);
			if (property instanceof MapProperty) {
				Map<String, String> mapToReturn = new HashMap<String, String>();
				for (IBISProperty prop: ((MapProperty)property).getPropertyArray()) {
					mapToReturn.put(prop.getName(), prop.getStringValue());
				}
				return mapToReturn;
			}		 
		}
		return Collections.emptyMap();		
	}
	
	// SAVE

	public void saveSettingsTo(I_WorkflowObject workflowObject) {
		// Stores the map even when it is empty, unlike the DrawElementValue overload, which
		// removes an empty one.
		workflowObject.getProperties().setProperty(asMapProperty());
	}

	public void saveSettingsTo(DrawElementValue drawElementValue) {
		if (drawElementValue == null) {
			return;
		}
		
		// we must preserve the original draw element properties!
		MapProperty moduleProperties = drawElementValue.getProperties();
		MapProperty moduleSpecificProperties = asMapProperty();

		// An empty result removes the entry instead of leaving an empty map behind; other
		// properties of the value are untouched.
		if ((moduleSpecificProperties == null) || moduleSpecificProperties.isEmpty()) {
			moduleProperties.removeProperty(BASE_PROPERTY_NAME);
		} else {
			moduleProperties.setProperty(moduleSpecificProperties);
		}
	}
	
	public MapProperty asMapProperty() {
		// Builds a new map on each call. With the base no-op setValuesToMapProperty the map stays
		// empty, which saveSettingsTo(DrawElementValue) treats as removal.
		MapProperty result = new MapProperty(BASE_PROPERTY_NAME);
		setValuesToMapProperty(result);
		return result;
	}
	
	public void setValuesToMapProperty(MapProperty result) {
		// To be overridden
	}
}
