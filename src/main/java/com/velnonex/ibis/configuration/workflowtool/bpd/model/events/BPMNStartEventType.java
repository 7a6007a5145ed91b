/*
 * Defines the ten start event kinds available to the designer as shared instances, each with a
 * type identifier, a 22x22 tool icon path and a display-name key. availableValues lists them for
 * valueOf lookups. readResolve maps a deserialized copy back to its constant, which BPMNStartEvent
 * needs because it compares trigger types with ==.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNStartEventType extends AbstractElementType implements Serializable{

	private BPMNStartEventType(String type, String toolIconPath,
			String displayNameKey) {
		// The display-name key fills both the first and third superclass arguments, and the type
		// identifier comes last.
		super(displayNameKey, toolIconPath, displayNameKey, type);
	}

	public static BPMNStartEventType None = new BPMNStartEventType("None", "22x22/colored/BPD-tool_Start-Event_none_22.png", "BPD_StartEvent_None");
	public static BPMNStartEventType Message = new BPMNStartEventType("Message", "22x22/colored/BPD-tool_Start-Event_message_22.png", "BPD_StartEvent_Message");
	public static BPMNStartEventType Timer = new BPMNStartEventType("Timer", "22x22/colored/BPD-tool_Start-Event_timer_22.png", "BPD_StartEvent_Timer");
	public static BPMNStartEventType Error = new BPMNStartEventType("Error", "22x22/colored/BPD-tool_Start-Event_error_22.png", "BPD_StartEvent_Error");
	public static BPMNStartEventType Escalation = new BPMNStartEventType("Escalation", "22x22/colored/BPD-tool_Start-Event_escalation_22.png", "BPD_StartEvent_Escalation");
	public static BPMNStartEventType Compensation = new BPMNStartEventType("Compensation", "22x22/colored/BPD-tool_Start-Event_compensation_22.png", "BPD_StartEvent_Compensation");
	/**
	 * Conditional is the one type whose key names it Rule, and its icon uses condition rather than
	 * conditional.
	 */
	public static BPMNStartEventType Conditional = new BPMNStartEventType("Conditional", "22x22/colored/BPD-tool_Start-Event_condition_22.png", "BPD_StartEvent_Rule");
	public static BPMNStartEventType Signal = new BPMNStartEventType("Signal", "22x22/colored/BPD-tool_Start-Event_signal_22.png", "BPD_StartEvent_Signal");
	public static BPMNStartEventType Multiple = new BPMNStartEventType("Multiple", "22x22/colored/BPD-tool_Start-Event_multiple_22.png", "BPD_StartEvent_Multiple");
	public static BPMNStartEventType ParallelMultiple = new BPMNStartEventType("ParallelMultiple", "22x22/colored/BPD-tool_Start-Event_parallel-multiple_22.png", "BPD_StartEvent_ParallelMultiple");
	
	/**
	 * Must follow the constants, since static fields initialize in declaration order. This list is
	 * also the candidate set handed to the lookup by valueOf and readResolve, so a new constant
	 * belongs here as well.
	 */
	public static List<BPMNStartEventType> availableValues = Collections.unmodifiableList(Arrays.asList(None, Message, Timer, Error, Escalation, Compensation, Conditional, Signal, Multiple, ParallelMultiple));
	
	public static BPMNStartEventType valueOf(String elementTypeIdentifier) 
	{
	      return AbstractElementType.valueOf(elementTypeIdentifier, availableValues);
	}
	
	// maps a deserialized instance back to the matching shared constant
	private Object readResolve() throws ObjectStreamException {
		return valueOf(this.getModelValue());
	}
}
