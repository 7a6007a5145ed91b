/*
 * Imports a parsed BPMN 2.0 definitions tree into a new workflow. It checks the namespace, creates
 * the workflow and fills the import session: diagram shapes and edges first, then root elements
 * sorted by type. After that it hands off to the session's pool/lane, connection-line and event
 * processors, in that order. Flow elements gathered in the session are later turned into modules
 * through processFlowElements, one per element that has a shape and a matching I_BPMNImport
 * processor. Helper methods add loop and quantity settings of activities to map properties.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.ModuleBoundariesUtil;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNDiagram;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNEdge;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.TActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TArtifact;
import com.velnonex.ibis.server.utils.bpmn.model.TCategory;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreography;
import com.velnonex.ibis.server.utils.bpmn.model.TCollaboration;
import com.velnonex.ibis.server.utils.bpmn.model.TDataStore;
import com.velnonex.ibis.server.utils.bpmn.model.TDefinitions;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TGlobalTask;
import com.velnonex.ibis.server.utils.bpmn.model.TLoopCharacteristics;
import com.velnonex.ibis.server.utils.bpmn.model.TMessage;
import com.velnonex.ibis.server.utils.bpmn.model.TMultiInstanceLoopCharacteristics;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TRootElement;
import com.velnonex.ibis.server.utils.bpmn.model.TSequenceFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TStandardLoopCharacteristics;
import com.velnonex.ibis.server.utils.bpmn.model.di.DiagramElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

public class BPMNWorkflowProcessor {

	private static final IBISTracer TRACER = IBISTracer
			.getTracer(BPMNWorkflowProcessor.class);
	
	/**
	 * Workflow created by the latest process call; it stays null until process has run.
	 */
	private I_Workflow parentWorkflow;

	/**
	 * The version check runs first, so a file with a foreign namespace fails before any workflow
	 * is created or registered in the session.
	 */
	public void process(TDefinitions definitions, BPMNImportSession bpmnImportSession) throws Exception {
		validateBPMNVersion(definitions);
		createWorkflowAndModules(definitions, bpmnImportSession);
	}
	
	/**
	 * Shapes are loaded before root elements so that the session already knows every diagram
	 * element when artifacts and later flow elements are matched against shapes by id.
	 */
	private void createWorkflowAndModules(TDefinitions definitions, BPMNImportSession bpmnImportSession) throws BPMNException {
		TRACER.debug("Creates workflows and modules");
		final I_Workflow workflow = createWorkflow(getWorkflowName(definitions), bpmnImportSession);
		this.parentWorkflow = workflow;

		if (definitions.getBPMNDiagram() != null) {
			populateShapes(definitions.getBPMNDiagram(), bpmnImportSession);
		}

		if (definitions.getRootElement() != null) {		
			populateRootElements(definitions, workflow, bpmnImportSession);
		}

		// These three steps run only after all shapes and root elements are in the session,
		// because they work from what the session has collected.
		bpmnImportSession.getPoolAndLaneProcessor().process(workflow, bpmnImportSession);
		bpmnImportSession.getConnectionLineProcessor().process(workflow, bpmnImportSession);
		bpmnImportSession.getEventProcessor().addBoundaryModuleParents(bpmnImportSession);
	}

	/**
	 * Each call builds a new workflow of type "bpd" in the "BPMNImport" group and adds it to the
	 * session before marking it active; the caller gets the same instance that the session holds.
	 */
	public I_Workflow createWorkflow(String workflowName, BPMNImportSession bpmnImportSession) {
		I_Workflow newWorkflow = new DefaultWorkflow(workflowName);
		newWorkflow.setType("bpd");
		newWorkflow.setGroup(new DefaultWorkflowGroup("BPMNImport", "bpd"));
		TRACER.debugf("Created new workflow with name: "
					+ newWorkflow.getName() + " with Group: "
					+ newWorkflow.getGroup());
		
		bpmnImportSession.addWorkflow(newWorkflow);
		newWorkflow.setActive(true);
		return newWorkflow;
	}

	/**
	 * Drains the session's flow elements: each element is processed and then removed through the
	 * iterator. This leaves the map empty afterwards, so a second call finds nothing to process.
	 */
	protected void processFlowElements(I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
			
		if (!bpmnImportSession.getFlowElements().isEmpty()) {
			Iterator<TFlowElement> flowElementIterator = bpmnImportSession.getFlowElements().values().iterator();
			while (flowElementIterator.hasNext()) {
				processFlowElement(flowElementIterator.next(), parentModule, workflow, bpmnImportSession);
				flowElementIterator.remove();
			}
		} 
	}

	/**
	 * An element gets no module if it has no shape, no processor, or if its processor returns
	 * null. The module is registered under the shape's element key and sized only after validate
	 * returns, so a failing validate leaves it unregistered and unsized.
	 */
	protected void processFlowElement(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession)
			throws BPMNException {

		if (bpmnImportSession.containsShape(flowElement.getId())) {
			I_BPMNImport bpmnProcessor = bpmnImportSession.getBPMNProcessor(flowElement);
			if (null != bpmnProcessor) {
				I_WorkflowModule module = bpmnProcessor.createModule(flowElement, parentModule, workflow, bpmnImportSession);
				if (null != module) {
					module.setComment(BPMNUtils.getDocumentation(flowElement));
					bpmnProcessor.validate(module, bpmnImportSession);
					BPMNShape shape = bpmnImportSession.getShape(flowElement.getId());
					bpmnImportSession.putModule(shape.getBpmnElement().getLocalPart(), module);
					ModuleBoundariesUtil.setModuleSizeAndPosition(shape, module);
				}
			}
		} 
	}
	
	
	/**
	 * Shapes and edges from every diagram are keyed by the local part of the BPMN element they
	 * draw; any other diagram element kinds are skipped.
	 */
	private void populateShapes(List<BPMNDiagram> bpmnDiagrams, BPMNImportSession bpmnImportSession) {
		for (BPMNDiagram diagram : bpmnDiagrams) {
			List<JAXBElement<? extends DiagramElement>> diagramElements = diagram.getBPMNPlane().getDiagramElement();
			if (!diagramElements.isEmpty()) {	
				for (JAXBElement<? extends DiagramElement> jaxbElement : diagramElements) {
					DiagramElement diagramElement =  jaxbElement.getValue();
					if (diagramElement instanceof BPMNShape shape) {
						bpmnImportSession.putShape(shape.getBpmnElement().getLocalPart(), shape);
					} else if (diagramElement instanceof BPMNEdge edge){
						bpmnImportSession.putEdge(edge.getBpmnElement().getLocalPart(), edge);
					}
				}
			}
		}
				
	}

	/**
	 * Artifacts of choreographies and collaborations are gathered across all root elements and
	 * handed to the artifact processor once, with no parent module. Processes, global tasks,
	 * messages, data stores and categories are only registered here, and other root element types
	 * are ignored.
	 */
	private void populateRootElements(TDefinitions definitions, I_Workflow workflow, BPMNImportSession bpmnImportSession) {
	
		Iterator<JAXBElement<? extends TRootElement>> iterator = definitions.getRootElement().iterator();
		List<JAXBElement<? extends TArtifact>> artifacts = new ArrayList<>();
		while (iterator.hasNext()) {
			TRootElement rootElement = iterator.next().getValue();
			if (rootElement instanceof TChoreography choreography) {
				bpmnImportSession.addChoreographyParticipants(choreography.getParticipant());
				artifacts.addAll(choreography.getArtifact());
				// Only choreographies add their flow elements at this point; a process is stored
				// whole.
				populateFlowElements(choreography.getFlowElement(), workflow, bpmnImportSession);
			} else if (rootElement instanceof TCollaboration collaboration) {
				artifacts.addAll(collaboration.getArtifact());
				bpmnImportSession.addParticipants(collaboration.getParticipant());
				bpmnImportSession.addMessageFlows(collaboration.getMessageFlow());
				bpmnImportSession.addConversationNodes(collaboration.getConversationNode());
				bpmnImportSession.addConversationLinks(collaboration.getConversationLink());
			} else if (rootElement instanceof TProcess process) {
				bpmnImportSession.addProcess(process);
			} else if (rootElement instanceof TGlobalTask globalTask) { 
				bpmnImportSession.addGlobalTask(globalTask);
			} else if (rootElement instanceof TMessage message) { 
				bpmnImportSession.addMessageElement(message);
			} else if (rootElement instanceof TDataStore dataStore) { 
				bpmnImportSession.addDataStore(dataStore);
			} else if (rootElement instanceof TCategory category) {
				bpmnImportSession.addCategoryValue(category.getCategoryValue());
			}	
			
		}
		
		if (artifacts != null) { 
			bpmnImportSession.getArtifactProcessor().process(artifacts, null, workflow, bpmnImportSession);
		}
								
	}

	/**
	 * Sequence flows are filed under the workflow name, apart from other flow elements. Every
	 * other element joins the session collection that processFlowElements later consumes.
	 */
	protected void populateFlowElements(List<JAXBElement<? extends TFlowElement>> flowElements, I_Workflow workflow, BPMNImportSession bpmnImportSession) {
		for (JAXBElement<? extends TFlowElement> element : flowElements) {
			final TFlowElement flowElementValue = element.getValue();
					
			if (flowElementValue instanceof TSequenceFlow) {
				bpmnImportSession.putSequenceFlow(workflow.getName(), (TSequenceFlow)flowElementValue);
			} else {
				bpmnImportSession.addFlowElement(flowElementValue);
			}
		}
	}
	
	/**
	 * Falls back in order: definitions name, first diagram name, definitions id, first diagram id,
	 * then "Untitled-BPMN". For example, with a blank name and a first diagram named "Main", the
	 * result is "Main" even if an id is set.
	 */
	private String getWorkflowName(TDefinitions definitions) {
		String workflowName = "Untitled-BPMN";
		if (StringUtil.isSet(definitions.getName())) {
			workflowName = definitions.getName();
		} else if (definitions.getBPMNDiagram() != null && !definitions.getBPMNDiagram().isEmpty() && StringUtil.isSet(definitions.getBPMNDiagram().get(0).getName())) {
			workflowName = definitions.getBPMNDiagram().get(0).getName();
		} else if (StringUtil.isSet(definitions.getId())) {
			workflowName = definitions.getId();
		} else if (definitions.getBPMNDiagram() != null && !definitions.getBPMNDiagram().isEmpty() && StringUtil.isSet(definitions.getBPMNDiagram().get(0).getId())){
			workflowName = definitions.getBPMNDiagram().get(0).getId();
		}

		TRACER.debug("Import bpmn workflow with the name: " + workflowName);
		return workflowName;
	}
	
	private void validateBPMNVersion(TDefinitions definitions) throws VelnonexException {
		TRACER.debugf("Checks the imported BPMN version");
		// Only the namespace of the first root element is checked. A non-BPMN 2.0 namespace throws
		// VelnonexException.
		String namespaceURI =((JAXBElement) definitions.getRootElement().get(0)).getName().getNamespaceURI();
		if(!StringUtil.isSet(namespaceURI) || !namespaceURI.equals("http://www.omg.org/spec/BPMN/20100524/MODEL")) {
			throw new VelnonexException("Not a BPMN 2.0 file!");
		}
	}

	public I_Workflow getParentWorkflow() {
		return parentWorkflow;
	}	

	/**
	 * LoopType is always written: "None" without loop characteristics, "Standard" or
	 * "MultiInstance" otherwise. When a loop element has some other subtype, an empty
	 * LoopCharacteristics map is still added while LoopType stays "None".
	 */
	protected void addLoopProperties(TActivity tActivity, MapProperty mapProperty) {
		String loopType = "None";	
		JAXBElement<? extends TLoopCharacteristics> loopElement = tActivity.getLoopCharacteristics();
		if (null != loopElement && loopElement.getValue() != null) {		
			TLoopCharacteristics tLoopCharacteristics = loopElement.getValue();
			MapProperty loopCharacteristicsProp = BPMNUtils.getMapProperty("LoopCharacteristics");
			if (tLoopCharacteristics instanceof TStandardLoopCharacteristics) {
				loopType = "Standard";
				TStandardLoopCharacteristics loopCharacteristics = (TStandardLoopCharacteristics)tLoopCharacteristics;
				// A standard loop records whether its condition is tested before or after each
				// pass; the maximum and the condition are added only when present.
				loopCharacteristicsProp.setProperty(BPMNUtils.getStringProperty("TestTime", (loopCharacteristics.isTestBefore() ? "Before" : "After")));
				if (loopCharacteristics.getLoopMaximum() != null) {
					loopCharacteristicsProp.setProperty(BPMNUtils.getIntegerProperty("LoopMaximum", (loopCharacteristics.getLoopMaximum().intValue())));
				}
				if (null != loopCharacteristics.getLoopCondition()) {
					BPMNUtils.addExpression(loopCharacteristics.getLoopCondition(), "LoopCondition", loopCharacteristicsProp);
				}
				
			} else if (tLoopCharacteristics instanceof TMultiInstanceLoopCharacteristics) {
				loopType = "MultiInstance";
				TMultiInstanceLoopCharacteristics loopCharacteristics = (TMultiInstanceLoopCharacteristics)tLoopCharacteristics;
				// A multi-instance loop records sequential or parallel ordering; its completion
				// condition and cardinality are added only when present.
				loopCharacteristicsProp.setProperty(BPMNUtils.getStringProperty("Ordering", (loopCharacteristics.isIsSequential() ? "Sequential" : "Parallel")));
				if (null != loopCharacteristics.getCompletionCondition()) {
					BPMNUtils.addExpression(loopCharacteristics.getCompletionCondition(), "CompletionCondition", loopCharacteristicsProp);
				}
				if (null != loopCharacteristics.getLoopCardinality()) {
					BPMNUtils.addExpression(loopCharacteristics.getLoopCardinality(), "LoopCardinality", loopCharacteristicsProp);
				}
			}
			mapProperty.setProperty(loopCharacteristicsProp);
		}
		mapProperty.setProperty(BPMNUtils.getStringProperty("LoopType", loopType));
	}

	/**
	 * Both quantities are read through intValue, so the activity must have a start and a
	 * completion quantity set.
	 */
	protected void setQuantity(TActivity activity, MapProperty mapProperty) {
		mapProperty.setProperty(BPMNUtils.getIntegerProperty("StartQuantity", activity.getStartQuantity().intValue()));
		mapProperty.setProperty(BPMNUtils.getIntegerProperty("CompletionQuantity", activity.getCompletionQuantity().intValue()));
	}	
}
