/*
 * Adapts the generic clipboard tool to constraint diagrams whose draw surface has an XSD mapping.
 * On such diagrams paste does nothing. A cut is allowed only when the XSD removal helper approves
 * the whole selection, and the XSD is checked out at that point. Each removed XSD-related element
 * also has its XSD bits removed. The factory method creates the XSD subclass of the undoable
 * delete edit exactly when a mapping exists, and the removal hooks rely on that when they cast the
 * edit.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.XsdDrawElementRemovalTool;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdUMLUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo.UndoableDeleteXsdDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;

/**
 * Specialized Clipboard Tool which handles the XSD certain behavior when
 * pasting/cutting elements.
 * 
 */
public class ConstraintsDiagramClipboardTool extends ClipboardTool {

	@Override
	public void doPaste() {
		// Short-circuiting keeps the cast from running on a null surface; a null or unmapped
		// surface gets the normal paste.
		if (drawSurface == null || !((ConstraintsDiagramDrawSurface) drawSurface).hasXsdMapping()) {
			super.doPaste();
		}
		// else, do NOT perform a paste operation on diagrams with an XSD mapping
	}

	@Override
	protected boolean canCutSelection() {
		boolean result = super.canCutSelection();
		// The XSD rules are consulted only after the base tool already allows the cut and a
		// selection exists; otherwise the base answer is returned unchanged.
		if (result && selectedDrawElements != null) {
			ConstraintsDiagramDrawSurface constraintsDiagramDrawSurface = (ConstraintsDiagramDrawSurface) drawSurface;
			if (constraintsDiagramDrawSurface.hasXsdMapping()) {
				if (XsdDrawElementRemovalTool.canRemoveDrawElements(constraintsDiagramDrawSurface,
						selectedDrawElements)) {
					// Checkout is a side effect of this query, so the XSD is already checked out
					// before any element is removed.
					constraintsDiagramDrawSurface.ensureXsdIsInCheckout();
				}
				else {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	protected void removeDrawElement(DrawModel model, DrawElement drawElement,
			UndoableDeleteDrawElementEdit undoableEdit) {
		ConstraintsDiagramDrawSurface constraintsDiagramDrawSurface = (ConstraintsDiagramDrawSurface) drawSurface;

		// Elements that are not XSD-related, and every element on an unmapped diagram, go only
		// through the base removal below.
		if (constraintsDiagramDrawSurface.hasXsdMapping() && XsdUMLUtil.isXsdRelatedDrawElement(drawElement)) {
			XsdDrawElementRemovalTool.removeXsdBitsForDrawElement(constraintsDiagramDrawSurface, drawElement,
					selectedDrawElements, (UndoableDeleteXsdDrawElementEdit) undoableEdit);
		}

		// The XSD bits are removed first, while the element is still in the model, and then the
		// base removal runs for every element.
		super.removeDrawElement(model, drawElement, undoableEdit);
	}

	@Override
	protected void afterAllDrawElementsRemoved(DrawModel model, UndoableDeleteDrawElementEdit undoableEdit) {
		// The base finishing step runs first, and the XSD follow-up then records into the same
		// undoable edit.
		super.afterAllDrawElementsRemoved(model, undoableEdit);
		ConstraintsDiagramDrawSurface constraintsDiagramDrawSurface = (ConstraintsDiagramDrawSurface) drawSurface;

		if (constraintsDiagramDrawSurface.hasXsdMapping()) {
			XsdDrawElementRemovalTool.afterAllDrawElementsRemoved(constraintsDiagramDrawSurface,
					(UndoableDeleteXsdDrawElementEdit) undoableEdit);
		}
	}

	@Override
	protected UndoableDeleteDrawElementEdit createUndoableDeleteDrawElementEdit() {
		ConstraintsDiagramDrawSurface constraintsDiagramDrawSurface = (ConstraintsDiagramDrawSurface) drawSurface;
		// This choice must match hasXsdMapping(), because both removal hooks cast the edit to
		// UndoableDeleteXsdDrawElementEdit whenever a mapping exists.
		if (constraintsDiagramDrawSurface.hasXsdMapping()) {
			return new UndoableDeleteXsdDrawElementEdit(constraintsDiagramDrawSurface);
		}
		else {
			return new UndoableDeleteDrawElementEdit(drawSurface);
		}
	}

}
