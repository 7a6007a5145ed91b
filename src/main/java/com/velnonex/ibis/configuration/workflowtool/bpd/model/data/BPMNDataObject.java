/*
 * Data object that adds an IsCollection flag and an optional Type string to the item-aware
 * properties. Loading reads both after the superclass has read DataState. Saving always writes the
 * flag, but writes Type only when it is set.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.data;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNDataObject extends BPMNItemAwareElement {

	private boolean collection;
	private String type;

	/**
	 * Map key for the type value, shared by reading and writing so the two cannot drift apart.
	 */
	public static final String PROPERTYNAME_TYPE = "Type";
	public static final String TYPE_PROCESS_OBJECT = "ProcessObject";
	public static final String TYPE_PROCESS_HOMEPAGE = "ProcessHomepage";

	public BPMNDataObject() {
		super();
	}

	public BPMNDataObject(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNDataObject(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		setCollection(getBooleanPropertyValue("IsCollection", properties, false));
		// The empty string is passed as the default argument for Type.
		setType(getStringPropertyValue(PROPERTYNAME_TYPE, properties, ""));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		result.setProperty(new BooleanProperty("IsCollection", isCollection()));
		// When StringUtil.isSet rejects the type, for example "" after loading a map without Type,
		// the key is removed rather than written. A reused result map therefore does not keep a
		// Type left from earlier.
		if (StringUtil.isSet(getType())) {
			result.setProperty(new StringProperty(PROPERTYNAME_TYPE, getType()));
		} else {
			result.removeProperty(PROPERTYNAME_TYPE);
		}
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

}
