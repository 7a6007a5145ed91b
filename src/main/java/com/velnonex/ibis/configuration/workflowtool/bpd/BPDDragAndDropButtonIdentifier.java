package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Each constant's string value, not its field name, is the identifier. Several values differ from
 * their names: end events use "StopEvent", the conditional start and intermediate events use
 * "Rule", and the gateways use "XOR", "OR" and "And". Renaming a field keeps the identifier, but
 * editing a value changes it for every user of the constant. All fields in this interface are
 * implicitly public, static and final.
 */
public interface BPDDragAndDropButtonIdentifier {
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Normal 
	 * Sequence Flow
	 */
	public static final String BPD_NORMAL_SEQUENCE_FLOW = "BPD_Normal_Sequence_Flow";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Conditional
	 * Sequence Flow
	 */
	public static final String BPD_CONDITIONAL_SEQUENCE_FLOW = "BPD_Conditional_Sequence_Flow";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Default 
	 * Sequence Flow
	 */
	public static final String BPD_DEFAULT_SEQUENCE_FLOW = "BPD_Default_Sequence_Flow";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Message
	 * Flow
	 */
	public static final String BPD_MESSAGE_FLOW = "BPD_Message_Flow";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Association
	 * (undirected)
	 */
	public static final String BPD_ASSOCIATION = "BPD_Association";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Association
	 * (directed)
	 */
	public static final String BPD_DIRECTED_ASSOCIATION = "BPD_Directed_Association";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Association
	 * (bidirectional)
	 */
	public static final String BPD_BIDIRECTIONAL_ASSOCIATION = "BPD_Bidirectional_Association";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Conversation
	 * Link
	 */
	public static final String BPD_CONVERSATION_LINK = "BPD_ConversationLink";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Pool (horizontally
	 * orientated) 
	 */
	public static final String BPD_POOL_HORIZONTAL = "BPD_Pool_Horizontal";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Pool (vertically
	 * orientated)
	 */
	public static final String BPD_POOL_VERTICAL = "BPD_Pool_Vertical";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD BlackBox Pool
	 */
	public static final String BPD_POOL_BLACKBOX = "BPD_Pool_BlackBox";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * Call Activity
	 */
	public static final String BPD_CALL_ACTIVITY = "BPD_CallActivity";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * Sub Process
	 */
	public static final String BPD_SUBPROCESS = "BPD_SubProcess";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * Event Sub Process
	 */
	public static final String BPD_EVENT_SUBPROCESS = "BPD_Event_SubProcess";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Task (with no task type)
	 */
	public static final String BPD_TASK_NONE = "BPD_Task";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Service Task
	 */
	public static final String BPD_TASK_SERVICE = "BPD_Task_Service";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Send Task
	 */
	public static final String BPD_TASK_SEND = "BPD_Task_Send";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Receive Task
	 */
	public static final String BPD_TASK_RECEIVE = "BPD_Task_Receive";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * UserTask
	 */
	public static final String BPD_TASK_USER = "BPD_Task_User";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Manual Task
	 */
	public static final String BPD_TASK_MANUAL = "BPD_Task_Manual";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * BusinessRule Task
	 */
	public static final String BPD_TASK_BUSINESSRULE = "BPD_Task_BusinessRule";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Script Task
	 */
	public static final String BPD_TASK_SCRIPT = "BPD_Task_Script";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD
	 * Custom Task
	 */
	public static final String BPD_TASK_CUSTOM = "BPD_Task_Custom";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent without trigger
	 */
	public static final String BPD_STARTEVENT_NONE = "BPD_StartEvent_None";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Message
	 */
	public static final String BPD_STARTEVENT_MESSAGE = "BPD_StartEvent_Message";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Timer
	 */
	public static final String BPD_STARTEVENT_TIMER = "BPD_StartEvent_Timer";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Error
	 */
	public static final String BPD_STARTEVENT_ERROR = "BPD_StartEvent_Error";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Escalation
	 */
	public static final String BPD_STARTEVENT_ESCALATION = "BPD_StartEvent_Escalation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Compensation
	 */
	public static final String BPD_STARTEVENT_COMPENSATION = "BPD_StartEvent_Compensation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Conditional Rule
	 */
	public static final String BPD_STARTEVENT_CONDITIONAL = "BPD_StartEvent_Rule";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Signal
	 */
	public static final String BPD_STARTEVENT_SIGNAL = "BPD_StartEvent_Signal";
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Multiple Trigger
	 */
	public static final String BPD_STARTEVENT_MULTIPLE = "BPD_StartEvent_Multiple";
	
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StartEvent triggered by a Multiple Trigger using Parallel Execution
	 */
	public static final String BPD_STARTEVENT_PARALLELMULTIPLE = "BPD_StartEvent_ParallelMultiple";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent without trigger
	 */
	public static final String BPD_INTERMEDIATEEVENT_NONE = "BPD_IntermediateEvent_None";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Message (catching)
	 */
	public static final String BPD_INTERMEDIATEEVENT_MESSAGE = "BPD_IntermediateEvent_Message";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Message (throwing)
	 */
	public static final String BPD_INTERMEDIATEEVENT_MESSAGE_THROWING = "BPD_IntermediateEvent_Message_Throwing";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Timer
	 */
	public static final String BPD_INTERMEDIATEEVENT_TIMER = "BPD_IntermediateEvent_Timer";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Error
	 */
	public static final String BPD_INTERMEDIATEEVENT_ERROR = "BPD_IntermediateEvent_Error";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Escalation (catching)
	 */
	public static final String BPD_INTERMEDIATEEVENT_ESCALATION = "BPD_IntermediateEvent_Escalation";

	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Escalation (throwing)
	 */
	public static final String BPD_INTERMEDIATEEVENT_ESCALATION_THROWING = "BPD_IntermediateEvent_Escalation_Throwing";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Cancel
	 */
	public static final String BPD_INTERMEDIATEEVENT_CANCEL = "BPD_IntermediateEvent_Cancel";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Compensation (catching)
	 */
	public static final String BPD_INTERMEDIATEEVENT_COMPENSATION = "BPD_IntermediateEvent_Compensation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Compensation (throwing)
	 */
	public static final String BPD_INTERMEDIATEEVENT_COMPENSATION_THROWING = "BPD_IntermediateEvent_Compensation_Throwing";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Conditional Rule
	 */
	public static final String BPD_INTERMEDIATEEVENT_CONDITIONAL = "BPD_IntermediateEvent_Rule";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Link (catching)
	 */
	public static final String BPD_INTERMEDIATEEVENT_LINK = "BPD_IntermediateEvent_Link";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Link (throwing)
	 */
	public static final String BPD_INTERMEDIATEEVENT_LINK_THROWING = "BPD_IntermediateEvent_Link_Throwing";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Signal (catching)
	 */
	public static final String BPD_INTERMEDIATEEVENT_SIGNAL = "BPD_IntermediateEvent_Signal";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Signal (throwing)
	 */
	public static final String BPD_INTERMEDIATEEVENT_SIGNAL_THROWING = "BPD_IntermediateEvent_Signal_Throwing";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Multiple Trigger (catching)
	 */
	public static final String BPD_INTERMEDIATEEVENT_MULTIPLE = "BPD_IntermediateEvent_Multiple";
	
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Multiple Trigger (throwing)
	 */
	public static final String BPD_INTERMEDIATEEVENT_MULTIPLE_THROWING = "BPD_IntermediateEvent_Multiple_Throwing";	
	
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD IntermediateEvent triggered by a Multiple Trigger using Parallel Execution
	 */
	public static final String BPD_INTERMEDIATEEVENT_PARALLELMULTIPLE = "BPD_IntermediateEvent_ParallelMultiple";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent without trigger
	 */
	public static final String BPD_ENDEVENT_NONE = "BPD_StopEvent_None";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by a Message
	 */
	public static final String BPD_ENDEVENT_MESSAGE = "BPD_StopEvent_Message";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by a Error
	 */
	public static final String BPD_ENDEVENT_ERROR = "BPD_StopEvent_Error";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by a Escalation
	 */
	public static final String BPD_ENDEVENT_ESCALATION = "BPD_StopEvent_Escalation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by a Cancel
	 */
	public static final String BPD_ENDEVENT_CANCEL = "BPD_StopEvent_Cancel";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by a Compensation
	 */
	public static final String BPD_ENDEVENT_COMPENSATION = "BPD_StopEvent_Compensation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by a Signal
	 */
	public static final String BPD_ENDEVENT_SIGNAL = "BPD_StopEvent_Signal";
	
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by Terminate
	 */
	public static final String BPD_ENDEVENT_TERMINATE = "BPD_StopEvent_Terminate";
	/**
	 * The identifier for the dragAndDrop Button representing a
	 * BPD StopEvent triggered by Multiple Trigger
	 */
	public static final String BPD_ENDEVENT_MULTIPLE = "BPD_StopEvent_Multiple";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD exlusive
	 * Data-based gateway
	 */
	public static final String BPD_GATEWAY_EXCLUSIVE_DATA_BASED = "BPD_Gateway_XOR_DataBased";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD exlusive
	 * Event-based gateway
	 */
	public static final String BPD_GATEWAY_EVENT_BASED = "BPD_Gateway_XOR_EventBased";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * inclusive gateway
	 */
	public static final String BPD_GATEWAY_INCLUSIVE = "BPD_Gateway_OR";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * complex gateway
	 */
	public static final String BPD_GATEWAY_COMPLEX = "BPD_Gateway_Complex";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * parallel gateway
	 */
	public static final String BPD_GATEWAY_PARALLEL = "BPD_Gateway_And";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * Repository Image
	 */
	public static final String BPD_REPOSITORY_IMAGE = "BPD_RepositoryImage";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * Data Object
	 */
	public static final String BPD_DATA_OBJECT = "BPD_DataObject";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * Data Store
	 */
	public static final String BPD_DATA_STORE = "BPD_DataStore";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * Data Input (Set)
	 */
	public static final String BPD_DATA_INPUT = "BPD_DataInput";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD 
	 * Data Output (Set)
	 */
	public static final String BPD_DATA_OUTPUT = "BPD_DataOutput";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Message
	 */
	public static final String BPD_MESSAGE = "BPD_Message";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Group
	 */
	public static final String BPD_GROUP = "BPD_Group";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Text Annotation
	 */
	public static final String BPD_TEXT_ANNOTATION = "BPD_TextAnnotation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Communication
	 */
	public static final String BPD_COMMUNICATION = "BPD_Communication";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD SubConversation
	 */
	public static final String BPD_SUB_CONVERSATION = "BPD_SubConversation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD CallConversation
	 */
	public static final String BPD_CALL_CONVERSATION = "BPD_CallConversation";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Choreography Task
	 */
	public static final String BPD_CHOREOGRAPHY_TASK = "BPD_ChoreographyTask";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Choreography SubProcess
	 */
	public static final String BPD_CHOREOGRAPHY_SUBPROCESS = "BPD_ChoreographySubProcess";
	
