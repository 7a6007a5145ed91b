/*
 * Builds the tool palette for the business process diagram editor on a drawing surface. An inner
 * container registers one button per palette entry under a string key. Each button carries a
 * composite of mouse tools: a selection mode, a connection mode for flows and associations, or a
 * point-and-click mode that places one element kind. The container holds one instance of each
 * shared tool, so the same instance sits in every composite it builds. The outer class exposes two
 * of those shared instances. It resolves saved tool profiles to buttons, making buttons on demand
 * for stereotype tools.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNArtifactType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPoolType;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDAddConnectionLineMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDAddElementMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDContextMenuEditTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDDeleteElementMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDDraggingTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDHoverTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDRefactoringMouseTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDTooltipTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.PoolLaneShapingTool;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.PoolShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ElementType;
import com.velnonex.ibis.configuration.workflowtool.designer.Tool;
import com.velnonex.ibis.configuration.workflowtool.designer.ToolButtonContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ChangeMouseCursorTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.CompositeTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DefaultKeyMappingsTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ElementLabelMoverTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RubberBandSelectionTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;

public class BPDToolsPane extends AbstractToolsPane
{
	public BPDToolsPane(DrawSurface drawSurface)
	{
		super(drawSurface);
	}
	
	/**
	 * Gives callers the single dragging tool shared by the selection composite. It reaches into
	 * the inner container's private field, which Java allows from the enclosing class.
	 */
	public BPDDraggingTool getDraggingTool()
	{
		// The cast holds only because `createToolButtonContainer` returns a
		// `BPDToolButtonContainer`. If that factory ever returns another container type, this
		// throws `ClassCastException`.
		return (BPDDraggingTool) ((BPDToolButtonContainer) getToolButtonsContainer()).draggingTool;
	}	
	
	/**
	 * Returns the shared connection line tool built with a null identifier, the one inside the
	 * selection composite. It is not one of the per-button connection tools made for the flow and
	 * association buttons.
	 */
	public BPDConnectionLineTool getConnectionLineTool()
	{
		return (BPDConnectionLineTool) ((BPDToolButtonContainer) getToolButtonsContainer()).connectionLineTool;
	}	
	
	/**
	 * Factory hook the base class uses to get its container. Both getters above depend on the
	 * concrete type returned here.
	 */
	@Override
	protected ToolButtonContainer createToolButtonContainer(DrawSurface drawSurface) 
	{
		return new BPDToolButtonContainer(drawSurface);
	}
	
	@Override public ToolProfilesManager.ToolProfile getLastUsedProfile()
	{
		// The last used profile is looked up under the diagram key "BPD", with the BPD-specific
		// option key from the workbench designer options.
		return ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile("BPD", WorkbenchDiagramDesignerOptions.LastBPDToolProfile);
	}
	
	/**
	 * Maps a profile entry to a palette button. A registered button is returned as is. A
	 * stereotype tool without a button gets a fresh point-and-click button, with the generic
	 * custom task identifier and icon, its stereotype and its display name. Any other unknown tool
	 * yields null, which callers must handle.
	 */
	@Override
	protected ToolButtonContainer.ToolButton getToolButton(ToolProfilesManager.Tool tool)
	{
		if(this.getToolButtonsContainer().existsToolButtonFor(tool))
			return this.getToolButtonsContainer().getToolButton(tool);
		else if(tool.isStereotype())
		{
			// The new button is not passed to `addToolButton` here, so it is not registered under
			// any key by this method.
			return this.getToolButtonsContainer().createPointAndClickToolButton("BPD_Task_Custom", tool.getStereotype(), "22x22/colored/BPD-tool_Process-Activity_custom_22.png", tool.getDisplayName());
		}
		else
			return null;
	}

	/**
	 * Holds the shared tool instances and wires them into the three composite kinds. Each field is
	 * one object reused across every button's composite, so any state such a tool keeps, for
	 * example a current selection or hover target, is shared across modes.
	 */
	protected class BPDToolButtonContainer extends ToolButtonContainer
	{
		/**
		 * Java runs these field initializers after `super(drawSurface)` returns and before the
		 * rest of the constructor. So every shared tool exists by the time the constructor body
		 * builds buttons from them.
		 */
		private Tool hoverTool = new BPDHoverTool();
		private Tool tooltipTool = new BPDTooltipTool();
		private Tool keyMappingsTool = new DefaultKeyMappingsTool();
		private Tool changeMouseCursorTool = new ChangeMouseCursorTool();
		private Tool rubberBandSelectionTool = new RubberBandSelectionTool();
		private Tool selectionTool = new BPDSelectionTool();
		private Tool connectionLineShapingTool = new ConnectionLineShapingTool();
		private Tool poolLaneShapingTool = new PoolLaneShapingTool();
		private Tool poolShapingTool = new PoolShapingTool();
		private Tool rectangularDrawElementShapingTool = new RectangularDrawElementShapingTool();
		private Tool draggingTool = new BPDDraggingTool();
		/**
		 * Null identifier: this is the generic connection tool used inside the selection
		 * composite. The flow and association buttons each create their own identified tool
		 * instead.
		 */
		private Tool connectionLineTool = new BPDConnectionLineTool(null);
		private Tool contextMenuTool = new BPDContextMenuEditTool();
		private Tool clipboardTool = new BPDClipboardTool();
		private Tool zoomTool = new ZoomTool();
		private Tool mouseWheelScrollerTool = new MouseWheelScrollerTool();
		private Tool connectionLineLabelMoverTool = new ConnectionLineLabelMoverTool();
		private Tool elementLabelMoverTool = new ElementLabelMoverTool();
		private Tool refactoringTool = new BPDRefactoringMouseTool();
		private Tool deleteElementTool = new BPDDeleteElementMouseTool();
		private Tool addElementTool = new BPDAddElementMouseTool();
		private Tool addConnectionLineTool = new BPDAddConnectionLineMouseTool();
		
		/**
		 * Registers every palette entry in a fixed group order: selection, pools, sequence flows,
		 * message flows and associations, tasks, start, intermediate and end events, gateways,
		 * then artifacts and composite activities. Each key is the string profiles and
		 * `getToolButton` look buttons up by.
		 */
		public BPDToolButtonContainer(DrawSurface drawSurface)
		{
			super(drawSurface);
			
			//selection and pools
			this.addToolButton("BPD_Selection", this.createSelectionToolButton("BPD_Selection"));
			// Enum-typed entries use the overload that takes the element type, which presumably
			// supplies the identifier, icon and label. Only identifier, icon and display name are
			// read from the type in this class.
			this.addToolButton("BPD_Pool_Horizontal", this.createPointAndClickToolButton(BPMNPoolType.Horizontal));
			this.addToolButton("BPD_Pool_Vertical", this.createPointAndClickToolButton(BPMNPoolType.Vertical));
			this.addToolButton("BPD_Pool_BlackBox", this.createPointAndClickToolButton(BPMNPoolType.BlackBox));
			
			//sequence flow
			this.addToolButton("BPD_Normal_Sequence_Flow", this.createConnectionToolButton(BPMNSequenceFlowType.None));
			this.addToolButton("BPD_Conditional_Sequence_Flow", this.createConnectionToolButton(BPMNSequenceFlowType.Expression));
			this.addToolButton("BPD_Default_Sequence_Flow", this.createConnectionToolButton(BPMNSequenceFlowType.Default));

			//message flow, associations and conversation link
			this.addToolButton("BPD_Message_Flow", this.createConnectionLineToolButton(new BPDConnectionLineTool("BPD_Message_Flow"), "BPD_Message_Flow", "22x22/colored/BPD-tool_Connection_message-flow_22.png", BasePanel.getLangString("BPD_Message_Flow")));
			// The three association buttons differ only in direction: none, one end, or both ends.
			this.addToolButton("BPD_Association", this.createConnectionToolButton(BPMNAssociationDirection.None));
			this.addToolButton("BPD_Directed_Association", this.createConnectionToolButton(BPMNAssociationDirection.One));
			this.addToolButton("BPD_Bidirectional_Association", this.createConnectionToolButton(BPMNAssociationDirection.Both));
			this.addToolButton("BPD_ConversationLink", this.createConnectionLineToolButton(new BPDConnectionLineTool("BPD_ConversationLink"), "BPD_ConversationLink", "22x22/colored/BPD-tool_Connection_conversation-link_22.png", BasePanel.getLangString("BPD_ConversationLink")));
			
			//activities
			this.addToolButton("BPD_Task", this.createPointAndClickToolButton(BPMNTaskType.None));
			this.addToolButton("BPD_Task_Service", this.createPointAndClickToolButton(BPMNTaskType.Service));
			this.addToolButton("BPD_Task_Send", this.createPointAndClickToolButton(BPMNTaskType.Send));
			this.addToolButton("BPD_Task_Receive", this.createPointAndClickToolButton(BPMNTaskType.Receive));
			this.addToolButton("BPD_Task_User", this.createPointAndClickToolButton(BPMNTaskType.User));
			this.addToolButton("BPD_Task_Manual", this.createPointAndClickToolButton(BPMNTaskType.Manual));
			// The key says BusinessRule but the type is `BpmRule`. Lookups must use the key as
			// written.
			this.addToolButton("BPD_Task_BusinessRule", this.createPointAndClickToolButton(BPMNTaskType.BpmRule));
			this.addToolButton("BPD_Task_Script", this.createPointAndClickToolButton(BPMNTaskType.Script));
			
			//start events
			this.addToolButton("BPD_StartEvent_None", this.createPointAndClickToolButton(BPMNStartEventType.None));
			this.addToolButton("BPD_StartEvent_Message", this.createPointAndClickToolButton(BPMNStartEventType.Message));
			this.addToolButton("BPD_StartEvent_Timer", this.createPointAndClickToolButton(BPMNStartEventType.Timer));
			this.addToolButton("BPD_StartEvent_Error", this.createPointAndClickToolButton(BPMNStartEventType.Error));
			this.addToolButton("BPD_StartEvent_Escalation", this.createPointAndClickToolButton(BPMNStartEventType.Escalation));
			this.addToolButton("BPD_StartEvent_Compensation", this.createPointAndClickToolButton(BPMNStartEventType.Compensation));
			// The "Rule" key selects the `Conditional` start event type. The same pairing recurs
			// for intermediate events below.
			this.addToolButton("BPD_StartEvent_Rule", this.createPointAndClickToolButton(BPMNStartEventType.Conditional));
			this.addToolButton("BPD_StartEvent_Signal", this.createPointAndClickToolButton(BPMNStartEventType.Signal));
			this.addToolButton("BPD_StartEvent_Multiple", this.createPointAndClickToolButton(BPMNStartEventType.Multiple));
			this.addToolButton("BPD_StartEvent_ParallelMultiple", this.createPointAndClickToolButton(BPMNStartEventType.ParallelMultiple));

			//intermediate events
			this.addToolButton("BPD_IntermediateEvent_None", this.createPointAndClickToolButton(BPMNIntermediateEventType.None));
			this.addToolButton("BPD_IntermediateEvent_Message", this.createPointAndClickToolButton(BPMNIntermediateEventType.Message));
			// Throwing variants are separate enum values with their own keys, so catching and
			// throwing events of one trigger appear as two buttons.
			this.addToolButton("BPD_IntermediateEvent_Message_Throwing", this.createPointAndClickToolButton(BPMNIntermediateEventType.MessageThrowing));
			this.addToolButton("BPD_IntermediateEvent_Timer", this.createPointAndClickToolButton(BPMNIntermediateEventType.Timer));
			this.addToolButton("BPD_IntermediateEvent_Error", this.createPointAndClickToolButton(BPMNIntermediateEventType.Error));
			this.addToolButton("BPD_IntermediateEvent_Escalation", this.createPointAndClickToolButton(BPMNIntermediateEventType.Escalation));
			this.addToolButton("BPD_IntermediateEvent_Escalation_Throwing", this.createPointAndClickToolButton(BPMNIntermediateEventType.EscalationThrowing));
			this.addToolButton("BPD_IntermediateEvent_Cancel", this.createPointAndClickToolButton(BPMNIntermediateEventType.Cancel));
			this.addToolButton("BPD_IntermediateEvent_Compensation", this.createPointAndClickToolButton(BPMNIntermediateEventType.Compensation));
			this.addToolButton("BPD_IntermediateEvent_Compensation_Throwing", this.createPointAndClickToolButton(BPMNIntermediateEventType.CompensationThrowing));
			this.addToolButton("BPD_IntermediateEvent_Rule", this.createPointAndClickToolButton(BPMNIntermediateEventType.Conditional));
			this.addToolButton("BPD_IntermediateEvent_Link", this.createPointAndClickToolButton(BPMNIntermediateEventType.Link));
			this.addToolButton("BPD_IntermediateEvent_Link_Throwing", this.createPointAndClickToolButton(BPMNIntermediateEventType.LinkThrowing));
			this.addToolButton("BPD_IntermediateEvent_Signal", this.createPointAndClickToolButton(BPMNIntermediateEventType.Signal));
			this.addToolButton("BPD_IntermediateEvent_Signal_Throwing", this.createPointAndClickToolButton(BPMNIntermediateEventType.SignalThrowing));
			this.addToolButton("BPD_IntermediateEvent_Multiple", this.createPointAndClickToolButton(BPMNIntermediateEventType.Multiple));
			this.addToolButton("BPD_IntermediateEvent_Multiple_Throwing", this.createPointAndClickToolButton(BPMNIntermediateEventType.MultipleThrowing));
			this.addToolButton("BPD_IntermediateEvent_ParallelMultiple", this.createPointAndClickToolButton(BPMNIntermediateEventType.ParallelMultiple));

			//end events
			this.addToolButton("BPD_StopEvent_None", this.createPointAndClickToolButton(BPMNEndEventType.None));
			this.addToolButton("BPD_StopEvent_Message", this.createPointAndClickToolButton(BPMNEndEventType.Message));
			this.addToolButton("BPD_StopEvent_Error", this.createPointAndClickToolButton(BPMNEndEventType.Error));
			this.addToolButton("BPD_StopEvent_Escalation", this.createPointAndClickToolButton(BPMNEndEventType.Escalation));
			this.addToolButton("BPD_StopEvent_Cancel", this.createPointAndClickToolButton(BPMNEndEventType.Cancel));
			this.addToolButton("BPD_StopEvent_Compensation", this.createPointAndClickToolButton(BPMNEndEventType.Compensation));
			this.addToolButton("BPD_StopEvent_Signal", this.createPointAndClickToolButton(BPMNEndEventType.Signal));
			this.addToolButton("BPD_StopEvent_Terminate", this.createPointAndClickToolButton(BPMNEndEventType.Terminate));
			this.addToolButton("BPD_StopEvent_Multiple", this.createPointAndClickToolButton(BPMNEndEventType.Multiple));			
			
			//gateways
			this.addToolButton("BPD_Gateway_XOR_DataBased", this.createPointAndClickToolButton(BPMNGatewayType.ExclusiveDataBased));
			this.addToolButton("BPD_Gateway_XOR_EventBased", this.createPointAndClickToolButton(BPMNGatewayType.EventBased));
			this.addToolButton("BPD_Gateway_OR", this.createPointAndClickToolButton(BPMNGatewayType.Inclusive));
			this.addToolButton("BPD_Gateway_Complex", this.createPointAndClickToolButton(BPMNGatewayType.Complex));
			this.addToolButton("BPD_Gateway_And", this.createPointAndClickToolButton(BPMNGatewayType.Parallel));

			//artifacts, sub-processes, conversations and choreographies
			this.addToolButton("BPD_DataObject", this.createPointAndClickToolButton(BPMNArtifactType.DataObject));
			this.addToolButton("BPD_DataStore", this.createPointAndClickToolButton(BPMNArtifactType.DataStore));
			this.addToolButton("BPD_DataInput", this.createPointAndClickToolButton(BPMNArtifactType.DataInput));
			this.addToolButton("BPD_DataOutput", this.createPointAndClickToolButton(BPMNArtifactType.DataOutput));
			this.addToolButton("BPD_Group", this.createPointAndClickToolButton(BPMNArtifactType.Group));
			this.addToolButton("BPD_TextAnnotation", this.createPointAndClickToolButton(BPMNArtifactType.Annotation));
			// Entries without an element type use the string overload with identifier, icon and
			// tooltip text. The repository image alone takes its tooltip from the
			// "RepositoryImage.Tooltip" language key; the others use their own identifier as the
			// language key.
			this.addToolButton("BPD_RepositoryImage", this.createPointAndClickToolButton("BPD_RepositoryImage", "22x22/colored/Diagram-tool_Artifact_image_22.png", BasePanel.getLangString("RepositoryImage.Tooltip")));
			this.addToolButton("BPD_CallActivity", this.createPointAndClickToolButton("BPD_CallActivity", "22x22/colored/BPD-tool_Process-Activity_call-activity_22.png", BasePanel.getLangString("BPD_CallActivity")));
			this.addToolButton("BPD_SubProcess", this.createPointAndClickToolButton("BPD_SubProcess", "22x22/colored/BPD-tool_Process-Activity_sub-process_22.png", BasePanel.getLangString("BPD_SubProcess")));
			this.addToolButton("BPD_Event_SubProcess", this.createPointAndClickToolButton("BPD_Event_SubProcess", "22x22/colored/BPD-tool_Process-Activity_event-sub-process_22.png", BasePanel.getLangString("BPD_Event_SubProcess")));
			this.addToolButton("BPD_Message", this.createPointAndClickToolButton("BPD_Message", "22x22/colored/BPD-tool_Artifact_receive_22.png", BasePanel.getLangString("BPD_Message")));
			this.addToolButton("BPD_Communication", this.createPointAndClickToolButton("BPD_Communication", "22x22/colored/BPD-tool_Conversation-Choreography_communication_22.png", BasePanel.getLangString("BPD_Communication")));
			this.addToolButton("BPD_SubConversation", this.createPointAndClickToolButton("BPD_SubConversation", "22x22/colored/BPD-tool_Conversation-Choreography_sub-conversation_22.png", BasePanel.getLangString("BPD_SubConversation")));
			this.addToolButton("BPD_CallConversation", this.createPointAndClickToolButton("BPD_CallConversation", "22x22/colored/BPD-tool_Conversation-Choreography_call-conversation_22.png", BasePanel.getLangString("BPD_CallConversation")));
			this.addToolButton("BPD_ChoreographyTask", this.createPointAndClickToolButton("BPD_ChoreographyTask", "22x22/colored/BPD-tool_Conversation-Choreography_choreography-task_22.png", BasePanel.getLangString("BPD_ChoreographyTask")));
			this.addToolButton("BPD_ChoreographySubProcess", this.createPointAndClickToolButton("BPD_ChoreographySubProcess", "22x22/colored/BPD-tool_Conversation-Choreography_choreography-sub-process_22.png", BasePanel.getLangString("BPD_ChoreographySubProcess")));
			this.addToolButton("BPD_CallChoreographyActivity", this.createPointAndClickToolButton("BPD_CallChoreographyActivity", "22x22/colored/BPD-tool_Conversation-Choreography_call-choreography-activity_22.png", BasePanel.getLangString("BPD_CallChoreographyActivity")));
		}
		
		/**
		 * Makes a new `BPDConnectionLineTool` per call, tagged with the type's drag-and-drop
		 * identifier, and builds the button from that type's identifier, icon and display name.
		 * For example, the default sequence flow button gets a tool and a label both taken from
		 * `BPMNSequenceFlowType.Default`.
		 */
		private ToolButtonContainer.ToolButton createConnectionToolButton(ElementType pointAndClickToolSupported)
		{			
			Tool connectionLineTool = new BPDConnectionLineTool(pointAndClickToolSupported.getDragAndDropIdentifier());
			
			return this.createConnectionLineToolButton(connectionLineTool, pointAndClickToolSupported.getDragAndDropIdentifier(), pointAndClickToolSupported.getToolIconPath(), pointAndClickToolSupported.getDisplayName());
		}
		
		/**
		 * Selection mode combines all twenty-two shared tools, including the null-identifier
		 * connection tool. Adding a new shared tool field means adding it here for it to act in
		 * selection mode.
		 */
		@Override
		protected Tool createCompositeSelectionTool()
		{
			return new CompositeTool(new Tool[]{this.hoverTool, this.tooltipTool, this.keyMappingsTool, this.changeMouseCursorTool, 
									 this.rubberBandSelectionTool, this.refactoringTool, this.deleteElementTool, this.addElementTool, this.addConnectionLineTool,
									 this.selectionTool, this.connectionLineShapingTool, this.contextMenuTool, this.poolLaneShapingTool, 
									 this.poolShapingTool, this.rectangularDrawElementShapingTool, this.draggingTool, this.connectionLineLabelMoverTool,
									 this.connectionLineTool, this.elementLabelMoverTool, this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool});
		}
		
		/**
		 * Connection mode uses nine shared tools plus the given per-button connection tool, ten
		 * entries in all. Rubber-band selection, dragging, pool and element shaping, label moving,
		 * the cursor changer and the refactoring, add and delete mouse tools are left out, so
		 * those gestures are unavailable while drawing a connection.
		 */
		@Override
		protected Tool createCompositeConnectionTool(Tool connectionLineTool)
		{
			return new CompositeTool(new Tool[]{this.hoverTool, this.tooltipTool, this.keyMappingsTool, this.selectionTool,
					                 this.connectionLineShapingTool, this.contextMenuTool, connectionLineTool,
					                 this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool});
		}
		
		/**
		 * Point-and-click mode reuses nine shared tools and adds a new `BPDDrawElementTool` per
		 * call. That tool carries the element identifier and stereotype, so each button places its
		 * own element kind. For example, a stereotype from `getToolButton` reaches the draw tool
		 * along with "BPD_Task_Custom".
		 */
		@Override
		protected Tool createPointAndClickTool(String pointAndClickToolSupported, String stereotype)
		{
			return new CompositeTool(new Tool[]{this.hoverTool, this.tooltipTool, this.keyMappingsTool, this.changeMouseCursorTool,
					                 this.selectionTool, this.contextMenuTool, new BPDDrawElementTool(pointAndClickToolSupported, stereotype),
					                 this.clipboardTool, this.zoomTool, this.mouseWheelScrollerTool});
		}
	}
}
