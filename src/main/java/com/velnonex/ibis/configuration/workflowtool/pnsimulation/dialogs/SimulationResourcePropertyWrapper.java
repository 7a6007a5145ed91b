/*
 * Wraps a MapProperty so it can be used as a SimulationResource, with each getter and setter
 * reading or writing a fixed key inside the map and the resource name kept as the map's own name.
 * The static factory builds a map that already holds the number and tool entries those accessors
 * depend on. The XPath entry is optional and is added or removed as values are set.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs;

import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.Serializable;

/**
 * Default implementation for using MapProperty as SimulationResource
 */
public class SimulationResourcePropertyWrapper implements Serializable, SimulationResource {

	/**
	 * The wrapped map is held by reference, so every setter writes straight into it and anyone
	 * else holding the same MapProperty, including callers of getMapProperty, sees the change.
	 */
	private MapProperty mapProperty;

	public SimulationResourcePropertyWrapper(MapProperty theProperty) {
		this.mapProperty = theProperty;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#getName()
	 */
	public final String getName() {
		return this.mapProperty.getName();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#setName(java.lang.String)
	 */
	public final void setName(String name) {
		this.mapProperty.setName(name);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#getNumber()
	 */
	public final int getNumber() {
		// Requires the number entry to exist, as createSimulationResourceProperty sets it up; a
		// map without that key gives null here and the call fails.
		return this.mapProperty.get("PNSimulation.ResourceNumber").integerValue();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#setNumber(int)
	 */
	public final void setNumber(int number) {
		// The cast assumes the entry is an IntegerProperty, which is what the factory stores under
		// this key.
		IntegerProperty integerProperty = (IntegerProperty) this.mapProperty.get("PNSimulation.ResourceNumber");
		integerProperty.setValue(number);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#getXPath()
	 */
	public String getXPath() {
		// A missing XPath entry means the resource has no XPath, so null is returned instead of
		// reading a value.
		if( this.mapProperty.get("PNSimulation.ResourceNumberXPath") == null )
			return null;
		return (String)this.mapProperty.get("PNSimulation.ResourceNumberXPath").getValue();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#setXPath(java.lang.String)
	 */
	public final void setXPath(String theXPath) {
		StringProperty stringProperty = (StringProperty) this.mapProperty.get("PNSimulation.ResourceNumberXPath");
		// Null and "" are both treated as clearing the XPath, so the entry is removed and a later
		// getXPath returns null rather than "".
		if( theXPath == null || theXPath.equals("") ) {
			this.mapProperty.removeProperty("PNSimulation.ResourceNumberXPath");
		} else {
			// The entry is created only on the first non-empty value, then reused for later
			// updates.
			if( stringProperty == null ) {
				stringProperty = new StringProperty("PNSimulation.ResourceNumberXPath");
				this.mapProperty.setProperty(stringProperty);
			}
			stringProperty.setValue(theXPath);
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#isTool()
	 */
	public final boolean isTool() {
		return this.mapProperty.get("PNSimulation.ResourceIsTool").booleanValue();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.SimulationResource#setTool(boolean)
	 */
	public final void setTool(boolean isTool) {
		BooleanProperty booleanProperty = (BooleanProperty) this.mapProperty.get("PNSimulation.ResourceIsTool");
		booleanProperty.setValue(isTool);
	}

	/**
	 * Creates the MapProperty containing all data needed for a SimulationResource
	 * @param theName the name of the resource
	 * @return the map property representing the resource
	 */
	public static MapProperty createSimulationResourceProperty(String theName) {
		MapProperty simulationResourceProperty = new MapProperty(theName);
		// A new resource starts with number 0, tool set to false, and no XPath entry.
		simulationResourceProperty.setProperty(new IntegerProperty("PNSimulation.ResourceNumber", 0));
		simulationResourceProperty.setProperty(new BooleanProperty("PNSimulation.ResourceIsTool", false));
		return simulationResourceProperty;
	}

	/**
	 * @return the mapProperty
	 */
	public final MapProperty getMapProperty() {
		return mapProperty;
	}

}
