package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;

import java.util.Hashtable;

/**
 * Module-settings edit for constraints diagrams. Whenever a draw element value is set or kept, its
 * values are pushed into the attached UML element so that the element stays in step with the
 * value.
 */
public class UndoableConstraintsModuleSettingsEdit extends UndoableModuleSettingsEdit {
	public UndoableConstraintsModuleSettingsEdit(DrawSurface drawSurface) {
		super(drawSurface);
	}

	/**
	 * Updates the drawelement value's attached UMLElement in addition to the base behaviour.
	 */
	@Override
	protected void setDrawElementValue(DrawElement drawElement, Object value) {
		super.setDrawElementValue(drawElement, value);
		// value must be a ModuleSettings; any other type fails the cast.
		updateUMLClasses((ModuleSettings) value);
	}

	/**
	 * Updates the drawelement value's attached UMLElement in addition to the base behaviour.
	 */
	@Override
	protected void keepDrawElementValue(Hashtable<DrawElement, Object> localContainer, DrawElement drawElement) {
		super.keepDrawElementValue(localContainer, drawElement);
		// The base call must have left a ModuleSettings for drawElement in localContainer; it is
		// read back after that call.
		updateUMLClasses((ModuleSettings) (localContainer.get(drawElement)));
	}

	/**
	 * Updating an drawelement value to ensure that the caches values of an
	 * UML element are applied.
	 */
	private void updateUMLClasses(ModuleSettings moduleSettings) {
		// Values of other types, and values without an attached UML element, are left unchanged.
		if (moduleSettings.drawElementValue instanceof ConstraintsDiagramDrawElementValue) {
			ConstraintsDiagramDrawElementValue csdev = (ConstraintsDiagramDrawElementValue) moduleSettings.drawElementValue;
			if (csdev.getUMLElement() != null) {
				// update the uml class values from the read data
				csdev.getUMLElement().setValuesFrom(csdev);
			}
		}
	}
}
