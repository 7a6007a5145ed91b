/*
 * Collects the repository references held in one workflow module's configuration. It covers data
 * assignment sources, routing-rule condition properties, repository image paths, task WSDL
 * locations, rule links on tasks and on a gateway's outgoing sequence flows, and the inner data of
 * technical modules. findReferences runs these checks in a fixed order. Each check is guarded by
 * the module type and by the filter, and it appends hits to the caller's list through
 * addToResultListIfApplicable. Every result, including those from the nested assignment and
 * module-data finders, carries the one WorkflowLocationInfo built in the constructor. Migration is
 * not done here, so migrateReferences reports no change.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.module.BPDPatternModules;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.List;
import java.util.Map;

/**
 * Finder of repository references within the properties of a single
 * workflow module.
 * 
 * Instances of this class will be created and used on the client side only.
 */
public class ClientSideInsideWorkflowModuleFinder extends BaseRepositoryReferenceFinder {

	/**
	 * Used only to warn when no module data can be resolved for a technical module.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ClientSideInsideWorkflowModuleFinder.class);
	
	// the module to examine
	private final I_WorkflowModule workflowModule;
	// information on the workflow location (the method) this object was created from
	private final WorkflowLocationInfo workflowLocationInfo;
	
	
	/**
	 * Constructor.
	 * 
	 * @param finderContext
	 * @param workflowModule
	 * @param workflow
	 * @param isLocal
	 */
	public ClientSideInsideWorkflowModuleFinder(
			FinderContext finderContext,
			I_WorkflowModule workflowModule,
			I_Workflow workflow,
			boolean isLocal) {
		// No data wrapper is passed on, so this finder has nothing to write migrated content back
		// into.
		super(finderContext);
		
		// NOTE: no data wrapper because it makes not sense to migrate references
		// inside a single module
		
		this.workflowModule = workflowModule;
		
		// The location info is built once, here. The same instance is then handed to every result
		// and nested finder, so all hits name this workflow (name, type, local flag) and this
		// module (name and id).
		this.workflowLocationInfo = new WorkflowLocationInfo(workflow.getName());
		workflowLocationInfo.setWorkflowType(workflow.getType());
		workflowLocationInfo.setLocalWorkflow(isLocal);
		workflowLocationInfo.setModuleName(workflowModule.getName());
		workflowLocationInfo.setModuleId(workflowModule.getId());
		
	}
	
