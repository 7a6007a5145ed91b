/*
 * Resolves the value of a named workflow variable as an assignment source. getSourceValueInternal
 * looks the name up in the local variable definitions and in the global variable definitions. It
 * takes the value from the workflow system properties or, failing that, from a global default, and
 * records base type, XPath and delete flag on a new AssignmentSourceValue. It then checks the
 * value against the declared type, applies the XPath through processXPath, and checks for
 * emptiness before and after that step. A missing definition, an uninitialized variable, an XPath
 * on a non-document value or an empty result each raise a VelnonexException with a fault constant,
 * unless the matching ignore flag is set.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.server.utils.assignments.targethandlers.AssignmentTargetPropertyWrapper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import org.dom4j.Document;

public class FromVariableHandler extends AbstractAssignmentSourceHandler<FromVariable> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(FromVariableHandler.class);

    /**
     * @param from
     * @param params
     * @param executionData 
     */
    protected FromVariableHandler(FromVariable from, AssignmentSourceParams params,
        AssignmentExecutionData executionData) {
        super(from, params, executionData);
    }

    /**
     * @see com.velnonex.ibis.server.utils.assignments.sourcehandlers.AbstractAssignmentSourceHandler#getSourceValueInternal()
     */
    @Override
    protected AssignmentSourceValue getSourceValueInternal() throws VelnonexException {
        AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
        // The local definition must exist even when the value comes from a global default. The
        // global lookup on the next line runs before that check, so it happens either way.
        VariableDefinition variableDefinition = getVariables().getVariableDefinition(getFrom().getName());
        WorkflowVariableDefinition globalVariableDefinition = getGlobalVariableDefinition();

        if (variableDefinition == null) {
            throw new VelnonexException("VariableMappingVarUndef", getFrom().getName());
        }
        // A global variable counts as a constant source only when it has a non-null default value.
        // A global definition without a default does not initialize the variable.
        boolean isGlobalVariableConstantValue = (globalVariableDefinition != null)
            && (globalVariableDefinition.getDefaultValue() != null);
        // A value in the workflow system properties takes precedence. getValueFromGlobalVariable
        // falls back to the global default only when the property lookup returns null.
        if (getWorkflowSystemProperties().containsProperty(getFrom().getName()) 
            || isGlobalVariableConstantValue) {
            IBISProperty value = getValueFromGlobalVariable(globalVariableDefinition);
            assignmentSourceValue.setPropertyValue(value);
            assignmentSourceValue.setDataBaseType(variableDefinition.getVariableType().getBaseType());

            assignmentSourceValue.setXPathString(getFrom().getXPath());
            if (getFrom().isDeleteAfterwards()) {
                assignmentSourceValue.setVariableToBeDeleted(getFrom().getName());
            }
            // An XPath can only be applied to a dom4j Document value. A string or other typed
            // value combined with a set XPath is reported as a mismatched assignment rather than
            // evaluated.
            if (!assignmentSourceValue.getPropertyValue().getType().equals(Document.class)
                && StringUtil.isSet(assignmentSourceValue.getXPathString())) {
                throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                    new VelnonexException("VariableMappingWrongInputTypeForVariableXPath", getFrom().getName()));
            }
            Tracer.debug("from variable: " + assignmentSourceValue.getPropertyValue().getStringValueForTrace());
        } else if (!isIgnoreUninitializedFromVariable()) {
            throw new VelnonexException(ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(), new VelnonexException(
                "VariableMappingVariableUninitialized", getFrom().getName()));
        }
        if (assignmentSourceValue.isEmpty() && !isIgnoreMissingFromData()){
            throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException("VariableMappingVariableValueEmpty",
                getFrom().getName()));
        }
        // Validation runs before processXPath, so the whole variable value is checked against the
        // declared type, not the XPath selection.
        validateVariableTypeAndValue(assignmentSourceValue, variableDefinition);
        processXPath(assignmentSourceValue);
        // This second emptiness check covers the case where the variable had a value but the XPath
        // selected nothing from it.
        if (assignmentSourceValue.isEmpty() && !isIgnoreMissingFromData()){
            throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException("VariableMappingVariableXPathResultEmpty",
                getFrom().getXPath(), getFrom().getName()));
        }
        return assignmentSourceValue;
    }

    /**
     * Validates that the variable type and the value are consistent to each other
     * @param assignmentSourceValue
     * @param varDef
     * @throws VelnonexException 
     */
    private void validateVariableTypeAndValue(AssignmentSourceValue assignmentSourceValue,
        VariableDefinition varDef) throws VelnonexException {
        // Only values found in the workflow system properties are checked; a value that comes only
        // from a global default skips validation. A fresh property of the declared base type is
        // filled from the value's string form and then discarded, so the only effect is any
        // exception that conversion throws.
        if (getWorkflowSystemProperties().containsProperty(getFrom().getName())
            && !assignmentSourceValue.isEmpty() && (null != assignmentSourceValue.getPropertyValue())
            && (null != varDef)) {
            IBISProperty targetProperty = PropertyFactory.createProperty(varDef.getVariableType().getBaseType(), varDef
                .getName());
            AssignmentTargetPropertyWrapper targetPropertyWrapper = AssignmentTargetPropertyWrapper
                .createForVariableValue(targetProperty, varDef);
            targetPropertyWrapper.setValueFromString(assignmentSourceValue.getPropertyValue().getStringValue());
        }
    }
    
    /**
     * @return the global variable definition
     */
    private WorkflowVariableDefinition getGlobalVariableDefinition() {
        I_ServerConfigurationHandler handler = ServerConfiguration.getHandler();
        WorkflowVariableDefinition globalVariableDefinition;
        
        // The server configuration handler reads global definitions from the server-side utility,
        // and any other handler reads them from the client-side one, so the same lookup works in
        // both settings. Either way the result is null when no global variable has this name.
        if(handler instanceof ServerConfigurationHandler) {
            globalVariableDefinition = (WorkflowVariableDefinition) GlobalVariableUtil.getGlobalVariableDefinitionsList()
                .getVariableDefinition(getFrom().getName());
        } else {
            globalVariableDefinition = (WorkflowVariableDefinition) com.velnonex.ibis.client.globalvariable.GlobalVariableUtil
                .getGlobalVariableDefinitions().getVariableDefinition(getFrom().getName());
        }
        return globalVariableDefinition;
    }

    /**
     * @param globalVariableDefinition
     * @return the value from global variable
     */
    private IBISProperty getValueFromGlobalVariable(WorkflowVariableDefinition globalVariableDefinition) {
        // Example: if the name has no workflow property but its global definition has default
        // value 5, the default 5 is returned. If neither exists, the result is null.
        IBISProperty valueFromWorkflowSystemProperties = getWorkflowSystemProperties().get(getFrom().getName());
        if (valueFromWorkflowSystemProperties == null) {
            if (globalVariableDefinition != null) {
                valueFromWorkflowSystemProperties = globalVariableDefinition.getDefaultValue();
            }
        }
        return valueFromWorkflowSystemProperties;
    }

}
