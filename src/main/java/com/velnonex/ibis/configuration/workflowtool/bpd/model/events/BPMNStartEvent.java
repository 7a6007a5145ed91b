/*
 * Holds the start-event attributes of a process model element: the trigger type, the interrupting
 * flag, a time string, a timer definition and an insertion profile. Both converting constructors
 * fetch a MapProperty from the workflow object or drawing element and pass it to
 * setValuesFromMapProperty, which reads each attribute under a fixed key with a default.
 * setValuesToMapProperty writes the same keys back, so the two form a round trip. The canBeUsed
 * methods check the trigger type against the types permitted in a given placement, comparing by
 * identity with the shared BPMNStartEventType constants.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.dialogs.InsertionProfile;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

/**
 * <p>
 * contains the attributes of a startEvent
 * </p>
 */
public class BPMNStartEvent extends BPMNEvent
{
	
	/**
	 * Compared by == in isTriggerType, which holds because BPMNStartEventType instances are shared
	 * constants restored by readResolve.
	 */
	private BPMNStartEventType triggerType = BPMNStartEventType.None;
	private boolean interrupting = true;
	private String time = "";
	/**
	 * May stay null until getTimerEventDefinition creates an empty one on first access.
	 */
	private BPMNTimerEventDefinition timerEventDefinition;
	/**
	 * Can be null; setValuesToMapProperty skips writing it in that case.
	 */
	private InsertionProfile insertionProfile;
	
	public BPMNStartEvent ()
	{
		super();
	}

	public BPMNStartEvent(I_WorkflowObject wObject)
	{
		setValuesFromMapProperty( getMapProperty(wObject));		
	}
	
	public BPMNStartEvent(DrawElement drawElement)
	{
		setValuesFromMapProperty( getMapProperty(drawElement));		
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties)
	{
		super.setValuesFromMapProperty(properties);
		setInsertionProfile(InsertionProfile.fromMapProperty(properties));
		// A missing TriggerType key falls back to the None model value, so a new or sparse map
		// yields a None start event.
		setTriggerType( BPMNStartEventType.valueOf( getStringPropertyValue("TriggerType", properties, BPMNStartEventType.None.getModelValue())));
		setInterrupting( getBooleanPropertyValue("IsInterrupting", properties, true));
		setTime( getStringPropertyValue("Time", properties, ""));
		// Replaced with a new definition on every call; when the map has no TimerEventDefinition
		// entry, its three time fields stay null.
		setTimerEventDefinition( new BPMNTimerEventDefinition(properties, "TimerEventDefinition"));
	}

	@Override
	public void setValuesToMapProperty(MapProperty result)
	{
		super.setValuesToMapProperty(result);
		
		// The insertion profile is optional, so its properties are written only when one is set.
		if (getInsertionProfile() != null)
		{
			getInsertionProfile().toMapProperty(result);
		}
		result.setProperty( new StringProperty("TriggerType", getTriggerType().getModelValue()));
		result.setProperty(new BooleanProperty("IsInterrupting", isInterrupting()));
		result.setProperty(new StringProperty("Time", getTime()));
		// Goes through the lazy getter, so a null definition is written as a map with all three
		// time fields null rather than failing.
		result.setProperty(getTimerEventDefinition().asMapProperty("TimerEventDefinition"));
	}

	public boolean isTriggerType(BPMNStartEventType triggerType)
	{
		return this.triggerType == triggerType;
	}

	/**
	 * With no arguments the loop never runs and the result is false; a call with a single argument
	 * resolves to the non-varargs overload instead.
	 */
	public boolean isTriggerType(BPMNStartEventType... triggerTypes)
	{
		for (BPMNStartEventType triggerType : triggerTypes)
		{
			if (this.triggerType == triggerType) return true;
		}
		return false;
	}

	public BPMNStartEventType getTriggerType()
	{
		return triggerType;
	}

	public void setTriggerType(BPMNStartEventType triggerType)
	{
		this.triggerType = triggerType;
	}

	public boolean isInterrupting()
	{
		return interrupting;
	}

	public void setInterrupting(boolean interrupting)
	{
		this.interrupting = interrupting;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public BPMNTimerEventDefinition getTimerEventDefinition() {
		if (timerEventDefinition == null) timerEventDefinition = new BPMNTimerEventDefinition();
		return timerEventDefinition;
	}

	public void setTimerEventDefinition(BPMNTimerEventDefinition timerEventDefinition) {
		this.timerEventDefinition = timerEventDefinition;
	}	
	
	/**
	 * Example: an Error trigger returns false here, while None is accepted here but rejected by
	 * both sub-process checks.
	 */
	public boolean canBeUsedOnTopLevel()
	{
		//A top level StartEvent may have the types None, Message, Timer, Conditional, Signal, Multiple and Parallel Multiple
		if(isTriggerType(BPMNStartEventType.None)) return true;
		if(isTriggerType(BPMNStartEventType.Message)) return true;
		if(isTriggerType(BPMNStartEventType.Timer)) return true;
		if(isTriggerType(BPMNStartEventType.Conditional)) return true;
		if(isTriggerType(BPMNStartEventType.Signal)) return true;
		if(isTriggerType(BPMNStartEventType.Multiple)) return true;
		if(isTriggerType(BPMNStartEventType.ParallelMultiple)) return true;
		return false;  //All other types are not allowed on top level.
	}

	//A start event within a sub-process may have the types Message, Timer, Error, Escalation, Compensation, Conditional, Signal, Multiple and Parallel Multiple	
	public boolean canBeUsedForSubProcessInterrupting()
	{
		if(isTriggerType(BPMNStartEventType.Message)) return true;
		if(isTriggerType(BPMNStartEventType.Timer)) return true;
		if(isTriggerType(BPMNStartEventType.Error)) return true;
		if(isTriggerType(BPMNStartEventType.Escalation)) return true;
		if(isTriggerType(BPMNStartEventType.Compensation)) return true;
		if(isTriggerType(BPMNStartEventType.Conditional)) return true;
		if(isTriggerType(BPMNStartEventType.Signal)) return true;
		if(isTriggerType(BPMNStartEventType.Multiple)) return true;
		if(isTriggerType(BPMNStartEventType.ParallelMultiple)) return true;
		return false; //All other types are not allowed in SubProcess.
	}

	//A non-interrupting start event within a sub-process may have the types Message, Timer, Escalation, Conditional, Signal, Multiple and Parallel Multiple.
	public boolean canBeUsedForSubProcessNonInterrupting() {
		if(isTriggerType(BPMNStartEventType.Message)) return true;
		if(isTriggerType(BPMNStartEventType.Timer)) return true;
		if(isTriggerType(BPMNStartEventType.Escalation)) return true;
		if(isTriggerType(BPMNStartEventType.Conditional)) return true;
		if(isTriggerType(BPMNStartEventType.Signal)) return true;
		if(isTriggerType(BPMNStartEventType.Multiple)) return true;
		if(isTriggerType(BPMNStartEventType.ParallelMultiple)) return true;
		return false;
	}	
	
	public final InsertionProfile getInsertionProfile() {
		return insertionProfile;
	}

	public final void setInsertionProfile(InsertionProfile insertionProfile) {
		this.insertionProfile = insertionProfile;
	}
}
