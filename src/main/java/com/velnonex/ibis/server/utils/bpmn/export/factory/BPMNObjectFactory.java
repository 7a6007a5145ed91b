package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNDiagram;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNEdge;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNLabel;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNLabelStyle;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNPlane;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.ObjectFactory;
import com.velnonex.ibis.server.utils.bpmn.model.ParticipantBandKind;
import com.velnonex.ibis.server.utils.bpmn.model.TActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreography;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyTask;
import com.velnonex.ibis.server.utils.bpmn.model.TCollaboration;
import com.velnonex.ibis.server.utils.bpmn.model.TDataInput;
import com.velnonex.ibis.server.utils.bpmn.model.TDataOutput;
import com.velnonex.ibis.server.utils.bpmn.model.TDataState;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.server.utils.bpmn.model.TDocumentation;
import com.velnonex.ibis.server.utils.bpmn.model.TExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TFormalExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TLaneSet;
import com.velnonex.ibis.server.utils.bpmn.model.TMessageFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TMultiInstanceLoopCharacteristics;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipantMultiplicity;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TProcessType;
import com.velnonex.ibis.server.utils.bpmn.model.TStandardLoopCharacteristics;
import com.velnonex.ibis.server.utils.bpmn.model.dc.Bounds;
import com.velnonex.ibis.server.utils.bpmn.model.dc.Font;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * This class is implemented to convert and populate the properties of ibis workflow {@link I_WorkflowModule} into XML
 * schema classes(beans).
 *
 */
public class BPMNObjectFactory extends ObjectFactory {
	private static final IBISTracer TRACER = IBISTracer.getTracer( BPMNObjectFactory.class );
	private static final double TWENTY = 20d;

	/**
	 * This method traverses through all {@link I_WorkflowModule} and creates appropriate {@link TBaseElement}.
	 *
	 * @param workflowModules
	 * @param baseElement
	 * @param session
	 * @throws BPMNException
	 */
	protected void processBPMNElements(List<I_WorkflowModule> workflowModules, TBaseElement baseElement,
			BPMNExportSession session) throws BPMNException{
		TRACER.info( "Process all BPD elements" );
		if (workflowModules != null && !workflowModules.isEmpty()) {
			for (I_WorkflowModule workflowModule : workflowModules) {
				processBPMNElement(workflowModule, baseElement, session);
			}
		}
	}

	/**
	 * This method processes the BPMN Element using appropriate {@link I_BPMNExport}.
	 *
	 * @param workflowModule
	 * @param baseElement
	 * @param session
	 * @return
	 * @throws BPMNException
	 */
	protected TBaseElement processBPMNElement(I_WorkflowModule workflowModule, TBaseElement baseElement,
			BPMNExportSession session) throws BPMNException{
		//get the appropriate factory based on type of the workflow module
		I_BPMNExport exportFactory = session.getExportFactory(workflowModule.getType());
		TBaseElement element = exportFactory.createBPMNElement(workflowModule, baseElement, session);
		// The export factory may return null for a module. Then no documentation, registration,
		// connection or shape is created for it.
		if (null != element) {
			//add documentation
			element.addDocumentation(createAndPopulateDocumentation(workflowModule));
			//add module to session
			session.addBPMNElement(workflowModule.getId(), element);
			// Registration above and connections here must come before createShape. Shape creation
			// for choreography modules looks the element up again by module id.
			session.addConnection(workflowModule.getOutTransitions(), element, baseElement);
			session.createShape(workflowModule);
		}
		return element;
	}

