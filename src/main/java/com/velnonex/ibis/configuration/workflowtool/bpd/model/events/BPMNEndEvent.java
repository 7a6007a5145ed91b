/*
 * End event whose only extra state is a result type. Loading reads the ResultType string and maps
 * it to a BPMNEndEventType constant. Saving writes that constant's model value back, so a stored
 * "Error" reloads as BPMNEndEventType.Error.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNEndEvent extends BPMNEvent {

	private BPMNEndEventType resultType = BPMNEndEventType.None;

	public BPMNEndEvent() {
		super();
	}

	public BPMNEndEvent(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNEndEvent(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		// None's model value is the default argument, so a map without ResultType resolves through
		// valueOf to the None constant.
		setResultType(BPMNEndEventType.valueOf(getStringPropertyValue("ResultType", properties, BPMNEndEventType.None.getModelValue())));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		result.setProperty(new StringProperty("ResultType", getResultType().getModelValue()));
	}

	public boolean isResultType(BPMNEndEventType param) {
		// Reference comparison, which relies on the instances being the shared constants. valueOf
		// and BPMNEndEventType.readResolve both return those constants.
		return this.resultType == param;
	}

	///// GETTER / SETTER /////

	public BPMNEndEventType getResultType() {
		return resultType;
	}

	public void setResultType(BPMNEndEventType resultType) {
		this.resultType = resultType;
	}

}