	/**
	 * The identifier for the dragAndDrop Button representing a BPD Call Choreography
	 */
	public static final String BPD_CALL_CHOREOGRAPHY_ACTIVITY = "BPD_CallChoreographyActivity";
	
	/**
	 * The three sequence-flow variants. Neither this array nor BPD_ASSOCIATION_IDENTIFIERS is part
	 * of BPD_IDENTIFIERS. The final modifier only fixes the reference: the array object is shared
	 * by every reader, so its entries must not be written.
	 */
	public static final String[] BPD_SEQUENCEFLOW_IDENTIFIERS = 
		new String[]{
			BPD_NORMAL_SEQUENCE_FLOW,
			BPD_CONDITIONAL_SEQUENCE_FLOW,
			BPD_DEFAULT_SEQUENCE_FLOW};
	
	/**
	 * Undirected, directed and bidirectional associations. Like the sequence flows, they are kept
	 * out of BPD_IDENTIFIERS. BPD_MESSAGE_FLOW and BPD_CONVERSATION_LINK belong to no array in
	 * this interface at all.
	 */
	public static final String[] BPD_ASSOCIATION_IDENTIFIERS =
		new String[]{
			BPD_ASSOCIATION,
			BPD_DIRECTED_ASSOCIATION,
			BPD_BIDIRECTIONAL_ASSOCIATION};
	
