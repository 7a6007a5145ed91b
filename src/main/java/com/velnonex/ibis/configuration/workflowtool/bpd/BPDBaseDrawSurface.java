/*
 * Sets up the business process diagram surface. Its constructor pairs each diagram element class
 * with a new renderer instance and then installs a BPDLayerHandler bound to this surface. New
 * elements come from BPDDrawElementFactory, built from drag-and-drop identifiers and a drop
 * position, and their values are fresh BPDDrawElementValue objects. isExecutableBPD asks BPDUtil
 * about the workflow of the current tree node and answers false when no node is current.
 * destructor logs at debug level before handing off to the parent's teardown.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddConnectionLineIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AddElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.AnchoredIndicatorDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.DeleteElementIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes.RefactoringIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.AssociationRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDConnectionLineLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDElementLabelRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDWorkflowLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BpmRuleIndicator;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BpmRuleIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivityRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivityRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversationRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcessRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTaskRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CommunicationRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInputRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObjectRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutputRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStoreRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEventRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.GatewayRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.GroupRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEventRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlowRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLaneRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ReportsLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlowRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEventRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversationRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcessRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcessStateChild;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcessStateChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TaskRenderer;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotationRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ImageDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImageRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.LinkChangesElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.BottleneckIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.BottleneckIndicatorDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.StepThroughDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.StepThroughDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.WaitingIndicatorDrawElement;
import com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes.WaitingIndicatorDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ImageRenderer;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Point;

/**
 * Extends DrawSurface and overrides its element creation, value creation, teardown and component
 * name with BPD versions.
 */
public class BPDBaseDrawSurface extends DrawSurface {
	/** Logging */
	private static IBISTracer Tracer = IBISTracer.getTracer(BPDBaseDrawSurface.class);
	
