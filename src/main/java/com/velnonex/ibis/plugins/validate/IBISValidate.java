/*
 * Validate module with two roles: as a plugin, execute passes the first input stream through
 * unchanged to the first output stream. Separately, validateVariables checks the values of the
 * variables listed in the module's Variables setting against the workflow's validation schema. It
 * stops at the first variable that has no definition, and it skips variables that have no value.
 */
package com.velnonex.ibis.plugins.validate;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Schema;

/**
 * Validation module for the platform.
 *
 */
public class IBISValidate implements I_IBISPluginInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISValidate.class);
	
	/*
	 * Property constants
	 */
	
	public static final String PROPERTYNAME_VARIABLES = "Variables";
	
	

	/*
	 * I_IBISPluginInterface implementation
	 */
	
	@SuppressWarnings("resource")
	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {

		Tracer.debug("execute(inputMessages=..., propertyMessages=..., outputMessages=..., propertyOutputMessages=...)");
		/*
		 * get input stream:
		 */
		if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
			throw new VelnonexException("MissingInputMessage"); //$NON-NLS-1$
		}

		/*
		 * get output stream:
		 */
		if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
			throw new VelnonexException("MissingOutputMessage"); //$NON-NLS-1$
		}

		try {
			/*
			 * Just copy the input message to the output 
			 */
			IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
			// The output stream is closed by this method, while the input stream is left as it is.
			outputMessages[0].close();
		} catch (Exception ex) {
			Tracer.error(ex);
			// Any failure while copying or closing, checked or unchecked, is rethrown as a single
			// VelnonexException.
			throw new VelnonexException("Error", ex); //$NON-NLS-1$
		}
	}

	public static void validateVariables(IBISPropertyHandler variableValuesPH, WorkflowVariableDefinitions variableDefinitions, IBISPropertyHandler wfModulePropertyHandler, WorkflowData workflowData) throws VelnonexException {
		Tracer.debug("validateVariables");
		List<String> variableNames = getVariableNames(wfModulePropertyHandler);
		// Returning before the schema is fetched means a module with no listed variables never
		// needs a validation schema.
		if (variableNames.size() == 0) {
			return;
		}
		Schema validationSchema = workflowData.getValidationSchema();
		if (validationSchema == null) {
			throw new VelnonexException("Error getting schema for validation"); //$NON-NLS-1$
		}
		// The values map is built once, and each listed variable is then looked up in it by name.
		Map<String, VariableValue> variableValuesMap = variableDefinitions.getVariableValuesMap(variableValuesPH, false, false);
		for (String variableName : variableNames) {
			Tracer.debug("validateVariables: validate variable " + variableName);
			VariableDefinition varDef = variableDefinitions.getVariableDefinition(variableName);
			if(varDef == null) {
				// An undefined name aborts the whole validation, so the variables listed after it
				// are not checked.
				throw new VelnonexException("Variable " + variableName + " is undefined");
			}					
			if (variableValuesMap.containsKey(variableName)) {
				VariableUtil.validateVariableValue(variableValuesMap.get(variableName), validationSchema);
			} else {
				Tracer.debug("validateVariables(): Variable " + variableName + " has no value");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<String> getVariableNames(IBISPropertyHandler wfModulePropertyHandler) {
		List<String> variableNames = new ArrayList<String>();
		// A null handler, or one without Variables, yields an empty list, which makes
		// validateVariables return at once.
		if(wfModulePropertyHandler != null && wfModulePropertyHandler.containsProperty(IBISValidate.PROPERTYNAME_VARIABLES)) {
			ListProperty variablesProperty = (ListProperty) wfModulePropertyHandler.get(IBISValidate.PROPERTYNAME_VARIABLES);
			for (IBISProperty variableNameProperty : variablesProperty.getPropertyArray()) {
				// Only the entry's name is used; the dialog stores each variable with the same
				// string as both name and value.
				variableNames.add(variableNameProperty.getName());					
			}
		}
		return variableNames;
	}
	
}