	/**
	 * The checks below are independent, so one module can contribute several results, in the order
	 * of the blocks. Each check asks the filter first, so a filter for an unrelated type skips
	 * work without reading properties.
	 */
	@Override
	public void findReferences(
			Filter filter,
			List<RepositoryReferenceInfo> resultList) {

		// data assignments
		if (workflowModule.hasDataAssignments()) {
			// The nested finder gets the same finder context and location, so assignment hits are
			// attributed to this module.
			final InsideDataAssignmentsFinder finder =
				new InsideDataAssignmentsFinder(getFinderContext(),
						                        workflowModule.getDataAssignments(),
						                        getWorkflowLocationInfo());
			
			finder.findReferences(filter, resultList);
		}

		
		// BpmRule links in module properties
		if (workflowModule.hasProperties()
				&& isOfModuleTypeWithConditions()
				&& filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE)) {
			// All property names are scanned, but only those that ConditionsComponent recognises
			// as routing-rule configuration are examined.
			for (String propertyName : workflowModule.getProperties().getPropertyNames()) {
				if (ConditionsComponent.isRoutingRuleConfigPropertyName(propertyName)) {
					String propertyValue = workflowModule.getProperties().getProperty(propertyName);
					// A null UUID means the value holds no rule reference, and the property is
					// skipped.
					final String ruleUUID = ConditionsComponent.getRoutingRuleUUIDFromConfigPropertyValue(propertyValue);
					if (ruleUUID != null
							&& filter.isUUIDMatchOrShouldInspectNested(ruleUUID)) {
						RepositoryReferenceInWorkflowInfo result =
							new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE,
																  getWorkflowLocationInfo());
						result.setRepositoryObjectUUID(ruleUUID);
						// The usage key distinguishes a routing-rule use from the task,
						// sequence-flow and data-assignment uses recorded elsewhere.
						result.setUsageDescriptionLangKey("RuleUsage.RoutingRule");
		
						addToResultListIfApplicable(result, filter, resultList);
					}
				}
			}
		}
		
		
		// RepositoryImage image reference
		if (!filter.isUUIDFilter()
				&& workflowModule.isOfType("RepositoryImage")
				&& workflowModule.hasProperties()) {
			// Image references are path-based, so this whole block is skipped under a UUID filter.
			// The result is typed UNSPECIFIED and is matched on its path alone.
			final String imagePathInRepository =
				workflowModule.getProperties().getProperty("ImagePathInRepository");
			// An unset or empty path yields no result.
			if (StringUtil.isSet(imagePathInRepository)) {
				RepositoryReferenceInWorkflowInfo result =
					new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.UNSPECIFIED, getWorkflowLocationInfo());
				result.setRepositoryObjectPath(imagePathInRepository);
				addToResultListIfApplicable(result, filter, resultList);
			}
		}
		
		// WSDL repository path in the module specific properties of a task
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.WSDL)
				&& workflowModule.isOfType("Task")
				&& workflowModule.hasProperties()) {
			// The WSDL location sits inside the nested "ModuleSpecific" map property. The
			// instanceof check also rejects a missing property.
			final IBISProperty moduleSpecificProperty = workflowModule.getProperties().get("ModuleSpecific");
			if (moduleSpecificProperty instanceof MapProperty) {
				final IBISProperty wsdlProperty = ((MapProperty) moduleSpecificProperty).get("WSDL");
				// Only values carrying the repository URL prefix point into the repository. Other
				// WSDL locations are ignored.
				if (wsdlProperty != null
						&& wsdlProperty.getStringValue().startsWith("inubitrepository:/")) {
					// The repository URL is converted to a plain repository file path, so the
					// result can be matched against path filters.
					String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(wsdlProperty.getStringValue());
					RepositoryReferenceInWorkflowInfo result =
						new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.WSDL, getWorkflowLocationInfo());
					result.setRepositoryObjectPath(repositoryFilePath);
					addToResultListIfApplicable(result, filter, resultList);
				}
			}
		}

		// BpmRule link on BPD task
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE)
				&& workflowModule.isOfType("Task")
				&& (workflowModule.hasProperties())) {
			// A null link means the task has no rule attached.
			BpmRuleLink bpmRuleLink = BpmRuleLink.getBpmRuleLink(workflowModule.getProperties());
			if (bpmRuleLink != null
					&& filter.isUUIDMatchOrShouldInspectNested(bpmRuleLink.getRepositoryUUID())) {
				RepositoryReferenceInWorkflowInfo result =
					new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, getWorkflowLocationInfo());
				result.setRepositoryObjectUUID(bpmRuleLink.getRepositoryUUID());
				result.setUsageDescriptionLangKey("RuleUsage.BPDTask");
				addToResultListIfApplicable(result, filter, resultList);
			}
		}
		
		// BpmRule links on the outgoing sequence flows of a gateway
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE)
				&& workflowModule.isOfType("Gateway")
				&& workflowModule.getOutTransitions() != null) {
			
			// Only transitions of type SequenceFlow that carry properties are examined. Other
			// outgoing transitions are skipped.
			for (I_WorkflowTransition transition : workflowModule.getOutTransitions()) {
				if (transition.isType("SequenceFlow") && transition.hasProperties()) {
					BpmRuleLink bpmRuleLink = BpmRuleLink.getBpmRuleLink(transition.getProperties());
					if (bpmRuleLink != null
							&& filter.isUUIDMatchOrShouldInspectNested(bpmRuleLink.getRepositoryUUID())) {
						RepositoryReferenceInWorkflowInfo result =
							new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, getWorkflowLocationInfo());
						result.setRepositoryObjectUUID(bpmRuleLink.getRepositoryUUID());
						result.setUsageDescriptionLangKey("RuleUsage.SequenceFlow");
						addToResultListIfApplicable(result, filter, resultList);
					}
				}
			}
		}
		
		// inner properties of modules of type "technical"
		if (workflowModule.isOfType("technical")) {

			// The module definition is looked up locally first, then on the server, then among the
			// BPD patterns. isLocalModule stays true only when the local lookup succeeds.
			boolean isLocalModule = true;
			ModuleData moduleData = LocalModules.getInstance().getModuleData(workflowModule);
			if (moduleData == null) {
				isLocalModule = false;
				moduleData = ServerModules.getInstance().getModuleData(workflowModule);
			}
			// fall back to the BPD pattern modules
			if (moduleData == null) {
				// A pattern module found here is still flagged as non-local.
				moduleData = BPDPatternModules.getInstance().getModuleData(workflowModule);
			}
			
			if (moduleData != null) {
				// The nested finder receives the local flag so it can treat local and server
				// module data differently.
				RepositoryReferenceFinder finder = 
					new ClientSideInsideModuleDataFinder(getFinderContext(),
														 moduleData,
														 isLocalModule,
														 getWorkflowLocationInfo());
				
				finder.findReferences(filter, resultList);
				
			} else {
				// Without module data the inner properties cannot be searched. Results already
				// added by the earlier blocks are kept.
				Tracer.warn("findReferences() Could not get moduleData for module '" + workflowModule.getName() + "'");
			}
		}				
	}
	
	/**
	 * Checks if the workflow module has properties where references to BPM
	 * rules can be stored for the module (e.g. routing rules)
	 * 
	 * @return
	 */
	private boolean isOfModuleTypeWithConditions() {
		// These module types may store routing-rule references in their properties. The
		// routing-rule scan in findReferences runs only for them.
		return workflowModule.isOfType("technical",
										"If",
										"SwitchLoop",
										"WhileLoop",
										"RepeatUntilLoop");
	}
	
	private WorkflowLocationInfo getWorkflowLocationInfo() {
		return workflowLocationInfo;
	}
	
	/**
	 * Does nothing!
	 * 
	 * References inside a single workflow module are not migrated,
	 * so this method always returns false.
	 */
	@Override
	public boolean migrateReferences (Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
		// Returning false tells callers that nothing was changed and nothing needs to be saved.
		return false;
	}
}
