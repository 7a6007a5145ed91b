/*
 * Finds and rewrites the repository references held in one workflow module's server-side data. It
 * covers data assignments, routing-rule condition properties, a repository image path, a Task's
 * WSDL location, and business rule links on Tasks and on Gateway sequence flows. findReferences
 * and migrateReferences cover these kinds of reference in the same order. Both hand data
 * assignments to InsideDataAssignmentsFinder and finish with ServerSideInsideModuleDataFinder when
 * global module data is present. Every result from one instance is tagged with a single lazily
 * built WorkflowLocationInfo. Migration edits the module's property objects in place and reports
 * whether anything changed.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.dialogs.ConditionsComponent;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.List;
import java.util.Map;

/**
 * Searches for repository references inside the server-side WorkflowModuleData.
 */
public class ServerSideInsideWorkflowModuleDataFinder extends BaseRepositoryReferenceFinder {

	/**
	 * Only used for debug messages when migrateReferences rewrites a reference.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerSideInsideWorkflowModuleDataFinder.class);

	private final WorkflowModuleData wfModuleData;
	private final GlobalModuleData globalModuleData;
	private final WorkflowData workflowData;

	/**
	 * Stays null until getWorkflowLocationInfo first runs; after that, the same object is shared
	 * by every result and nested finder from this instance.
	 */
	private WorkflowLocationInfo workflowLocationInfo;

	/**
	 * wfModuleData is dereferenced without a null check in both public methods, so it must not be
	 * null. globalModuleData and workflowData may be null.
	 */
	public ServerSideInsideWorkflowModuleDataFinder(FinderContext finderContext, WorkflowModuleData wfModuleData, GlobalModuleData globalModuleData, WorkflowData workflowData) {
		super(finderContext);
		this.wfModuleData = wfModuleData;
		this.globalModuleData = globalModuleData;
		this.workflowData = workflowData;
	}

