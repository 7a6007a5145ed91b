/*
 * Converts the business process diagrams of a parsed Bonapart model into BPD workflows, building
 * one workflow module per supported data object and one workflow transition per relation. Each
 * module and transition gets a BPMN settings object saved into it. A task whose output gateway is
 * OR or XOR gets an extra gateway module, joined to it by a sequence flow, and the task-to-gateway
 * id pair is kept in a map that is cleared at the start of each diagram import. When sendsTo
 * relations leaving such a task are imported later, their source is redirected to that gateway, so
 * the branching starts at the gateway instead of at the task.
 */
package com.velnonex.ibis.server.utils.bonapart;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNTextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociation;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNAssociationDirection;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.server.utils.bonapart.model.BaseBonapartModelNode;
import com.velnonex.ibis.server.utils.bonapart.model.BaseScenario;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartDataObject;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartGateway;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartModel;
import com.velnonex.ibis.server.utils.bonapart.model.BonapartRelation;
import com.velnonex.ibis.server.utils.bonapart.model.ProcessScenario;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.protocol.WizardProtocolResultElementPath;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BonapartBusinessProcessDiagramImporter extends
		BaseBonapartDiagramImporter {

	private static final IBISTracer Tracer = IBISTracer.getTracer(BonapartBusinessProcessDiagramImporter.class);

	/**
	 * maps the id of a task module to the id of its output gateway module
	 */
	private final Hashtable<String, String> fTransitionMap;

	public BonapartBusinessProcessDiagramImporter(BonapartModel model, WizardProtocol report) {
		super(model, report);
		fTransitionMap = new Hashtable<String, String>();
	}

	@Override
	protected I_Workflow createWorkflow(BaseScenario scenario) {
		I_Workflow workflow = super.createWorkflow(scenario);
		// Marks every workflow made by this importer as a business process diagram, on top of what
		// the base class sets up.
		workflow.setType("bpd");
		return workflow;
	}

	@Override
	protected I_Workflow importDiagram(BaseScenario scenario) throws VelnonexException {
		// Cleared before delegating, so only task-to-gateway pairs created while importing this
		// scenario can redirect its sequence flows.
		fTransitionMap.clear();
		return super.importDiagram(scenario);
	}

	@Override
	public I_WorkflowModule createModule(I_Workflow workflow,
			BaseBonapartModelNode modelNode) throws VelnonexException {
		// Only Bonapart data objects are mapped; the flags are tested in this order and the first
		// one that holds picks the BPMN element, so an object flagged as both activity and comment
		// becomes a task.
		if (modelNode instanceof BonapartDataObject) {
			BonapartDataObject dataObject = (BonapartDataObject) modelNode;
			if (dataObject.isActivity()) {
				return createBPDTaskModuleAndPrepareGateways(workflow, dataObject);
			} else if (dataObject.isComment()) {
				return createBPDCommentModule(workflow, dataObject);
			} else if (dataObject.isPhysicalResource()) {
				return createBPDDataObject(workflow, dataObject);
			} else if (dataObject.isBuffer()) {
				return createBPDDataStore(workflow, dataObject);
			} else if (dataObject.isExitPoint()) {
				return createBPDEndEvent(workflow, dataObject);
			} else if (dataObject.isEntryPoint()) {
				return createBPDStartEvent(workflow, dataObject);
			}
		}
		// Reached for any other node type and for data objects with none of the six flags,
		// aborting with the node's type in the message.
		throw new VelnonexException("Unsupported business process diagram module type [" + modelNode.getType() + "]!");
	}

	@Override
	public I_WorkflowTransition createTransition(I_Workflow workflow,
			I_WorkflowModule sourceModule, I_WorkflowModule targetModule,
			BonapartRelation relation) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createTransition(" + workflow.getName() + "): relation=" + relation.getType());
		}
		// The source is swapped for the task's output gateway before the relation type is
		// examined, but mapSourceModule does this only for sendsTo relations.
		I_WorkflowModule newSourceModule = mapSourceModule(workflow, sourceModule, relation);
		I_WorkflowTransition transition;
		// Association is tested first, sendsTo becomes a sequence flow and the four other known
		// kinds become directed associations. Because createBPDDirectedAssociation builds its
		// transition from its second module argument to its first, readFrom, which passes the
		// modules reversed, ends up running from the relation's source to its target, while
		// storeIn and the two use-resource kinds run from the relation's target back to its
		// source.
		if (relation.isAssociation()) {
			transition = createBPDUndirectedAssociation(workflow, newSourceModule, targetModule);
		} else if(relation.isSendsTo()) {
			transition = createBPDSequenceFlow(workflow, newSourceModule, targetModule);
		} else if(relation.isReadFrom()) {
			transition = createBPDDirectedAssociation(workflow, targetModule, newSourceModule);
		} else if(relation.isStoreIn()) {
			transition = createBPDDirectedAssociation(workflow, newSourceModule, targetModule);
		} else if (relation.isUsePhysicalResource()) {
			transition = createBPDDirectedAssociation(workflow, newSourceModule, targetModule);
		} else if (relation.isUseHumanResources()) {
			transition = createBPDDirectedAssociation(workflow, newSourceModule, targetModule);
		} else {
			throw new VelnonexException("Unsupported relation type [" + relation.getType() + "]!");
		}
		// The relation's comment is copied onto whichever transition was built.
		transition.setComment(relation.getComment());
		return transition;
	}

	private I_WorkflowModule mapSourceModule(I_Workflow workflow, I_WorkflowModule sourceModule, BonapartRelation relation) {
		// Example: task T got an XOR output gateway G, so the map holds T's id pointing to G's id,
		// and a sendsTo relation from T to U is then drawn from G to U. Other relation kinds, and
		// tasks without a mapped gateway, keep their original source.
		if (isBPDSequenceFlow(relation) && fTransitionMap.containsKey(sourceModule.getId())) {
			String mappedSourceModuleID = fTransitionMap.get(sourceModule.getId());
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("mapSourceModule(): map of source module [" + sourceModule.getId() + "] to module id [" + mappedSourceModuleID + "]");
			}
			// The gateway is looked up in the same workflow, so it must have been created there by
			// connectBPDTaskAndOutputGateway.
			return workflow.getModuleById(mappedSourceModuleID);
		}
		return sourceModule;
	}

	private boolean isBPDSequenceFlow(BonapartRelation relation) {
		return relation.isSendsTo();
	}

	@Override
	public List<? extends BaseBonapartModelNode> getReferences(BaseScenario scenario)
			throws VelnonexException {
		// Only process scenarios have reference objects; any other scenario yields an empty list.
		if (scenario instanceof ProcessScenario) {
			return getModel().getProcessReferenceObjects((ProcessScenario) scenario);
		}
		return new Vector<BaseBonapartModelNode>(0);
	}

	@Override
	protected List<? extends BaseScenario> getScenarioList() {
		// Supplies the model's business process diagrams as the scenarios this importer walks.
		return getModel().getBusinessProcessDiagrams();
	}

	private I_WorkflowModule createBPDStartEvent(I_Workflow workflow,
			BonapartDataObject dataObject) {
		I_WorkflowModule module = createModule(workflow, "StartEvent", dataObject);
		BPMNStartEvent startEvent = new BPMNStartEvent(module);
		startEvent.saveSettingsTo(module);
		return module;
	}

	private I_WorkflowModule createBPDTaskModuleAndPrepareGateways(
			I_Workflow workflow,
			BonapartDataObject dataObject) {
		// The task module is created first, so its id exists when prepareOutputGateway stores it
		// in the task-to-gateway map.
		I_WorkflowModule module = createBPDTaskModule(workflow, dataObject);
		prepareInputGateway(dataObject);
		prepareOutputGateway(workflow, module, dataObject);
		return module;
	}

	private void prepareInputGateway(BonapartDataObject dataObject) {
		BonapartGateway inputGateway = dataObject.getInputGateway();
		if (inputGateway.isXORGateway()) {
		} else if (inputGateway.isANDGateway()) {
		} else if (inputGateway.isORGateway()) {
		} else if (inputGateway.isComplexGateway()) {
		}
	}

	private void prepareOutputGateway(I_Workflow workflow,
			I_WorkflowModule module, BonapartDataObject dataObject) {
		BonapartGateway outputGateway = dataObject.getOutputGateway();
		// AND and complex output gateways get no module, so flows keep leaving the task directly;
		// OR becomes an inclusive gateway and XOR an exclusive data-based one, each linked from
		// the task. Any other gateway kind also creates nothing.
		if (outputGateway.isANDGateway()) {
			//do nothing
		} else if (outputGateway.isComplexGateway()) {
			//do nothing
		} else if (outputGateway.isORGateway()) {
			I_WorkflowModule outputGatewayModule = createBPDInclusiveGateway(workflow);
			connectBPDTaskAndOutputGateway(workflow, module, outputGatewayModule);
		} else if(outputGateway.isXORGateway()) {
			I_WorkflowModule outputGatewayModule = createBPDExclusiveGateway(workflow);
			connectBPDTaskAndOutputGateway(workflow, module, outputGatewayModule);
		}
	}

	private void connectBPDTaskAndOutputGateway(I_Workflow workflow,
			I_WorkflowModule bpdTaskModule, I_WorkflowModule outputGatewayModule) {
		try {
			// The map entry is written only after the sequence flow was created, so a failed
			// connection leaves later flows starting at the task itself.
			createBPDSequenceFlow(workflow, bpdTaskModule, outputGatewayModule);
			fTransitionMap.put(bpdTaskModule.getId(), outputGatewayModule.getId());
		} catch (VelnonexException e) {
			// The failure is logged and recorded as an error result naming the workflow, the task
			// and both module ids, and the import of the diagram carries on.
			Tracer.warn("connectBPDTaskAndOutputGateway(" + workflow.getName() + ")", e);
			WizardProtocolResult result = new WizardProtocolResult(WizardProtocolResult.RESULT_TYPE_ERROR);
			result.setAffectedElement(new WizardProtocolResultElementPath(workflow.getName(),
					bpdTaskModule.getName()));
			result.setDescription("BonapartImporter.Error.ConnectionTaskToGateway", new String[]{bpdTaskModule.getId(), outputGatewayModule.getId()});
			result.setException(e);
			addToReport(result);
		}

	}

	private I_WorkflowModule createBPDExclusiveGateway(I_Workflow workflow) {
		// Gateway modules are created without a Bonapart data object, and the two gateway builders
		// differ only in the gateway type saved into the module.
		I_WorkflowModule gatewayModule = createModule(workflow, "Gateway");
		BPMNGateway gateway = new BPMNGateway(gatewayModule);
		gateway.setGatewayType(BPMNGatewayType.ExclusiveDataBased);
		gateway.saveSettingsTo(gatewayModule);
		return gatewayModule;
	}

	private I_WorkflowModule createBPDInclusiveGateway(I_Workflow workflow) {
		I_WorkflowModule gatewayModule = createModule(workflow, "Gateway");
		BPMNGateway gateway = new BPMNGateway(gatewayModule);
		gateway.setGatewayType(BPMNGatewayType.Inclusive);
		gateway.saveSettingsTo(gatewayModule);
		return gatewayModule;
	}

	private I_WorkflowModule createBPDTaskModule(I_Workflow workflow,
			BonapartDataObject dataObject) {
		I_WorkflowModule module = createModule(workflow, "Task", dataObject);
		BPMNTask task = new BPMNTask(module);
		task.saveSettingsTo(module);
		return module;
	}

	private I_WorkflowModule createBPDCommentModule(I_Workflow workflow,
			BonapartDataObject dataObject) {
		I_WorkflowModule module = createModule(workflow, "TextAnnotation", dataObject);
		BPMNTextAnnotation anno = new BPMNTextAnnotation(module);
		anno.saveSettingsTo(module);
		return module;
	}

	private I_WorkflowModule createBPDDataObject(I_Workflow workflow,
			BonapartDataObject dataObject) {
		I_WorkflowModule module = createModule(workflow, "DataObject", dataObject);
		BPMNDataObject dObject = new BPMNDataObject(module);
		dObject.saveSettingsTo(module);
		return module;
	}

	private I_WorkflowModule createBPDDataStore(I_Workflow workflow,
			BonapartDataObject dataObject) {
		I_WorkflowModule module = createModule(workflow, "DataStore", dataObject);
		BPMNDataStore store = new BPMNDataStore(module);
		store.saveSettingsTo(module);
		return module;
	}

	private I_WorkflowModule createBPDEndEvent(I_Workflow workflow,
			BonapartDataObject dataObject) {
		I_WorkflowModule module = createModule(workflow, "StopEvent", dataObject);
		BPMNEndEvent endEvent = new BPMNEndEvent(module);
		endEvent.saveSettingsTo(module);
		return module;
	}

	private I_WorkflowTransition createBPDDirectedAssociation(
			I_Workflow workflow, I_WorkflowModule sourceModule,
			I_WorkflowModule targetModule) throws VelnonexException {
		// The base transition takes the modules in swapped order, so it runs from targetModule to
		// sourceModule as named here; the direction One is then saved with the association
		// settings.
		I_WorkflowTransition trans = createTransition(workflow, targetModule, sourceModule);
		trans.setType("Association");
		BPMNAssociation assoc = new BPMNAssociation(trans);
		assoc.setDirection(BPMNAssociationDirection.One);
		assoc.saveSettingsTo(trans);
		return trans;
	}

	private I_WorkflowTransition createBPDSequenceFlow(I_Workflow workflow,
			I_WorkflowModule sourceModule, I_WorkflowModule targetModule)
			throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("createBPDSequenceFlow(" + workflow.getName() + "): create sequence between" +
					" source [" + sourceModule.getId() + "]" +
					" and target [" + targetModule.getId() + "]"
					);
		}
		// Unlike a directed association, the base transition keeps the given order, from source to
		// target.
		I_WorkflowTransition trans = createTransition(workflow, sourceModule, targetModule);
		trans.setType("SequenceFlow");
		BPMNSequenceFlow sequence = new BPMNSequenceFlow(trans);
		sequence.saveSettingsTo(trans);
		return trans;
	}

	private I_WorkflowTransition createBPDUndirectedAssociation(
			I_Workflow workflow, I_WorkflowModule sourceModule,
			I_WorkflowModule targetModule) throws VelnonexException {
		// Keeps source-to-target order and sets no direction on the association.
		I_WorkflowTransition trans = createTransition(workflow, sourceModule, targetModule);
		trans.setType("Association");
		BPMNAssociation assoc = new BPMNAssociation(trans);
		assoc.saveSettingsTo(trans);
		return trans;
	}

	@Override
	protected void importTransitions(I_Workflow workflow, BaseBonapartModelNode referenceNode, Hashtable<String, String> moduleMap) throws VelnonexException {
        // Relations are fetched by the reference node's UUID and imported one at a time; an
        // exception from any of them stops the rest.
        List<BonapartRelation> relationList = getModel().getTransitions(referenceNode.getUUID());
        if (relationList.isEmpty()) {
            return;
        }
        for (BonapartRelation relation : relationList) {
            importTransition(workflow, referenceNode, relation, moduleMap);
        }
	}

    private void importTransition(I_Workflow workflow, BaseBonapartModelNode referenceNode, BonapartRelation relation, Hashtable<String, String> moduleMap) throws VelnonexException {
        String targetUUID = relation.getTargetUUID();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("importTransition(): lookup transition [" + referenceNode.getUUID() + " --> " + targetUUID + "]");
        }
        // moduleMap maps Bonapart UUIDs to workflow module ids; a relation whose target has no
        // created module is dropped, leaving only a debug trace.
        if (moduleMap.containsKey(targetUUID)) {
            // The source id comes from the reference node itself rather than from moduleMap.
            String srcID = referenceNode.getModuleID();
            String trgID = moduleMap.get(targetUUID);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("importTransition(): transition found from [" + srcID + "] to [" + trgID + "]");
            }
            I_WorkflowModule sourceModule = workflow.getModuleById(srcID);
            I_WorkflowModule targetModule = workflow.getModuleById(trgID);
            createTransition(workflow, sourceModule, targetModule, relation);
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("importTransition(): no transition found [uuid: " + targetUUID + "].");
            }
        }
    }

}
