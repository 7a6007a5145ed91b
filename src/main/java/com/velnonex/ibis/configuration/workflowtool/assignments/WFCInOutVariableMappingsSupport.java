package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.AbstractAssignmentsDialog;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.DefaultSingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowInputVariableDefaultValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToNothing;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * This class contains methods to support WFC input/output variable mappings.
 * 
 */
public class WFCInOutVariableMappingsSupport {

    /** The tracer. */
    private static final IBISTracer tracer = IBISTracer
            .getTracer(WFCInOutVariableMappingsSupport.class);

    /** The wfc mapping params to be used. */
    private final WFCMappingParams wfcMappingParams;

    /** The assignments to be updated. */
    private final I_Assignments assignments;

    /** The own variable definitions. */
    private final VariableDefinitions variableDefinitions;

    /** The flag saying whether or not mappings are readonly at all. */
    private final boolean isMappingsReadonly;

    /** The "ignore missing from data" property name suffix. */
    private static final String IS_IGNORE_MISSING_FROM_DATA = "isIgnoreMissingFromData";

	private WorkflowVariableDefinitions globalVariables;

    /**
     * Constructor.
     * 
     * @param assignmentsParams
     *            The assignments parameters to be used.
     */
    public WFCInOutVariableMappingsSupport(AssignmentParams assignmentsParams) {
        this.wfcMappingParams = assignmentsParams.getWfcMappingParams();
        this.assignments = assignmentsParams.getAssignments();
        this.variableDefinitions = assignmentsParams.getVariables();
        // Mappings are editable only in local mode. This constructor leaves globalVariables null,
        // so global variables never join the linked input variables for instances built here.
        this.isMappingsReadonly = !assignmentsParams.isLocalMode();
    }

    /**
     * Constructor.
     * 
     * @param wfcMappingParams
     *            The {@link WFCMappingParams} to be used.
     * @param assignments
     *            The assignments to be updated.
     * @param variableDefinitions
     *            The variable definitions.
     * @param isMappingsReadonly
     *            Whether or not the mappings should be readonly.
     * @param globalVariables
     *            The global variables, may be null.
     */
    public WFCInOutVariableMappingsSupport(WFCMappingParams wfcMappingParams,
			I_Assignments assignments, VariableDefinitions variableDefinitions,
			boolean isMappingsReadonly, WorkflowVariableDefinitions globalVariables) {
		this.wfcMappingParams = wfcMappingParams;
        this.assignments = assignments;
        this.variableDefinitions = variableDefinitions;
        this.isMappingsReadonly = isMappingsReadonly;
        this.globalVariables = globalVariables;
    }

    /**
     * Returns the "wfc input/output variable mapping rows color" to be used for
     * display.
     * 
     * @param currentBackground
     *            The current background color to be worked on.
     * @return The wfc input/output variable mapping rows color.
     */
    public static Color getWFCInOutVarMappingRowsColor(Color currentBackground) {
        // Red and green are scaled by 0.85 and blue by 0.95, which darkens the row with a slight
        // blue cast. For example, white (255, 255, 255) becomes (216, 216, 242), because the int
        // cast truncates 216.75 and 242.25.
        final double factor = 0.95;
        return new Color(Math.max((int) (currentBackground.getRed() * (factor - .1)), 0),
                Math.max((int) (currentBackground.getGreen() * (factor - .1)), 0),
                Math.max((int) (currentBackground.getBlue() * factor), 0));
    }

    /**
     * Returns whether or not this is a wfc input/output variable mapping
     * assignment row.
     * 
     * @param assignment
     *            The assignment to be checked.
     * @return Whether or not this is a wfc input/output variable mapping
     *         assignment row.
     */
    public static boolean isWFCInOutVarMappingAssignment(I_SingleAssignment assignment) {
        // A row counts as a wfc mapping if it reads from a linked output variable or writes to a
        // linked input variable.
        return assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE
                || assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE;
    }

    /**
     * Returns whether or not this is a wfc input variable mapping assignment
     * row.
     * 
     * @param assignment
     *            The assignment to be checked.
     * @return Whether or not this is a wfc input variable mapping assignment
     *         row.
     */
    public static boolean isWFCInputVarMappingAssignment(I_SingleAssignment assignment) {
        return assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE;
    }

    /**
     * Returns whether or not this is a wfc output variable mapping assignment
     * row.
     * 
     * @param assignment
     *            The assignment to be checked.
     * @return Whether or not this is a wfc output variable mapping assignment
     *         row.
     */
    public static boolean isWFCOutputVarMappingAssignment(I_SingleAssignment assignment) {
        return assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE;
    }

    /**
     * Returns whether or not this is a from workflow input variable default
     * value assignment row.
     * 
     * @param assignment
     *            The assignment to be checked.
     * @return Whether or not this is a from workflow input variable default
     *         value assignment row.
     */
    public static boolean isFromWFInputVariableDefaultValueAssignment(I_SingleAssignment assignment) {
        return assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE;
    }

    /**
     * Returns all the wfc input variable mappings in the old format for the
     * given assignments.
     * 
     * @param assignments
     *            The assignments to be worked on.
     * @return The wfc input variable mappings.
     */
    public static MapProperty getWFCInputVariableMappingsInOldFormat(List<I_SingleAssignment> assignments) {
        // These map names are the keys that getOldMappingsFromWFConnectorSettings and
        // isWFCInputVarMappingsIncomplete look up in the connector settings.
        MapProperty inputMapping = new MapProperty("InputVariablesMap");
        for (I_SingleAssignment assignment : assignments) {
            // Note: the old format only supports one-to-one mappings from a
            // variable to a workflow input variable.
            if (assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE
                    && assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) {
                ToWorkflowInputVariable to = (ToWorkflowInputVariable) assignment.getTo();
                FromVariable from = (FromVariable) assignment.getFrom();
                inputMapping.setProperty(new StringProperty(to.getName(), from.getName()));
                // Each input mapping writes two entries, keyed by the linked variable name and by
                // that name plus "|isIgnoreMissingFromData". For an input variable "order" the
                // keys are "order" and "order|isIgnoreMissingFromData". The output map has no such
                // flag.
                inputMapping.setProperty(new BooleanProperty(to.getName() + "|" + IS_IGNORE_MISSING_FROM_DATA,
                        Boolean.valueOf(assignment.isIgnoreMissingFromData())));
            }
        }
        return inputMapping;
    }

