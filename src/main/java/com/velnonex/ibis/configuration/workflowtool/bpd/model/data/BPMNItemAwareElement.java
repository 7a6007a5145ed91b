/*
 * Abstract parent of the data elements. It contributes the DataState string to the map round trip
 * and always runs BPMNBaseElement's handling before its own.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.data;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public abstract class BPMNItemAwareElement extends BPMNBaseElement {

	private String dataState;

	public BPMNItemAwareElement() {
		super();
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		// The empty string is passed as the default argument for DataState.
		setDataState(getStringPropertyValue("DataState", properties,""));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		// Written unconditionally, unlike BPMNDataObject's Type. The key is present even when the
		// state is empty or was set to null through the setter.
		result.setProperty(new StringProperty("DataState", getDataState()));
	}

	public String getDataState() {
		return dataState;
	}

	public void setDataState(String dataState) {
		this.dataState = dataState;
	}

}
