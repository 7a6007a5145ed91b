/*
 * Data input that adds one flag, IsCollection, to the item-aware properties. Reading and writing
 * each call the superclass first, which fills or writes DataState, and then handle the flag, so a
 * map written by one instance can be read back by another.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.data;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNDataInput extends BPMNItemAwareElement {

	private boolean collection;

	public BPMNDataInput() {
		super();
	}

	public BPMNDataInput(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNDataInput(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		// False is passed as the default argument for IsCollection.
		setCollection(getBooleanPropertyValue("IsCollection", properties, false));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		// The flag is always written, even when false, so the key is present in every output map.
		result.setProperty(new BooleanProperty("IsCollection", isCollection()));
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

}
