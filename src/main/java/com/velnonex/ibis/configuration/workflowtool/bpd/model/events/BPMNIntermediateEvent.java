/*
 * Intermediate event with a trigger type, a cancel-activity flag, a timeout and a nested timer
 * definition, all loaded from and saved to a MapProperty. Two helper checks decide from the
 * trigger type alone whether the event may serve as an interrupting or a non-interrupting boundary
 * event.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNIntermediateEvent extends BPMNEvent {

	/**
	 * These initializers run before the constructor body. The map load in every constructor then
	 * replaces them with the map's values or the defaults passed there: None, true and 60.
	 */
	private BPMNIntermediateEventType triggerType = BPMNIntermediateEventType.None;
	private boolean cancelActivity = true;
	private int timeoutInSeconds = 60;

	private BPMNTimerEventDefinition timerEventDefinition;

	public BPMNIntermediateEvent() {
		// Unlike the no-argument constructors of the other elements, this delegates with a null
		// draw element, so a bare instance also goes through getMapProperty and
		// setValuesFromMapProperty.
		this((DrawElement) null);
	}

	public BPMNIntermediateEvent(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNIntermediateEvent(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
		// Resolved to a shared BPMNIntermediateEventType constant through valueOf, with None's
		// model value as the default argument.
		setTriggerType(BPMNIntermediateEventType.valueOf(getStringPropertyValue("TriggerType", properties, BPMNIntermediateEventType.None.getModelValue())));
		setCancelActivity(getBooleanPropertyValue("CancelActivity", properties, true));
		// The map key is "Timeout", while the field and accessors use the timeoutInSeconds name.
		setTimeoutInSeconds(getIntegerPropertyValue("Timeout", properties, 60));
		// A new timer definition is built from the nested "TimerEventDefinition" entry on every
		// load, replacing any definition held before.
		setTimerEventDefinition(new BPMNTimerEventDefinition(properties, "TimerEventDefinition"));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
		result.setProperty(new StringProperty("TriggerType", getTriggerType().getModelValue()));
		result.setProperty(new BooleanProperty("CancelActivity", isCancelActivity()));
		result.setProperty(new IntegerProperty("Timeout", getTimeoutInSeconds()));
		// Goes through the lazy getter, so a definition cleared to null by the setter is recreated
		// empty before being written.
		result.setProperty(getTimerEventDefinition().asMapProperty("TimerEventDefinition"));
	}

	public boolean isTriggerType(BPMNIntermediateEventType param) {
		// Reference comparison. If the trigger type was set to null, every check below returns
		// false.
		return this.triggerType == param;
	}

	///// GETTER / SETTER /////

	public BPMNIntermediateEventType getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(BPMNIntermediateEventType triggerType) {
		this.triggerType = triggerType;
	}

	public boolean isCancelActivity() {
		return cancelActivity;
	}

	public void setCancelActivity(boolean cancelActivity) {
		this.cancelActivity = cancelActivity;
	}

	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}

	public void setTimeoutInSeconds(int timeoutInSeconds) {
		this.timeoutInSeconds = timeoutInSeconds;
	}

	public BPMNTimerEventDefinition getTimerEventDefinition() {
		if (timerEventDefinition == null) {
			timerEventDefinition = new BPMNTimerEventDefinition();
		}
		return timerEventDefinition;
	}

	public void setTimerEventDefinition(BPMNTimerEventDefinition timerEventDefinition) {
		this.timerEventDefinition = timerEventDefinition;
	}


	///// HELPER /////

	public boolean canBeUsedForBoundaryInterrupting() {
		if (isTriggerType(BPMNIntermediateEventType.None)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Message)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Timer)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Error)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Escalation)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Cancel)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Compensation)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Conditional)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Signal)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Multiple)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.ParallelMultiple)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts seven trigger types, all of which also pass canBeUsedForBoundaryInterrupting. None,
	 * Error, Cancel and Compensation are accepted only by that check and not by this one.
	 */
	public boolean isNonInterruptingPossible() {
		if (isTriggerType(BPMNIntermediateEventType.Message)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Timer)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Escalation)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Conditional)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Signal)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.Multiple)) {
			return true;
		} else if (isTriggerType(BPMNIntermediateEventType.ParallelMultiple)) {
			return true;
		} else {
			return false;
		}
	}

}
