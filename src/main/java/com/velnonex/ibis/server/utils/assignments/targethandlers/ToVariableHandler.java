/*
 * Writes an assignment's source value into a workflow variable, kept as a workflow system property
 * under the variable's name. The variable must be defined. A "set null" source either marks the
 * whole variable for deletion or removes the nodes a target XPath selects. Any other source is
 * first adapted by the target XPath, if set, and then written into a new property built from the
 * variable's type. After a write the property is stored, a message-part variable's owning message
 * variable is initialized, system properties are flagged as changed and, when the assignments
 * enable it, the value is validated against the schema.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.xpath.XPathResult;

import javax.xml.namespace.QName;

import org.dom4j.Document;

public class ToVariableHandler extends AbstractAssignmentTargetHandler<ToVariable> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ToVariableHandler.class);   
    
    protected ToVariableHandler(ToVariable to, AssignmentHandlerParams params,
            AssignmentExecutionData executionData) {
        super(to, params, executionData);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        // An undefined target name fails here, before either the delete path or the write path
        // touches any property.
        VariableDefinition targetVariableDef =
                this.getVariables().getVariableDefinition(getTo().getName());
        if (targetVariableDef == null) {
            throw new VelnonexException("VariableMappingVarUndef", getTo().getName());
        }
        IBISProperty targetProperty;
        if (assignmentSourceValue.isTargetSetNull()) {
            // Null means the whole variable is to be deleted; that is only recorded on the source
            // value, and everything below is skipped.
            targetProperty = this.handleDeleteOnTarget(getTo(), assignmentSourceValue);
        } else {
            //handle an XPath given in the assignment target
            AssignmentSourceValue adaptedAssignmentSourceValue = handleTargetVariableXPath(getTo(), assignmentSourceValue);
            
            //create new target-property
            if (targetVariableDef.getVariableType().isOfMessageKind()) {
                // Message-kind variables get a WSDLMessageProperty built from the definition and
                // the current system properties; any other type gets a factory property for its
                // base type.
                targetProperty = new WSDLMessageProperty(targetVariableDef, this.getWorkflowSystemProperties());
            } else {
                // A new property is built on every write; the currently stored value is not reused
                // at this point.
                targetProperty = PropertyFactory.createProperty(
                        targetVariableDef.getVariableType().getBaseType(), targetVariableDef.getName());
            }
            // The wrapper carries the variable definition along with the new property for the
            // value write below.
            AssignmentTargetPropertyWrapper targetPropertyWrapper = AssignmentTargetPropertyWrapper.
                    createForVariableValue(targetProperty, targetVariableDef);
            
            //perform the actual assignment on the target property
            targetProperty = this.assignValueToTargetProperty(adaptedAssignmentSourceValue, targetPropertyWrapper);
        }
        
        // A null property, from a whole-variable delete or from assignValueToTargetProperty,
        // leaves the system properties, the changed flag and validation untouched.
        if (targetProperty != null)
        {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("processDataAssignments(): Setting variable content: variable="
                        + getTo().getName()
                        + "; property value=["
                        + StringUtil.getStringValueForTrace(targetProperty)
                        + "]");
            }
            
            this.getWorkflowSystemProperties().setProperty(targetProperty);
            
            //special handling for MessagePartType: message variable itself needs
            //to be initialized in this case
            if (targetVariableDef.getVariableType() instanceof MessagePartType) {
                String msgVarName =
                        VariableUtil.getMessageVariableNameForPartVariable(targetVariableDef);
                VariableDefinition msgVar = getVariables().getVariableDefinition(msgVarName);
                if (msgVar == null) {
                    throw new VelnonexException("VariableMappingVarUndef", msgVarName);
                }
                
                if (this.getWorkflowSystemProperties().containsProperty(msgVar.getName()) &&
                        this.getWorkflowSystemProperties().get(msgVar.getName()) instanceof WSDLMessageProperty) {
                    ((WSDLMessageProperty)this.getWorkflowSystemProperties().get(msgVar.getName())).
                        initialize(msgVar, this.getWorkflowSystemProperties());
                } else {
                    this.getWorkflowSystemProperties().setProperty(
                            new WSDLMessageProperty(msgVar, this.getWorkflowSystemProperties()));
                }
            }
            this.getExecutionData().setWorkflowSystemPropertiesChanged(true);
            
            // Validation only runs when the assignments enable it, and only after the value has
            // been stored and flagged as changed.
            if (this.getAssignments().isValidationEnabled()) {
                // trigger explicit validation of the assigned value
                Tracer.debug("processDataAssignments(): validate variable "
                    + targetVariableDef.getName());
                VariableUtil.validateVariableValue(new VariableValue(
                    targetVariableDef, targetProperty), this.getValidationSchema());                
            }
        }
    }

    /**
     * Gives a variable with no stored value a new document built by createDocument from its type
     * name, so a target XPath has something to run against. It returns without change when a
     * property with the variable's name already exists, when the variable is of message kind, or
     * when the factory maps its base type to any class other than XMLDocumentProperty.
     */
    private void initXMLTargetVariableIfNeeded(VariableDefinition targetVariableDef) {
        if (this.getWorkflowSystemProperties().containsProperty(targetVariableDef.getName())) {
            return;
        }
        if (targetVariableDef.getVariableType().isOfMessageKind()) {
            //not handled by this method
            return;
        }
        if (PropertyFactory.getInstance().getClassForSchemaType(
                targetVariableDef.getVariableType().getBaseType()) != XMLDocumentProperty.class) {
            //only XML properties are handled by this method
            return;
        } 
        Tracer.debug("processDataAssignments(): initializing value of variable "
                + targetVariableDef.getName());
        IBISProperty property = PropertyFactory.createProperty(
                targetVariableDef.getVariableType().getBaseType(),
                targetVariableDef.getName());
        QName rootElementName = targetVariableDef.getVariableType().getTypeName();
        Document documentValue = createDocument(rootElementName);
        property.setValue(documentValue);
        this.getWorkflowSystemProperties().setProperty(property);
    }

    /**
     * Without a target XPath the whole variable is marked for deletion and null is returned. With
     * one, the variable must already hold a Document, otherwise an uninitialized or
     * mismatched-assignment fault is thrown. The XPath is evaluated on that document. Then either
     * the whole variable is marked for deletion, again returning null, or the selected nodes are
     * removed and the property is returned for the caller to store.
     */
    private IBISProperty handleDeleteOnTarget(ToVariable toVar, AssignmentSourceValue assignmentSourceValue) 
            throws VelnonexException {
        if (StringUtil.isNotSet(toVar.getXPath())) {
            assignmentSourceValue.setVariableToBeDeleted(toVar.getName());
            return null;
        }
        // No initialization happens on this path, so an XPath delete on a variable without a value
        // fails with the uninitialized-variable fault.
        IBISProperty toVarCurrentProperty = this.getWorkflowSystemProperties().get(toVar.getName());
        if (toVarCurrentProperty == null) {
            Tracer.error("target variable has not been initialized: cannot execute XPath");
            throw new VelnonexException(
                ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(),
                new VelnonexException("VariableMappingTargetVariableXPath.VarUninitialized", toVar.getName()));
        }
        if (!toVarCurrentProperty.getType().equals(Document.class)) {
            Tracer.error("content of target variable is not xml: cannot execute XPath");
            throw new VelnonexException(
                ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                new VelnonexException("VariableMappingWrongInputTypeForVariableXPath", toVar.getName()));
        }
        Document toVarCurrentDocument = (Document)toVarCurrentProperty.getValue();
        XPathResult xPathResult = getXPathResult(toVar.getXPath(), toVarCurrentDocument);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("result of evaluating target XPath '" + toVar.getXPath()
                    + "' (node(s) to be deleted): "
                    + StringUtil.getStringValueForTrace(xPathResult.getObject()));
        }
        // When xPathResultIsDocumentOrRoot holds, the whole variable is marked for deletion
        // instead of detaching nodes.
        if (xPathResultIsDocumentOrRoot(xPathResult, toVarCurrentDocument)) {
            assignmentSourceValue.setVariableToBeDeleted(toVar.getName());
            return null;
        }
        // Nodes are detached from the document held by the current property, and that same
        // property object is returned to be stored again.
        detachXPathResultNodesFromSameDocument(xPathResult, toVarCurrentDocument);
        return toVarCurrentProperty;
    }

    /**
     * Returns the source unchanged when no target XPath is set. Otherwise it prepares an unset XML
     * variable, requires a Document value, lets handleTargetXPath resolve the XPath against it,
     * and turns each TargetXPathException kind into a VelnonexException with a variable-specific
     * message key.
     */
    private AssignmentSourceValue handleTargetVariableXPath(ToVariable toVar,
                    AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        if (StringUtil.isNotSet(toVar.getXPath())) {
            return assignmentSourceValue;
        }
        // The only caller passes getTo(), so this is the same definition the caller found.
        VariableDefinition targetVariableDef =
                this.getVariables().getVariableDefinition(getTo().getName());
        // Runs before the lookup below so that an unset XML variable gets a document to evaluate
        // the XPath on instead of failing as uninitialized.
        initXMLTargetVariableIfNeeded(targetVariableDef);
        IBISProperty toVarCurrentProperty = this.getWorkflowSystemProperties().get(toVar.getName());
        if (toVarCurrentProperty == null) {
            Tracer.error("target variable has not been initialized: cannot execute XPath");
            throw new VelnonexException(
                ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(),
                new VelnonexException("VariableMappingTargetVariableXPath.VarUninitialized", toVar.getName()));
        }
        // Only a Document value is accepted here; there is no special-value conversion as for
        // module properties.
        if (!toVarCurrentProperty.getType().equals(Document.class)) {
            Tracer.error("content of target variable is not xml: cannot execute XPath");
            throw new VelnonexException(
                ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                new VelnonexException("VariableMappingWrongInputTypeForVariableXPath", toVar.getName()));
        }
        
        String xPath = toVar.getXPath();
        Document document = (Document)toVarCurrentProperty.getValue();
        try {
            return handleTargetXPath(xPath, document, assignmentSourceValue);
        } catch (TargetXPathException e) {
            switch (e.getType()) {
            // This kind is reported without the selection-failure fault wrapper, unlike the ones
            // below.
            case WRONG_XPATH_RESULT_DOCUMENT:
                throw new VelnonexException("VariableMappingTargetVariableXPath.WrongResultDocument", toVar
                        .getName());
            case EMPTY_XPATH_RESULT:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException(
                        "VariableMappingTargetVariableXPath.EmptyResult", toVar.getName()));
            case MULTIPLE_NODES_XPATH_RESULT:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException(
                        "VariableMappingTargetVariableXPath.MultipleNodesResult", toVar.getName()));
            case NON_NODE_XPATH_RESULT:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException(
                        "VariableMappingTargetVariableXPath.NonNodeResult", toVar.getName()));
            default:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString());
            }        
        }
    
       
    }

}
