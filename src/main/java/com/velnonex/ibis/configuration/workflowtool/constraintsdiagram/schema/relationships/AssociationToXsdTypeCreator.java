/*
 * Turns a connection line drawn from a class that represents an XSD element to a class that
 * represents a type into a type assignment on that element. isConnectionSourceOrTargetValid gates
 * both the action text and every change. A new line sets the element's type, re-adapts the source
 * shape through the draw surface's UML-to-XSD adapter, and publishes a single undo edit. Moving
 * the target end sets the type and hands the edit to the reallocation edit instead. Moving the
 * source end is always refused.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableAdaptUMLToXsdEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableUpdateXsdBitEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

/**
 * Auxiliary class to create associations to XsdTypes.
 *
 */
public class AssociationToXsdTypeCreator extends XsdBitRelationshipCreator {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AssociationToXsdTypeCreator.class);

    public AssociationToXsdTypeCreator(ConstraintsDiagramDrawSurface drawSurface, ConnectionLine connectionLine,
            UndoableXsdConnectionLineSourceAndTargetEdit undoableReallocationEdit) {
        super(drawSurface, connectionLine, undoableReallocationEdit);
    }

    @Override
    public String getActionDescription() {
        // When the endpoints fail validation, the inactive text is returned, so the description
        // never names an invalid source or target.
        if (isConnectionSourceOrTargetValid()) {
            final String sourceName = getSourceDrawElementUMLClass().getName();
            final String targetTypeName = getTargetDrawElementUMLClass().getName();
            return BasePanel.getLangString("ConnectAsAssociationToXsdType", new String[] {
                    sourceName, targetTypeName });
        }
        return BasePanel.getLangString("ConnectAsAssociationToXsdType.Inactive");
    }

    @Override
    public boolean isConnectionSourceOrTargetValid() {
        if (getSourceDrawElementUMLClass() == null || getTargetDrawElementUMLClass() == null) {
            // one of the connection line endpoints is not a class
            return false;
        }
        // The source must be an element because the later steps cast its XsdBit to XsdElement and
        // change its type.
        if (!XsdUMLUtil.umlClassRepresentsXsdElement(getSourceDrawElementUMLClass())) {
            // this strategy is only applicable for XsdElements
            return false;
        }
        // Any class that does not represent an element is accepted here as a target.
        if (XsdUMLUtil.umlClassRepresentsXsdElement(getTargetDrawElementUMLClass())) {
            // this strategy is only applicable for types
            return false;
        }

        // This cast relies on the element check above.
        final XsdElement sourceXsdElement = (XsdElement) getSourceDrawElementUMLClass().getXsdBit();
        // An element whose current type has an unset or empty name is rejected. Only elements that
        // already refer to a named type pass.
        if (StringUtil.isNotSet(sourceXsdElement.getType().getName())) {
            // the reference is not present
            return false;
        }

        return true;
    }

    /**
     * Assigns the target type to the source element and adapts the source draw element to it.
     */
    @Override
    protected boolean createNewRelationship() {
        if (!isConnectionSourceOrTargetValid()) {
            return false;
        }
        // create a new edit to store the changes to the source element
        final UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit = new UndoableUpdateXsdBitEdit(getDrawSurface(),
                getSourceDrawElementValue());
        final XsdType newType = (XsdType) getTargetDrawElementUMLClass().getXsdBit();
        XsdElement sourceElement = (XsdElement) getSourceDrawElementUMLClass().getXsdBit();
        sourceElement.setType(newType);
        // The adapter reshapes the source draw element to match the changed element and returns
        // its own undo edit for those draw-model changes.
        final UndoableAdaptUMLToXsdEdit adaptDrawModelResult =
                getDrawSurface().getUMLToXsdAdapterContext().getUMLToXsdBitClassAdapter()
                        .adaptDrawElementToXsdBit((ClassDrawElement) getConnectionLine().getSource(), sourceElement);
        // Nesting the draw-model edit inside the source edit lets one undo step cover both the
        // type change and the shape update.
        undoableSourceXsdBitEdit.setUndoableDrawModelUpdatesEdit(adaptDrawModelResult);
        // Registers the combined edit synchronously before returning true, so the caller sees it
        // already added.
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableSourceXsdBitEdit);
        return true;
    }

    /**
     * Reallocating the source is not supported.
     */
    @Override
    protected boolean createRelationshipByReallocatingSource(ClassDrawElement oldSourceDrawElement) {
        // Returns false for every old source, so moving the line's source end never creates a
        // relationship.
        return false;
    }

    /**
     * Assigns the new target type to the source element.
     */
    @Override
    protected boolean createRelationshipByReallocatingTarget(ClassDrawElement oldTargetDrawElement) {
        if (!isConnectionSourceOrTargetValid()) {
            return false;
        }
        // External types are refused only when the target is moved. New lines pass through
        // validation alone.
        if (XsdUMLUtil.umlClassRepresentsExternalBit(getTargetDrawElementUMLClass())) {
            // assigning to external bits is not supported
            Tracer.debug("createRelationshipByReallocatingTarget() assigning to an external type is not supported");
            return false;
        }

        // create a new edit to store the changes to the source element
        final UndoableUpdateXsdBitEdit undoableSourceXsdBitEdit = new UndoableUpdateXsdBitEdit(getDrawSurface(),
                getSourceDrawElementValue());
        final XsdType newType = (XsdType) getTargetDrawElementUMLClass().getXsdBit();
        XsdElement sourceElement = (XsdElement) getSourceDrawElementUMLClass().getXsdBit();
        sourceElement.setType(newType);
        // The edit goes to the reallocation edit rather than being published here, and no adapter
        // call is made, so the reallocation edit owns the whole undo step.
        getUndoableReallocationEdit().setRelatedXsdBitsUndoableEdit(undoableSourceXsdBitEdit);
        return true;
    }
}
