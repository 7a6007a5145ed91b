/*
 * Builds XPDL Activity elements for start, intermediate, attached intermediate and end events.
 * Each reads the event kind from the module's ModuleSpecific property map and then attaches node
 * graphics from the inherited setGraphicInformation. Start and end events copy the stored value
 * straight into the Trigger or Result attribute. Intermediate events map the stored kind to a
 * Trigger attribute and, for throwing kinds, add a child marked THROW.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.LinkedHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Factory for Events
 * 
 */
public class XPDLEventElementFactory extends XPDLElementFactory {

	/**
	 * triggers and also results
	 */
	private static final String NONE_TYPE = "None";
	private static final String TIMER_TYPE = "Timer";
	private static final String ERROR_TYPE = "Error";
	private static final String CANCEL_TYPE = "Cancel";
	private static final String CONDITIONAL_TYPE = "Conditional";
	private static final String COMPENSATION_TYPE = "Compensation";
	private static final String COMPENSATIONTHROWING_TYPE = "CompensationThrowing";
	private static final String LINK_TYPE = "Link";
	private static final String LINKTHROWING_TYPE = "LinkThrowing";
	private static final String MESSAGE_TYPE = "Message";
	private static final String MESSAGETHROWING_TYPE = "MessageThrowing";
	private static final String MULTIPLE_TYPE = "Multiple";
	private static final String MULTIPLETHROWING_TYPE = "MultipleThrowing";
	private static final String SIGNAL_TYPE = "Signal";
	private static final String SIGNALTHROWING_TYPE = "SignalThrowing";

	/**
	 * Passes the settings up so that the scale factors used by the graphics methods are set.
	 */
	public XPDLEventElementFactory(XPDLConversionSettings exportSettings) {
		super(exportSettings);
	}

	/**
	 * create an attached event
	 */
	public Element createAttachedInterMediateElement(I_WorkflowModule eventModule) {
		//create root element
		Element activity = DocumentHelper.createElement("Activity");
		// Shares the event building with createInterMediateElement; true adds the Target attribute
		// that binds it to its parent module.
		Element event = createInterMediateEventElement(eventModule, true);
		activity.add(event);
		activity.addAttribute("Id", eventModule.getId());
		activity.addAttribute("Name", eventModule.getName());

		//add node graphic-information
		activity.add(setGraphicInformation(eventModule));

		return activity;
	}

	/**
	 * The ResultType entry must exist in the ModuleSpecific map; its string becomes the Result
	 * attribute unchanged.
	 */
	public Element createEndEventElement(I_WorkflowModule endEvent) {
		Element activity = DocumentHelper.createElement("Activity");
		Element event = activity.addElement("Event");
		Element eventType = event.addElement("EndEvent");

		// The Event child is added before NodeGraphicsInfos, so it precedes the graphics in the
		// output.
		IBISPropertyHandler propHandler = endEvent.getProperties();
		IBISProperty prop = propHandler.get("ModuleSpecific");
		LinkedHashMap<String, StringProperty> map = (LinkedHashMap<String, StringProperty>) prop.getValue();
		StringProperty type = map.get("ResultType");
		String endEventType = type.getStringValue();
		eventType.addAttribute("Result", endEventType);
		//set other attributes
		activity.addAttribute("Id", endEvent.getId());
		activity.addAttribute("Name", endEvent.getName());
		// add graphic-information
		activity.add(setGraphicInformation(endEvent));
		return activity;
	}

	/**
	 * Same as the attached form but without Target, so the event stands alone in the flow.
	 */
	public Element createInterMediateElement(I_WorkflowModule eventModule) {
		Element activity = DocumentHelper.createElement("Activity");
		Element event = createInterMediateEventElement(eventModule, false);
		activity.add(event);
		//set attributes
		activity.addAttribute("Id", eventModule.getId());
		activity.addAttribute("Name", eventModule.getName());
		//add node graphic-information
		activity.add(setGraphicInformation(eventModule));

		return activity;
	}