	/**
	 * Ten start events. The trailing comma after BPD_STARTEVENT_PARALLELMULTIPLE is legal in an
	 * array initializer and adds no element.
	 */
	public static final String[] BPD_START_EVENT_IDENTIFIERS = 
		new String[]{
			BPD_STARTEVENT_NONE,
			BPD_STARTEVENT_MESSAGE,
			BPD_STARTEVENT_TIMER,
			BPD_STARTEVENT_ERROR,
			BPD_STARTEVENT_ESCALATION,
			BPD_STARTEVENT_COMPENSATION,
			BPD_STARTEVENT_CONDITIONAL,
			BPD_STARTEVENT_SIGNAL,
			BPD_STARTEVENT_MULTIPLE,
			BPD_STARTEVENT_PARALLELMULTIPLE,
		};
	
	/**
	 * Eighteen intermediate events. Message, escalation, compensation, link, signal and multiple
	 * each appear as a catching and a throwing entry, which makes 12. None, timer, error, cancel,
	 * conditional and parallel multiple appear once each, which makes 6.
	 */
	public static final String[] BPD_INTERMEDIATE_EVENT_IDENTIFIERS =
		new String[]{
			BPD_INTERMEDIATEEVENT_NONE,
			BPD_INTERMEDIATEEVENT_MESSAGE,
			BPD_INTERMEDIATEEVENT_MESSAGE_THROWING,
			BPD_INTERMEDIATEEVENT_TIMER,
			BPD_INTERMEDIATEEVENT_ERROR,
			BPD_INTERMEDIATEEVENT_ESCALATION,
			BPD_INTERMEDIATEEVENT_ESCALATION_THROWING,
			BPD_INTERMEDIATEEVENT_CANCEL,
			BPD_INTERMEDIATEEVENT_COMPENSATION,
			BPD_INTERMEDIATEEVENT_COMPENSATION_THROWING,
			BPD_INTERMEDIATEEVENT_CONDITIONAL,
			BPD_INTERMEDIATEEVENT_LINK,
			BPD_INTERMEDIATEEVENT_LINK_THROWING,
			BPD_INTERMEDIATEEVENT_SIGNAL,
			BPD_INTERMEDIATEEVENT_SIGNAL_THROWING,
			BPD_INTERMEDIATEEVENT_MULTIPLE,
			BPD_INTERMEDIATEEVENT_MULTIPLE_THROWING,
			BPD_INTERMEDIATEEVENT_PARALLELMULTIPLE};
	