	/**
	 * This method traverse through all workflow links and converts them to appropriate BPMN elements using
	 * {@link #processBPMNElements(List, TBaseElement, BPMNExportSession)}.
	 *
	 * @param workflowModule
	 * @param parentElement
	 * @param session
	 * @throws BPMNException
	 */
	protected void processFlowElementsFromWorkflowLinks(I_WorkflowModule workflowModule, TBaseElement parentElement,
			BPMNExportSession session) throws BPMNException{
		TRACER.debug( "Create flow elements." );
		// This stays null when the module has no links. processBPMNElements treats null and empty
		// lists alike and creates nothing.
		List<I_WorkflowModule> subModules = null;
		//get all modules contained within a workflow link
		if (workflowModule.getWorkflowLinks() != null && !workflowModule.getWorkflowLinks().isEmpty()) {
			subModules = new ArrayList<>();
			for (I_WorkflowLink workflowLink : workflowModule.getWorkflowLinks()) {
				I_Workflow workflow = getWorkFlow(workflowLink, session);
				if (workflow != null && workflow.getModules() != null) {
					for (I_WorkflowModule module : workflow.getModules()) {
						// Each linked module gets a fresh id on the module object returned for the
						// link before it is processed. Session keys, connections and shape
						// references all use the new id, so modules from the same workflow linked
						// twice do not collide.
						module.setId(BPMNUtils.getUniqueIdIntToStr());
						subModules.add(module);
					}

				}
			}
		}
		processBPMNElements(subModules, parentElement, session);
	}

	/**
	 * This method returns the workflow linked to the workflowLink.
	 *
	 * @param workflowLink
	 * @param session
	 * @return
	 */
	protected I_Workflow getWorkFlow(I_WorkflowLink workflowLink, BPMNExportSession session) {
		// The link is always resolved to the "HEAD" tag of the named workflow for the session
		// owner. A null result is skipped by the caller.
		return ServerWorkflows.getInstance().getWorkflowTagVersion(workflowLink.getWorkflowName(),
				session.getOwnerName(), session.isOwnerIsGroup(), "HEAD");
	}

	/**
	 * This method creates and populates a {@link TProcess} and adds it as a root element of the definitions.
	 *
	 * @param workflowModule
	 * @param session
	 * @return
	 */
	protected TProcess createAndPopulateProcess(I_WorkflowModule workflowModule, BPMNExportSession session) {
		TProcess process = createTProcess();
		process.setIsExecutable(session.isExecutable());
		// Name and id are the same value. For example, module id "12" gives "PROCESS12". Without a
		// module every call yields "DEFAULT_PROCESS".
		process.setName(workflowModule != null ? "PROCESS" + workflowModule.getId() : "DEFAULT_PROCESS");
		process.setId(workflowModule != null ? "PROCESS" + workflowModule.getId() : "DEFAULT_PROCESS");
		process.setProcessType(TProcessType.NONE);
		session.getTDefinitions().addRootElement(createProcess(process));
		return process;
	}

	/**
	 * This method creates {@link TLaneSet} and sets it to specific parentElement.
	 *
	 * @param workflowModule
	 * @param parentElement
	 * @param laneSetMap
	 * @return
	 * @throws BPMNException
	 */
	protected TLaneSet createAndPopulateLaneSet(I_WorkflowModule workflowModule, TBaseElement parentElement,
			Map<String, TLaneSet> laneSetMap) throws BPMNException{
		// Lane sets are keyed by parent id, so sibling modules share one lane set. For example,
		// parent "5" gives "LANE_SET5", and all parentless modules share "LANE_SET".
		String laneSetId = workflowModule.getParent() != null ? "LANE_SET" + workflowModule.getParent().getId()
				: "LANE_SET";
		boolean isParentLane = workflowModule.getParent() != null && ((I_WorkflowModule)workflowModule.getParent()).isType("PoolLane");
		TLaneSet laneSet = laneSetMap.get(laneSetId);
		if (laneSet == null) {
			laneSet = createTLaneSet();
			laneSet.setId(laneSetId);
			laneSetMap.put(laneSetId, laneSet);
			// A lane set is attached to the parent element only when it is first created, and
			// never when the parent is a PoolLane. Later calls just return the cached instance.
			if (!isParentLane) {
				parentElement.addLaneSet(laneSet);
			}
		}
		return laneSet;
	}

