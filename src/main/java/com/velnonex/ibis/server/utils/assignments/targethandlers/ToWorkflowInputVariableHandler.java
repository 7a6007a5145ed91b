/*
 * Stores the value assigned to a workflow input variable as a hidden workflow system property, and
 * later turns it into that variable's typed property. assignValueToTargetInternal builds the
 * property from the source value and stores it under HIDDEN_WF_INPUT_VAR_PREFIX plus the variable
 * name. It also stores the source's base type as a QName string under a second prefix, but only
 * when that type is more specific than xsd:anyType. It then marks the system properties as changed
 * and, if enabled, validates the value. createTargetVariablePropertyFromHiddenValueProperty
 * removes the hidden value again and, when its class does not match the variable's base type,
 * converts it using the stored base type. deleteAllHiddenWFInputVarValueProperties drops leftovers
 * with either prefix.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;

import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

public class ToWorkflowInputVariableHandler extends AbstractAssignmentTargetHandler<ToWorkflowInputVariable>
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(ToWorkflowInputVariableHandler.class);

   protected ToWorkflowInputVariableHandler(ToWorkflowInputVariable to, AssignmentHandlerParams params,
      AssignmentExecutionData executionData)
   {
      super(to, params, executionData);
   }

   /**
    * sets/updated the value of the state-variable for the specified target
    * 
    * @param assignmentSourceValue
    * @throws VelnonexException
    */
   @Override
   protected void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue) throws VelnonexException
   {
      // A "(delete target)" source is rejected here, before any property is built, so the same
      // check inside createTargetPropertyFromSourceValue is never reached on this path.
      if (assignmentSourceValue.isTargetSetNull())
      {
         throw new VelnonexException("Using \"(delete target)\" as source is not supported here");
      }

      // we get the data, the name of the input variable and store it for reference
      String wfInputVarName = getTo().getName();
      // For an input variable named orderId the property name becomes
      // "_hidden.ISWFConnector.WFInputVariableValue.orderId".
      String targetPropertyName = HIDDEN_WF_INPUT_VAR_PREFIX + wfInputVarName;

      // Null means the source carried no value at all; then nothing below runs and any hidden
      // value stored earlier for this variable stays as it was.
      IBISProperty targetProperty =
         createTargetPropertyFromSourceValue(assignmentSourceValue, targetPropertyName);

      // we got a property and set it as hidden workflow system property
      if (targetProperty != null)
      {
         if(Tracer.isDebugEnabled()){
            Tracer.debug("processDataAssignments(): Setting value for target workflow input variable: input variable="+wfInputVarName+"; property value=["+StringUtil.getStringValueForTrace(targetProperty)+"]");
         }
         getWorkflowSystemProperties().setProperty(targetProperty);
         // The reader falls back to xsd:anyType when no base-type property exists, so skipping
         // anyType here gives the same result on read.
         if(!XsdConstants.QNAME_XSD_ANYTYPE.equals(assignmentSourceValue.getDataBaseType())){
            String baseTypeQNameString = assignmentSourceValue.getDataBaseType().toString();
            String baseTypeInfoPropertyNameName = HIDDEN_WF_INPUT_VAR_BASE_TYPE_PREFIX + wfInputVarName;
            getWorkflowSystemProperties().setProperty(baseTypeInfoPropertyNameName, baseTypeQNameString);
         }
         // The flag is set in the shared execution data, so code outside this handler can see that
         // the system properties were changed.
         getExecutionData().setWorkflowSystemPropertiesChanged(true);
         
         // validation
         if (getAssignments().isValidationEnabled())
         {
            // The target variable is looked up in the workflow named by the module property
            // "WorkflowName", not in the workflow that is currently running.
            String workflowName = getModuleProperties().getProperty("WorkflowName"); 
            VariableDefinition targetVariableDef;
            Schema validationSchema;

            // without a workflow panel we use the workflow data of the server's workflow engine
            if (BasePanel.getWorkflowPanel() == null)
            {
               // Server-side path: if the engine has no data for that workflow, the import fails
               // with the "inputVariableSubWFUndef" message key.
               WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
               if (workflowData == null)
               {
                  throw new VelnonexException("inputVariableSubWFUndef", workflowName);
               }
               targetVariableDef = workflowData.getVariableDefinitions().getVariableDefinition(getTo().getName());
               validationSchema = workflowData.getValidationSchema();
            }
            // on the client side we have to use IBIS core utils
            else
            {
               // Client-side path: the workflow comes from the panel's local or server tree, and
               // its schema is compiled on the spot.
               I_Workflow workflow = getIWorkflowClient(workflowName);
               targetVariableDef = workflow.getVariableDefinitions().getVariableDefinition(getTo().getName());
               validationSchema = getValidationSchemaClient(workflow);
            }

            // The assignment names a variable that the target workflow does not define.
            if(targetVariableDef==null)
            {
               throw new VelnonexException("VariableMappingVarUndef", getTo().getName());
            }
            Tracer.debug("processDataAssignments(): validate variable " + targetVariableDef.getName());
            // Validation runs after the hidden property is already stored and flagged, so a
            // validation exception leaves the stored value in place.
            VariableUtil.validateVariableValue(new VariableValue(targetVariableDef, targetProperty), validationSchema);
         }
      }
   }

   /**
    * In edit mode the local tree is tried first and the server tree is the fallback; otherwise the
    * order is reversed. If neither tree holds the workflow, the result is null.
    */
   private I_Workflow getIWorkflowClient(String workflowName)
   {
      I_Workflow iWorkflow;
      if(BasePanel.getWorkflowPanel().isDiagramInEditMode())
      {
         if(null != BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowName))
         {
            iWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowName);
         }
         else
         {
            //dummy / faking for WorkflowActivity from Browser-Repository
            iWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(workflowName);
         }
      }
      else
      {
         if(null != BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(workflowName))
         {
            iWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(workflowName);
         }
         else
         {
            //dummy / faking for WorkflowActivity from faked-Editor-Repository
            iWorkflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflow(workflowName);
         }
      }
      return iWorkflow;
   }

   /**
    * Compiles every schema collected for the workflow into one Schema, which is then used to
    * validate the variable value.
    */
   private Schema getValidationSchemaClient(I_Workflow workflow) throws VelnonexException
   {
      return SchemaHelper
         .getCompiledSchema(workflow, SchemaHelper.getAllSchemas(workflow, true))
         .getSchema();
   }
   
   /**
    * The checks run in a fixed order: binary data stream first, then an existing property, then an
    * XML document, then a string. The first one that matches wins, and null is returned when none
    * of them supplies a value.
    */
   private IBISProperty createTargetPropertyFromSourceValue(AssignmentSourceValue assignmentSourceValue, String targetPropertyName) throws VelnonexException
   {
      // here we determine the value and create the variable name

      IBISProperty targetProperty;
      if (assignmentSourceValue.isUseDataStreamBinaryData())
      {
         // The binary content is read from the handler's data stream, not from the source value
         // object.
         targetProperty = new InternalDocumentProperty(targetPropertyName, getDataStream().getInputStream());
      }
      else if (assignmentSourceValue.getPropertyValue() != null)
      {
         // A copy is made under the hidden name, so the source property keeps its own name.
         targetProperty = assignmentSourceValue.getPropertyValue().copy(targetPropertyName);
      }
      else if (assignmentSourceValue.getDocumentValue() != null)
      {
         targetProperty = new XMLDocumentProperty(targetPropertyName, assignmentSourceValue.getDocumentValue());
      }
      else if (assignmentSourceValue.getStringValue() != null)
      {
         targetProperty = new StringProperty(targetPropertyName, assignmentSourceValue.getStringValue());
      }
      else if (assignmentSourceValue.isTargetSetNull())
      {
         // the source (use nil) is not supported
         throw new VelnonexException("Using \"(delete target)\" as source is not supported here");
      }
      else
      {
         // if nothing got calculated here, we keep the as is value
         targetProperty = null;
      }
      return targetProperty;
   }

   /**
    * Counterpart of assignValueToTargetInternal: it consumes the hidden value property and returns
    * it as a property of the variable's own type, named after the variable. A missing hidden value
    * is reported as an IllegalArgumentException, not as a VelnonexException.
    */
   public static IBISProperty createTargetVariablePropertyFromHiddenValueProperty(IBISPropertyHandler wfSystemProperties, VariableDefinition linkedWFInputVariable) throws VelnonexException {
      String nameOfHiddenInputVarValuePropertySetByVarMapping = HIDDEN_WF_INPUT_VAR_PREFIX + linkedWFInputVariable.getName();
      IBISProperty inputVarValue = wfSystemProperties.remove(nameOfHiddenInputVarValuePropertySetByVarMapping);
      if(inputVarValue == null){
         throw new IllegalArgumentException("Variable "+nameOfHiddenInputVarValuePropertySetByVarMapping+" not found in given variables");
      }
      // as we remove the property from workflow system properties, we may simply set the name to the variable-value to deploy-value
      inputVarValue.setRawName(linkedWFInputVariable.getName());
      // This is an empty property of the class that the variable's base type calls for. It serves
      // only as the class to compare against and as the target of a conversion.
      IBISProperty newProperty = PropertyFactory.createProperty(linkedWFInputVariable.getVariableType().getBaseType(), linkedWFInputVariable.getName());
      
      IBISProperty propertyToBeSet;
      // maybe we can reuse the recently created property
      if(inputVarValue.getClass().equals(newProperty.getClass())){
         propertyToBeSet = inputVarValue;
      }
      else
      {
         /*
          * we need to do the conversion \o/ -> we create a new AssignmentTargetPropertyWrapper and use it to set the
          * new and correct data type
          */
         AssignmentTargetPropertyWrapper newPropertyWrapper = AssignmentTargetPropertyWrapper.createForVariableValue(newProperty, linkedWFInputVariable);
         /*
          * we read the base-type from the properties and eventually remove it  
          */
         String inputVarValueBaseTypePropertyName = HIDDEN_WF_INPUT_VAR_BASE_TYPE_PREFIX + linkedWFInputVariable.getName();
         // The base-type property is removed while it is read. If it is absent, which is the case
         // when the source was xsd:anyType, the conversion uses xsd:anyType.
         String inputVarValueBaseTypeQNameString = wfSystemProperties.removeProperty(inputVarValueBaseTypePropertyName);
         QName inputVarValueBaseType = (inputVarValueBaseTypeQNameString != null) ? QName.valueOf(inputVarValueBaseTypeQNameString) : XsdConstants.QNAME_XSD_ANYTYPE;
         // and set the value from the original recently read value
         propertyToBeSet = newPropertyWrapper.setValueFromProperty(inputVarValue, inputVarValueBaseType);
      }
      return propertyToBeSet;
   }
   
   
   public static final String HIDDEN_WF_INPUT_VAR_PREFIX = "_hidden.ISWFConnector.WFInputVariableValue.";
   public static final String HIDDEN_WF_INPUT_VAR_BASE_TYPE_PREFIX = "_hidden.ISWFConnector.WFInputVariableValueBaseType.";

   /**
    * Removes every property whose name starts with either hidden prefix, whether it is a value or
    * a base type, for any variable.
    */
   public static void deleteAllHiddenWFInputVarValueProperties(IBISPropertyHandler wfSystemProperties) {
      for (IBISProperty wfSystemProperty : wfSystemProperties.getPropertyList()) {
         if(wfSystemProperty.getName().startsWith(HIDDEN_WF_INPUT_VAR_PREFIX) || wfSystemProperty.getName().startsWith(HIDDEN_WF_INPUT_VAR_BASE_TYPE_PREFIX)){
            wfSystemProperties.removeProperty(wfSystemProperty.getName());
         }
      }
   }
}
