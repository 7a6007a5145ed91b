package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.server.utils.assignments.targethandlers.AssignmentTargetPropertyWrapper;
import com.velnonex.ibis.server.utils.assignments.targethandlers.ToWorkflowInputVariableHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Moves variable values between a calling workflow and the linked sub-workflow:
 * prepareWFSystemPropertiesForWFConnectorRun before the call,
 * prepareWFSystemPropertiesForWorkflowReturn after it. Which rules apply depends on whether
 * variable filtering is used.
 */
public class WorkflowConnectorVariableMappingsHandler
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowConnectorVariableMappingsHandler.class);

    private final IBISPropertyHandler wfModuleProperties;
    private final VariableDefinitions sourceWorkflowVarDefs;
    private final WorkflowVariableDefinitions linkedWorkflowVarDefs;

    private static final String IS_IGNORE_MISSING_FROM_DATA = "isIgnoreMissingFromData";

    public WorkflowConnectorVariableMappingsHandler(IBISPropertyHandler wfModuleProperties, 
    	VariableDefinitions sourceWorkflowVarDefs, WorkflowVariableDefinitions linkedWorkflowVarDefs)
    {
    	this.sourceWorkflowVarDefs = sourceWorkflowVarDefs;
    	// A null handler is replaced by an empty one, so the later get and getProperty calls on
    	// the module properties need no null checks.
    	this.wfModuleProperties = wfModuleProperties != null? wfModuleProperties : new IBISPropertyHandler(); // just in case
    	this.linkedWorkflowVarDefs = linkedWorkflowVarDefs;
    }

	/**
	-- WorkflowConnector behaviour ---------------------------------------------------------------------------------------------------------------------

	   'variable filtering' means that the input/output variables of the sub-workflow are NOT 
	   automatically mapped by name with the same name variables of the calling workflow, but a special
	   mapping for them is taken from the configuration of the WorkflowConnector module properties.

    the following properties come into the play to know how to handle the input/output variables of the sub-workflow:
    
	  1) the workflow definition of the called sub-workflow has set its 
	     property 'whether input/output variables must be mapped explicitly' (-> variableDefinitions.isRequireVariableFiltering)
	  2) the workflow connector module has configured a mapping for those input/output variables in its properties
	     (-> "InputVariablesMap"/"OutputVariablesMap" map properties)
	  3) the workflow connector module has a property "use variable filtering" (-> 'useVariableFiltering' property)
	*/
	
	/**
	decision if workflow variable filtering is to be applied when calling the workflow connector
	
	if the workflow variable filtering is applied, the called sub-workflow gets only the mapped 
	variables of the calling workflow and the calling workflow gets back only the result of the mapped 
	sub-workflow's output variables
	*/
	public boolean isVariableFilteringToBeUsed()
	{
		return WorkflowConnector.isVariableFilteringToBeUsed(this.wfModuleProperties, linkedWorkflowVarDefs);
	}

	/**
	decision if the 'useVariableFiltering' property is set at this workflow connector; if that property
	is missing, the setting 'whether input/output variables must be mapped explicitly' 
	(-> variableDefinitions.isRequireVariableFiltering) of the called sub-workflow is used instead
	*/
	public boolean isUseVariableFilteringPropertySet()
	{
		// With no 'useVariableFiltering' entry, the sub-workflow's isRequireVariableFiltering
		// decides instead. Without linked definitions the result is false.
		if(isUseVariableFilteringPropertyIsMissing())
			return null != this.linkedWorkflowVarDefs && this.linkedWorkflowVarDefs.isRequireVariableFiltering();
		else
			return WorkflowConnector.isUseVariableFilteringPropertySet(this.wfModuleProperties);
	}
	
	private boolean isUseVariableFilteringPropertyIsMissing()
	{
		return this.wfModuleProperties == null || this.wfModuleProperties.isEmpty() || this.wfModuleProperties.getProperty("useVariableFiltering") == null;
	}

	/**
	 * Overwrites the handler passed in, which then becomes the sub-workflow's property set. The
	 * finally block drops the hidden input value properties whichever branch ran, even after an
	 * exception, so they never outlive this call.
	 */
	public void prepareWFSystemPropertiesForWFConnectorRun(IBISPropertyHandler wfSystemProperties) throws VelnonexException
    {
        try
        {
            if(isVariableFilteringToBeUsed()) {
                performVariableFilteringForWFConnectorRun(wfSystemProperties);
            }
            else
            {
                performCheckForWFInputVariablesForWFConnectorRun(wfSystemProperties);
            }
        }
        finally {
            ToWorkflowInputVariableHandler.deleteAllHiddenWFInputVarValueProperties(wfSystemProperties);
        }
    }

	private void performVariableFilteringForWFConnectorRun(IBISPropertyHandler wfSystemProperties)
			throws VelnonexException
	{
		/* the workflow variable filtering has to be applied, so the sub-workflow gets only the mapped values
		 * to its input variables according to the variables mapping defined in the configuration of
		 * the workflow connector module of the calling workflow */

		List<VariableDefinition> linkedWFInputVariableDefinitions = getLinkedWFInputVariableDefinitions();

		// Filtering is to be used, but neither the connector property nor the sub-workflow's
		// requirement switches it on. Inputs then have no configured mapping, so this fails. A
		// sub-workflow with no inputs needs none and passes.
		if (! isUseVariableFilteringPropertySet() && ! linkedWFInputVariableDefinitions.isEmpty()) {
			Tracer.debug("performVariableFilteringForWFConnectorRun: input/output variable mapping is not configured");
			throw new VelnonexException("WFConnector.MissingInputOutputMapping");
		}

		Tracer.debug("performVariableFilteringForWFConnectorRun: variableFiltering is enabled - target workflow gets only the mapped values of its input variables");

		// Keeps every original property, including the normal variable values removed below.
		// doWFInputVariableMapping reads source values from this copy after they are gone from
		// wfSystemProperties.
		IBISPropertyHandler inputWFSystemPropertiesBak = new IBISPropertyHandler();
		/* remove from the system properties to the linked workflow
		 * all that are not hidden or system variable values (normal variable values should not be transferred)
		 * to give opportunity to map them from the source workflow system props to the target workflow */
		for (IBISProperty wfSystemProperty : wfSystemProperties.getPropertyList()) {
			inputWFSystemPropertiesBak.setProperty(wfSystemProperty);
			if (! isHiddenOrSystemVariableValue(wfSystemProperty))
				wfSystemProperties.removeProperty(wfSystemProperty.getName());
		}

		MapProperty inputMapping = (MapProperty) this.wfModuleProperties.get("InputVariablesMap");
		for (VariableDefinition linkedWFInputVariable : linkedWFInputVariableDefinitions) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("processing workflow input variable '"+linkedWFInputVariable.getName()+"'");

			/* the mapping result for this input variable may already be in the 
			 * corresponding hidden variable of the property handler - in this case it is used */
			String nameOfHiddenInputVarValuePropertySetByVarMapping = "_hidden.ISWFConnector.WFInputVariableValue." +linkedWFInputVariable.getName();
        	// The value for each input comes from the first match: a hidden mapping result, then
        	// an InputVariablesMap entry, then the variable's default value. If none matches, an
        	// exception is thrown.
        	if (wfSystemProperties.containsProperty(nameOfHiddenInputVarValuePropertySetByVarMapping)) {
            	if (Tracer.isDebugEnabled())
            		Tracer.debug(" - input variable '"+linkedWFInputVariable.getName()+"' will get its value from a corresponding " +
            				"mapping result (result is in '"+nameOfHiddenInputVarValuePropertySetByVarMapping+"')");

        		IBISProperty propertyToBeSet = ToWorkflowInputVariableHandler.createTargetVariablePropertyFromHiddenValueProperty(wfSystemProperties, linkedWFInputVariable);
                wfSystemProperties.setProperty(propertyToBeSet);
			}
			else if (inputMapping != null  &&  inputMapping.containsProperty(linkedWFInputVariable.getName())) {
				String sourceVariableName = inputMapping.get(linkedWFInputVariable.getName()).getStringValue();

				/*
                 * the variable mapping fails by default if there is no
				 * value for the mapped input variable. It is possible to configure it that there is no runtime error in this case and the
				 * target workflow input variable has got its default value of its workflow variable definition in this case
				 */
                boolean ignoreMissingFromData = false;
                // The flag is stored in the same map under "<input name>|isIgnoreMissingFromData",
                // e.g. "orderId|isIgnoreMissingFromData" for input "orderId". If the entry is
                // absent, missing source values fail.
                if (inputMapping.get(linkedWFInputVariable.getName() + "|" + IS_IGNORE_MISSING_FROM_DATA) != null) {
                	ignoreMissingFromData = inputMapping.get(linkedWFInputVariable.getName() + "|" + IS_IGNORE_MISSING_FROM_DATA).booleanValue();
                }

				if (Tracer.isDebugEnabled())
					Tracer.debug(" - input variable '"+linkedWFInputVariable.getName()+"' should get its value from variable '"+sourceVariableName+"' of the source workflow");

				/* means that the value of input variable x of the target workflow is to be fed from
				 * the value of variable y from the source workflow */
				IBISProperty propertyToBeSet = doWFInputVariableMapping(sourceVariableName, inputWFSystemPropertiesBak, linkedWFInputVariable, ignoreMissingFromData);
				wfSystemProperties.setProperty(propertyToBeSet);
			}
			else
			{
                // The cast holds because getLinkedWFInputVariableDefinitions only returns
                // WorkflowVariableDefinition instances.
                IBISProperty defaultValue = ((WorkflowVariableDefinition)linkedWFInputVariable).getDefaultValue();
                if (defaultValue == null) {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug(" - no mapping defined for input variable '"+linkedWFInputVariable.getName()+"' and no default value set -> throw exception");
                    throw new VelnonexException("WFConnector.MissingMappingForInputVariable", linkedWFInputVariable.getName());
                }
                else
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug(" - no mapping defined for input variable '"+linkedWFInputVariable.getName()+"' - taking the default value");
                    // The default value is copied under the input variable's name, so the
                    // definition's own property object is not placed in the handler.
                    wfSystemProperties.setProperty(defaultValue.copy(linkedWFInputVariable.getName()));
                }
			}
		}
	}

	/**
	 * Builds the sub-workflow input value from a source workflow variable. A missing source value
	 * throws unless isIgnoreMissingFromData is set. In that case a fresh property of the input's
	 * base type is returned, holding the default value if one exists and left unset otherwise.
	 */
	private IBISProperty doWFInputVariableMapping(String sourceVariableName, IBISPropertyHandler sourceWorkflowWFSystemProperties, 
	        VariableDefinition linkedWFInputVariable, boolean isIgnoreMissingFromData) throws VelnonexException
	{
		IBISProperty inputVarValue = sourceWorkflowWFSystemProperties.get(sourceVariableName);
		if(inputVarValue == null && !isIgnoreMissingFromData) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("no value found for source workflow variable '"
						+sourceVariableName+"'; all source workflow variable values: "+ sourceWorkflowWFSystemProperties);
			throw new VelnonexException("WFConnector.MissingValueForInputVariable", linkedWFInputVariable.getName(), sourceVariableName);
		}

		IBISProperty newProperty = PropertyFactory.createProperty(linkedWFInputVariable.getVariableType().getBaseType(), linkedWFInputVariable.getName());

        IBISProperty propertyToBeSet;
		if (null == inputVarValue) {
		    WorkflowVariableDefinition def = (WorkflowVariableDefinition)linkedWFInputVariable;
		    if (def.getDefaultValue() != null) {
		        newProperty.setValue(def.getDefaultValue().getValue());
		    }
		    propertyToBeSet = newProperty;
		}
		else {
			// Conversion is skipped only when the classes match exactly. A subclass or superclass
			// still goes through the wrapper below.
			if(inputVarValue.getClass().equals(newProperty.getClass())) { // same property class - the value can be copied without conversion
			    propertyToBeSet = inputVarValue.copy(linkedWFInputVariable.getName());
			}
			else {
    			if(Tracer.isDebugEnabled()) {
    				String linkedWFInputVariableTypeString = XmlUtil.getQNameString(linkedWFInputVariable.getVariableType().getTypeName());
    				Tracer.debugf("type of input variable '%s' (%s) does not match type of source variable '%s' (%s), doing conversion...",
    						linkedWFInputVariable.getName(), linkedWFInputVariableTypeString,
    						sourceVariableName, XmlUtil.getQNameString(inputVarValue.getSchemaType()));
    			}
    			AssignmentTargetPropertyWrapper newPropertyWrapper = 
    			        AssignmentTargetPropertyWrapper.createForVariableValue(newProperty, linkedWFInputVariable);
    
    			VariableDefinition sourceWFVarDef = this.sourceWorkflowVarDefs.getVariableDefinition(sourceVariableName);
    			if(sourceWFVarDef == null) {
    				Tracer.warn("source workflow variable definition '"+sourceVariableName+"' not found");
    			}
    			// If the source definition is unknown, the conversion treats the value as
    			// xsd:anyType instead of failing.
    			QName inputVarValueBaseType = sourceWFVarDef != null ? sourceWFVarDef.getVariableType().getBaseType()
                        : XsdConstants.QNAME_XSD_ANYTYPE;
    			
    			newProperty = newPropertyWrapper.setValueFromProperty(inputVarValue, inputVarValueBaseType);
    			propertyToBeSet = newProperty;
			}
		}
		return propertyToBeSet;
	}

	/**
	 * Without filtering, values present under an input's name are passed on unchanged. Only absent
	 * inputs get their default value, and an absent input with no default throws.
	 */
	private void performCheckForWFInputVariablesForWFConnectorRun(IBISPropertyHandler wfSystemProperties)
			throws VelnonexException
	{
		/* the workflow variable filtering has not to be applied, so the WF connector module has to check the existence
		 * of all input variables (using the default value if the variable has no value assigned and the workflow to be 
		 * called has a default value defined for this variable) */

		List<VariableDefinition> linkedWFInputVariableDefinitions = getLinkedWFInputVariableDefinitions();
		
		Tracer.debug("performCheckForWFInputVariablesForWFConnectorRun: variableFiltering is NOT enabled");
		
		for(VariableDefinition linkedWFInputVariable : linkedWFInputVariableDefinitions) {
			if (! wfSystemProperties.containsProperty(linkedWFInputVariable.getName()))
			{
                IBISProperty defaultValue = ((WorkflowVariableDefinition)linkedWFInputVariable).getDefaultValue();
                if (defaultValue == null) {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug(" - input variable '"+linkedWFInputVariable.getName()+"' not given and no " +
                        		"default value set -> throw exception");
                    throw new VelnonexException("WFConnector.MissingInputVariable", linkedWFInputVariable.getName());
                }
                else
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug(" - setting default value for input variable '"+linkedWFInputVariable.getName()+"'");
                    wfSystemProperties.setProperty(defaultValue.copy(linkedWFInputVariable.getName()));
                }
			}
		}
	}

	/**
	 * Keeps the order of the linked definitions list and skips definitions that are not
	 * WorkflowVariableDefinition.
	 */
	private List<VariableDefinition> getLinkedWFInputVariableDefinitions()
	{
		List<VariableDefinition> inputVarDefs = new ArrayList<VariableDefinition>();
		for(VariableDefinition varDef : linkedWorkflowVarDefs.getVariableDefinitionsList())
		{
			if (varDef instanceof WorkflowVariableDefinition)
			{
				WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
				if (wfVarDef.isInputVariable())
				{
					inputVarDefs.add(varDef);
				}
			}
		}
		return inputVarDefs;
	}

	/**
	 * Does nothing without filtering. Otherwise the order matters. First the sub-workflow's normal
	 * values are set aside. Then the caller's values from before the call are restored. Last,
	 * mapped outputs are written, so they overwrite restored values of the same name. Unmapped
	 * outputs are not returned.
	 */
	public void prepareWFSystemPropertiesForWorkflowReturn(
					IBISPropertyHandler wfSystemProperties,
					IBISPropertyHandler sourceWorkflowSystemPropertiesBefore)
			    throws VelnonexException
	{
		if(!isVariableFilteringToBeUsed()) {
			return;
		}

		Tracer.debug("prepareWFSystemPropertiesForWorkflowReturn: variableFiltering is enabled - taking only the output variables back to the source workflow");

		/* remove the not hidden or system variable properties from the system props of the just finished target workflow
		   and restore the normal variable values of the source workflow from before the call of the sub-workflow */
		// they should not be transferred back to the calling workflow instance
		IBISPropertyHandler targetWFNormalVariableValues = new IBISPropertyHandler();
		for (IBISProperty wfSystemProperty : wfSystemProperties.getPropertyList()) {
			if (! isHiddenOrSystemVariableValue(wfSystemProperty)) {
				IBISProperty normalVariableProperty = wfSystemProperties.get(wfSystemProperty.getName());
				targetWFNormalVariableValues.setProperty(normalVariableProperty);
				wfSystemProperties.removeProperty(wfSystemProperty.getName());
			}
		}
		// Only normal values from before the call are restored. The current hidden, marker and
		// system properties stay as the sub-workflow left them.
		for (IBISProperty wfSystemPropertyBefore : sourceWorkflowSystemPropertiesBefore.getPropertyList()) {
			if (! isHiddenOrSystemVariableValue(wfSystemPropertyBefore)) {
				wfSystemProperties.setProperty(wfSystemPropertyBefore);
			}
		}

		MapProperty outputMapping = (MapProperty) this.wfModuleProperties.get("OutputVariablesMap");
		for (VariableDefinition linkedWFOutputVariable : getLinkedWFOutputVariableDefinitions()) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("processing workflow output variable '"+linkedWFOutputVariable.getName()+"'");

			// Unlike inputs, an output without a mapping entry is simply dropped; it is neither an
			// error nor given a default.
			if(outputMapping != null  &&  outputMapping.containsProperty(linkedWFOutputVariable.getName())) {
				String sourceWFVariableName = outputMapping.get(linkedWFOutputVariable.getName()).getStringValue();
				if (Tracer.isDebugEnabled())
					Tracer.debug(" - output variable '"+linkedWFOutputVariable.getName()+"' is to be "
							+ "mapped to variable '"+sourceWFVariableName+"' of the source workflow");

				IBISProperty propertyToBeSet = doWFOutputVariableMapping(linkedWFOutputVariable, targetWFNormalVariableValues, sourceWFVariableName);
				wfSystemProperties.setProperty(propertyToBeSet);
			}
			else {
			    if (Tracer.isDebugEnabled())
				    Tracer.debug(" - no mapping defined for output variable '"+linkedWFOutputVariable.getName()+"' - doing nothing");
			}
    	}
	}

	private IBISProperty doWFOutputVariableMapping(
			VariableDefinition linkedWFOutputVariable,
			IBISPropertyHandler targetWFNormalVariableValues,
			String sourceWFVariableName) throws VelnonexException
	{
		// Outputs have no ignore option: a mapped output with no value in the finished
		// sub-workflow always throws.
		IBISProperty outputVarValue = targetWFNormalVariableValues.get(linkedWFOutputVariable.getName());
		if(outputVarValue == null) {
			if(Tracer.isDebugEnabled())
				Tracer.debug("no value found for workflow output variable '"+linkedWFOutputVariable.getName()
						+"'; all variable values of the target workflow: "+ targetWFNormalVariableValues);
			throw new VelnonexException("WFConnector.MissingValueForOutputVariable",
										sourceWFVariableName, linkedWFOutputVariable.getName());
		}

		VariableDefinition sourceWFVarDef = this.sourceWorkflowVarDefs.getVariableDefinition(sourceWFVariableName);
		if(sourceWFVarDef == null)
			Tracer.warn("source workflow variable definition '"+sourceWFVariableName+"' not found");

		// Null when the caller's variable definition is unknown. The value is then copied under
		// the caller's variable name without conversion.
		IBISProperty newProperty = sourceWFVarDef != null ? 
				PropertyFactory.createProperty(sourceWFVarDef.getVariableType().getBaseType(), sourceWFVariableName)
					: null;

		IBISProperty propertyToBeSet;
		// Conversion happens only when the target definition is known and the property classes
		// differ exactly.
		if(newProperty != null  &&  ! outputVarValue.getClass().equals(newProperty.getClass())) {
			// different property classes - the value has to be converted
			if(Tracer.isDebugEnabled()) {
				String sourceWFVarDefTypeName = XmlUtil.getQNameString(sourceWFVarDef.getVariableType().getTypeName());
				Tracer.debugf("type of output mapping target variable '%s' (%s) does not match type of returned variable '%s' (%s), doing conversion...",
						sourceWFVarDef.getName(), sourceWFVarDefTypeName,
						linkedWFOutputVariable.getName(), XmlUtil.getQNameString(outputVarValue.getSchemaType()));
			}

			AssignmentTargetPropertyWrapper newPropertyWrapper = 
					AssignmentTargetPropertyWrapper.createForVariableValue(newProperty, sourceWFVarDef);
			QName outputVarValueBaseType = sourceWFVarDef.getVariableType().getBaseType();
			newProperty = newPropertyWrapper.setValueFromProperty(outputVarValue, outputVarValueBaseType);

			propertyToBeSet = newProperty;
		}
		else {
			propertyToBeSet = outputVarValue.copy(sourceWFVariableName);
		}
		return propertyToBeSet;
	}

	private List<VariableDefinition> getLinkedWFOutputVariableDefinitions()
	{
		List<VariableDefinition> outputVarDefs = new ArrayList<VariableDefinition>();
		for(VariableDefinition varDef : linkedWorkflowVarDefs.getVariableDefinitionsList())
		{
			if(varDef instanceof WorkflowVariableDefinition )
			{
				WorkflowVariableDefinition wfVarDef = (WorkflowVariableDefinition) varDef;
				if(wfVarDef.isOutputVariable())
				{
					outputVarDefs.add(varDef);
				}
			}
		}
		return outputVarDefs;
	}

	/**
	 * These properties survive filtering in both directions: names starting "_hidden.", the
	 * connector, crash and resume marker prefixes, and system variable names. Everything else
	 * counts as a normal variable value.
	 */
	private boolean isHiddenOrSystemVariableValue(IBISProperty wfSystemProperty)
	{
		if (wfSystemProperty.getName().startsWith("_hidden.") ||
			wfSystemProperty.getName().startsWith("ISWFConnector@@@") ||
			wfSystemProperty.getName().startsWith("ISServerCrash@@@") || // server crash marker property is kept
			wfSystemProperty.getName().startsWith("ISServerResume@@@") || // server resume marker property is kept
			WorkflowVariableDefinitionsFactory.isSystemVariable(wfSystemProperty.getName()))
			return true;
		else
			return false;
	}

}