	/**
	 * This method populates loop characteristics.
	 *
	 * @param workflowModule
	 * @param activity
	 */
	protected void setLoopCharacteristics(I_WorkflowModule workflowModule, TActivity activity) {
		// Only "Standard" and "MultiInstance" (any case) produce loop characteristics. Any other
		// value leaves the activity unchanged.
		String loopType = BPMNUtils.getStringProperty("LoopType", workflowModule);
		//set only if the loop type is standard.
		if ("Standard".equalsIgnoreCase(loopType)) {
			MapProperty loopCharacteristicsProp = BPMNUtils.getMapProperty("LoopCharacteristics", workflowModule);
			TStandardLoopCharacteristics standardLoopCharacteristics = createTStandardLoopCharacteristics();
			String testTime = loopCharacteristicsProp.get("TestTime").getStringValue();
			// Only "Before" (any case) means the condition is tested before each iteration. Every
			// other value means after.
			standardLoopCharacteristics.setTestBefore(testTime.equalsIgnoreCase("Before") ? true : false);
			activity.setLoopCharacteristics(createStandardLoopCharacteristics(standardLoopCharacteristics));
			// The condition may be null when the property holds no formal expression.
			standardLoopCharacteristics.setLoopCondition(getExpression("LoopCondition", loopCharacteristicsProp));
		}
		//set only if the loop type is multi instance.
		else if ("MultiInstance".equalsIgnoreCase(loopType)) {
			MapProperty loopCharacteristicsProp = BPMNUtils.getMapProperty("LoopCharacteristics", workflowModule);
			TMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = createTMultiInstanceLoopCharacteristics();
			String ordering = loopCharacteristicsProp.get("Ordering").getStringValue();
			// Only "Sequential" (any case) marks the instances sequential. Every other value makes
			// them parallel.
			multiInstanceLoopCharacteristics.setIsSequential(ordering.equalsIgnoreCase("Sequential") ? true : false);
			activity.setLoopCharacteristics(createMultiInstanceLoopCharacteristics(multiInstanceLoopCharacteristics));
			multiInstanceLoopCharacteristics
			.setCompletionCondition(getExpression("CompletionCondition", loopCharacteristicsProp));
			multiInstanceLoopCharacteristics
			.setLoopCardinality(getExpression("LoopCardinality", loopCharacteristicsProp));
		}
	}

	/**
	 * This method returns a {@link TExpression} populated with the expression body of the property, or null if the
	 * property holds no formal expression.
	 *
	 * @param expressionProperty
	 * @param mapProperty
	 * @return
	 */
	protected TExpression getExpression(String expressionProperty, MapProperty mapProperty) {
		TFormalExpression formalExpression = null;
		IBISProperty ibisProperty = mapProperty.get(expressionProperty);
		if (ibisProperty instanceof MapProperty) {
			// The "FormalExpression" entry acts only as a marker. Its value is not read, and the
			// body comes from "ExpressionBody", defaulting to an empty string.
			if(null != ((MapProperty) ibisProperty).get("FormalExpression")) {
				MapProperty loopProperties = (MapProperty) ibisProperty;
				formalExpression = createTFormalExpression();
				// Every generated expression is declared as XPath, whatever the body holds.
				formalExpression.setLanguage("http://www.w3.org/1999/XPath");
				formalExpression.setId(BPMNUtils.getUniqueIdIntToStr());
				formalExpression.getContent().add(loopProperties.getStringPropertyValue("ExpressionBody", ""));
			}
		}
		return formalExpression;
	}

	/**
	 * This method creates a bpmn diagram and plane without any shape.
	 *
	 * @param workflow
	 * @param tDefinitions
	 * @param bpmnLabelStyle
	 * @return
	 */
	public BPMNPlane createAndPopulateBPMNDiagram(I_Workflow workflow, TDefinitions tDefinitions,
			BPMNLabelStyle bpmnLabelStyle) {
		TRACER.debug( "Create BPMN Diagram." );

		BPMNDiagram bpmnDiagram = createBPMNDiagram();
		bpmnDiagram.setName(workflow.getName());
		bpmnDiagram.setId(BPMNUtils.getUniqueIdIntToStr());
		BPMNPlane bpmnPlane = createBPMNPlane();
		bpmnDiagram.setBPMNPlane(bpmnPlane);
		tDefinitions.addBPMNDiagram(bpmnDiagram);
		return bpmnPlane;
	}

