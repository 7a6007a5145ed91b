/*
 * Defines the fixed set of intermediate event kinds offered by the workflow designer. Each kind is
 * a shared instance carrying a type identifier, a 22x22 tool icon path and a display-name key. The
 * private constructor means the eighteen constants below are the only instances created outside
 * deserialization. availableValues gathers them in a fixed order, and valueOf resolves an
 * identifier against that list through AbstractElementType. readResolve swaps a deserialized copy
 * for the matching constant, so identity comparisons keep working.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNIntermediateEventType extends AbstractElementType implements Serializable {
	
	private BPMNIntermediateEventType(String type, String toolIconPath,
			String displayNameKey) {
		// Arguments are reordered for the superclass: the display-name key goes in both the first
		// and third positions, and the type identifier comes last.
		super(displayNameKey, toolIconPath, displayNameKey, type);
	}

	/**
	 * Each constant pairs a type identifier with an icon and a key, and the key need not mirror
	 * the identifier: Conditional uses BPD_IntermediateEvent_Rule, and MessageThrowing uses
	 * BPD_IntermediateEvent_Message_Throwing.
	 */
	public static BPMNIntermediateEventType None = new BPMNIntermediateEventType("None", "22x22/colored/BPD-tool_Intermediate-Event_none_22.png", "BPD_IntermediateEvent_None");
	public static BPMNIntermediateEventType Message = new BPMNIntermediateEventType("Message", "22x22/colored/BPD-tool_Intermediate-Event_message_22.png", "BPD_IntermediateEvent_Message");
	public static BPMNIntermediateEventType MessageThrowing = new BPMNIntermediateEventType("MessageThrowing", "22x22/colored/BPD-tool_Intermediate-Event_message-throwing_22.png", "BPD_IntermediateEvent_Message_Throwing");
	public static BPMNIntermediateEventType Timer = new BPMNIntermediateEventType("Timer", "22x22/colored/BPD-tool_Intermediate-Event_timer_22.png", "BPD_IntermediateEvent_Timer");
	public static BPMNIntermediateEventType Error = new BPMNIntermediateEventType("Error", "22x22/colored/BPD-tool_Intermediate-Event_error_22.png", "BPD_IntermediateEvent_Error");
	public static BPMNIntermediateEventType Escalation = new BPMNIntermediateEventType("Escalation", "22x22/colored/BPD-tool_Intermediate-Event_escalation_22.png", "BPD_IntermediateEvent_Escalation");
	public static BPMNIntermediateEventType EscalationThrowing = new BPMNIntermediateEventType("EscalationThrowing", "22x22/colored/BPD-tool_Intermediate-Event_escalation-throwing_22.png", "BPD_IntermediateEvent_Escalation_Throwing");
	public static BPMNIntermediateEventType Cancel = new BPMNIntermediateEventType("Cancel", "22x22/colored/BPD-tool_Intermediate-Event_cancel_22.png", "BPD_IntermediateEvent_Cancel");
	public static BPMNIntermediateEventType Compensation = new BPMNIntermediateEventType("Compensation", "22x22/colored/BPD-tool_Intermediate-Event_compensation_22.png", "BPD_IntermediateEvent_Compensation");
	public static BPMNIntermediateEventType CompensationThrowing = new BPMNIntermediateEventType("CompensationThrowing", "22x22/colored/BPD-tool_Intermediate-Event_compensation-throwing_22.png", "BPD_IntermediateEvent_Compensation_Throwing");
	public static BPMNIntermediateEventType Conditional = new BPMNIntermediateEventType("Conditional", "22x22/colored/BPD-tool_Intermediate-Event_conditional_22.png", "BPD_IntermediateEvent_Rule");
	public static BPMNIntermediateEventType Link = new BPMNIntermediateEventType("Link", "22x22/colored/BPD-tool_Intermediate-Event_link_22.png", "BPD_IntermediateEvent_Link");
	public static BPMNIntermediateEventType LinkThrowing = new BPMNIntermediateEventType("LinkThrowing", "22x22/colored/BPD-tool_Intermediate-Event_link-throwing_22.png", "BPD_IntermediateEvent_Link_Throwing");
	public static BPMNIntermediateEventType Signal = new BPMNIntermediateEventType("Signal", "22x22/colored/BPD-tool_Intermediate-Event_signal_22.png", "BPD_IntermediateEvent_Signal");
	public static BPMNIntermediateEventType SignalThrowing = new BPMNIntermediateEventType("SignalThrowing", "22x22/colored/BPD-tool_Intermediate-Event_signal-throwing_22.png", "BPD_IntermediateEvent_Signal_Throwing");
	public static BPMNIntermediateEventType Multiple = new BPMNIntermediateEventType("Multiple", "22x22/colored/BPD-tool_Intermediate-Event_multiple_22.png", "BPD_IntermediateEvent_Multiple");
	public static BPMNIntermediateEventType MultipleThrowing = new BPMNIntermediateEventType("MultipleThrowing", "22x22/colored/BPD-tool_Intermediate-Event_multiple-throwing_22.png", "BPD_IntermediateEvent_Multiple_Throwing");
	public static BPMNIntermediateEventType ParallelMultiple = new BPMNIntermediateEventType("ParallelMultiple", "22x22/colored/BPD-tool_Intermediate-Event_parallelmultiple_22.png", "BPD_IntermediateEvent_ParallelMultiple");

	/**
	 * Static fields initialize in declaration order, so this list must stay below the constants;
	 * moved above them, it would capture eighteen nulls. A new constant must be added here too, or
	 * valueOf is never given it as a candidate.
	 */
	public static List<BPMNIntermediateEventType> availableValues = Collections.unmodifiableList(Arrays.asList(None, Message, MessageThrowing, Timer, Error, Escalation, EscalationThrowing, Cancel, Compensation, CompensationThrowing, Conditional, Link, LinkThrowing, Signal, SignalThrowing, Multiple, MultipleThrowing, ParallelMultiple));
	
	public static BPMNIntermediateEventType valueOf(String elementTypeIdentifier) 
	{
	      // Delegates the search to the shared superclass helper, with this class's list as the
	      // candidate set.
	      return AbstractElementType.valueOf(elementTypeIdentifier, availableValues);
	}
	
	// maps a deserialized instance back to the matching shared constant
	private Object readResolve() throws ObjectStreamException {
		// Resolves by the model value read from the deserialized copy, so == comparisons against
		// the constants stay valid after serialization.
		return valueOf(this.getModelValue());
	}
}