	@Override
	public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {
		// Data assignments are searched by their own finder, which appends to the same result list
		// with the same location info.
		if(wfModuleData.hasDataAssignments()) {
			InsideDataAssignmentsFinder finder = new InsideDataAssignmentsFinder(getFinderContext(),
					wfModuleData.getDataAssignments(), getWorkflowLocationInfo());
			finder.findReferences(filter, resultList);
		}

		// Routing-rule conditions are only checked on module types that carry conditions, and only
		// when the filter wants business rules or nested inspection.
		if(wfModuleData.getWFModulePropertyHandler() != null && isOfModuleTypeWithConditions() &&
				filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE)) {
			for(String propertyName : wfModuleData.getWFModulePropertyHandler().getPropertyNames()) {
				if(ConditionsComponent.isRoutingRuleConfigPropertyName(propertyName)) {
					String propertyValue = wfModuleData.getWFModulePropertyHandler().getProperty(propertyName);
					// A null UUID means the property value names no rule, so nothing is reported
					// for that property.
					String ruleUUID = ConditionsComponent.getRoutingRuleUUIDFromConfigPropertyValue(propertyValue);
					if(ruleUUID != null && filter.isUUIDMatchOrShouldInspectNested(ruleUUID)) {
						RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, getWorkflowLocationInfo());
						result.setRepositoryObjectUUID(ruleUUID);
						result.setUsageDescriptionLangKey("RuleUsage.RoutingRule");
						addToResultListIfApplicable(result, filter, resultList);
					}
				}
			}
		}

		// An image reference is identified only by its path and has no UUID, so it is never
		// reported when the filter selects by UUID. Its type is left UNSPECIFIED.
		if(!filter.isUUIDFilter() && "RepositoryImage".equals(wfModuleData.getWorkflowModuleType()) && wfModuleData.getWFModulePropertyHandler() != null) {
			String imagePathInRepository = wfModuleData.getWFModulePropertyHandler().getProperty("ImagePathInRepository");
			if(StringUtil.isSet(imagePathInRepository)) {
				RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.UNSPECIFIED, getWorkflowLocationInfo());
				result.setRepositoryObjectPath(imagePathInRepository);
				addToResultListIfApplicable(result, filter, resultList);
			}
		}

		if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.WSDL) && "Task".equals(wfModuleData.getWorkflowModuleType()) &&
				wfModuleData.getWFModulePropertyHandler() != null) {
			IBISProperty moduleSpecificProperty = wfModuleData.getWFModulePropertyHandler().get("ModuleSpecific");
			if(moduleSpecificProperty instanceof MapProperty) {
				IBISProperty wsdlProperty = ((MapProperty) moduleSpecificProperty).get("WSDL");
				// Only WSDL values starting with the repository prefix are repository references;
				// the prefix is stripped to a file path for the result. getStringValue must not
				// return null here.
				if(wsdlProperty != null && wsdlProperty.getStringValue().startsWith("inubitrepository:/")) {
					String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(wsdlProperty.getStringValue());

					RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.WSDL, getWorkflowLocationInfo());
					result.setRepositoryObjectPath(repositoryFilePath);
					addToResultListIfApplicable(result, filter, resultList);
				}
			}
		}

		// A BPD Task may hold a single business rule link in its properties; the link's repository
		// UUID is what the filter is matched against.
		if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE) && "Task".equals(wfModuleData.getWorkflowModuleType()) &&
				wfModuleData.getWFModulePropertyHandler() != null) {
			BpmRuleLink bpmRuleLink = BpmRuleLink.getBpmRuleLink(wfModuleData.getWFModulePropertyHandler());
			if(bpmRuleLink != null && filter.isUUIDMatchOrShouldInspectNested(bpmRuleLink.getRepositoryUUID())) {
				RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, getWorkflowLocationInfo());
				result.setRepositoryObjectUUID(bpmRuleLink.getRepositoryUUID());
				result.setUsageDescriptionLangKey("RuleUsage.BPDTask");
				addToResultListIfApplicable(result, filter, resultList);
			}
		}

		// On a Gateway, each outgoing transition of type SequenceFlow that has properties may
		// carry its own rule link, so one gateway can yield several results.
		if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.BUSINESS_RULE) && "Gateway".equals(wfModuleData.getWorkflowModuleType())
				&& wfModuleData.getModuleOutIds() != null) {
			for(I_WorkflowTransition transition : wfModuleData.getModuleOutIds().values()) {
				if(transition.isType("SequenceFlow") && transition.hasProperties()) {
					BpmRuleLink bpmRuleLink = BpmRuleLink.getBpmRuleLink(transition.getProperties());
					if(bpmRuleLink != null && filter.isUUIDMatchOrShouldInspectNested(bpmRuleLink.getRepositoryUUID())) {
						RepositoryReferenceInWorkflowInfo result = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.BUSINESS_RULE, getWorkflowLocationInfo());
						result.setRepositoryObjectUUID(bpmRuleLink.getRepositoryUUID());
						result.setUsageDescriptionLangKey("RuleUsage.SequenceFlow");
						addToResultListIfApplicable(result, filter, resultList);
					}
				}
			}
		}

		// The nested finder gets the same filter and list, so its results are appended after this
		// module's own.
		if(globalModuleData != null) {
			RepositoryReferenceFinder insideModuleFinder = new ServerSideInsideModuleDataFinder(getFinderContext(), globalModuleData, workflowData);
			insideModuleFinder.findReferences(filter, resultList);
		}
	}

	/**
	 * Technical modules count only when their plugin is a Demultiplexer. Other modules count by
	 * type alone. For example, type "technical" with plugin "Demultiplexer" gives true, type "If"
	 * gives true, and type "technical" with any other plugin gives false.
	 */
	private boolean isOfModuleTypeWithConditions() {
		if("technical".equals(wfModuleData.getWorkflowModuleType())) {
			return "Demultiplexer".equals(wfModuleData.getPluginName());
		}
		else {
			return "If".equals(wfModuleData.getWorkflowModuleType())
					|| "SwitchLoop".equals(wfModuleData.getWorkflowModuleType())
					|| "WhileLoop".equals(wfModuleData.getWorkflowModuleType())
					|| "RepeatUntilLoop".equals(wfModuleData.getWorkflowModuleType())
				;
		}
	}

	@Override
	public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {
		// Ored across every step. Nested results use |=, which does not short-circuit, so nested
		// migrations always run and a later false cannot clear an earlier true.
		boolean changed = false;

		if(wfModuleData.hasDataAssignments()) {
			InsideDataAssignmentsFinder finder = new InsideDataAssignmentsFinder(getFinderContext(),
					wfModuleData.getDataAssignments(), getWorkflowLocationInfo());
			changed |= finder.migrateReferences(changedPathsMap, changedUUIDsMap);
		}

		// Skipped when no UUIDs changed, since condition strings only refer to rules by UUID.
		if(wfModuleData.getWFModulePropertyHandler() != null && isOfModuleTypeWithConditions() && !changedUUIDsMap.isEmpty()) {
			for(String propertyName : wfModuleData.getWFModulePropertyHandler().getPropertyNames()) {
				if(ConditionsComponent.isRoutingRuleConfigPropertyName(propertyName)) {
					String propertyValue = wfModuleData.getWFModulePropertyHandler().getProperty(propertyName);
					boolean uuidReplaced = false;
					for(Map.Entry<String, String> entry : changedUUIDsMap.entrySet()) {
						// Matching is by substring within the whole property value, and
						// String.replace swaps every occurrence. With map {A→B} and a value
						// holding A twice, both become B. Entries are applied in the map's
						// iteration order, each to the result of the previous one.
						if(propertyValue.contains(entry.getKey())) {
							propertyValue = propertyValue.replace(entry.getKey(), entry.getValue());
							uuidReplaced = true;
							Tracer.debug("migrateReferences() migrated reference inside condition string");
						}
					}
					// The property is written back once per property name, and only if at least
					// one key was found.
					if(uuidReplaced) {
						wfModuleData.getWFModulePropertyHandler().setProperty(propertyName, propertyValue);
						changed = true;
					}
				}
			}
		}

		if(!changedPathsMap.isEmpty() && "RepositoryImage".equals(wfModuleData.getWorkflowModuleType()) && wfModuleData.getWFModulePropertyHandler() != null) {
			String imagePathInRepository = wfModuleData.getWFModulePropertyHandler().getProperty("ImagePathInRepository");
			// The whole stored path must equal a key of changedPathsMap; partial paths are not
			// rewritten here.
			if(StringUtil.isSet(imagePathInRepository) && changedPathsMap.containsKey(imagePathInRepository)) {
				wfModuleData.getWFModulePropertyHandler().setProperty("ImagePathInRepository", changedPathsMap.get(imagePathInRepository));
				changed = true;
				Tracer.debug("migrateReferences() migrated reference inside ImagePathInRepository property");
			}
		}

		if(!changedPathsMap.isEmpty() && "Task".equals(wfModuleData.getWorkflowModuleType()) && wfModuleData.getWFModulePropertyHandler() != null) {
			IBISProperty moduleSpecificProperty = wfModuleData.getWFModulePropertyHandler().get("ModuleSpecific");
			if(moduleSpecificProperty instanceof MapProperty) {
				IBISProperty wsdlProperty = ((MapProperty) moduleSpecificProperty).get("WSDL");
				if(wsdlProperty != null && wsdlProperty.getStringValue().startsWith("inubitrepository:/")) {
					// A null replacement leaves the WSDL value unchanged and does not set changed.
					String newLocationURI = FinderUtil.getReplacementForRepositoryLocationURI(wsdlProperty.getStringValue(), changedPathsMap);
					if(newLocationURI != null) {
						wsdlProperty.setValue(newLocationURI);
						changed = true;
						Tracer.debug("migrateReferences() migrated reference inside WSDL property");
					}
				}
			}
		}

		// Unlike the search step, this reads the businessrulelink property directly and casts it
		// to MapProperty, so that property must be a MapProperty. The stored UUID must equal a map
		// key exactly.
		if(!changedUUIDsMap.isEmpty() && "Task".equals(wfModuleData.getWorkflowModuleType()) && wfModuleData.getWFModulePropertyHandler() != null
				&& wfModuleData.getWFModulePropertyHandler().containsProperty("businessrulelink")) {
			MapProperty businessRuleLinkProps = (MapProperty) wfModuleData.getWFModulePropertyHandler().get("businessrulelink");
			IBISProperty ruleLinkUUIDProperty = businessRuleLinkProps.get("repository_uuid");
			if(ruleLinkUUIDProperty != null && changedUUIDsMap.containsKey(ruleLinkUUIDProperty.getStringValue())) {
				ruleLinkUUIDProperty.setValue(changedUUIDsMap.get(ruleLinkUUIDProperty.getStringValue()));
				changed = true;
				Tracer.debug("migrateReferences() migrated reference inside businessrulelink in bpd task");
			}
		}

		// The same exact-key UUID swap is applied to every SequenceFlow transition that has a
		// businessrulelink property. Each matching transition is updated independently.
		if(!changedUUIDsMap.isEmpty() && "Gateway".equals(wfModuleData.getWorkflowModuleType()) && wfModuleData.getModuleOutIds() != null) {
			for(I_WorkflowTransition transition : wfModuleData.getModuleOutIds().values()) {
				if(transition.isType("SequenceFlow") && transition.hasProperties() &&
						transition.getProperties().containsProperty("businessrulelink")) {
					MapProperty businessRuleLinkProps = (MapProperty) transition.getProperties().get("businessrulelink");
					IBISProperty ruleLinkUUIDProperty = businessRuleLinkProps.get("repository_uuid");
					if(ruleLinkUUIDProperty != null && changedUUIDsMap.containsKey(ruleLinkUUIDProperty.getStringValue())) {
						ruleLinkUUIDProperty.setValue(changedUUIDsMap.get(ruleLinkUUIDProperty.getStringValue()));
						changed = true;
						Tracer.debug("migrateReferences() migrated reference inside bpmrulelink in bpd gateway");
					}
				}
			}
		}

		// Global module data is migrated with the same maps after this module's own properties.
		if(globalModuleData != null) {
			RepositoryReferenceFinder insideModuleFinder = new ServerSideInsideModuleDataFinder(getFinderContext(), globalModuleData, workflowData);
			changed |= insideModuleFinder.migrateReferences(changedPathsMap, changedUUIDsMap);
		}

		return changed;
	}

	/**
	 * Built on the first call and cached. If workflowData is present, its name and type win.
	 * Otherwise the module's own workflow name is used when it is not null, and the type stays
	 * unset. Module name and id are always copied from wfModuleData.
	 */
	private WorkflowLocationInfo getWorkflowLocationInfo() {
		if(workflowLocationInfo == null) {
			workflowLocationInfo = new WorkflowLocationInfo("");
			if(workflowData != null) {
				workflowLocationInfo.setWorkflowName(workflowData.getWorkflowName());
				workflowLocationInfo.setWorkflowType(workflowData.getWorkflowType());
			}
			else if(wfModuleData.getWorkflowName() != null) {
				workflowLocationInfo.setWorkflowName(wfModuleData.getWorkflowName());
			}
			workflowLocationInfo.setModuleName(wfModuleData.getModuleName());
			workflowLocationInfo.setModuleId(wfModuleData.getModuleId());
		}
		return workflowLocationInfo;
	}

}
