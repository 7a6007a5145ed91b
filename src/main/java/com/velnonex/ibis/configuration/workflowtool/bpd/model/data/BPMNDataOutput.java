/*
 * Data output with the same structure as the data input. One IsCollection flag is layered on top
 * of the DataState handled by BPMNItemAwareElement, and the superclass is always called first in
 * both directions.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.data;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNDataOutput extends BPMNItemAwareElement {

	private boolean collection;

	public BPMNDataOutput() {
		super();
	}

	public BPMNDataOutput(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNDataOutput(DrawElement drawElement) {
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
		// Written unconditionally, so the output map always has an IsCollection entry.
		result.setProperty(new BooleanProperty("IsCollection", isCollection()));
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

}
