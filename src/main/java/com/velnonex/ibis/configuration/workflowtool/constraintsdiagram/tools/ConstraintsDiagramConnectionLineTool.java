/*
 * Creates and checks connection lines on a constraint diagram: generalizations, and UML
 * associations typed "association", "aggregation" or "composition". When the surface has an XSD
 * mapping, XSD rules are added on top of the generic connection-line tool. The type for new lines
 * comes from the constructor argument or, when that is empty, defaults to "aggregation" with a
 * mapping and "generalization" without one. Source and target checks use the type of the line
 * being edited, if there is one. With a mapping, generalizations can neither be drawn nor
 * re-attached, and new lines are passed to XsdBitRelationshipCreator together with the XSD
 * reallocation edit.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships.XsdBitRelationshipCreator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableXsdConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.geom.Point2D;

public class ConstraintsDiagramConnectionLineTool extends ConnectionLineTool {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramConnectionLineTool.class);

	/**
	 * Generalizations are recognized by their class; association lines carry their type in their
	 * UMLAssociation instead.
	 */
	public static final String TYPE_GENERALIZATION = "generalization";

	/**
	 * An empty value is not resolved here but on every call to getTypeForNewConnectionLine(), so
	 * the default follows the surface's current mapping state.
	 */
	private final String typeForNewConnectionLine;

	public ConstraintsDiagramConnectionLineTool() {
		this(""/* initially none */);
	}

	public ConstraintsDiagramConnectionLineTool(String typeForNewConnectionLine) {
		// The constraint-diagram validator is handed to the base tool for its own connection
		// checks.
		super(new ConstraintsDiagramConnectionLineValidator());
		this.typeForNewConnectionLine = typeForNewConnectionLine;
	}

	@Override
	protected ConnectionLine createConnectionLine(DrawElement source, DrawElement target) {
		if (isCreateNewGeneralizationConnectionLine()) {
			return new GeneralizationConnectionLine(source, target);
		}
		else if (isCreateNewAssociationConnectionLine()) {
			return new AssociationConnectionLine(source, target);
		}
		// Reached only when the configured type is none of the four known types; the base tool
		// then receives null instead of a line.
		return null;
	}

	@Override
	protected DrawElementValue createDrawElementValue(ConnectionLine line) {
		ConstraintsDiagramDrawElementValue valueObject = new ConstraintsDiagramDrawElementValue();

		// Only association-like lines get a UML element, and its type is the resolved new-line
		// type. For example, a default tool on a mapped surface produces an association typed
		// "aggregation".
		if (isCreateNewAssociationConnectionLine()) {
			UMLAssociation umlAssociation = new UMLAssociation();
			umlAssociation.setType(getTypeForNewConnectionLine());
			valueObject.setUMLElement(umlAssociation);
			umlAssociation.setValuesTo(valueObject);
		}

		return valueObject;
	}

	@Override
	protected boolean existsAlreadyConnectionLine(ConnectionDrawElement connectionLineToCheck) {
		// An association never counts as a duplicate on an unmapped surface, nor does a
		// composition or aggregation on a mapped one. Plain "association" lines on mapped surfaces
		// and all other line kinds use the base duplicate check.
		if (connectionLineToCheck instanceof AssociationConnectionLine) {
			if (!getDrawSurface().hasXsdMapping()) {
				return false;
			}
			else {
				String connectionLineType = getConnectionLineType(connectionLineToCheck);
				if (isCompositionConnectionLine(connectionLineType) || isAggregationConnectionLine(connectionLineType)) {
					return false;
				}
			}
		}
		return super.existsAlreadyConnectionLine(connectionLineToCheck);
	}

	@Override
	protected boolean handleNewTarget(Point2D modelPoint, DrawElement drawElementBeneathMouse) {
		boolean attached = super.handleNewTarget(modelPoint, drawElementBeneathMouse);
		// The post-processing runs only when the base tool actually attached the line to the new
		// target.
		if (attached) {
			postProcessConnectableWithOtherConnectionLineAsNewTarget(modelPoint, drawElementBeneathMouse);
		}
		return attached;
	}

	@Override
	protected boolean isConnectionLineSourceDraggable(ConnectionLine connectionLineToCheck) {
		// On a mapped surface both ends of a generalization are fixed; the target check below
		// applies the same rule.
		if (getDrawSurface().hasXsdMapping()) {
			String connectionLineType = getConnectionLineType(connectionLineToCheck);
			if (isGeneralizationConnectionLine(connectionLineType)) {
				/*
				 * for Generalization connection lines in an XSD schema diagram,
				 * the source must NOT be re-connected
				 */
				return false;
			}
		}

		if (connectionLineToCheck instanceof AssociationConnectionLine
				&& connectionLineToCheck.getSource() == connectionLineToCheck.getTarget()) {
			// don't allow to drag the source or target of associations when the
			// source == target!
			return false;
		}
		return super.isConnectionLineSourceDraggable(connectionLineToCheck);
	}

	@Override
	protected boolean isConnectionLineTargetDraggable(ConnectionLine connectionLineToCheck) {
		if (getDrawSurface().hasXsdMapping()) {
			String connectionLineType = getConnectionLineType(connectionLineToCheck);
			if (isGeneralizationConnectionLine(connectionLineType)) {
				/*
				 * for Generalization connection lines in an XSD schema diagram,
				 * the target must NOT be re-connected
				 */
				return false;
			}
		}

		if (connectionLineToCheck instanceof AssociationConnectionLine
				&& connectionLineToCheck.getSource() == connectionLineToCheck.getTarget()) {
			// don't allow to drag the source or target of associations when the
			// source == target!
			return false;
		}
		return super.isConnectionLineTargetDraggable(connectionLineToCheck);
	}

	@Override
	public boolean isConnectableAsSource(DrawElement sourceDrawElement) {
		// A null source skips all XSD checks and is judged only by the base tool.
		if (sourceDrawElement != null && getDrawSurface().hasXsdMapping()) {
			String connectionLineType = getCurrentConnectionLineType();
			if (isGeneralizationConnectionLine(connectionLineType)) {
				return false;
			}

			UMLClass sourceUMLClass = UMLUtil.getUMLClass(sourceDrawElement);
			// The checks run in order. External bits are rejected first. Plain associations then
			// need an XSD element as source. Finally, an XSD element whose getAssociationToXsdType
			// lookup with "*" returns non-null is rejected.
			if (sourceUMLClass != null && XsdUMLUtil.umlClassRepresentsExternalBit(sourceUMLClass)) {
				Tracer.debug("isConnectableAsSource() returning false - external elements/types cannot be connected");
				return false;
			}
			else if (isAssociationConnectionLine(connectionLineType)
					&& !XsdUMLUtil.umlClassRepresentsXsdElement(sourceUMLClass)) {
				Tracer
					.debug("isConnectableAsSource() returning false - plain associations (for \"type\" relationships) can only be used with Elements as source");
				return false;
			}
			else if (XsdUMLUtil.umlClassRepresentsXsdElement(sourceUMLClass)
					&& getDrawSurface().getXsdConnectionLineAccessor().getAssociationToXsdType(sourceDrawElement, "*") != null) {
				Tracer
					.debug("isConnectableAsSource() returning false - no further associations can be added to an element that already has a type association");
				return false;
			}
		}

		return super.isConnectableAsSource(sourceDrawElement);
	}

	@Override
	public boolean isConnectableAsTarget(DrawElement targetDrawElement) {
		if (targetDrawElement != null && getDrawSurface().hasXsdMapping()) {
			String connectionLineType = getCurrentConnectionLineType();
			if (isGeneralizationConnectionLine(connectionLineType)) {
				return false;
			}

			UMLClass targetUMLClass = UMLUtil.getUMLClass(targetDrawElement);
			// Only composition restricts the target kind; aggregation and association targets fall
			// through to the base check.
			if (isCompositionConnectionLine(connectionLineType)
					&& !XsdUMLUtil.umlClassRepresentsXsdElement(targetUMLClass)) {
				Tracer
					.debug("isConnectableAsTarget() returning false - composition relationships can only have Elements as targets");
				return false;
			}
		}

		return super.isConnectableAsTarget(targetDrawElement);
	}

	@Override
	protected UndoableConnectionLineSourceAndTargetEdit createUndoableConnectionLineSourceAndTargetEdit() {
		// addNewConnectionLine casts undoableReallocationEdit to the XSD edit on mapped surfaces,
		// so that edit must come from here.
		if (getDrawSurface().hasXsdMapping()) {
			return new UndoableXsdConnectionLineSourceAndTargetEdit(getDrawSurface());
		}
		else {
			return super.createUndoableConnectionLineSourceAndTargetEdit();
		}
	}

	@Override
	protected boolean addNewConnectionLine(ConnectionLine newConnectionLine) {
		if (getDrawSurface().hasXsdMapping()) {
			// On a mapped surface, a line the creator does not consider a potential XSD line is
			// never added, and false is returned.
			if (!XsdBitRelationshipCreator.isPotentialXsdConnectionLine(newConnectionLine)) {
				// nothing to do
				return false;
			}

			// create the XSD representation of the connection line and add it
			// when finished
			String connectionLineType = getConnectionLineType(newConnectionLine);
			XsdBitRelationshipCreator relationshipCreator = XsdBitRelationshipCreator.createInstance(getDrawSurface(),
					newConnectionLine, connectionLineType,
					(UndoableXsdConnectionLineSourceAndTargetEdit) undoableReallocationEdit);
			// The creator builds the XSD relationship and adds the line itself; its boolean result
			// is returned as the add result.
			return relationshipCreator.createRelationshipAndAddConnectionLine();
		}
		else {
			return super.addNewConnectionLine(newConnectionLine);
		}
	}

	/**
	 * @return the type of the current connection line this tool works on or the
	 *         type for a NEW connection line created by this tool instance.
	 */
	public String getCurrentConnectionLineType() {
		// While an existing line is being edited, that line's own type wins over the configured
		// type for new lines.
		return (connectionLine != null) ? getConnectionLineType(connectionLine) : getTypeForNewConnectionLine();
	}

	/**
	 * @param connectionLine the connection line. MUST NOT be null!
	 * @return the type of the connection line, e.g. "generalization" or the
	 *         type of its UML association
	 */
	private static String getConnectionLineType(ConnectionDrawElement connectionLine) {
		// For any other class, the value is cast to ConstraintsDiagramDrawElementValue holding a
		// UMLAssociation; a line with a different value or UML element fails with a
		// ClassCastException.
		if (connectionLine instanceof GeneralizationConnectionLine) {
			return TYPE_GENERALIZATION;
		}
		else {
			ConstraintsDiagramDrawElementValue associationDrawElementValue = (ConstraintsDiagramDrawElementValue) connectionLine
				.getDrawElementValue();
			UMLAssociation umlAssociation = (UMLAssociation) associationDrawElementValue.getUMLElement();
			return umlAssociation.getType();
		}
	}

	private static boolean isAssociationConnectionLine(String connectionLineType) {
		return "association".equals(connectionLineType);
	}

	private static boolean isAggregationConnectionLine(String connectionLineType) {
		return "aggregation".equals(connectionLineType);
	}

	private static boolean isCompositionConnectionLine(String connectionLineType) {
		return "composition".equals(connectionLineType);
	}

	private static boolean isGeneralizationConnectionLine(String connectionLineType) {
		return TYPE_GENERALIZATION.equals(connectionLineType);
	}

	private String getTypeForNewConnectionLine() {
		// Example: with "" configured, a mapped surface yields "aggregation" and an unmapped one
		// yields "generalization".
		if (StringUtil.isSet(typeForNewConnectionLine)) {
			return typeForNewConnectionLine;
		}
		else { // default case
			return getDrawSurface().hasXsdMapping() ? "aggregation" : TYPE_GENERALIZATION;
		}
	}

	private boolean isCreateNewGeneralizationConnectionLine() {
		return TYPE_GENERALIZATION.equals(getTypeForNewConnectionLine());
	}

	private boolean isCreateNewAssociationConnectionLine() {
		// "generalization" is not in this list, so at most one of the two create predicates holds
		// for any type.
		return StringUtil.isOneOf(getTypeForNewConnectionLine(), "association", "aggregation", "composition");
	}

	private ConstraintsDiagramDrawSurface getDrawSurface() {
		// Every XSD check goes through this cast, so the tool must only be used on a
		// ConstraintsDiagramDrawSurface.
		return (ConstraintsDiagramDrawSurface) drawSurface;
	}
}
