/*
 * Draws the small variable-mapping icon for a technical workflow module. The icon appears only
 * when one of several checks holds: incomplete connector mappings, a system properties mapping,
 * remaining data assignments, hover, or old-style connector settings. For modules of the "Workflow
 * Connector" plugin, most checks look up the module's property handler and then the linked
 * workflow named by its WorkflowName property. Local sources are tried first in local mode, then
 * server sources. The checks then build a WFCInOutVariableMappingsSupport from that workflow's
 * global variables and the module's data assignments to judge the mappings.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCInOutVariableMappingsSupport;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCMappingParams;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VariablesIndicatorRenderer extends DefaultDrawElementRenderer {

	/**
	 * Three static painters are shared by every renderer: plain, incomplete, and XSLT, whose two
	 * halves are recolored on each paint.
	 */
	public final static SvgPainter VAR_MAPPING = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_variable_13.svg");
	public final static SvgPainter VAR_MAPPING_INCOMPLETE = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_variable_incomplete_13.svg");
	public static final SvgPainter VAR_MAPPING_XSLT = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_variable_xslt_13.svg");

	/**
	 * Module property that holds the name of the workflow a connector links to.
	 */
	private static final String WORKFLOW_NAME = "WorkflowName";

	public VariablesIndicatorRenderer(){
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g) {
		VariablesIndicator s = (VariablesIndicator) getDrawElement();
		TechnicalWorkflowModule m = s.getParent();
		TechnicalWorkflowDrawElementValue data = ((TechnicalWorkflowDrawElementValue)m.getDrawElementValue());
		ModuleData moduleData = data.getModuleData();
		int width = (int)s.getWidth();
		int height = (int)s.getHeight();
		// Centres the icon in the renderer's area; for an area 21 wide and an icon 13 wide, x is
		// (21 - 13) / 2 = 4.
		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height) / 2;
		boolean incomplete = isIncomplete(moduleData, data.getProperties(), data);
		// The data-assignment flag only counts if the connector check below agrees; non-connector
		// modules keep the flag as set.
		boolean showVarMappingExcl = data.hasDataAssignments();
		if (showVarMappingExcl) {
			showVarMappingExcl = hasDataAssignments(moduleData, data.getProperties(), data);
		}
		// The conditions are evaluated left to right and stop at the first true one, so the
		// costlier connector lookups run only when the cheaper checks fail.
		boolean showVariableMapping = incomplete
				|| data.hasSystemPropertiesMapping() 
				|| showVarMappingExcl 
				|| m.isHovered()
				|| isWFCWithOldMappingsSet(moduleData, data.getProperties())
				|| isWorkflowConnectorWithOldVariableMappings(moduleData, data.getProperties(), data);
		if (showVariableMapping){
			int t = getExpansion();
			int t2 = getExpansion();
			boolean isXsltMapping = isXsltMappingUsed(data);
			g.translate(x, y);
			// The incomplete icon takes precedence over the XSLT and plain icons.
			if (incomplete){
				VAR_MAPPING_INCOMPLETE.paint(g, width, height);
			} else {
				if (isXsltMapping){
					// The XSLT icon is filled with the configured color, read from the workspace
					// options on each paint.
					Color xsltColor = WorkSpace.getColorProperty(WorkbenchDiagramDesignerOptions.xsltVarMappingIconColor);
					VAR_MAPPING_XSLT.setFillColor("lowerHalf", xsltColor);
					VAR_MAPPING_XSLT.setFillColor("upperHalf", xsltColor);
					VAR_MAPPING_XSLT.paint(g, width, height);
				} else {
					VAR_MAPPING.paint(g, width, height);
				}
			}
			g.translate(-t, -t2);
			// Only hint 1 yields a color different from the general color, so the outline ring is
			// drawn only in that case.
			Color outlineColor = (getRenderingHint() == 1) ? Colors.workflowSelectionColor
					: Colors.workflowGeneralColor;
			if(!Objects.equals(outlineColor, Colors.workflowGeneralColor)){
				g.setColor(outlineColor);
				g.drawOval(x, y, width, height);
			}
		}
	}


	/**
	 * True as soon as any data assignment takes its value from XSLT; an empty list gives false.
	 */
	private boolean isXsltMappingUsed(TechnicalWorkflowDrawElementValue data) {
		I_Assignments dataAssignments = data.getDataAssignments();
		List<I_SingleAssignment> assignmentList = dataAssignments.getAssignmentList();
		for (I_SingleAssignment assignment : assignmentList) {
			if(assignment.getFromType().equals(I_SingleAssignment.From.Type.XSLT)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Applies only to connector modules, and requires both the variable-filtering property and a
	 * linked workflow that has output variables or defaulted input variables.
	 */
	private boolean isWFCWithOldMappingsSet(ModuleData mod, MapProperty wfModulePropertiesMap) {
		if (mod != null && mod.isPlugin("Workflow Connector")){
			boolean isVariableInputOutPut = isLinkedWorkflowContainsInputOrOutputVariable(mod);
			return WorkflowConnector.isUseVariableFilteringPropertySet(wfModulePropertiesMap) && isVariableInputOutPut;
		}
		return false;
	}

	/**
	 * Finds the linked workflow by name. In local mode, when the module exists locally, it
	 * searches the local workflow tree and falls back to the server workflows; otherwise it
	 * searches the server workflows directly.
	 */
	public boolean isLinkedWorkflowContainsInputOrOutputVariable(ModuleData mod) {
		IBISPropertyHandler handler = null;
		I_Workflow linkedWorkflow = null;
		String linkedWorkflowName = null;
		boolean isVariableInputOutPut = false;
		boolean localMode = ((DrawPanelTechnicalWorkflowBase) getDrawSurface()).localMode();
		if(localMode && LocalModules.getInstance().getModuleData(mod.getModuleKey()) != null){
			handler = LocalModules.getInstance().getModulePropertyHandler(mod);
			linkedWorkflowName = (handler != null) ? handler.getProperty(WORKFLOW_NAME) : null;
			linkedWorkflow =  BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(linkedWorkflowName);
			if(linkedWorkflow == null)
			linkedWorkflow = ServerWorkflows.getInstance().getWorkflow(linkedWorkflowName);
		} else {
			handler = ServerModules.getInstance().getModulePropertyHandler(mod);
			linkedWorkflowName = (handler != null) ? handler.getProperty(WORKFLOW_NAME) : null;
			linkedWorkflow = ServerWorkflows.getInstance().getWorkflow(linkedWorkflowName);
		}
		// A missing workflow or a workflow without variable definitions counts as having no such
		// variables.
		if(linkedWorkflow == null || linkedWorkflow.getVariableDefinitions() == null) return false;
		WorkflowVariableDefinitions allVariableDefinitions = linkedWorkflow.getVariableDefinitions();
		for (VariableDefinition wfd : allVariableDefinitions.getVariableDefinitionsList()) {
			WorkflowVariableDefinition workflowVariableDefinition = ((WorkflowVariableDefinition) wfd);
			// A variable counts if it is an output variable, or an input variable with a non-null
			// default value; one match is enough.
			if(workflowVariableDefinition.isOutputVariable() || (workflowVariableDefinition.isInputVariable() && workflowVariableDefinition.getDefaultValue() != null))
			isVariableInputOutPut = true;
		}
		return isVariableInputOutPut;
	}

	private boolean isIncomplete(ModuleData mod, MapProperty wfModulePropertiesMap, TechnicalWorkflowDrawElementValue data) {
		return isWorkflowConnectorWithIncompleteMappings(mod, wfModulePropertiesMap, data);
	}

	/**
	 * True only for a connector module whose linked workflow can be found and whose input variable
	 * mappings the mapping support reports as incomplete.
	 */
	private boolean isWorkflowConnectorWithIncompleteMappings(ModuleData mod, MapProperty wfModulePropertiesMap,
			TechnicalWorkflowDrawElementValue data) {
		if (mod == null || !mod.isPlugin("Workflow Connector"))
			return false;

		IBISPropertyHandler modulePropertyHandler;
		I_Workflow linkedWorkflow;
		boolean localMode = ((DrawPanelTechnicalWorkflowBase) getDrawSurface()).localMode();
		modulePropertyHandler = getModulePropertyHandler(localMode, mod);
		String linkedWorkflowName = (modulePropertyHandler != null) ? modulePropertyHandler.getProperty(WORKFLOW_NAME) : null;
		// An unset workflow name ends the check before any workflow lookup.
		if (StringUtil.isNotSet(linkedWorkflowName))
			return false;
		linkedWorkflow = getLinkedWorkflow(localMode, linkedWorkflowName);
		if (linkedWorkflow == null)
			return false;
		VariableDefinitions currentWFVarDefs = VariableDefinitions.EMPTY_INSTANCE;
		// SynchronousMode defaults to true, so the connector counts as asynchronous only when that
		// property is explicitly false.
		boolean wfConnectorIsAsync = (modulePropertyHandler != null && 
				!modulePropertyHandler.getBoolProperty("SynchronousMode", true));
		WFCMappingParams wfcMappingParams = new WFCMappingParams(linkedWorkflow, wfModulePropertiesMap, wfConnectorIsAsync);
		I_Assignments dataAssignments = data.getDataAssignments();
		WorkflowVariableDefinitions globalVariables = getGlobalVariableDefinitions(linkedWorkflow);
		WFCInOutVariableMappingsSupport wfcInOutVariableMappingsSupport = new WFCInOutVariableMappingsSupport(wfcMappingParams, 
				dataAssignments, currentWFVarDefs, true, globalVariables);
		boolean isWFCInputVarMappingsIncomplete = wfcInOutVariableMappingsSupport.isWFCInputVarMappingsIncomplete();
		// When the mappings are incomplete, the global variable definitions are put into the
		// linked workflow's own variable definitions before returning.
		if(isWFCInputVarMappingsIncomplete){
			VariableDefinitions variableDefinitions = linkedWorkflow.getVariableDefinitions();
			variableDefinitions.putAll(globalVariables);
		}
		return isWFCInputVarMappingsIncomplete;
	}

	/**
	 * Unlike the checks above, every early exit here returns true, so for non-connector modules,
	 * unnamed links or missing workflows the caller's data-assignment flag stands.
	 */
	private boolean hasDataAssignments(ModuleData mod, MapProperty wfModulePropertiesMap,
			TechnicalWorkflowDrawElementValue data) {
		if (mod == null || !mod.isPlugin("Workflow Connector"))
			return true;

		IBISPropertyHandler modulePropertyHandler;
		I_Workflow linkedWorkflow;
		boolean localMode = ((DrawPanelTechnicalWorkflowBase) getDrawSurface()).localMode();
		modulePropertyHandler = getModulePropertyHandler(localMode, mod);
		String linkedWorkflowName = (modulePropertyHandler != null) ? modulePropertyHandler.getProperty(WORKFLOW_NAME) : null;
		if (StringUtil.isNotSet(linkedWorkflowName))
			return true;
		linkedWorkflow = getLinkedWorkflow(localMode, linkedWorkflowName);
		if (linkedWorkflow == null)
			return true;
		WFCInOutVariableMappingsSupport wfcInOutVariableMappingsSupport = getWfcInOutVariableMappingsSupport(
				modulePropertyHandler, linkedWorkflow, wfModulePropertiesMap, data);
		// For a connector, assignments count as present unless the mapping support finds that all
		// of them were removed.
		boolean isAllAssignmentsRemoved = wfcInOutVariableMappingsSupport.isAllAssignmentsRemoved();
		return !isAllAssignmentsRemoved;
	}

	/**
	 * Builds the same mapping support that the incomplete check constructs inline: empty current
	 * definitions, the flag true, and the linked workflow's global variables.
	 */
	private WFCInOutVariableMappingsSupport getWfcInOutVariableMappingsSupport(IBISPropertyHandler modulePropertyHandler,
			I_Workflow linkedWorkflow, MapProperty wfModulePropertiesMap, TechnicalWorkflowDrawElementValue data) {
		VariableDefinitions currentWFVarDefs = VariableDefinitions.EMPTY_INSTANCE;
		boolean wfConnectorIsAsync = isWfConnectorIsAsync(modulePropertyHandler);
		WFCMappingParams wfcMappingParams = new WFCMappingParams(linkedWorkflow, wfModulePropertiesMap, wfConnectorIsAsync);
		I_Assignments dataAssignments = data.getDataAssignments();
		WorkflowVariableDefinitions globalVariables = getGlobalVariableDefinitions(linkedWorkflow);
		return new WFCInOutVariableMappingsSupport(wfcMappingParams, dataAssignments, currentWFVarDefs, true, globalVariables);
	}

	/**
	 * The local handler is used only in local mode when the module is known locally; otherwise the
	 * server handler is used.
	 */
	private IBISPropertyHandler getModulePropertyHandler(boolean localMode, ModuleData mod) {
		IBISPropertyHandler modulePropertyHandler;
		if (localMode && LocalModules.getInstance().getModuleData(mod.getModuleKey()) != null)
			modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(mod);
		else
			modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(mod);
		return modulePropertyHandler;
	}

	/**
	 * Lookup order: the local workflow tree in local mode, then the server tree node with the same
	 * tag as the current workflow, if a tag is set, then the server workflows by name alone.
	 */
	private I_Workflow getLinkedWorkflow(boolean localMode, String linkedWorkflowName) {
		I_Workflow linkedWorkflow = null;
		if (localMode)
			linkedWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(linkedWorkflowName);
		WorkflowIdentifier currentWorkflowIdentifier = getDrawSurface().getCurrentWorkflowIdentifier();
		if (linkedWorkflow == null && currentWorkflowIdentifier.isWorkflowTagSet()) {
			String currentWorkflowTag = currentWorkflowIdentifier.getWorkflowTag();
			WorkflowTreeNode linkedWorkflowTreeNode = BasePanel.getWorkflowPanel().getServerWorkflowTree()
					.getWorkflowTreeNode(new WorkflowIdentifier(linkedWorkflowName, currentWorkflowTag));
			if (linkedWorkflowTreeNode != null)
				linkedWorkflow = linkedWorkflowTreeNode.getWorkflow();
		}
		if (linkedWorkflow == null)
			linkedWorkflow = ServerWorkflows.getInstance().getWorkflow(linkedWorkflowName);
		return linkedWorkflow;
	}

	private boolean isWfConnectorIsAsync(IBISPropertyHandler modulePropertyHandler) {
		return (modulePropertyHandler != null && 
				!modulePropertyHandler.getBoolProperty("SynchronousMode", true));
	}

	/**
	 * Collects the linked workflow's variable definitions that are global into a new set.
	 */
	private WorkflowVariableDefinitions getGlobalVariableDefinitions(I_Workflow linkedWorkflow) {
		WorkflowVariableDefinitions globalVariables = new WorkflowVariableDefinitions();
		WorkflowVariableDefinitions allVariableDefinitions = linkedWorkflow.getVariableDefinitions();
		for (VariableDefinition wfd : allVariableDefinitions.getVariableDefinitionsList()) {
			if (wfd.isGlobalVariable())
				globalVariables.put(wfd);
		}
		return globalVariables;
	}

	/**
	 * Detects connector settings still held in the older input and output variable maps; when any
	 * exist, the input map is passed to the mapping support to fetch data assignments before
	 * returning true.
	 */
	private boolean isWorkflowConnectorWithOldVariableMappings(ModuleData mod, MapProperty wfModulePropertiesMap,
			TechnicalWorkflowDrawElementValue data) {
		if (mod == null || !mod.isPlugin("Workflow Connector"))
			return false;

		IBISPropertyHandler modulePropertyHandler;
		I_Workflow linkedWorkflow;
		boolean localMode = ((DrawPanelTechnicalWorkflowBase) getDrawSurface()).localMode();
		modulePropertyHandler = getModulePropertyHandler(localMode, mod);

		// This check does not test for an unset name, so a null or empty name goes straight to the
		// workflow lookup.
		String linkedWorkflowName = (modulePropertyHandler != null) ? modulePropertyHandler.getProperty(WORKFLOW_NAME) : null;
		linkedWorkflow = getLinkedWorkflow(localMode, linkedWorkflowName);
		if (linkedWorkflow == null)
			return false;
		
		WFCInOutVariableMappingsSupport wfcInOutVariableMappingsSupport = getWfcInOutVariableMappingsSupport(
				modulePropertyHandler, linkedWorkflow, wfModulePropertiesMap, data);
		Map<String, String> wfInputMapping = wfcInOutVariableMappingsSupport.getOldMappingsFromWFConnectorSettings("InputVariablesMap");
		Map<String, String> wfOutputMapping = wfcInOutVariableMappingsSupport.getOldMappingsFromWFConnectorSettings("OutputVariablesMap");
		// Old mappings exist if either map has at least one entry; only the input map is handed to
		// fetchDataAssignments.
		boolean hasOldVariableMapping = wfInputMapping.size() > 0 || wfOutputMapping.size() > 0;
		if (hasOldVariableMapping) {
			wfcInOutVariableMappingsSupport.fetchDataAssignments(wfInputMapping);
			return true;
		}
		return false;
	}
}
