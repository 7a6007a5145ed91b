/*
 * Collects and rewrites the repository references held in one workflow's data. Schemas and WSDLs
 * go to dedicated sub-finders, test case UUIDs are handled directly, and each listed module and
 * each frame with conditions goes to a per-module finder. findReferences and migrateReferences
 * walk the same sequence. Frames are turned into temporary WorkflowModuleData built from their
 * XML, and after a successful migration the rewritten properties are copied back into the frame
 * element.
 */
package com.velnonex.ibis.configuration.repository.references.finder.specific;

import com.velnonex.ibis.configuration.repository.references.finder.BaseRepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInWorkflowInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.repository.references.info.WorkflowLocationInfo;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Finds and migrates repository references inside a workflow on the Server side.
 *
 */
public class ServerSideInsideWorkflowDataFinder extends BaseRepositoryReferenceFinder {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerSideInsideWorkflowDataFinder.class);

	private final WorkflowData workflowData;
	/**
	 * Looked up by module name for each listed module. When the map is null or lacks a module, the
	 * module finder gets null global data.
	 */
	private final Map<ModuleName, GlobalModuleData> globalModuleDataMap;
	/**
	 * When false, findReferences reports no UNIT_TEST references. migrateReferences rewrites test
	 * case UUIDs regardless of this flag.
	 */
	private final boolean includeUnitTests;

	/**
	 * Built once from the workflow's name and type, and passed to every sub-finder and reference
	 * created here.
	 */
	private final WorkflowLocationInfo workflowLocationInfo;


	/**
	 * Creates a new ServerSideInsideWorkflowDataFinder for the given parameters.
	 * WorkflowTestCases will be inspected.
	 * @param finderContext the context of this finder
	 * @param workflowData the workflow data of the workflow to inspect
	 * @param globalModuleDataMap the global module data by module name, may be null
	 */
	public ServerSideInsideWorkflowDataFinder(FinderContext finderContext,
			WorkflowData workflowData, Map<ModuleName, GlobalModuleData> globalModuleDataMap) {
		// Defaults includeUnitTests to true, so test cases are reported.
		this(finderContext, workflowData, globalModuleDataMap, true);
	}


	/**
	 * Creates a new ServerSideInsideWorkflowDataFinder for the given parameters.
	 * WorkflowTestCases will be inspected if includeUnitTests is set to true.
	 * @param finderContext the context of this finder
	 * @param workflowData the workflow data of the workflow to inspect
	 * @param globalModuleDataMap the global module data by module name, may be null
	 * @param includeUnitTests true to inspect the workflow's TestCases
	 * @see ServerSideInsideWorkflowModuleDataFinder
	 */
	public ServerSideInsideWorkflowDataFinder(FinderContext finderContext, WorkflowData workflowData,
			Map<ModuleName, GlobalModuleData> globalModuleDataMap, boolean includeUnitTests) {

		super(finderContext);
		this.workflowData = workflowData;
		this.globalModuleDataMap = globalModuleDataMap;
		this.includeUnitTests = includeUnitTests;

		// workflowData must not be null, since its name and type are read here.
		this.workflowLocationInfo = new WorkflowLocationInfo(workflowData.getWorkflowName());
		workflowLocationInfo.setWorkflowType(workflowData.getWorkflowType());
	}



	@Override
	public void findReferences(RepositoryReferenceFinder.Filter filter, List<RepositoryReferenceInfo> resultList) {

		Tracer.debug("findReferences");

		// Sub-finders are created only when the workflow has schemas or WSDLs to scan.
		if (!workflowData.getSchemas().isEmpty()) {
			RepositoryReferenceFinder insideWFSchemasFinder = new InsideWorkflowSchemasFinder(getFinderContext(), workflowData.getSchemas(), 
					workflowLocationInfo);
			insideWFSchemasFinder.findReferences(filter, resultList);
		}

		if (!workflowData.getWsdls().isEmpty()) {
			RepositoryReferenceFinder insideWFWSDLsFinder = new InsideWorkflowWSDLsFinder(getFinderContext(), workflowData.getWsdls(), 
					workflowLocationInfo);
			insideWFWSDLsFinder.findReferences(filter, resultList);
		}

		// Each test case UUID becomes its own UNIT_TEST reference, and addToResultListIfApplicable
		// decides whether the filter keeps it.
		if (filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.UNIT_TEST) && includeUnitTests) {
			for (String testCaseReferenceUUID : workflowData.getTestCases()) {
				RepositoryReferenceInWorkflowInfo refInfo = new RepositoryReferenceInWorkflowInfo(RepositoryReferenceInfo.Type.UNIT_TEST, workflowLocationInfo);
				refInfo.setRepositoryObjectUUID(testCaseReferenceUUID);
				addToResultListIfApplicable(refInfo, filter, resultList);
			}
		}

		for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {

			GlobalModuleData globalModuleData = null;
			if (globalModuleDataMap != null) {
				globalModuleData = globalModuleDataMap.get(wfModuleData.getModuleNameObject());
			}

			RepositoryReferenceFinder insideWFModuleFinder = new ServerSideInsideWorkflowModuleDataFinder(getFinderContext(),
					wfModuleData, globalModuleData, workflowData);
			insideWFModuleFinder.findReferences(filter, resultList);
		}
		
		
		//support schema checking inside conditions of frames
		for (Element frameElement : workflowData.getFramesAsDom4JElements()) {

			// Only frames whose moduleType is one of the four condition types are scanned; all
			// other frames are skipped.
			if (isModuleTypeWithConditions(frameElement.attributeValue("moduleType"))) {

				WorkflowModuleData wfModuleData = createWFModuleDataForFrameElement(frameElement);

				// A frame has no global module data, so null is passed and only the frame's own
				// properties are inspected.
				RepositoryReferenceFinder insideWFModuleFinder = new ServerSideInsideWorkflowModuleDataFinder(getFinderContext(),
						wfModuleData, null, workflowData);

				insideWFModuleFinder.findReferences(filter, resultList);
			}
		}
	}




	/**
	 * Builds a temporary WorkflowModuleData from a frame's XML. ModuleName falls back to ModuleId
	 * when unset, so ModuleId "m1" with no ModuleName yields a module named "m1". The moduleType
	 * attribute serves as both plugin name and workflow module type. The Properties child is read
	 * into a fresh handler, which stays empty when the child is absent.
	 */
	private WorkflowModuleData createWFModuleDataForFrameElement(Element frameElement) {

		String moduleID = frameElement.elementText("ModuleId");
		String moduleName = frameElement.elementText("ModuleName");
		if (StringUtil.isNotSet(moduleName)) {
			moduleName = moduleID;
		}
		String moduleType = frameElement.attributeValue("moduleType");
		String pluginName = moduleType;

		WorkflowModuleData moduleData = new WorkflowModuleData(moduleName, pluginName);
		moduleData.setWorkflowModuleType(moduleType);  //workflow module type and plugin name are equal in this case
		moduleData.setModuleId(moduleID);

		Element propertiesElement = frameElement.element("Properties");
		IBISPropertyHandler wfModulePropertyHandler = new IBISPropertyHandler();
		if (propertiesElement != null) {
			wfModulePropertyHandler.read(propertiesElement);
		}
		moduleData.setWFModulePropertyHandler(wfModulePropertyHandler);

		moduleData.setWorkflowName(workflowData.getWorkflowName());

		return moduleData;
	}


	/**
	 * Matches case-sensitively, and a null moduleType returns false.
	 */
	private boolean isModuleTypeWithConditions(String moduleType) {

		if (("If".equals(moduleType)) ||
			("SwitchLoop".equals(moduleType)) ||
			("WhileLoop".equals(moduleType)) ||
			("RepeatUntilLoop".equals(moduleType))) {

			return true;
		}

		return false;
	}






	@Override
	public boolean migrateReferences(Map<String, String> changedPathsMap, Map<String, String> changedUUIDsMap) {

		// With both maps empty nothing can be rewritten, so all sub-finders are skipped.
		if ((changedPathsMap.isEmpty()) && (changedUUIDsMap.isEmpty())) {
			return false;
		}

		boolean changed = false; 

		// Schema and WSDL migration only runs when the path map has entries; UUID changes alone do
		// not trigger it.
		if (!workflowData.getSchemas().isEmpty() && !changedPathsMap.isEmpty()) {
			RepositoryReferenceFinder insideWFSchemasFinder = new InsideWorkflowSchemasFinder(getFinderContext(), workflowData.getSchemas(), 
					workflowLocationInfo);
			// Plain assignment is enough here because this is the first step that can set changed;
			// later steps OR into it.
			changed = insideWFSchemasFinder.migrateReferences(changedPathsMap, changedUUIDsMap);
		}

		if (!workflowData.getWsdls().isEmpty() && !changedPathsMap.isEmpty()) {
			RepositoryReferenceFinder insideWFWSDLsFinder = new InsideWorkflowWSDLsFinder(getFinderContext(), workflowData.getWsdls(), 
					workflowLocationInfo);
			changed |= insideWFWSDLsFinder.migrateReferences(changedPathsMap, changedUUIDsMap);
		}

		LinkedListSet<String> testCaseUUIDList = workflowData.getTestCases();
		// Each old UUID found in the test case list is replaced at the same index, so list order
		// is kept. For example, [a, b] with the map {b -> c} becomes [a, c]; UUIDs not in the list
		// are ignored.
		for (Map.Entry<String, String> entry : changedUUIDsMap.entrySet()) {
			int index = testCaseUUIDList.indexOf(entry.getKey());
			if (index != -1) {
				testCaseUUIDList.remove(index);
				testCaseUUIDList.add(index, entry.getValue());
				Tracer.debug("migrateReferences() migrated reference inside TestCases UUID list");
				changed = true;
			}
		}

		for (WorkflowModuleData wfModuleData : workflowData.getModuleList()) {

			GlobalModuleData globalModuleData = null;
			if (globalModuleDataMap != null) {
				globalModuleData = globalModuleDataMap.get(wfModuleData.getModuleNameObject());
			}

			RepositoryReferenceFinder insideWFModuleFinder = new ServerSideInsideWorkflowModuleDataFinder(getFinderContext(), wfModuleData, 
					globalModuleData, workflowData);
			// The |= ensures a module that reports no change does not reset changes made by
			// earlier steps.
			changed |= insideWFModuleFinder.migrateReferences(changedPathsMap, changedUUIDsMap);
		}


		//support schema checking inside conditions of frames
		for (Element frameElement : workflowData.getFramesAsDom4JElements()) {

			if (isModuleTypeWithConditions(frameElement.attributeValue("moduleType"))) {

				WorkflowModuleData wfModuleData = createWFModuleDataForFrameElement(frameElement);

				RepositoryReferenceFinder insideWFModuleFinder = new ServerSideInsideWorkflowModuleDataFinder(getFinderContext(),
						wfModuleData, null, workflowData);

				// Migration only changes the temporary WorkflowModuleData's property handler, so
				// on success the results must be written back into the frame's XML.
				if (insideWFModuleFinder.migrateReferences(changedPathsMap, changedUUIDsMap)) {

					Element existingPropertiesElement = frameElement.element("Properties");
					// Old children are cleared first so the migrated properties replace them
					// instead of being appended alongside.
					existingPropertiesElement.clearContent();

					List<Element> newPropertyElements = wfModuleData.getWFModulePropertyHandler().getDocument().getRootElement().elements();
					for (Element newPropertyElement : newPropertyElements) {
						// detach removes each element from the handler's document, because dom4j
						// will not add a node that still has a parent.
						existingPropertiesElement.add(newPropertyElement.detach());
					}

					Tracer.debug("migrateReferences() migrated reference inside condition of " + frameElement.attributeValue("moduleType") + " module");
					changed = true;
				}
			}
		}



		return changed;
	}




}