	/**
	 * This method creates {@link BPMNEdge} with no waypoints.
	 *
	 * @param transition
	 * @param elementId
	 * @param bpmnLabelStyle
	 * @return
	 */
	public BPMNEdge createAndPopulateBPMNEdge(I_WorkflowTransition transition, String elementId,
			BPMNLabelStyle bpmnLabelStyle) {
		BPMNEdge bpmnEdge = createBPMNEdge();
		bpmnEdge.setBpmnElement(new QName(elementId));
		bpmnEdge.setId(BPMNUtils.getUniqueIdIntToStr());
		return bpmnEdge;
	}

	/**
	 * This method creates a new {@link BPMNLabel} based on labelstyle passed.
	 *
	 * @param bpmnLabelStyle
	 * @return
	 */
	private BPMNLabel createAndPopulateBPMNLabel(BPMNLabelStyle bpmnLabelStyle) {
		BPMNLabel label = createBPMNLabel();
		label.setLabelStyle(new QName(bpmnLabelStyle.getId()));
		label.setBounds(new Bounds());
		return label;
	}

	/**
	 * This method creates a BPMNLabelStyle.
	 *
	 * @return
	 */
	protected BPMNLabelStyle createAndPopulateBPMNLabelStyle() {
		BPMNLabelStyle bpmnLabelStyle = createBPMNLabelStyle();
		Font font = new Font();
		font.setIsBold(false);
		font.setIsItalic(false);
		font.setIsStrikeThrough(false);
		font.setIsUnderline(false);
		font.setName("Arial");
		bpmnLabelStyle.setFont(font);
		// The style gets a unique id because labels refer to it by a QName built from this id.
		bpmnLabelStyle.setId(BPMNUtils.getUniqueIdIntToStr());
		return bpmnLabelStyle;
	}

	/**
	 * This method creates a {@link BPMNShape} using passed parameter.
	 *
	 * @param workflowModule
	 * @param bpmnLabelStyle
	 * @param bpmnPlane
	 * @param session
	 * @return
	 */
	public BPMNShape createAndPopulateBPMNShape(I_WorkflowModule workflowModule, BPMNLabelStyle bpmnLabelStyle,
			BPMNPlane bpmnPlane, BPMNExportSession session) {

		BPMNShape bpmnShape = createBPMNShape();
		bpmnShape.setBpmnElement(new QName(workflowModule.getId()));
		bpmnShape.setId(BPMNUtils.getUniqueIdIntToStr());

		// set is Expanded attribute for element ShapeExpandable
		if (BPMNUtils.isExpandableType(workflowModule.getType())) {
			// Pools are always exported as expanded, whatever state is stored on the module.
			// Non-expandable types get no isExpanded attribute at all.
			boolean isExpanded = BPMNUtils.isExpanded(workflowModule);
			if (BPMNUtils.isPool(workflowModule.getType())) {
				isExpanded = true;
			}
			bpmnShape.setIsExpanded(isExpanded);
		}
		Bounds bounds = createAndPopulateBounds(workflowModule, session);
		bpmnShape.setBounds(bounds);
		// The activity shape is added to the plane before its participant bands, and its bounds
		// must be set before the bands, which read its Y and height.
		bpmnPlane.addDiagramElement(createBPMNShape(bpmnShape));

		if (BPMNUtils.isChoreography(workflowModule.getType())) {
			createParticipantsForChoreography(workflowModule, bpmnShape, session);
		}
		return bpmnShape;
	}

	/**
	 * This method creates bounds based on styleSheet of a workflowModule.
	 *
	 * @param workflowModule
	 * @param session
	 * @return
	 */
	private Bounds createAndPopulateBounds(I_WorkflowModule workflowModule, BPMNExportSession session) {
		Bounds bounds = new Bounds();
		StyleSheet styleSheet = workflowModule.getStyleSheet();
		// Size always comes from the per-type default dimension bean. Position comes from the
		// style sheet, and X and Y stay unset when it has no position.
		DefaultDimensionBean dimensionBean = session.getDefaultBounds(workflowModule.getType());
		Dimension dimension = dimensionBean.getDimension(workflowModule);
		bounds.setHeight(dimension.getHeight());
		bounds.setWidth(dimension.getWidth());
		if (styleSheet.getPosition() != null) {
			bounds.setX(styleSheet.getPosition().getX());
			bounds.setY(styleSheet.getPosition().getY());
		}
		return bounds;
	}

