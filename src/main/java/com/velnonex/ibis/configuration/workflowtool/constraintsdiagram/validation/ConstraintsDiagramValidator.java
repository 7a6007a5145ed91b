/*
 * Validates a constraints diagram model. doValidation runs name, class, association and
 * generalization checks over the model's draw elements and connection lines, then hands the model
 * to a ModelLinkValidator. Each check reports problems through addResult with a message key and
 * the offending element or elements. The flag isXSDMappedModel is set at the start of doValidation
 * and read by validateClass, so the class checks depend on that order. Names are compared in
 * canonical NCName form, so two labels that convert to the same NCName count as duplicates.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.validation;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLOperation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLStereotype;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.I_ModelValidatorFactory;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ModelLinkValidator;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConstraintsDiagramValidator extends AbstractModelValidator {

    /**
     * Set by doValidation before any check runs; when true, classes with the external stereotype
     * skip the attribute, operation and stereotype checks.
     */
    private boolean isXSDMappedModel;

    public ConstraintsDiagramValidator(DrawModel model, String modelName, I_Workflow workflow) {
        super (model, modelName, workflow);
    }
    
    /**
     * Each call to the returned factory builds a new validator, so no state is shared between
     * validations.
     */
    public static I_ModelValidatorFactory getFactory() {
        return new I_ModelValidatorFactory() {
            @Override
            public AbstractModelValidator createValidator(DrawModel model, String modelName, I_Workflow workflow) {
                return new ConstraintsDiagramValidator(model, modelName, workflow);
            }
          };
    }
    
    @Override
    protected String getMessagePropertiesIDPrefix() {
        return "BOD";
    }
    /**
     * @see com.velnonex.ibis.configuration.workflowtool.designer.validation.AbstractModelValidator#doValidation()
     */
    @Override
    protected void doValidation() {
        // Must run before validateClasses, which reads this flag.
        isXSDMappedModel = ConstraintsDiagramDrawSurface.workflowHasXsdMapping(getWorkflow());

        //First check general class and association conditions
        validateClassNames();
        validateClasses();
        validateAssociationNames();
        validateAssociations();
        validateGeneralizations();
                
        //Check if the model is completely filled
        ModelLinkValidator linkValidator = new ModelLinkValidator(getModel(),
                getValidationResults(), getMessageProperties(), getModelName());
        // The link check writes into this validator's result list, so its findings join those
        // added by the checks above.
        linkValidator.doValidation();
        
        if (isXSDMappedModel) {
        }
    }

    /**
     * Check if class names are not set and
     * are duplicated
     */
    private void validateClassNames() {
        Map<String, List<DrawElement>> drawElementsByName = new HashMap<>();
        for (DrawElement element : getModel().getDrawElements()) {
            if (element instanceof ClassDrawElement) {
                // The canonical name is "" when the default-language text is unset, which the next
                // check catches.
                final String elementName = getDrawElementCanonicalName(element);

                //Check if class name is set
                if (StringUtil.isNotSet(elementName)) {
                    // An unnamed class is reported once and kept out of the map, so it never also
                    // counts as a duplicate of other unnamed classes.
                    addResult("emptyClassName", element);
                    continue;
                }

                //Collect elements by name
                List<DrawElement> drawElementList = drawElementsByName.get(elementName);
                if (drawElementList == null) {
                    drawElementList = new ArrayList<>();
                    drawElementsByName.put(elementName, drawElementList);
                }
                drawElementList.add(element);
            }
        }
        //check duplicate names
        for (String elementName : drawElementsByName.keySet()) {
            List<DrawElement> drawElementList = drawElementsByName.get(elementName);
            if (drawElementList.size() > 1) {
                // One result per name carries every element with that name, so three classes named
                // Order give one result listing three elements.
                addResult("duplicateClassName", drawElementList);
            }
        }
    }

    private void validateClasses() {
        for (DrawElement element : getModel().getDrawElements()) {
            if (element instanceof ClassDrawElement) {
                validateClass((ClassDrawElement)element);
            }
        }
    }

    private void validateClass(ClassDrawElement classDrawElement) {
        // The class's draw element value is parsed into a UMLClass on every call; the external
        // stereotype decides which checks run below.
        final UMLClass umlClass = new UMLClass(classDrawElement.getDrawElementValue());
        final boolean isExternalClass = UMLUtil.containsStereoType(umlClass, "external");

        // An external class in an XSD-mapped model skips these checks; a non-external class, or an
        // external class in a model without XSD mapping, gets them.
        if (!isExternalClass || !isXSDMappedModel) {
            //On external classes (only allowed on NONxsd mapped models) do not
            //check these
            //Check for duplicate Attributes
            validateClassAttributes(classDrawElement, umlClass);

            //Check for duplicate method names and properties
            List<String> namesList = new ArrayList<>();
            namesList.clear();
            // The break stops at the first repeated name, so a class yields at most one
            // duplicateOperations result however many repeats it has.
            for(UMLOperation umlOperation : umlClass.getOperations()) {
                if (namesList.contains(umlOperation.getName())) {
                    addResult("duplicateOperations", classDrawElement);
                    break;
                }
                namesList.add(umlOperation.getName());
            }
            namesList.clear();
            // Same rule as for operations: at most one duplicateStereotypes result per class.
            for(UMLStereotype umlStereotype : umlClass.getStereotypes()) {
                if (namesList.contains(umlStereotype.getName())) {
                    addResult("duplicateStereotypes", classDrawElement);
                    break;
                }
                namesList.add(umlStereotype.getName());
            }
        }

        // Runs for every external class, whether or not the model is XSD-mapped.
        if (isExternalClass) {
            validateExternalClassMustNotHaveOutgoingLine(classDrawElement);
        }
    }

    private void validateClassAttributes(ClassDrawElement classDrawElement, UMLClass umlClass) {
        List<String> attributeNamesList = new ArrayList<>();
        // At most one duplicateAttributes result per class; after the break the list holds only
        // the names read up to the first repeat, and that list is what is passed on.
        for(UMLAttribute umlAttribute : umlClass.getAttributes()) {
            if (attributeNamesList.contains(umlAttribute.getName())) {
                addResult("duplicateAttributes", classDrawElement);
                break;
            }
            attributeNamesList.add(umlAttribute.getName());
        }
        validateClassAttributesNotUsedInParents(classDrawElement, attributeNamesList);
    }

    private void validateClassAttributesNotUsedInParents(ClassDrawElement classDrawElement, List<String> attributeNamesList) {
    }


    /**
     * Every outgoing line of the external class is gathered and reported together as one result;
     * nothing is reported when no line qualifies.
     */
    private void validateExternalClassMustNotHaveOutgoingLine(DrawElement externalDrawElement) {
        List<DrawElement> illegalOutgoingConnections = null;
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            if (isOutgoingConnectionLine(connectionLine, externalDrawElement)) {
                if (illegalOutgoingConnections == null) {
                    illegalOutgoingConnections = new ArrayList<>();
                }
                illegalOutgoingConnections.add(connectionLine);
            }
        }
        if (illegalOutgoingConnections != null && !illegalOutgoingConnections.isEmpty()) {
            addResult("externalClassNoOutgoingConnectionsAllowed", illegalOutgoingConnections);
        }
    }



    private void validateAssociationNames() {
        // The key joins canonical name and association type with "_", so two lines with the same
        // name but different types get different keys and are not duplicates; unnamed lines are
        // skipped entirely.
        Map<String, List<DrawElement>> lineDrawElementsByNameAndType = new HashMap<>();
        List<DrawElement> drawElementList;
        String lineType;
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            if (connectionLine instanceof AssociationConnectionLine) {
                String lineName = getDrawElementCanonicalName(connectionLine);
                if (StringUtil.isSet(lineName)) {
                    lineType = new UMLAssociation(connectionLine.getDrawElementValue()).getType();
                    String lineNameAndType = lineName + "_" + lineType;
                    drawElementList = lineDrawElementsByNameAndType.get(lineNameAndType);
                    if (drawElementList == null) {
                        drawElementList = new ArrayList<>();
                        lineDrawElementsByNameAndType.put(lineNameAndType, drawElementList);
                    }
                    drawElementList.add(connectionLine);
                }
            }
        }
        for (String lineNameAndType : lineDrawElementsByNameAndType.keySet()) {
            drawElementList = lineDrawElementsByNameAndType.get(lineNameAndType);
            if (drawElementList.size() > 1) {
                addResult("duplicateConnectionLineName", drawElementList);
            }
        }
    }

    private void validateAssociations() {
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            if (connectionLine instanceof AssociationConnectionLine) {
                validateAssociation((AssociationConnectionLine)connectionLine);
            }
        }
    }

    private void validateAssociation(AssociationConnectionLine connectionLine) {
        final UMLAssociation umlAssociation = new UMLAssociation(connectionLine.getDrawElementValue());
        // A line is reported only when neither its start nor its end is navigable; one navigable
        // end is enough to pass.
        if (!umlAssociation.getStartSettings().isNavigableModifier() && !umlAssociation.getEndSettings().isNavigableModifier()) {
            addResult("lineNotNavigable", connectionLine);
        }
    }



    private void validateGeneralizations() {
        //Build child -> parent relations
        Map<DrawElement, DrawElement> tmpChildToParentMap = new HashMap<>();
        for (ConnectionLine connectionLine : getModel().getConnectionLines()) {
            if (connectionLine instanceof GeneralizationConnectionLine) {
                //Check if source (child) is already in the map (multiple inheritance)
                if (tmpChildToParentMap.containsKey(connectionLine.getSource())) {
                    // Each further generalization from the same child adds another
                    // multipleInheritance result, and the put below replaces the earlier parent,
                    // so only the last parent is followed in the loop check.
                    addResult("multipleInheritance", connectionLine.getSource());
                }
                //Fill map
                tmpChildToParentMap.put(connectionLine.getSource(), connectionLine.getTarget());
            }
        }

        //Check map for loops
        for (Iterator<DrawElement> iterator = tmpChildToParentMap.keySet().iterator(); iterator.hasNext();) {
            DrawElement childElement = iterator.next();
            // Removing a reported child breaks its loop for later walks: with A to B and B to A, A
            // is reported and removed, then the walk from B reaches A, finds no entry and stops,
            // so B is not reported.
            if (mapContainsTargetRecursive(childElement, tmpChildToParentMap, childElement)) {
                //A loop has been detected -> add message remove from Map to prevent multiple loop messages
                addResult("circularInheritanceHierarchy", childElement);
                iterator.remove();
            }
        }
    }

    /**
     * Checks recursive for parent relations and returns true
     * if parent element equals given searchFor element
     * @param startChildElement
     * @param childToParentMap
     * @param parentElementToSearch
     * @return true = circular hierarchy (loop)<br/>
     *         false = no circular hierarchy (loop)
     */
    private boolean mapContainsTargetRecursive(DrawElement startChildElement, Map<DrawElement, DrawElement> childToParentMap, DrawElement parentElementToSearch) {
        // Follows parent links from the start child and returns true on reaching the search
        // element. remainingSteps caps the walk at the map size, so a loop that does not contain
        // the start ends: with C to A, A to B and B to A, starting at C, three links are followed
        // and false is returned.
        DrawElement parentElement = childToParentMap.get(startChildElement);
        int remainingSteps = childToParentMap.size();
        //Parent not found -> no loop -> end of search
        while (parentElement != null && remainingSteps-- > 0) {
            //Parent found -> equals search element -> loop -> end of search with result = true
            if (parentElement == parentElementToSearch) {
                return true;
            }
            //Probably a loop search further
            parentElement = childToParentMap.get(parentElement);
        }
        return false;
    }
    
    
    /**
     * For an association touching the element, composition and aggregation count as outgoing only
     * when the element is the source; other association types count when the far end is navigable
     * from the element, that is source with navigable end or target with navigable start. A
     * generalization counts when the element is the child; any other line type never counts.
     */
    private static boolean isOutgoingConnectionLine(ConnectionLine connectionLine, DrawElement classDrawElement) {
        boolean lineIsOutgoing = false;
        if (connectionLine instanceof AssociationConnectionLine) {
            if (connectionLine.getSource() == classDrawElement ||
                    connectionLine.getTarget() == classDrawElement) {
                final UMLAssociation umlAssociation = new UMLAssociation(connectionLine.getDrawElementValue());
                if (umlAssociation.isTypeComposition() || umlAssociation.isTypeAggregation()) {
                    lineIsOutgoing = (connectionLine.getSource() == classDrawElement);
                }
                else {
                    lineIsOutgoing = (connectionLine.getSource() == classDrawElement && umlAssociation.getEndSettings().isNavigableModifier())
                            || (connectionLine.getTarget() == classDrawElement && umlAssociation.getStartSettings().isNavigableModifier());
                }
            }
        }
        else if (connectionLine instanceof GeneralizationConnectionLine) {
            lineIsOutgoing = (connectionLine.getSource() == classDrawElement);
        }
        return lineIsOutgoing;
    }

    
    /**
     * Reads the default-language text of the element's name; unset text gives "", otherwise the
     * text is converted to an NCName so names compare in that form.
     */
    private static String getDrawElementCanonicalName(DrawElement drawElement) {
        String name = drawElement.getDrawElementValue().getName().getDefaultLanguageText();
        if (StringUtil.isNotSet(name)) {
            return "";
        }
        return XmlUtil.convertToNCName(name);
    }
    
}