	/**
	 * A throwing kind writes the same Trigger value as its catching kind and adds a TriggerResult
	 * child (TriggerIntermediateMultiple for Multiple) with CatchThrow THROW. A kind matching no
	 * branch gets no Trigger attribute.
	 */
	private Element createInterMediateEventElement(I_WorkflowModule eventModule, boolean isAttached) {
		Element event = DocumentHelper.createElement("Event");
		Element eventType = event.addElement("IntermediateEvent");

		IBISPropertyHandler propHandler = eventModule.getProperties();
		IBISProperty prop = propHandler.get("ModuleSpecific");
		LinkedHashMap<String, StringProperty> map = (LinkedHashMap<String, StringProperty>) prop.getValue();
		StringProperty typeProperty = map.get("TriggerType");
		String type = typeProperty.getStringValue();

		// The TriggerType entry must exist in the map, otherwise reading its value fails before
		// any branch is tried.
		if (type.equals(NONE_TYPE)) {
			eventType.addAttribute("Trigger", "None");
		} else if (type.equals(MESSAGE_TYPE)) {
			eventType.addAttribute("Trigger", "Message");
		} else if (type.equals(MESSAGETHROWING_TYPE)) {
			// Example: MessageThrowing gives Trigger "Message" plus TriggerResultMessage with
			// CatchThrow THROW.
			Element triggerElement = eventType.addElement("TriggerResultMessage");
			triggerElement.addAttribute("CatchThrow", "THROW");
			eventType.addAttribute("Trigger", "Message");
		} else if (type.equals(TIMER_TYPE)) {
			eventType.addAttribute("Trigger", "Timer");
		} else if (type.equals(ERROR_TYPE)) {
			eventType.addAttribute("Trigger", "Error");
		} else if (type.equals(CANCEL_TYPE)) {
			eventType.addAttribute("Trigger", "Cancel");
		} else if (type.equals(CONDITIONAL_TYPE)) {
			eventType.addAttribute("Trigger", "Conditional");
		} else if (type.equals(LINK_TYPE)) {
			eventType.addAttribute("Trigger", "Link");
		} else if (type.equals(LINKTHROWING_TYPE)) {
			Element triggerElement = eventType.addElement("TriggerResultLink");
			triggerElement.addAttribute("CatchThrow", "THROW");
			eventType.addAttribute("Trigger", "Link");
		} else if (type.equals(SIGNAL_TYPE)) {
			eventType.addAttribute("Trigger", "Signal");
		} else if (type.equals(SIGNALTHROWING_TYPE)) {
			Element triggerElement = eventType.addElement("TriggerResultSignal");
			triggerElement.addAttribute("CatchThrow", "THROW");
			eventType.addAttribute("Trigger", "Signal");
		} else if (type.equals(COMPENSATION_TYPE)) {
			eventType.addAttribute("Trigger", "Compensation");
		} else if (type.equals(COMPENSATIONTHROWING_TYPE)) {
			Element triggerElement = eventType.addElement("TriggerResultCompensation");
			// When this settings flag is on, the attribute is written with the xpdExt: prefix; the
			// Multiple throwing branch does the same.
			if (getConversionSettings().isTibcoLaneHeight()) {
				triggerElement.addAttribute("xpdExt:CatchThrow", "THROW");
			} else {
				triggerElement.addAttribute("CatchThrow", "THROW");
			}
			eventType.addAttribute("Trigger", "Compensation");
		} else if (type.equals(MULTIPLE_TYPE)) {
			eventType.addAttribute("Trigger", "Multiple");
		} else if (type.equals(MULTIPLETHROWING_TYPE)) {
			Element triggerElement = eventType.addElement("TriggerIntermediateMultiple");
			if (getConversionSettings().isTibcoLaneHeight()) {
				triggerElement.addAttribute("xpdExt:CatchThrow", "THROW");
			} else {
				triggerElement.addAttribute("CatchThrow", "THROW");
			}
			eventType.addAttribute("Trigger", "Multiple");
		}

		// Attached events must have a parent, whose id becomes Target. IsAttached is added only
		// when the gateway setting is on.
		if (isAttached) {
			if (getConversionSettings().isBizAgiGateways()) {
				eventType.addAttribute("IsAttached", "true");
			}
			eventType.addAttribute("Target", eventModule.getParent().getId());
		}
		return event;
	}

	/**
	 * Copies the stored TriggerType value directly into Trigger, with no mapping of throwing kinds
	 * as done for intermediate events.
	 */
	public Element createStartEventElement(I_WorkflowModule module) {
		Element activity = DocumentHelper.createElement("Activity");
		Element event = activity.addElement("Event");
		Element eventType = event.addElement("StartEvent");

		IBISPropertyHandler propHandler = module.getProperties();
		IBISProperty prop = propHandler.get("ModuleSpecific");
		LinkedHashMap<String, StringProperty> map = (LinkedHashMap<String, StringProperty>) prop.getValue();
		StringProperty type = map.get(TRIGGER_TYPE);
		String startEventtype = type.getStringValue();
		eventType.addAttribute("Trigger", startEventtype);
		//set other attributes
		activity.addAttribute("Id", module.getId());
		activity.addAttribute("Name", module.getName());
		// add graphic-information
		activity.add(setGraphicInformation(module));
		return activity;
	}
}