	/**
	 * This method will create {@link TParticipant} and {@link BPMNShape} for {@link I_WorkflowModule} as part of
	 * Choreography.
	 *
	 * Call the methods 'createParticipantForChoreography'and'createMessageFlowForChoreography'
	 *
	 * @param workflowModule
	 * @param bpmnShape
	 * @param session
	 */
	private void createParticipantsForChoreography(I_WorkflowModule workflowModule, BPMNShape bpmnShape,
			BPMNExportSession session) {
		// create 2 participants for choreography at top and bottom
		TParticipant topParticipant = createParticipantForChoreography(
				BPMNUtils.getListProperty("ParticipantsAtTop", workflowModule), "top", bpmnShape, workflowModule,
				session);
		TParticipant bottomParticipant = createParticipantForChoreography(
				BPMNUtils.getListProperty("ParticipantsAtBottom", workflowModule), "bottom", bpmnShape, workflowModule,
				session);
		// create 2 message flows for ChoreographyTask only
		if (workflowModule.isType("ChoreographyTask")) {
			// Only ChoreographyTask modules get here, and the cast relies on the registered
			// element being a TChoreographyTask.
			TChoreographyTask choreographyTask = (TChoreographyTask) session.getBPMNElement(workflowModule.getId());
			// One message flow runs in each direction between the two participants. Both
			// participants must exist before this point because their ids are the flow's source
			// and target.
			createMessageFlowForChoreography(topParticipant, bottomParticipant, choreographyTask, session);
			createMessageFlowForChoreography(bottomParticipant, topParticipant, choreographyTask, session);
		}

	}

	/**
	 * This method will create {@link TMessageFlow} for a {@link TChoreographyTask}.
	 *
	 * @param participantSrc
	 * @param participantDest
	 * @param choreographyTask
	 * @param session
	 */
	private void createMessageFlowForChoreography(TParticipant participantSrc, TParticipant participantDest,
			TChoreographyTask choreographyTask, BPMNExportSession session) {
		TMessageFlow messageFlow = createTMessageFlow();
		messageFlow.setSourceRef(new QName(participantSrc.getId()));
		messageFlow.setTargetRef(new QName(participantDest.getId()));
		messageFlow.setId(BPMNUtils.getUniqueIdIntToStr());
		// The id must be set before it is added to the task's message flow references.
		choreographyTask.addMessageFlowRef(messageFlow.getId());
		session.getChoreography().addMessageFlow(messageFlow);
	}

	/**
	 * This method will create {@link TParticipant} of a {@link I_WorkflowModule} for Choreography and also create
	 * the participant band shape for it.
	 *
	 * @param listProperty
	 * @param type
	 * @param bpmnShape
	 * @param workflowModule
	 * @param session
	 * @return
	 */
	private TParticipant createParticipantForChoreography(ListProperty listProperty, String type, BPMNShape bpmnShape,
			I_WorkflowModule workflowModule, BPMNExportSession session) {
		TParticipant participant = createTParticipant();
		// The participant id is the module id plus the band position. For example, module "7"
		// yields "7_top" and "7_bottom", so the two participants of one activity never share an
		// id.
		participant.setId(workflowModule.getId() + "_" + type);
		boolean isInstantiating = false;
		String instantiatingParticipant = BPMNUtils.getStringProperty("InitiatingParticipant", workflowModule);
		if (listProperty != null) {
			IBISProperty participantProperty = listProperty.getProperty("Participant");
			if (participantProperty instanceof MapProperty) {
				MapProperty participantMapProperty = (MapProperty) participantProperty;
				createAndPopulateParticipantMultiplicity(
						BPMNUtils.getMapProperty("ParticipantMultiplicity", participantMapProperty), participant);
				IBISProperty participantNameProperty = participantMapProperty.get("ParticipantName");
				if (participantNameProperty != null) {
					participant.setName(participantNameProperty.getStringValue());
					// The match is exact and case-sensitive. If top and bottom carry the same name
					// as the initiating participant, both are marked initiating, and the later
					// call sets the activity's initiating reference.
					if (instantiatingParticipant != null
							&& instantiatingParticipant.equals(participantNameProperty.getStringValue())) {
						isInstantiating = true;
					}
				}
			}
		}
		// This cast needs the activity to be registered in the session under the module id
		// already. processBPMNElement registers the element before it calls createShape, and that
		// order must be kept.
		TChoreographyActivity choreographyActivity = (TChoreographyActivity) session.getBPMNElement(workflowModule
				.getId());
		choreographyActivity.addParticipantRef(participant.getId());
		if (isInstantiating) {
			choreographyActivity.setInitiatingParticipantRef(new QName(participant.getId()));
		}
		session.getChoreography().addParticipant(participant);
		BPMNShape participantShape = createChoreographyParticipantShape(participant, bpmnShape, session, workflowModule);
		// The band kind is built from the band position and the initiating flag, giving one of
		// "top_initiating", "top_non_initiating", "bottom_initiating" or "bottom_non_initiating".
		// The type must therefore be "top" or "bottom".
		participantShape.setParticipantBandKind(ParticipantBandKind.fromValue(type + "_"
				+ (isInstantiating ? "initiating" : "non_initiating")));
		updateParticipantBounds(participantShape, type, bpmnShape);
		return participant;
	}