	/**
	 * Nine end events. Terminate is listed after multiple here, though it is declared before it.
	 * This set has no timer, conditional, link or parallel multiple end event.
	 */
	public static final String[] BPD_END_EVENT_IDENTIFIERS =
		new String[]{
			BPD_ENDEVENT_NONE,
			BPD_ENDEVENT_MESSAGE,
			BPD_ENDEVENT_ERROR,
			BPD_ENDEVENT_ESCALATION,
			BPD_ENDEVENT_CANCEL,
			BPD_ENDEVENT_COMPENSATION,
			BPD_ENDEVENT_SIGNAL,
			BPD_ENDEVENT_MULTIPLE,
			BPD_ENDEVENT_TERMINATE};
	
	/**
	 * Nine task types. BPD_TASK_NONE, whose value is plain "BPD_Task", stands for a task without a
	 * task type.
	 */
	public static final String[] BPD_TASK_IDENTIFIERS = new String[]{
		BPD_TASK_NONE,
		BPD_TASK_SERVICE,
		BPD_TASK_SEND,
		BPD_TASK_RECEIVE,
		BPD_TASK_USER,
		BPD_TASK_MANUAL,
		BPD_TASK_BUSINESSRULE,
		BPD_TASK_SCRIPT,
		BPD_TASK_CUSTOM
	};
	