    /**
     * Returns all the wfc output variable mappings in the old format for the
     * given assignments.
     * 
     * @param assignments
     *            The assignments to be worked on.
     * @return The wfc output variable mappings.
     */
    public static MapProperty getWFCOutputVariableMappingsInOldFormat(List<I_SingleAssignment> assignments) {
        MapProperty outputMapping = new MapProperty("OutputVariablesMap");
        for (I_SingleAssignment assignment : assignments) {
            // Note: the old format only supports one-to-one mappings from a
            // workflow output variable to a variable.
            if (assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE
                    && assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE) {
                FromWorkflowOutputVariable from = (FromWorkflowOutputVariable) assignment.getFrom();
                ToVariable to = (ToVariable) assignment.getTo();
                outputMapping.setProperty(new StringProperty(from.getName(), to.getName()));
            }
        }
        return outputMapping;
    }

    /**
     * Removes the wfc input variable assignments from the given assignments and
     * returns them in the {@link I_SingleAssignment} list.
     * 
     * @param assignments
     *            The assignments to be worked on.
     * @return The removed wfc input variable assignments.
     */
    public static List<I_SingleAssignment> removeWFCInputVarAssignments(
            I_Assignments assignments) {
        List<I_SingleAssignment> existingWFCInputVarAssignments = new ArrayList<>();
        Iterator<I_SingleAssignment> singleAssignmentIterator = assignments
                .getAssignmentList().iterator();
        while (singleAssignmentIterator.hasNext()) {
            I_SingleAssignment assignment = singleAssignmentIterator.next();
            if (assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE) {
                // Removal reaches the assignments only if getAssignmentList returns their backing
                // list. Removing through the iterator rather than the list avoids a
                // ConcurrentModificationException during the loop.
                singleAssignmentIterator.remove();
                existingWFCInputVarAssignments.add(assignment);
            }
        }
        return existingWFCInputVarAssignments;
    }

    /**
     * Returns whether or not all the assignments are wfc input variable
     * assignments whose target is no longer among the linked workflow input
     * variables.
     * 
     * @return Whether or not all the assignments are to be removed.
     */
    public boolean isAllAssignmentsRemoved() {
        // With an empty assignment list the loop never runs and the result is false. A true result
        // needs at least one assignment, and every assignment must target a named input variable
        // that the linked workflow no longer provides.
        boolean isAllAssignmentsRemoved = false;
        try {
            List<WorkflowVariableDefinition> linkedWFInputVariableDefinitions = getLinkedWFInputVariableDefinitions();
            List<I_SingleAssignment> assignmentList = assignments.getAssignmentList();
            for (I_SingleAssignment assignment : assignmentList) {
                if (assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE) {
                    String inputVarName = ((ToWorkflowInputVariable) assignment.getTo()).getName();
                    if (StringUtil.isSet(inputVarName)
                            && !isInputVarAvailable(linkedWFInputVariableDefinitions, inputVarName)) {
                        isAllAssignmentsRemoved = true;
                    } else {
                        // An input assignment with an unset target name, or whose target still
                        // exists, means not everything is to be removed.
                        return false;
                    }
                } else {
                    return false;
                }
            }

        } catch(Exception ex) {
            // On an exception the flag is returned as far as it got. That is false unless some
            // assignment before the failure had already set it.
            tracer.error("Exception while validating workflow connector input variable assignments : ", ex);
        }
        return isAllAssignmentsRemoved;
    }

    /**
     * Returns whether or not an input variable with the given name is among
     * the given variable definitions.
     */
    private boolean isInputVarAvailable(List<WorkflowVariableDefinition> linkedWFInputVariableDefinitions,
            String inputVarName) {
        boolean isInputVarAvailable = false;
        for (WorkflowVariableDefinition varDef : linkedWFInputVariableDefinitions) {
            // The loop has no early exit, so every definition is checked. Only the presence of a
            // match matters.
            if (inputVarName.equals(varDef.getName())) {
                isInputVarAvailable = true;
            }
        }
        return isInputVarAvailable;
    }

    /**
     * Collects the wfc input variable assignments of the given assignments and
     * returns them in the {@link I_SingleAssignment} list. Those which are not
     * compatible with the old format are removed from the given assignments.
     * 
     * @param assignments
     *            The assignments to be worked on.
     * @return The collected wfc input variable assignments.
     */
    public static List<I_SingleAssignment> removeWFCInputVarAssignmentsCompatibleWithOldFormat(
            I_Assignments assignments) {
        List<I_SingleAssignment> existingWFCInputVarAssignments = new ArrayList<>();
        Iterator<I_SingleAssignment> singleAssignmentIterator = assignments
                .getAssignmentList().iterator();
        while (singleAssignmentIterator.hasNext()) {
            I_SingleAssignment assignment = singleAssignmentIterator.next();
            // One-to-one mappings from a variable stay in the assignments.
            if (assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE
                    && assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE) {
                // Assignments in the old one-to-one form stay in the assignments and are still
                // returned. The result therefore holds every wfc input assignment, while only the
                // incompatible ones are removed.
                existingWFCInputVarAssignments.add(assignment);
            } else if (assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE) {
                singleAssignmentIterator.remove();
                existingWFCInputVarAssignments.add(assignment);
            }
        }
        return existingWFCInputVarAssignments;
    }