	/**
	 * This method will populate passed in participantMultiplicity in TParticipant.
	 *
	 * @param participantMultiplicityProp
	 * @param participant
	 */
	protected void createAndPopulateParticipantMultiplicity(MapProperty participantMultiplicityProp,
			TParticipant participant) {
		TParticipantMultiplicity participantMultiplicity = createTParticipantMultiplicity();
		// Without a multiplicity property, or without either entry, the defaults are minimum 0 and
		// maximum 1. Present entries must be IntegerProperty values.
		int min = 0;
		int max = 1;
		if (participantMultiplicityProp != null) {
			if (participantMultiplicityProp.get("Minimum") != null) {
				min = ((IntegerProperty) participantMultiplicityProp.get("Minimum")).getIntegerValue();
			}
			if (participantMultiplicityProp.get("Maximum") != null) {
				max = ((IntegerProperty) participantMultiplicityProp.get("Maximum")).getIntegerValue();
			}
		}
		participantMultiplicity.setMinimum(min);
		participantMultiplicity.setMaximum(max);
		participant.setParticipantMultiplicity(participantMultiplicity);
	}

	/**
	 * This method will create the participant shape of a choreography activity and add it to the plane.
	 *
	 * @param participant
	 * @param bpmnShape
	 * @param session
	 * @param workflowModule
	 * @return
	 */
	private BPMNShape createChoreographyParticipantShape(TParticipant participant, BPMNShape bpmnShape,
			BPMNExportSession session, I_WorkflowModule workflowModule) {
		BPMNShape participantShape = createBPMNShape();
		participantShape.setId(BPMNUtils.getUniqueIdIntToStr());
		participantShape.setBpmnElement(new QName(participant.getId()));
		participantShape.setChoreographyActivityShape(new QName(bpmnShape.getId()));
		// set bounds for participants according to active object
		participantShape.setBounds(createAndPopulateBounds(workflowModule, session));
		session.getBpmnPlane().addDiagramElement(createBPMNShape(participantShape));
		return participantShape;
	}

	/**
	 * This method updates the participantBounds.
	 *
	 * @param participantShape
	 * @param type
	 * @param bpmnShape
	 */
	private void updateParticipantBounds(BPMNShape participantShape, String type, BPMNShape bpmnShape) {
		Bounds bounds = participantShape.getBounds();
		// Every band is 20 units high. Its X and width stay those of the activity.
		bounds.setHeight(TWENTY);
		if ("bottom".equals(type)) {
			// The bottom band is moved to the lower edge of the activity, so that its last 20
			// units overlap the activity. For example, an activity at y=100 with height 80 gives a
			// band at y=160 spanning 160 to 180. The top band keeps the activity's Y.
			bounds.setY(bpmnShape.getBounds().getY() + bpmnShape.getBounds().getHeight() - TWENTY);
		}
	}

