/*
 * Data store that adds an unlimited flag and an integer capacity to the item-aware properties.
 * Both values are loaded after the superclass fields, and both are always written back.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.data;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNDataStore extends BPMNItemAwareElement {

	/**
	 * The field initializers run after the implicit super() and before the constructor body, so
	 * the map values loaded in the body overwrite them.
	 */
	private boolean unlimited = false;
	private int capacity = 0;

	public BPMNDataStore() {
		super();
	}

	public BPMNDataStore(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNDataStore(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		setUnlimited(getBooleanPropertyValue("IsUnlimited", properties, false));
		// Zero is passed as the default argument for Capacity. No range check is made here, so a
		// negative or zero value is stored as given.
		setCapacity(getIntegerPropertyValue("Capacity", properties, 0));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		result.setProperty(new BooleanProperty("IsUnlimited", isUnlimited()));
		// Capacity is written whether or not the store is unlimited, so both keys always appear
		// together.
		result.setProperty(new IntegerProperty("Capacity", getCapacity()));

	}

	public boolean isUnlimited() {
		return unlimited;
	}

	public void setUnlimited(boolean unlimited) {
		this.unlimited = unlimited;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

}
