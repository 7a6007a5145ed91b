/*
 * Maps tool identifiers from a BPD tool profile to diagram element types, and answers whether a
 * profile permits a given element type or tool identifier. Each public check comes in two forms:
 * one takes a profile, and the other fetches the current user's last used BPD profile through
 * getCurrentBPDProfile and passes it on. Every check treats a null profile as permitting
 * everything. Otherwise it walks all groups and their tools and returns true at the first matching
 * tool. Element-type checks go through the static identifier map filled once in the class
 * initializer, while identifier checks compare tool identifiers directly.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.Tool;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfile;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager.ToolProfileGroup;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNArtifactType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPoolType;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractElementType;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks BPD tools and element types against tool profiles.
 */
public final class BPDToolUtility
{
	/**
	 * Static lookup from a tool identifier to the element type that tool stands for. It is filled
	 * only by the initializer below and read by canUseToolByProfile, so a tool whose identifier
	 * has no entry here never permits any element type.
	 */
	private static final Map<String, AbstractElementType> fProfileElementTypeMap = new HashMap<String, AbstractElementType>();
	/**
	 * Each key appears once, so no later put overwrites an earlier one. Several identifiers map to
	 * differently named constants, e.g. "BPD_StartEvent_Rule" to BPMNStartEventType.Conditional
	 * and "BPD_Gateway_And" to BPMNGatewayType.Parallel.
	 */
	static
	{
		fProfileElementTypeMap.put("BPD_Pool_Horizontal", BPMNPoolType.Horizontal);
		fProfileElementTypeMap.put("BPD_Pool_Vertical", BPMNPoolType.Vertical);
		fProfileElementTypeMap.put("BPD_Pool_BlackBox", BPMNPoolType.BlackBox);
		fProfileElementTypeMap.put("BPD_Normal_Sequence_Flow", BPMNSequenceFlowType.None);
		fProfileElementTypeMap.put("BPD_Conditional_Sequence_Flow", BPMNSequenceFlowType.Expression);
		fProfileElementTypeMap.put("BPD_Default_Sequence_Flow", BPMNSequenceFlowType.Default);
		fProfileElementTypeMap.put("BPD_Association", BPMNAssociationDirection.None);
		fProfileElementTypeMap.put("BPD_Directed_Association", BPMNAssociationDirection.One);
		fProfileElementTypeMap.put("BPD_Bidirectional_Association", BPMNAssociationDirection.Both);
		fProfileElementTypeMap.put("BPD_Task", BPMNTaskType.None);
		fProfileElementTypeMap.put("BPD_Task_Service", BPMNTaskType.Service);
		fProfileElementTypeMap.put("BPD_Task_Send", BPMNTaskType.Send);
		fProfileElementTypeMap.put("BPD_Task_Receive", BPMNTaskType.Receive);
		fProfileElementTypeMap.put("BPD_Task_User", BPMNTaskType.User);
		fProfileElementTypeMap.put("BPD_Task_Manual", BPMNTaskType.Manual);
		fProfileElementTypeMap.put("BPD_Task_BusinessRule", BPMNTaskType.BpmRule);
		fProfileElementTypeMap.put("BPD_Task_Script", BPMNTaskType.Script);		
		fProfileElementTypeMap.put("BPD_StartEvent_None", BPMNStartEventType.None);
		fProfileElementTypeMap.put("BPD_StartEvent_Message", BPMNStartEventType.Message);
		fProfileElementTypeMap.put("BPD_StartEvent_Timer", BPMNStartEventType.Timer);
		fProfileElementTypeMap.put("BPD_StartEvent_Error", BPMNStartEventType.Error);
		fProfileElementTypeMap.put("BPD_StartEvent_Escalation", BPMNStartEventType.Escalation);
		fProfileElementTypeMap.put("BPD_StartEvent_Compensation", BPMNStartEventType.Compensation);
		fProfileElementTypeMap.put("BPD_StartEvent_Rule", BPMNStartEventType.Conditional);
		fProfileElementTypeMap.put("BPD_StartEvent_Signal", BPMNStartEventType.Signal);
		fProfileElementTypeMap.put("BPD_StartEvent_Multiple", BPMNStartEventType.Multiple);
		fProfileElementTypeMap.put("BPD_StartEvent_ParallelMultiple", BPMNStartEventType.ParallelMultiple);		
		
		
		// Throwing and catching variants of the same intermediate event are separate identifiers,
		// so a profile can allow one without the other, e.g. "BPD_IntermediateEvent_Link" without
		// "BPD_IntermediateEvent_Link_Throwing".
		fProfileElementTypeMap.put("BPD_IntermediateEvent_None", BPMNIntermediateEventType.None);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Message", BPMNIntermediateEventType.Message);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Message_Throwing", BPMNIntermediateEventType.MessageThrowing);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Timer", BPMNIntermediateEventType.Timer);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Error", BPMNIntermediateEventType.Error);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Escalation", BPMNIntermediateEventType.Escalation);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Escalation_Throwing", BPMNIntermediateEventType.EscalationThrowing);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Cancel", BPMNIntermediateEventType.Cancel);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Compensation", BPMNIntermediateEventType.Compensation);		
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Compensation_Throwing", BPMNIntermediateEventType.CompensationThrowing);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Rule", BPMNIntermediateEventType.Conditional);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Link", BPMNIntermediateEventType.Link);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Link_Throwing", BPMNIntermediateEventType.LinkThrowing);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Signal", BPMNIntermediateEventType.Signal);	
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Signal_Throwing", BPMNIntermediateEventType.SignalThrowing);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Multiple", BPMNIntermediateEventType.Multiple);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_Multiple_Throwing", BPMNIntermediateEventType.MultipleThrowing);
		fProfileElementTypeMap.put("BPD_IntermediateEvent_ParallelMultiple", BPMNIntermediateEventType.ParallelMultiple);
		
		// End events are keyed by "StopEvent" identifiers but map to BPMNEndEventType constants.
		fProfileElementTypeMap.put("BPD_StopEvent_None", BPMNEndEventType.None);
		fProfileElementTypeMap.put("BPD_StopEvent_Message", BPMNEndEventType.Message);
		fProfileElementTypeMap.put("BPD_StopEvent_Error", BPMNEndEventType.Error);
		fProfileElementTypeMap.put("BPD_StopEvent_Escalation", BPMNEndEventType.Escalation);
		fProfileElementTypeMap.put("BPD_StopEvent_Cancel", BPMNEndEventType.Cancel);
		fProfileElementTypeMap.put("BPD_StopEvent_Compensation", BPMNEndEventType.Compensation);
		fProfileElementTypeMap.put("BPD_StopEvent_Signal", BPMNEndEventType.Signal);
		fProfileElementTypeMap.put("BPD_StopEvent_Terminate", BPMNEndEventType.Terminate);
		fProfileElementTypeMap.put("BPD_StopEvent_Multiple", BPMNEndEventType.Multiple);
		fProfileElementTypeMap.put("BPD_Gateway_XOR_DataBased", BPMNGatewayType.ExclusiveDataBased);
		fProfileElementTypeMap.put("BPD_Gateway_XOR_EventBased", BPMNGatewayType.EventBased);
		fProfileElementTypeMap.put("BPD_Gateway_OR", BPMNGatewayType.Inclusive);
		fProfileElementTypeMap.put("BPD_Gateway_Complex", BPMNGatewayType.Complex);
		fProfileElementTypeMap.put("BPD_Gateway_And", BPMNGatewayType.Parallel);
		fProfileElementTypeMap.put("BPD_DataObject", BPMNArtifactType.DataObject);
		fProfileElementTypeMap.put("BPD_DataStore", BPMNArtifactType.DataStore);
		fProfileElementTypeMap.put("BPD_DataInput", BPMNArtifactType.DataInput);
		fProfileElementTypeMap.put("BPD_DataOutput", BPMNArtifactType.DataOutput);
		fProfileElementTypeMap.put("BPD_Group", BPMNArtifactType.Group);
		fProfileElementTypeMap.put("BPD_TextAnnotation", BPMNArtifactType.Annotation);
	}
	
	/**
	 * Checks an element type against the current user's last used BPD profile; the result is true
	 * whenever that lookup yields no profile.
	 */
	public static boolean canUseByCurrentBPDProfile(AbstractElementType bpmnElementType)
	{
		return canUseByProfile(getCurrentBPDProfile(), bpmnElementType);
	}
	
	/**
	 * Returns true when any tool in any group of the profile maps to the given element type.
	 */
	public static boolean canUseByProfile(ToolProfile currentProfile, AbstractElementType bpmnElementType)
	{
		// The null-profile test comes before the null-type test, so a missing profile yields true
		// even for a null type; with a profile present, a null type yields false.
		if (currentProfile == null)
		{
			return true;
		}
		if (bpmnElementType == null)
		{
			return false;
		}

		// Groups and tools are visited in list order, but since the loop stops at the first match,
		// the order only changes how soon it returns, not the result.
		List<ToolProfileGroup> groups = currentProfile.getToolProfileGroups();
		for(ToolProfilesManager.ToolProfileGroup profileGroup : groups)
		{
			List<Tool> tools = profileGroup.getTools();
			for(ToolProfilesManager.Tool tool : tools)
			{
				if (canUseToolByProfile(tool, bpmnElementType))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns true only when the tool's identifier has an entry in the map and that entry matches
	 * the element type. Example: a tool "BPD_Task_User" maps to BPMNTaskType.User, so it permits
	 * BPMNTaskType.User and rejects BPMNTaskType.Service.
	 */
	private static boolean canUseToolByProfile(Tool tool, AbstractElementType bpmnElementType)
	{
		//check input
		if (tool == null || bpmnElementType == null)
		{
			return false;
		}
		
		//compare simple types
		AbstractElementType elementType = fProfileElementTypeMap.get(tool.getIdentifier());
		if (elementType != null)
		{
			// The class comparison requires the mapped constant and the element type to share a
			// runtime class before equals is consulted, so a value only matches a tool mapped to
			// the same element type class.
			return elementType.getClass().equals(bpmnElementType.getClass()) && elementType.equals(bpmnElementType);
		}
		
		// Tools whose identifiers are not keys in the map end up here.
		return false;
	}
	
	/**
	 * Identifier form of the current-profile check; the identifier is compared with tool
	 * identifiers as given, without going through the element-type map.
	 */
	public static boolean canUseByCurrentBPDProfile(String bpdIdentifier)
	{
		return canUseByProfile(getCurrentBPDProfile(), bpdIdentifier);
	}
	
	/**
	 * Returns true when some tool's identifier equals bpdIdentifier exactly, using case-sensitive
	 * String.equals. A null identifier matches no tool, while a null profile still gives true.
	 */
	public static boolean canUseByProfile(ToolProfile currentProfile, String bpdIdentifier)
	{
		if (currentProfile == null)
		{
			return true;
		}
		
		List<ToolProfileGroup> groups = currentProfile.getToolProfileGroups();
		for(ToolProfilesManager.ToolProfileGroup profileGroup : groups)
		{
			List<Tool> tools = profileGroup.getTools();
			for(ToolProfilesManager.Tool tool : tools)
			{
				String toolID = tool.getIdentifier();
				if(toolID.equals(bpdIdentifier))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Array form of the current-profile check; the array is handed on unchanged.
	 */
	public static boolean canUseByCurrentBPDProfile(String[] bpdIdentifiers)
	{
		return canUseByProfile(getCurrentBPDProfile(), bpdIdentifiers);
	}
	
	/**
	 * Returns true as soon as StringUtil.isOneOf accepts some tool's identifier against the given
	 * identifiers, so one permitted entry in the array is enough. A null profile gives true before
	 * the array is looked at.
	 */
	public static boolean canUseByProfile(ToolProfile currentProfile, String[] bpdIdentifiers)
	{
		if (currentProfile == null)
		{
			return true;
		}
		
		List<ToolProfileGroup> groups = currentProfile.getToolProfileGroups();
		for(ToolProfilesManager.ToolProfileGroup profileGroup : groups)
		{
			List<Tool> tools = profileGroup.getTools();
			for(ToolProfilesManager.Tool tool : tools)
			{
				String toolID = tool.getIdentifier();
				if(StringUtil.isOneOf(toolID, bpdIdentifiers))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Asks the ToolProfilesManager singleton for the profile stored for the "BPD" diagram kind
	 * under the LastBPDToolProfile designer option; a null result makes every check in this class
	 * return true.
	 */
	public static ToolProfile getCurrentBPDProfile()
	{
		return ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile("BPD", WorkbenchDiagramDesignerOptions.LastBPDToolProfile);
	}
}