    /**
     * Removes the wfc output variable assignments from the given assignments
     * and returns them in the {@link I_SingleAssignment} list.
     * 
     * @param assignments
     *            The assignments to be worked on.
     * @return The removed wfc output variable assignments.
     */
    public static List<I_SingleAssignment> removeWFCOutputVarAssignments(
            I_Assignments assignments) {
        List<I_SingleAssignment> existingWFCOutputVarAssignments = new ArrayList<>();
        Iterator<I_SingleAssignment> singleAssignmentIterator = assignments
                .getAssignmentList().iterator();
        while (singleAssignmentIterator.hasNext()) {
            I_SingleAssignment assignment = singleAssignmentIterator.next();
            if (assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE) {
                singleAssignmentIterator.remove();
                existingWFCOutputVarAssignments.add(assignment);
            }
        }
        return existingWFCOutputVarAssignments;
    }

    /**
     * Returns the existing assignment for the given linked workflow input
     * variable definition, if present.
     * 
     * @param linkedWFVarDef
     *            The linked workflow variable definition to be searched for.
     * @param existingWFCInputOutputVarAssignments
     *            The existing wfc input/output variable assignments to be
     *            searched.
     * @return The existing assignment for the given linked workflow input
     *         variable definition, if present.
     */
    public static I_SingleAssignment getExistingAssignmentForLinkedWFInputVar(
            WorkflowVariableDefinition linkedWFVarDef,
            List<I_SingleAssignment> existingWFCInputOutputVarAssignments) {
        if (linkedWFVarDef.isInputVariable()) {
            for (I_SingleAssignment existingAssignment : existingWFCInputOutputVarAssignments) {
                if (existingAssignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE) {
                    ToWorkflowInputVariable to = (ToWorkflowInputVariable) existingAssignment.getTo();
                    // Names are compared exactly and case-sensitively, although the rows are
                    // sorted case-insensitively. The target name must not be null.
                    if (to.getName().equals(linkedWFVarDef.getName())) {
                        return existingAssignment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the existing assignment for the given linked workflow output
     * variable definition, if present.
     * 
     * @param linkedWFVarDef
     *            The linked workflow variable definition to be searched for.
     * @param existingWFCInputOutputVarAssignments
     *            The existing wfc input/output variable assignments to be
     *            searched.
     * @return The existing assignment for the given linked workflow output
     *         variable definition, if present.
     */
    public static I_SingleAssignment getExistingAssignmentForLinkedWFOutputVar(
            WorkflowVariableDefinition linkedWFVarDef,
            List<I_SingleAssignment> existingWFCInputOutputVarAssignments) {
        if (linkedWFVarDef.isOutputVariable()) {
            for (I_SingleAssignment existingAssignment : existingWFCInputOutputVarAssignments) {
                // Output assignments are matched by the source name, since linked output variables
                // appear as the source.
                if (linkedWFVarDef.isOutputVariable()
                        && existingAssignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE) {
                    FromWorkflowOutputVariable from = (FromWorkflowOutputVariable) existingAssignment
                            .getFrom();
                    // Exact, case-sensitive match on the linked output variable name. The source
                    // name must not be null.
                    if (from.getName().equals(linkedWFVarDef.getName())) {
                        return existingAssignment;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns whether or not the wfc input variable mappings are not complete.
     * 
     * @return Whether or not the wfc input variable mappings are not complete.
     */
    public boolean isWFCInputVarMappingsIncomplete() {
        // The case of "WFC input/output variable mappings" is irrelevant,
        // unless variable filtering is to be used.
        if (!isVariableFilteringToBeUsed()) {
            return false;
        }

        List<WorkflowVariableDefinition> linkedWFInputVariableDefinitions = getLinkedWFInputVariableDefinitions();
        
        // If the property "useVariableFiltering" is not set, then say the
        // mapping is incomplete when there are any linked workflow input
        // variables.
        if (!isUseVariableFilteringPropertySet()) {
            // Without the property, any linked input variable makes the mapping incomplete, even
            // if it has a default value.
            return !linkedWFInputVariableDefinitions.isEmpty();
        }

        // The stored settings value must be a MapProperty here or the cast fails. A missing entry
        // is handled below by checking the current assignments instead.
        MapProperty inputMapping = (MapProperty) wfcMappingParams
                .getWfConnectorSettings().get("InputVariablesMap");
        if (inputMapping!=null) {
	        for (WorkflowVariableDefinition linkedWFInputVariable : linkedWFInputVariableDefinitions) {
	            // The mapping is incomplete if there still is an input
	            // variable which has no entry in the map and no default value.
	            if (!inputMapping.containsProperty(linkedWFInputVariable.getName())) {
	                IBISProperty defaultValue = linkedWFInputVariable.getDefaultValue();
	                if (defaultValue == null) {
	                    return true;
	                }
	            }
	        }
	    } else {
			// This helper returns true when some linked input variable has neither an assignment
			// nor a default value, so its result means incomplete.
			return isValidVariableMapping(linkedWFInputVariableDefinitions);
	    }
        return false;
    }

    /**
     * Validate linked workflow variable mapping.
     * 
     * @param linkedWFInputVariableDefinitions
     *            The linked workflow input variable definitions.
     * @return Whether or not some linked workflow input variable has neither
     *         an assignment nor a default value.
     */
    private boolean isValidVariableMapping(List<WorkflowVariableDefinition> linkedWFInputVariableDefinitions) {
        for (WorkflowVariableDefinition linkedWFInputVariable : linkedWFInputVariableDefinitions) {
            // The assignment list is fetched again for each linked variable. Lookups therefore see
            // the assignments as they are at that moment.
            List<I_SingleAssignment> assignmentList = assignments.getAssignmentList();
            I_SingleAssignment existingAssignmentForLinkedWFInputVar = getExistingAssignmentForLinkedWFInputVar(
                    linkedWFInputVariable, assignmentList);
            if (existingAssignmentForLinkedWFInputVar == null) {
                IBISProperty defaultValue = linkedWFInputVariable.getDefaultValue();
                if (defaultValue == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the linked WF input variable definitions.
     * 
     * @return the linked WF input variable definitions.
     */
    private List<WorkflowVariableDefinition> getLinkedWFInputVariableDefinitions() {
        List<WorkflowVariableDefinition> inputVarDefs = new ArrayList<>();
        // The linked variable definitions must be non-null here, unlike in
        // isUseVariableFilteringPropertySet. Only definitions of the workflow variable kind that
        // are marked as inputs are collected.
        for (VariableDefinition varDef : wfcMappingParams.getLinkedWorkflowVariableDefinitions()
                .getVariableDefinitionsList()) {
            if (varDef instanceof WorkflowVariableDefinition) {
                WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
                if (wfVarDef.isInputVariable()) {
                    inputVarDefs.add(wfVarDef);
                }
            }
        }
        
        //add global variables
        if (null != globalVariables){
        	for (VariableDefinition varDef : globalVariables) {
        		// Unlike the linked definitions above, global variables are cast without an
        		// instanceof check. Every element must be a WorkflowVariableDefinition, or a
        		// ClassCastException follows.
        		WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
                if (wfVarDef.isInputVariable()) {
                    inputVarDefs.add(wfVarDef);
                }
			}
        }
        return inputVarDefs;
    }

    /**
     * Returns whether or not variable filtering is to be used for the workflow
     * connector settings and the linked workflow variable definitions.
     * 
     * @return Whether or not variable filtering is to be used.
     */
    public boolean isVariableFilteringToBeUsed() {
        return WorkflowConnector.isVariableFilteringToBeUsed(wfcMappingParams.getWfConnectorSettings(),
                wfcMappingParams.getLinkedWorkflowVariableDefinitions());
    }

    /**
     * Returns whether or not the property with the key "useVariableFiltering"
     * is set.
     * <p>
     * If it is missing then the value of
     * {@link WorkflowVariableDefinitions#isRequireVariableFiltering()} plays
     * the role of the property's value.
     * 
     * @return Whether or not the property with the key "useVariableFiltering"
     *         is set.
     */
    public boolean isUseVariableFilteringPropertySet() {
        if (isUseVariableFilteringPropertyIsMissing(wfcMappingParams.getWfConnectorSettings())) {
            WorkflowVariableDefinitions linkedWorkflowVariableDefinitions = wfcMappingParams
                    .getLinkedWorkflowVariableDefinitions();
            // Without linked definitions, filtering counts as not required.
            return null != linkedWorkflowVariableDefinitions
                    && linkedWorkflowVariableDefinitions.isRequireVariableFiltering();
        } else { 
            return WorkflowConnector.isUseVariableFilteringPropertySet(wfcMappingParams.getWfConnectorSettings());
        }
    }

    /**
     * Returns whether or not the "useVariableFiltering" property is missing in
     * the given map.
     *
     * @param wfModuleProperties
     *            The workflow module properties to be worked on.
     * @return Whether or not the "useVariableFiltering" property is missing in
     *         the given map.
     */
    private boolean isUseVariableFilteringPropertyIsMissing(MapProperty wfModuleProperties) {
        // A null or empty settings map counts as the property missing. The decision then falls
        // back to the linked definitions.
        if (wfModuleProperties == null || wfModuleProperties.isEmpty()) {
            return true;
        }
        IBISProperty property = wfModuleProperties.get("useVariableFiltering");
        return property == null;
    }

    /**
     * Returns the "wfc input/output variable mapping" assignments created
     * according to the linked workflow definition.
     * 
     * @return The "wfc input/output variable mapping" assignments.
     */
    public List<AssignmentsOverviewTableRow> createWFCInOutVarMappingAssignments() {
        List<AssignmentsOverviewTableRow> createdAssignments = new ArrayList<>();
        List<WorkflowVariableDefinition> linkedWFVarDefsList = getSortedLinkedWFVariableDefinitions();
        for (WorkflowVariableDefinition linkedWFVarDef : linkedWFVarDefsList) {
            if (linkedWFVarDef.isInputVariable()) {
                I_SingleAssignment assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef);
                createdAssignments.add(new AssignmentsOverviewTableRow(assignment));
            }
        }
        // Asynchronous connectors get rows for the input variables only; output variables are
        // never mapped for them.
        if (!wfcMappingParams.isAsyncWfConnector()) {
            for (WorkflowVariableDefinition linkedWFVarDef : linkedWFVarDefsList) {
                if (linkedWFVarDef.isOutputVariable()) {
                    I_SingleAssignment assignment = createAssignmentForLinkedWFOutputVar(linkedWFVarDef);
                    createdAssignments.add(new AssignmentsOverviewTableRow(assignment));
                }
            }
        }
        return createdAssignments;
    }

    /**
     * Synchronizes the "wfc input/output variable mapping" assignments with the
     * linked workflow's input/output variable definitions.
     * <p>
     * Note that the identity is done via name.
     */
    public void synchronizeAssignmentsForWFCInputOutputVariables() {
        // The case of "WFC input/output variable mappings" is irrelevant,
        // unless variable filtering is to be used.
        if (!isVariableFilteringToBeUsed()) {
            return;
        }

        // The procedure is as follows:
        // 1) Remember the assignments with "Workflow Connector Input Variables"
        // target which existed so far.
        // 2) Remember the assignments with "Workflow Connector Output
        // Variables" source which existed so far.
        // 3) Remove all the wfc input/output variable assignments from the
        // assignments in order not to collect garbage data to the assignments.
        // 4) Get the old wfc input/output variable mappings, if any, from the
        // workflow settings.
        // 5) Walk through the linked workflow definitions input variables.
        // For each variable, try to create the appropriate "from" and add an
        // assignment to the current assignments.
        // The "from" is defined according to the values from above.
        // The highest priority is the assignments, this is the most up-to-date
        // data. Otherwise, the mapping data from the workflow settings is
        // taken, then the default value if present and finally "none".
        // 6) Walk through the linked workflow definitions output variables.
        // For each variable, try to create the appropriate "to" and add an
        // assignment to the current assignments.
        // The "to" is defined according to the values from above.
        // The highest priority is the assignments, this is the most up-to-date
        // data. Otherwise, the mapping data from the workflow settings is
        // taken and finally "nothing".
        List<I_SingleAssignment> existingWFCInputVarAssignments = removeWFCInputVarAssignments();
        // Both removals happen before anything is re-added, so the searches below see only the
        // previous assignments and never the newly built ones. Removing them also drops
        // assignments to variables the linked workflow no longer has.
        List<I_SingleAssignment> existingWFCOutputVarAssignments = removeWFCOutputVarAssignments();
        Map<String, String> wfInputMapping = getOldMappingsFromWFConnectorSettings("InputVariablesMap");
        Map<String, String> wfOutputMapping = getOldMappingsFromWFConnectorSettings("OutputVariablesMap");
        List<WorkflowVariableDefinition> linkedWFVarDefsList = getSortedLinkedWFVariableDefinitions();
        
        // All input assignments are added before any output assignment, each group in sorted name
        // order.
        for (WorkflowVariableDefinition linkedWFVarDef : linkedWFVarDefsList) {
            if (linkedWFVarDef.isInputVariable()) {
                I_SingleAssignment assignment = null;
                // Once any wfc input assignment existed before, the old settings map is not
                // consulted for any variable. Linked variables without a matching existing
                // assignment then fall through to the default value or an empty source, even if
                // the settings map names them.
                if (!existingWFCInputVarAssignments.isEmpty()) {
                    assignment = getExistingAssignmentForLinkedWFInputVar(linkedWFVarDef, existingWFCInputVarAssignments); 
                } else if (wfInputMapping.containsKey(linkedWFVarDef.getName())) {
                    String mappedOwnWFVarName = wfInputMapping.get(linkedWFVarDef.getName());
                    String mappedOwnWFVarComment = wfInputMapping.get(linkedWFVarDef.getComment());
                    FromVariable from = new FromVariable(mappedOwnWFVarName, null, false, mappedOwnWFVarComment);
                    assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef, from);
                }
                if (assignment == null) {
                    if (linkedWFVarDef.getDefaultValue() != null) {
                        assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef, new FromWorkflowInputVariableDefaultValue());
                    } else {
                        assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef);
                    }
                }
                
                // Every assignment reaching this point targets a workflow input variable: existing
                // ones were selected by that target type, and new ones are built with a
                // ToWorkflowInputVariable. So the cast holds, and the linked workflow name is
                // stamped onto the target here rather than in the factory.
                ToWorkflowInputVariable workFlowIpVar = (ToWorkflowInputVariable)assignment.getTo();
                if (null != workFlowIpVar){
					workFlowIpVar.setWorkflowName(wfcMappingParams
							.getLinkedWorkflowName());
					assignment.setTo(workFlowIpVar);
				}
                // New assignments are appended to the end of the assignment list.
                assignments.addAssignment(assignment);
            }
        }
        
        if (!wfcMappingParams.isAsyncWfConnector()) {
            for (WorkflowVariableDefinition linkedWFVarDef : linkedWFVarDefsList) {
                if (linkedWFVarDef.isOutputVariable()) {
                    I_SingleAssignment assignment = null;
                    if (!existingWFCOutputVarAssignments.isEmpty()) {
                        assignment = getExistingAssignmentForLinkedWFOutputVar(linkedWFVarDef, existingWFCOutputVarAssignments);
                    } else if (wfOutputMapping.containsKey(linkedWFVarDef.getName())) {
                        String mappedOwnWFVarName = wfOutputMapping.get(linkedWFVarDef.getName());
                        // The mapped own variable gets the linked variable's comment, and a null
                        // XPath.
                        ToVariable to = new ToVariable(mappedOwnWFVarName, null, linkedWFVarDef.getComment());
                        assignment = createAssignmentForLinkedWFOutputVar(linkedWFVarDef, to);
                    }
                    if (assignment == null) {
                        // Output variables without an existing or old mapping are ignored by
                        // mapping them to nothing.
                        assignment = createAssignmentForLinkedWFOutputVar(linkedWFVarDef, new ToNothing());
                    }
                    assignments.addAssignment(assignment);
                }
            }
        }
    }

    /**
     * Returns the old wfc input/output variable mapping from the workflow
     * connector settings for the given key as map.
     * 
     * @param propertyName
     *            The key of the mapping in the workflow connector settings.
     * @return The map with "linked workflow variable definition name" as key
     *         and "own workflow variable definition name" as value.
     */
    public Map<String, String> getOldMappingsFromWFConnectorSettings(String propertyName) {
        // Any value that is not a MapProperty, including a missing one, yields an empty immutable
        // map. The connector settings themselves must be non-null.
        IBISProperty property = wfcMappingParams.getWfConnectorSettings().get(propertyName);
        return property instanceof MapProperty ? ((MapProperty) property).toMap()
                : Collections.<String, String> emptyMap();
    }

    /**
     * Returns the linked workflow's variable definitions as list, sorted by
     * name alphabetically.
     * 
     * @return The sorted linked workflow's variable definitions.
     */
    private List<WorkflowVariableDefinition> getSortedLinkedWFVariableDefinitions() {
        WorkflowVariableDefinitions linkedWorkflowVariableDefinitions = wfcMappingParams
                .getLinkedWorkflowVariableDefinitions();
        List<WorkflowVariableDefinition> listToBeReturned = new ArrayList<>(
                linkedWorkflowVariableDefinitions.size());
        for (VariableDefinition variableDefinition : linkedWorkflowVariableDefinitions
                .getVariableDefinitionsList()) {
            if (variableDefinition instanceof WorkflowVariableDefinition) {
                listToBeReturned.add((WorkflowVariableDefinition) variableDefinition);
            }
        }
        // Sorting case-insensitively gives the created and synchronized assignments a stable order
        // by name.
        Collections.sort(listToBeReturned, VariableDefinition.CASE_INSENSITIVE_ORDER);
        return listToBeReturned;
    }

    /**
     * Removes the wfc input variable assignments from the assignments and
     * returns them in the {@link I_SingleAssignment} list.
     * 
     * @return The removed wfc input variable assignments.
     */
    public List<I_SingleAssignment> removeWFCInputVarAssignments() {
        return removeWFCInputVarAssignments(assignments);
    }

    /**
     * Removes the wfc output variable assignments from the assignments and
     * returns them in the {@link I_SingleAssignment} list.
     * 
     * @return The removed wfc output variable assignments.
     */
    public List<I_SingleAssignment> removeWFCOutputVarAssignments() {
        return removeWFCOutputVarAssignments(assignments);
    }

    /**
     * Returns the {@link I_SingleAssignment} for the given linked workflow
     * input variable definition.
     * <p>
     * Note that there is no "own WF variable" mapped.
     * 
     * @param linkedWFVarDef
     *            The linked workflow variable definition to be worked on.
     * @return The {@link I_SingleAssignment} for the linked workflow input
     *         variable definition.
     */
    private I_SingleAssignment createAssignmentForLinkedWFInputVar(WorkflowVariableDefinition linkedWFVarDef) {
        I_SingleAssignment.From from;
        // A default value takes precedence, so such variables map from their default instead of
        // from a placeholder.
        if (linkedWFVarDef.getDefaultValue() != null) {
            from = new FromWorkflowInputVariableDefaultValue();
        } else {
            // In read-only mode the source name stays empty. Otherwise it holds the dialog's
            // please-choose text, so the row shows that a selection is still needed.
            String srcVariableName = isMappingsReadonly ? "" : AbstractAssignmentsDialog
                    .getPleaseChooseString();
            String srcVariableComment = "";
            from = new FromVariable(srcVariableName, "", false, srcVariableComment);
        }
        return createAssignmentForLinkedWFInputVar(linkedWFVarDef, from);
    }

    /**
     * Returns the {@link I_SingleAssignment} for the given linked workflow
     * input variable definition with the given {@link I_SingleAssignment.From}.
     * 
     * @param linkedWFVarDef
     *            The linked workflow variable definition to be worked on.
     * @param from
     *            The {@link I_SingleAssignment.From} to be used.
     * @return The {@link I_SingleAssignment} for the linked workflow input
     *         variable definition.
     */
    private I_SingleAssignment createAssignmentForLinkedWFInputVar(WorkflowVariableDefinition linkedWFVarDef,
            I_SingleAssignment.From from) {
        // The target carries the linked variable's name and comment. The workflow name is set by
        // the callers after creation.
        return new DefaultSingleAssignment(from, new ToWorkflowInputVariable(linkedWFVarDef.getName(),
                linkedWFVarDef.getComment()));
    }

    /**
     * Returns the {@link I_SingleAssignment} for the given linked workflow
     * output variable definition.
     * <p>
     * Note that there is no "own WF variable" mapped.
     * 
     * @param linkedWFVarDef
     *            The linked workflow variable definition to be worked on.
     * @return The {@link I_SingleAssignment} for the linked workflow output
     *         variable definition.
     */
    private I_SingleAssignment createAssignmentForLinkedWFOutputVar(WorkflowVariableDefinition linkedWFVarDef) {
        return createAssignmentForLinkedWFOutputVar(linkedWFVarDef, new ToNothing());
    }

    /**
     * Returns the {@link I_SingleAssignment} for the given linked workflow
     * output variable definition with the given {@link I_SingleAssignment.To}.
     * 
     * @param linkedWFVarDef
     *            The linked workflow variable definition to be worked on.
     * @param to
     *            The {@link I_SingleAssignment.To} to be used.
     * @return The {@link I_SingleAssignment} for the linked workflow output
     *         variable definition.
     */
    private I_SingleAssignment createAssignmentForLinkedWFOutputVar(WorkflowVariableDefinition linkedWFVarDef,
            I_SingleAssignment.To to) {
        FromWorkflowOutputVariable from = new FromWorkflowOutputVariable(linkedWFVarDef.getName());
        return new DefaultSingleAssignment(from, to);
    }

    /**
     * Returns whether or not all the wfc input/output variable assignments are
     * compatible with the old format.
     * 
     * This means that the wfc input variables only serve as the targets for
     * 
     * - one-to-one mappings without further restrictions, i.e. no XPath and no
     * deleting
     * - default value set
     * 
     * and the wfc output variables only serve as sources for
     * 
     * - one-to-one mappings without further restrictions, i.e. no XPath
     * - ignored which means mapping to "nothing"
     * 
     * @return Whether or not all the wfc input/output variable assignments are
     *         compatible with the old format.
     */
    public boolean isWFCInOutVarAssignmentsCompatibleWithOldFormat() {
        // Both directions must fit the old format for the settings maps to represent the mappings.
        return isWFCInVarAssignmentsCompatibleWithOldFormat()
                && isWFCOutVarAssignmentsCompatibleWithOldFormat();
    }

    /**
     * Returns whether or not all the wfc input variable assignments are
     * compatible with the old format.
     * 
     * This means that the wfc input variables only serve as the targets for
     * 
     * - one-to-one mappings without further restrictions, i.e. no XPath and no
     * deleting
     * - default value set
     * 
     * @return Whether or not all the wfc input variable assignments are
     *         compatible with the old format.
     */
    public boolean isWFCInVarAssignmentsCompatibleWithOldFormat() {
        for (I_SingleAssignment assignment : assignments) {
            if (assignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE
                    && !isWFCInVarAssignmentTargetCompatibleWithOldFormat(assignment.getFrom())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether or not all the wfc output variable assignments are
     * compatible with the old format.
     * 
     * This means that the wfc output variables only serve as sources for
     * 
     * - one-to-one mappings without further restrictions, i.e. no XPath
     * - ignored which means mapping to "nothing"
     * 
     * @return Whether or not all the wfc output variable assignments are
     *         compatible with the old format.
     */
    public boolean isWFCOutVarAssignmentsCompatibleWithOldFormat() {
        for (I_SingleAssignment assignment : assignments) {
            if (assignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE
                    && !isWFCOutVarAssignmentTargetCompatibleWithOldFormat(assignment.getTo())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether or not the given {@link I_SingleAssignment.From} when
     * used with the wfc input variables satisfies the old format requirements
     * 
     * This means that the wfc input variables only serve as the targets for
     * 
     * - one-to-one mappings without further restrictions, i.e. no XPath and no
     * deleting
     * - default value set
     * 
     * @param from
     *            The {@link I_SingleAssignment.From} to be checked.
     * @return Whether or not the given {@link I_SingleAssignment.From} when
     *         used with the wfc input variable satisfies the old format
     *         requirements.
     */
    private boolean isWFCInVarAssignmentTargetCompatibleWithOldFormat(I_SingleAssignment.From from) {
        if (from.getType() == I_SingleAssignment.From.Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE) {
            // Mapping from the default value is always compatible.
            return true;
        }
        // Any other source type, such as a constant, cannot be expressed in the old format.
        if (from.getType() != I_SingleAssignment.From.Type.VARIABLE) {
            return false;
        }
        FromVariable fromVariable = (FromVariable) from;
        // Only a plain variable source without an XPath and without deletion afterwards fits the
        // old one-entry-per-variable map.
        return StringUtil.isNotSet(fromVariable.getXPath())
                && !fromVariable.isDeleteAfterwards();
    }

    /**
     * Returns whether or not the given {@link I_SingleAssignment.To} when used
     * with the wfc output variables satisfies the old format requirements.
     * This means that the wfc output variables only serve as sources for
     * 
     * - one-to-one mappings without further restrictions, i.e. no XPath
     * - ignored which means mapping to "nothing"
     * 
     * @param to
     *            The {@link I_SingleAssignment.To} to be checked.
     * @return Whether or not the given {@link I_SingleAssignment.To} when
     *         used with the wfc output variables satisfies the old format
     *         requirements.
     */
    private boolean isWFCOutVarAssignmentTargetCompatibleWithOldFormat(I_SingleAssignment.To to) {
        if (to.getType() == I_SingleAssignment.To.Type.NOTHING) {
            return true;
        }
        if (to.getType() != I_SingleAssignment.To.Type.VARIABLE) {
            return false;
        }
        ToVariable toVariable = (ToVariable) to;
        // An output target fits the old format only as a plain variable without an XPath, or as
        // nothing.
        return StringUtil.isNotSet(toVariable.getXPath());
    }

    /**
     * Returns whether or not the given variable definitions are of compatible
     * types.
     * 
     * @param sourceVarDef
     *            The source variable definition to be checked.
     * @param targetVarDef
     *            The target variable definition to be checked.
     * @return Whether or not the given variable definitions are of compatible
     *         types.
     */
    public static boolean isVariableTypesCompatible(VariableDefinition sourceVarDef,
            VariableDefinition targetVarDef) {

        // one message, other schema type
        if (sourceVarDef.getVariableType().isOfMessageKind() != targetVarDef.getVariableType()
                .isOfMessageKind()) {
            return false;
        }

        QName sourceBaseType = sourceVarDef.getVariableType().getBaseType();
        QName targetBaseType = targetVarDef.getVariableType().getBaseType();
        // Objects.equals also treats two null base types as equal and therefore compatible.
        if (Objects.equals(sourceBaseType,targetBaseType)) {
            return true;
        }
        
        // Differing base types are only considered incompatible when exactly
        // one side is an XML document or an internal document.

        Class<? extends IBISProperty> srcPropertyClass = PropertyFactory.getInstance()
                .getClassForSchemaType(sourceBaseType);
        Class<? extends IBISProperty> targetPropertyClass = PropertyFactory.getInstance()
                .getClassForSchemaType(targetBaseType);			
        // Differing base types stay compatible unless exactly one side maps to an XML document
        // property. For example, a string and an int base type are compatible, because neither
        // maps to a document property.
        if ((srcPropertyClass == XMLDocumentProperty.class ) != (targetPropertyClass == XMLDocumentProperty.class) ) {
            return false;
        }
        // The same one-sided rule applies to internal document properties.
        if ((srcPropertyClass == InternalDocumentProperty.class ) != (targetPropertyClass == InternalDocumentProperty.class) ) {
            return false;
        }

        return true;
    }

    /**
     * Update all existing assignments to the input variables of the linked
     * workflow to map from the own variables of the same name, creating
     * those variables if missing.
     * @param linkedWorkflowInputVariableDefinitions
     *            the input variables
     * @return the changed assignments
     */
    public List<I_SingleAssignment> setOneToOneMappingsForInputVarsIfPossible(
            List<WorkflowVariableDefinition> linkedWorkflowInputVariableDefinitions) {
        List<I_SingleAssignment> changedAssignments = new ArrayList<>();
        for (WorkflowVariableDefinition linkedWFInputVarDef : linkedWorkflowInputVariableDefinitions) {
            // Definitions that are not inputs are skipped, so callers may pass a mixed list.
            if(!linkedWFInputVarDef.isInputVariable()){
                continue;
            }
            I_SingleAssignment existingAssignmentForLinkedWFInputVar = getExistingAssignmentForLinkedWFInputVar(
                    linkedWFInputVarDef, assignments.getAssignmentList());
            // Only variables that already have an assignment are changed. The own variable is
            // created only in that case.
            if (existingAssignmentForLinkedWFInputVar != null) {
                // The own variable is looked up under the linked variable's name. If it is absent,
                // a copy of the linked definition, marked as new, is added to the own definitions
                // before the type check.
                VariableDefinition ownWFVarDef = variableDefinitions.getVariableDefinition(linkedWFInputVarDef
                        .getName());
                if (ownWFVarDef == null) {
                    ownWFVarDef = linkedWFInputVarDef.copy();
                    ownWFVarDef.setAttribute(new WorkflowVariableDefinition.NewAttribute());
                    variableDefinitions.put(ownWFVarDef);
                }
                // Data flows from the own variable into the linked input, so the own variable is
                // the source of the type check.
                if (isVariableTypesCompatible(ownWFVarDef, linkedWFInputVarDef)) {
                    // The new source has an empty XPath and no delete-afterwards flag, which keeps
                    // it within the old format.
                    existingAssignmentForLinkedWFInputVar.setFrom(new FromVariable(linkedWFInputVarDef.getName(),
                            "", false, linkedWFInputVarDef.getComment()));
                    changedAssignments.add(existingAssignmentForLinkedWFInputVar);
                }
            }
        }
        return changedAssignments;
    }
    
    /**
     * Update all existing assignments from the output variables of the linked
     * workflow to map to the own variables of the same name, creating
     * those variables if missing.
     * @param linkedWorkflowOutputVariableDefinitions
     *            the output variables
     * @return the changed assignments
     */
    public List<I_SingleAssignment> setOneToOneMappingsForOutputVarsIfPossible(
                List<WorkflowVariableDefinition> linkedWorkflowOutputVariableDefinitions) {
        List<I_SingleAssignment> changedAssignments = new ArrayList<>();
        for (WorkflowVariableDefinition linkedWFOutputVarDef : linkedWorkflowOutputVariableDefinitions) {
            // Definitions that are not outputs are skipped, so callers may pass a mixed list.
            if(!linkedWFOutputVarDef.isOutputVariable()){
                continue;
            }
            I_SingleAssignment existingAssignmentForLinkedWFOutputVar = getExistingAssignmentForLinkedWFOutputVar(
                    linkedWFOutputVarDef, assignments.getAssignmentList());
            if (existingAssignmentForLinkedWFOutputVar != null) {
                VariableDefinition ownWFVarDef = variableDefinitions.getVariableDefinition(linkedWFOutputVarDef
                        .getName());
                if (ownWFVarDef == null) {
                    ownWFVarDef = linkedWFOutputVarDef.copy();
                    ownWFVarDef.setAttribute(new WorkflowVariableDefinition.NewAttribute());
                    variableDefinitions.put(ownWFVarDef);
                }
                // For outputs the data flows from the linked variable into the own one, so the
                // argument order is reversed compared with the input case.
                if (isVariableTypesCompatible(linkedWFOutputVarDef, ownWFVarDef)) {
                    // The new target has an empty XPath, which keeps it within the old format.
                    existingAssignmentForLinkedWFOutputVar.setTo(new ToVariable(linkedWFOutputVarDef.getName(), "",
                    		linkedWFOutputVarDef.getComment()));
                    changedAssignments.add(existingAssignmentForLinkedWFOutputVar);
                }
            }
        }
        return changedAssignments;
    }

	/**
	 * Rebuilds the wfc input variable assignments from the existing ones or,
	 * if there are none, from the given mapping.
	 * 
	 * @param wfInputMapping
	 *            The map with "linked workflow variable definition name" as
	 *            key and "own workflow variable definition name" as value.
	 */
	public void fetchDataAssignments(Map<String, String> wfInputMapping) {
	    // Nothing is rebuilt unless variable filtering is in use. In that case the assignments are
	    // left untouched.
	    if (!isVariableFilteringToBeUsed()) {
	        return;
	    }
	    // Existing input assignments are taken out first, so each linked input variable is added
	    // back exactly once.
	    List<I_SingleAssignment> existingWFCInputVarAssignments = removeWFCInputVarAssignments();
	    List<WorkflowVariableDefinition> linkedWFVarDefsList = getSortedLinkedWFVariableDefinitions();
	    for (WorkflowVariableDefinition linkedWFVarDef : linkedWFVarDefsList) {
	        if (linkedWFVarDef.isInputVariable()) {
	            I_SingleAssignment assignment = null;
	            // The null passed in is only the starting value; getAssignment always returns an
	            // assignment, taken from the existing ones, the mapping, the default value or a
	            // placeholder, in that order.
	            assignment = getAssignment(wfInputMapping, linkedWFVarDef, existingWFCInputVarAssignments, assignment);
	            
	            ToWorkflowInputVariable workFlowIpVar = (ToWorkflowInputVariable)assignment.getTo();
	            if (null != workFlowIpVar){
					workFlowIpVar.setWorkflowName(wfcMappingParams
							.getLinkedWorkflowName());
					assignment.setTo(workFlowIpVar);
				}
	            assignments.addAssignment(assignment);
	        }
		}
		
	}

	/**
	 * Returns the assignment for the given linked workflow input variable,
	 * taken from the existing assignments, the given mapping, the default value
	 * or a new empty mapping, in this order.
	 */
	private I_SingleAssignment getAssignment(Map<String, String> wfInputMapping,
			WorkflowVariableDefinition linkedWFVarDef,
			List<I_SingleAssignment> existingWFCInputVarAssignments,
			I_SingleAssignment assignment) {
		// Existing assignments win. The given mapping is used only when there were none at all.
		if (!existingWFCInputVarAssignments.isEmpty()) {
		    assignment = getExistingAssignmentForLinkedWFInputVar(linkedWFVarDef, existingWFCInputVarAssignments); 
		} else if (wfInputMapping.containsKey(linkedWFVarDef.getName())) {
		    String mappedOwnWFVarName = wfInputMapping.get(linkedWFVarDef.getName());
		    String mappedOwnWFVarComment = wfInputMapping.get(linkedWFVarDef.getComment());
		    FromVariable from = new FromVariable(mappedOwnWFVarName, null, false, mappedOwnWFVarComment);
		    assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef, from);
		}
		if (assignment == null) {
		    if (linkedWFVarDef.getDefaultValue() != null) {
		        assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef, new FromWorkflowInputVariableDefaultValue());
		    } else {
		        assignment = createAssignmentForLinkedWFInputVar(linkedWFVarDef);
		    }
		}
		return assignment;
	}
    
}
