/*
 * Fixed set of end event kinds in the type-safe enum style. Each kind is a shared instance
 * carrying a model value, an icon path and a display-name key. valueOf resolves a stored
 * identifier against availableValues, and readResolve maps deserialized copies back to the shared
 * instances. This keeps reference comparisons such as BPMNEndEvent.isResultType valid.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BPMNEndEventType extends AbstractElementType implements Serializable {

	public static BPMNEndEventType None = new BPMNEndEventType("None", "22x22/colored/BPD-tool_End-Event_none_22.png", "BPD_StopEvent_None");
	public static BPMNEndEventType Message = new BPMNEndEventType("Message", "22x22/colored/BPD-tool_End-Event_message_22.png", "BPD_StopEvent_Message");
	public static BPMNEndEventType Error = new BPMNEndEventType("Error", "22x22/colored/BPD-tool_End-Event_error_22.png", "BPD_StopEvent_Error");
	public static BPMNEndEventType Escalation = new BPMNEndEventType("Escalation", "22x22/colored/BPD-tool_End-Event_escalation_22.png", "BPD_StopEvent_Escalation");
	public static BPMNEndEventType Cancel = new BPMNEndEventType("Cancel", "22x22/colored/BPD-tool_End-Event_cancel_22.png", "BPD_StopEvent_Cancel");
	public static BPMNEndEventType Compensation = new BPMNEndEventType("Compensation", "22x22/colored/BPD-tool_End-Event_compensation_22.png", "BPD_StopEvent_Compensation");
	public static BPMNEndEventType Signal = new BPMNEndEventType("Signal", "22x22/colored/BPD-tool_End-Event_signal_22.png", "BPD_StopEvent_Signal");
	public static BPMNEndEventType Terminate = new BPMNEndEventType("Terminate", "22x22/colored/BPD-tool_End-Event_terminate_22.png", "BPD_StopEvent_Terminate");
	public static BPMNEndEventType Multiple = new BPMNEndEventType("Multiple", "22x22/colored/BPD-tool_End-Event_multiple_22.png", "BPD_StopEvent_Multiple");

	/**
	 * Declared after the constants, so static initialization runs in text order and each constant
	 * is already non-null when the list is built. valueOf passes this list to
	 * AbstractElementType.valueOf as the set to search, so a new constant must also be added here
	 * to be found by identifier.
	 */
	public static List<BPMNEndEventType> availableValues = Collections.unmodifiableList(
			Arrays.asList(
				BPMNEndEventType.None,
				BPMNEndEventType.Message,
				BPMNEndEventType.Error,
				BPMNEndEventType.Escalation,
				BPMNEndEventType.Cancel,
				BPMNEndEventType.Compensation,
				BPMNEndEventType.Signal,
				BPMNEndEventType.Terminate,
				BPMNEndEventType.Multiple
				));

	private BPMNEndEventType(String type, String toolIconPath, String displayNameKey) {
		// The display-name key is passed twice, and the model type goes last. For example, Error
		// passes "BPD_StopEvent_Error", its icon path, "BPD_StopEvent_Error" and "Error".
		super(displayNameKey, toolIconPath, displayNameKey, type);
	}

	public static BPMNEndEventType valueOf(String elementTypeIdentifier) {
		return AbstractElementType.valueOf(elementTypeIdentifier, availableValues);
	}


	/**
	 * Java serialization calls this after reading an instance and uses the returned object
	 * instead. The lookup by model value swaps a fresh copy for the matching shared constant.
	 */
	private Object readResolve() throws ObjectStreamException {
		return BPMNEndEventType.valueOf(this.getModelValue());
	}

}
