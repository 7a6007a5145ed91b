/*
 * Writes an assignment's source value into the module properties, addressed by the target's name,
 * where the name "*" stands for the whole collection. A "set null" source removes the named
 * property or clears them all. A "*" target takes a Properties or Property XML document and splits
 * it into one assignment per Property element. A named target first passes its source through the
 * target XPath, if any, against the property's current XML content. Writes end in
 * assignValueToGivenTargetModuleProperty, which creates missing properties, may switch a
 * "Password" property to a PasswordProperty, stores the result and marks module properties as
 * changed.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.workflowtool.bpd.mapping.BPDTemplateMappingExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AnyProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;

import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Handler for value assignments to module property
 */

public class ToModulePropertyHandler
        extends
        AbstractAssignmentTargetHandler<ToModuleProperty> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ToModulePropertyHandler.class);

    protected ToModulePropertyHandler(ToModuleProperty to, AssignmentHandlerParams params,
            AssignmentExecutionData executionData) {
        super(to, params, executionData);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    @SuppressWarnings("unchecked")
    protected void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        // The null check comes before the "*" check, so a null source with "*" clears everything
        // instead of expecting a document; any target XPath is ignored on this path.
        if (assignmentSourceValue.isTargetSetNull()) {
            if ("*".equals(getTo().getName())) {
                Tracer.debug("processDataAssignments(): removing all moduleProperties");
                this.getModuleProperties().clear();
            } else {
                Tracer.debug("processDataAssignments(): removing moduleProperty " + getTo().getName());
                this.getModuleProperties().removeProperty(getTo().getName());
            }
            // The changed flag is set whether or not anything was actually removed.
            this.getExecutionData().setModulePropertiesChanged(true);
        } else if ("*".equals(getTo().getName())) {
            assignSourceValueToWholeModulePropertyHandler(assignmentSourceValue);
        } else {
            AssignmentSourceValue adaptedAssignmentSourceValue = handleTargetModulePropertyXPath(assignmentSourceValue);
            assignValueToGivenTargetModuleProperty(adaptedAssignmentSourceValue, getTo().getName());
        } 
    }

    /**
     * Fans a "*" assignment out into single-property assignments. A target XPath is rejected, and
     * so is a source whose document or root is missing or whose root is neither Properties nor
     * Property. For example, <Properties><Property name="a"/><Property name="b"/></Properties>
     * gives two calls, for "a" then "b", and a lone <Property name="a"/> root gives one. A
     * non-Property child aborts with an exception, but properties assigned from earlier children
     * stay set.
     */
    private void assignSourceValueToWholeModulePropertyHandler(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        if (StringUtil.isSet(getTo().getXPath())) {
            // TODO add support?
            throw new VelnonexException("XPath not supported in this case");
        }
        Document sourceDocument = assignmentSourceValue.getDocumentValue();
        if (sourceDocument == null
                || sourceDocument.getRootElement() == null
                || !(sourceDocument.getRootElement().getName().equals("Properties") || sourceDocument.getRootElement().getName().equals("Property"))) {
            throw new VelnonexException("Source value must be a 'Properties' or 'Property' xml structure");
        }
        List<Element> propertyElements;
        if (sourceDocument.getRootElement().getName().equals("Properties")) {
            // elements() yields only child elements, so text and comments between them are
            // skipped.
            propertyElements = sourceDocument.getRootElement().elements();
        } else {
            propertyElements = Collections.singletonList(sourceDocument.getRootElement());
        }
        for (Element propertyElement : propertyElements) {
            if (!propertyElement.getName().equals("Property")) {
                throw new VelnonexException("Source value must be a 'Properties' or 'Property' xml structure");
            }
            // Each element is deep-copied into a new document of its own, so the per-property
            // source shares no nodes with the caller's document.
            Document propertyElementDoc = DocumentHelper.createDocument(propertyElement.createCopy());
            AssignmentSourceValue propertyElementSourceValue = new AssignmentSourceValue();
            propertyElementSourceValue.setDocumentValue(propertyElementDoc, false);
            // The target name comes from each element's name attribute, not from the assignment
            // target, which is "*" here.
            String propertyNameFromElement = propertyElement.attributeValue("name");
            assignValueToGivenTargetModuleProperty(propertyElementSourceValue, propertyNameFromElement);
        }
        // Set once after the loop, and also when a Properties root has no children and nothing was
        // assigned.
        this.getExecutionData().setModulePropertiesChanged(true);
    }

    /**
     * Returns the source unchanged when no target XPath is set. Otherwise the named property must
     * exist and hold XML. A Document value is used directly, and a value accepted by
     * isPropertyWithSpecialValue is first rendered into a new document. The XPath is then resolved
     * by handleTargetXPath, and each TargetXPathException kind becomes a VelnonexException with a
     * module-property message key.
     */
    private AssignmentSourceValue handleTargetModulePropertyXPath(AssignmentSourceValue assignmentSourceValue)
            throws VelnonexException {
        if (StringUtil.isNotSet(getTo().getXPath())) {
            return assignmentSourceValue;
        }
        IBISProperty moduleProperty = this.getModuleProperties().get(getTo().getName());
        if (moduleProperty == null) {
            Tracer.error("moduleProperty " + getTo().getName() + " does not exist: cannot execute XPath");
            throw new VelnonexException("VariableMappingTargetModulePropertyXPath.PropertyUninitialized", getTo()
                    .getName());
        }
        Document document;
        if (moduleProperty.getType().equals(Document.class)) {
            document = (Document)moduleProperty.getValue();
        } else if (AssignmentHandler.isPropertyWithSpecialValue(moduleProperty)) {
            // The XPath then works on this new document built from the property, not on a value
            // stored in the property.
            document = DocumentHelper.createDocument(PropertyHelper.toElement(moduleProperty));
        } else {
            Tracer.error("content of moduleProperty " + getTo().getName() + " is not xml: cannot execute XPath");
            throw new VelnonexException(
                    ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(),
                    new VelnonexException("VariableMappingWrongInputTypeForModulePropertyXPath", getTo()
                            .getName()));
        }
        String xPath = getTo().getXPath();
        try {
            return handleTargetXPath(xPath, document, 
                    assignmentSourceValue);
        } catch (TargetXPathException e) {
            // Only WRONG_XPATH_RESULT_DOCUMENT is thrown without the selection-failure fault
            // around it.
            switch (e.getType()) {
            case WRONG_XPATH_RESULT_DOCUMENT:
                throw new VelnonexException("VariableMappingTargetModulePropertyXPath.WrongResultDocument", getTo()
                        .getName());
            case EMPTY_XPATH_RESULT:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException(
                        "VariableMappingTargetModulePropertyXPath.EmptyResult", getTo().getName()));
            case MULTIPLE_NODES_XPATH_RESULT:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException(
                        "VariableMappingTargetModulePropertyXPath.MultipleNodesResult", getTo().getName()));
            case NON_NODE_XPATH_RESULT:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException(
                        "VariableMappingTargetModulePropertyXPath.NonNodeResult", getTo().getName()));
            default:
                throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString());
            }        
        }
    }

    /**
     * Looks up the property by name, or creates an AnyProperty when none exists, and leaves the
     * actual write to assignValueToTargetProperty through a wrapper. A non-null result is stored
     * under its name and marks module properties as changed. A null result leaves both the
     * collection and the flag untouched.
     */
    private void assignValueToGivenTargetModuleProperty(AssignmentSourceValue assignmentSourceValue,
            String modulePropertyName) throws VelnonexException {
        IBISProperty targetProperty =
                this.getModuleProperties().get(modulePropertyName);
        if (targetProperty == null) {
            Tracer.debug("processDataAssignments(): Target moduleProperty " + modulePropertyName
                    + " does not exist - creating it...");
            targetProperty = new AnyProperty(modulePropertyName);
        }
    
        // All four conditions are needed: the name is exactly "Password", the target is not
        // already a PasswordProperty, the source carries a PasswordProperty, and the server
        // restricts password property access. The replacement keeps the old string value, and the
        // new value is then assigned onto it.
        if (targetProperty.getName().equals("Password")
                && !targetProperty.getType().equals(PasswordProperty.class)
                && isPasswordProperty(assignmentSourceValue.getPropertyValue())
                && ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
            Tracer.debug("processDataAssignments(): Converting target moduleProperty " + modulePropertyName + " into a PasswordProperty");
            targetProperty = new PasswordProperty(targetProperty.getName(), targetProperty.getStringValue());
        }
    
        AssignmentTargetPropertyWrapper targetPropertyWrapper = new AssignmentTargetPropertyWrapper(
                targetProperty);
        targetProperty = this.assignValueToTargetProperty(assignmentSourceValue, targetPropertyWrapper);
        if (targetProperty != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("processDataAssignments(): Setting content of module property '"
                        + modulePropertyName + "' to ["
                        + StringUtil.getStringValueForTrace(targetProperty)
                        + "]");
            }
            this.getModuleProperties().setProperty(targetProperty);
    
            this.getExecutionData().setModulePropertiesChanged(true);
        }
    }
    
    /**
     * Null-tolerant, as the source value need not carry a property.
     */
    private boolean isPasswordProperty(IBISProperty property) {
        return property != null && property.getType().equals(PasswordProperty.class);
    }

    /**
     * Copies "TranslatableName" from the source-side module properties, unless it is missing or its value is null.
     * The execution data must be a BPDTemplateMappingExecutionData, or the cast throws
     * ClassCastException.
     */
    public void assignMultilanguageToGivenTargetModuleProperty(AssignmentExecutionData executionData) {
        IBISProperty translatableNameValue = (
                (BPDTemplateMappingExecutionData) executionData).getSourceSideModuleProperties().get(
                "TranslatableName");
        // A missing property or one with a null value leaves the target side as it was, and no
        // changed flag is set in either case.
        if (translatableNameValue != null && !translatableNameValue.valueIsNull()) {
            getModuleProperties().setProperty(translatableNameValue);
        }
    } 
    
}