	/**
	 * Each call pairs a class object with a newly created renderer, so no two classes in this
	 * constructor share a renderer instance, even where the renderer type repeats further down.
	 */
	public BPDBaseDrawSurface() {
		// register the renderers for bpd specific elements
		setDrawElementRenderer(CallActivity.class, new CallActivityRenderer());
		// Task, SubProcess and the sub-process state child each get a dedicated renderer type,
		// following CallActivity.
		setDrawElementRenderer(Task.class, new TaskRenderer());
		setDrawElementRenderer(SubProcess.class, new SubProcessRenderer());
		setDrawElementRenderer(SubProcessStateChild.class, new SubProcessStateChildRenderer());
		// Start, intermediate and end events each map to their own renderer type, and the gateway
		// follows them.
		setDrawElementRenderer(StartEvent.class, new StartEventRenderer());
		setDrawElementRenderer(IntermediateEvent.class, new IntermediateEventRenderer());
		setDrawElementRenderer(EndEvent.class, new EndEventRenderer());
		setDrawElementRenderer(Gateway.class, new GatewayRenderer());
		// RepositoryImage comes from the general designer shapes package but is paired here next
		// to the BPD data shapes.
		setDrawElementRenderer(RepositoryImage.class, new RepositoryImageRenderer());
		// The data artifacts come next: object, store, input and output, then message, group and
		// text annotation.
		setDrawElementRenderer(DataObject.class, new DataObjectRenderer());
		setDrawElementRenderer(DataStore.class, new DataStoreRenderer());
		setDrawElementRenderer(DataInput.class, new DataInputRenderer());
		setDrawElementRenderer(DataOutput.class, new DataOutputRenderer());
		setDrawElementRenderer(Message.class, new MessageRenderer());
		setDrawElementRenderer(Group.class, new GroupRenderer());
		setDrawElementRenderer(TextAnnotation.class, new TextAnnotationRenderer());
		// Pool and PoolLane are registered separately, each with its own renderer type.
		setDrawElementRenderer(Pool.class, new PoolRenderer());
		setDrawElementRenderer(PoolLane.class, new PoolLaneRenderer());
		// ResourceLink is taken from the system diagram shapes, so that connector type also has a
		// renderer on this surface.
		setDrawElementRenderer(ResourceLink.class, new ResourceLinkRenderer());
		// The connectors from SequenceFlow through ReportsLink are BPD shapes, each paired with
		// its matching BPD renderer.
		setDrawElementRenderer(SequenceFlow.class, new SequenceFlowRenderer());
		setDrawElementRenderer(MessageFlow.class, new MessageFlowRenderer());
		setDrawElementRenderer(Association.class, new AssociationRenderer());
		setDrawElementRenderer(ConversationLink.class, new ConversationLinkRenderer());
		setDrawElementRenderer(ReportsLink.class, new ReportsLinkRenderer());
		// WorkflowLink comes from the links package but is drawn by the BPD-specific
		// BPDWorkflowLinkRenderer. The LinkChangesElement on the next line keeps the links package
		// renderer.
		setDrawElementRenderer(WorkflowLink.class, new BPDWorkflowLinkRenderer());
		setDrawElementRenderer(LinkChangesElement.class, new LinkChangesElementRenderer());
		// The general ElementLabel and ConnectionLineLabel shapes are paired with BPD label
		// renderer classes rather than general ones.
		setDrawElementRenderer(ElementLabel.class, new BPDElementLabelRenderer());
		setDrawElementRenderer(ConnectionLineLabel.class, new BPDConnectionLineLabelRenderer());
		// BpmRuleIndicator is the last entry of the process-diagram group.
		setDrawElementRenderer(BpmRuleIndicator.class, new BpmRuleIndicatorRenderer());
		
		// Conversation and Choreography Diagrams
		setDrawElementRenderer(Communication.class, new CommunicationRenderer());
		// Sub-conversations and call conversations get their own renderer types, following
		// Communication.
		setDrawElementRenderer(SubConversation.class, new SubConversationRenderer());
		setDrawElementRenderer(CallConversation.class, new CallConversationRenderer());
		// The three choreography shapes (task, sub-process and call activity) each get a matching
		// renderer.
		setDrawElementRenderer(ChoreographyTask.class, new ChoreographyTaskRenderer());
		setDrawElementRenderer(ChoreographySubProcess.class, new ChoreographySubProcessRenderer());
		setDrawElementRenderer(CallChoreographyActivity.class, new CallChoreographyActivityRenderer());
		
		// SimulationStep
		setDrawElementRenderer(StepThroughDrawElement.class, new StepThroughDrawElementRenderer());
		// The simulation overlays from the pnsimulation package follow: the waiting and bottleneck
		// indicators, after the step-through element.
		setDrawElementRenderer(WaitingIndicatorDrawElement.class, new WaitingIndicatorDrawElementRenderer());
		setDrawElementRenderer(BottleneckIndicatorDrawElement.class, new BottleneckIndicatorDrawElementRenderer());
		
		//AnchoredIndicatorDrawElements
        setDrawElementRenderer(RefactoringIndicator.class, new AnchoredIndicatorDrawElementRenderer());
        // Four indicator classes share the AnchoredIndicatorDrawElementRenderer type, but each
        // receives a separate instance.
        setDrawElementRenderer(DeleteElementIndicator.class, new AnchoredIndicatorDrawElementRenderer());
        setDrawElementRenderer(AddElementIndicator.class, new AnchoredIndicatorDrawElementRenderer());
        setDrawElementRenderer(AddConnectionLineIndicator.class, new AnchoredIndicatorDrawElementRenderer());
        // CommentIndicator and ImageDrawElement use renderers from the twf shapes package.
        setDrawElementRenderer(CommentIndicator.class, new CommentIndicatorRenderer());
        setDrawElementRenderer(ImageDrawElement.class, new ImageRenderer());
		
		// The layer handler is installed last, after every renderer pairing, and it receives this
		// surface as its owner.
		setLayerHandler(new BPDLayerHandler(this));
	}

	/**
	 * The isDebugEnabled guard skips the debug call when debug output is off. Teardown always goes
	 * on to the parent either way.
	 */
	@Override
	public void destructor()
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("destructor()");
		}
		super.destructor();
	}
	
	/**
	 * Passes both drag-and-drop identifiers and the drop point unchanged to the static
	 * BPDDrawElementFactory, and returns whatever it builds.
	 */
	@Override
	public DrawElement createDrawElement(String dndIdentifier,
			String dndSubIdentifier, Point position) {
		return BPDDrawElementFactory.createDrawElement(dndIdentifier, dndSubIdentifier, position);
	}

	/**
	 * Every call returns a new BPDDrawElementValue, so no two callers receive the same value
	 * object from here.
	 */
	@Override
	public DrawElementValue createDrawElementValue() {
		return new BPDDrawElementValue();
	}
	
	/**
	 * Returns false when no workflow tree node is current. Otherwise BPDUtil decides from that
	 * node's workflow.
	 */
	public boolean isExecutableBPD() {
		
		if (getCurrentWorkflowTreeNode() != null) {
			return BPDUtil.isExecutableBPD(getCurrentWorkflowTreeNode().getWorkflow());
		}
		return false;
	}

	/**
	 * A fixed name for this surface, whatever the diagram holds.
	 */
	@Override
	public String getComponentName() {
		return "BusinessProcess";
	}
}