	/**
	 * Five gateways. Both exclusive gateways carry "XOR" in their value, including the event-based
	 * one, whose field name has no EXCLUSIVE.
	 */
	public static final String[] BPD_GATEWAY_IDENTIFIERS =
		new String[]{
			BPD_GATEWAY_EXCLUSIVE_DATA_BASED,
			BPD_GATEWAY_EVENT_BASED,
			BPD_GATEWAY_INCLUSIVE,
			BPD_GATEWAY_COMPLEX,
			BPD_GATEWAY_PARALLEL};
	
	/**
	 * Conversation nodes only. The BPD_CONVERSATION_LINK connector is not in this array.
	 */
	public static final String[] BPD_CONVERSATION_ELEMENT_IDENTIFIERS = 
		new String[]{
			BPD_COMMUNICATION,
			BPD_SUB_CONVERSATION,
			BPD_CALL_CONVERSATION
		};
	
	public static final String[] BPD_CHOREOGRAPHY_ELEMENT_IDENTIFIERS =
		new String[]{
			BPD_CHOREOGRAPHY_TASK,
			BPD_CHOREOGRAPHY_SUBPROCESS,
			BPD_CALL_CHOREOGRAPHY_ACTIVITY
		};
	
	/**
	 * The black-box pool comes first, then the horizontal and vertical pools.
	 */
	public static final String[] BPD_POOL_IDENTIFIERS = 
		new String[]{
			BPD_POOL_BLACKBOX, BPD_POOL_HORIZONTAL, BPD_POOL_VERTICAL};
	
	/**
	 * All non-connection identifiers, built once when the interface is initialised. The group
	 * arrays it draws on must stay declared above this field, because a field initializer may not
	 * refer by simple name to a field declared later. The inputs hold 9 + 10 + 18 + 9 + 5 + 3 + 3
	 * + 11 + 3 = 71 distinct identifiers. The brackets after the name give the same String[] type
	 * as the other arrays.
	 */
	public static final String BPD_IDENTIFIERS[] = StringUtil.addStringArrays(
			 //all tasks
			 BPD_TASK_IDENTIFIERS,
			 //all events
			 BPD_START_EVENT_IDENTIFIERS,
			 BPD_INTERMEDIATE_EVENT_IDENTIFIERS,
			 BPD_END_EVENT_IDENTIFIERS,
			 //all gateways
			 BPD_GATEWAY_IDENTIFIERS,
			 //all conversation elements
			 BPD_CONVERSATION_ELEMENT_IDENTIFIERS,
			 //choreographies
			 BPD_CHOREOGRAPHY_ELEMENT_IDENTIFIERS,
			 new String[]{
				//Activity
				BPD_CALL_ACTIVITY,
				BPD_SUBPROCESS,
				BPD_EVENT_SUBPROCESS,
				//ExtraObjects
				BPD_REPOSITORY_IMAGE,
				BPD_DATA_OBJECT,
				BPD_DATA_STORE,
				BPD_DATA_INPUT,
				BPD_DATA_OUTPUT,
				BPD_MESSAGE,
				BPD_GROUP,
				BPD_TEXT_ANNOTATION
			 },
			 //all Pools
			 BPD_POOL_IDENTIFIERS
			);
}