	/**
	 * This method is to create {@link TCollaboration} and set it as root element.
	 *
	 * @param tDefinitions
	 * @param bpmnPlane
	 * @return
	 */
	public TCollaboration createAndPopulateCollaboration(TDefinitions tDefinitions, BPMNPlane bpmnPlane) {
		TCollaboration collaboration = createTCollaboration();
		// The collaboration id is fixed, while a choreography gets a generated id. Either call
		// points the plane at its own element, so the later call decides what the plane refers to.
		collaboration.setId("COLLABORATION");
		collaboration.setIsClosed(false);
		tDefinitions.addRootElement(createCollaboration(collaboration));
		bpmnPlane.setBpmnElement(new QName(collaboration.getId()));
		return collaboration;
	}

	/**
	 * This method is to create {@link TChoreography} and set it as root element.
	 *
	 * @param tDefinitions
	 * @param bpmnPlane
	 * @return
	 */
	public TChoreography createAndPopulateChoreography(TDefinitions tDefinitions, BPMNPlane bpmnPlane) {
		TChoreography choreography = createTChoreography();
		choreography.setId(BPMNUtils.getUniqueIdIntToStr());
		choreography.setIsClosed(false);
		tDefinitions.addRootElement(createChoreography(choreography));
		bpmnPlane.setBpmnElement(new QName(choreography.getId()));
		return choreography;
	}

	/**
	 * This method will create and populate a {@link TDataInput} and add it to the parent element.
	 *
	 * @param id
	 * @param name
	 * @param dataState
	 * @param isCollection
	 * @param parentElement
	 * @return
	 * @throws BPMNException
	 */
	protected TBaseElement createAndPopulateDataInput(String id, String name, TDataState dataState,
			boolean isCollection, TBaseElement parentElement) throws BPMNException{
		TDataInput dataInput = createTDataInput();
		dataInput.setId(id);
		dataInput.setName(name);
		dataInput.setDataState(dataState);
		dataInput.setIsCollection(isCollection);
		parentElement.addBaseElementObject(createTInputSetDataInputRefs(dataInput));
		return dataInput;
	}

	/**
	 * This method will create and populate a {@link TDataOutput} and add it to the parent element.
	 *
	 * @param id
	 * @param name
	 * @param dataState
	 * @param isCollection
	 * @param parentElement
	 * @return
	 * @throws BPMNException
	 */
	protected TBaseElement createAndPopulateDataOutput(String id, String name, TDataState dataState,
			boolean isCollection, TBaseElement parentElement) throws BPMNException{
		TDataOutput dataOutput = createTDataOutput();
		dataOutput.setId(id);
		dataOutput.setName(name);
		dataOutput.setDataState(dataState);
		dataOutput.setIsCollection(isCollection);
		parentElement.addBaseElementObject(createTOutputSetDataOutputRefs(dataOutput));
		return dataOutput;
	}

	/**
	 * This method will create a {@link TDataState} from the data state property of the module, or return null if
	 * it is not set.
	 *
	 * @param workflowModule
	 * @return
	 */
	protected TDataState createAndSetDataState(I_WorkflowModule workflowModule) {
		String dataStateStr = BPMNUtils.getStringProperty("DataState", workflowModule);
		TDataState dataState = null;
		// A missing data state property yields null instead of an empty state.
		if (null != dataStateStr) {
			dataState = createTDataState();
			dataState.setName(dataStateStr);
		}
		return dataState;
	}

	/**
	 * This method will populate the TDocumentation.
	 *
	 * @param moduleOrTransition
	 * @return
	 */
	protected TDocumentation createAndPopulateDocumentation(I_WorkflowDrawObject moduleOrTransition) {
		TDocumentation documentation = null;

		// Documentation is created only when the comment is set. Otherwise null is returned.
		if (StringUtil.isSet(moduleOrTransition.getComment())) {
			documentation = createTDocumentation();
			documentation.getContent().add(moduleOrTransition.getComment());
		}

		return documentation;
	}


}
