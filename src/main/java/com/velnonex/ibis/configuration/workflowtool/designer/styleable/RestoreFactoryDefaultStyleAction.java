package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Action class to restore the factory default style of a selection of StyleableDrawElements.
 */
public class RestoreFactoryDefaultStyleAction
extends AbstractToolsetAction {
		
	private DrawSurface							drawSurface;
	private List<StyleableDrawElement>		    styleableDrawElements;
	
	//////////////////////////////////////////////////////////////////////////////
	// ACTION' INTERFACE METHODS AND THE LIKE
	//////////////////////////////////////////////////////////////////////////////

	public RestoreFactoryDefaultStyleAction(DrawSurface drawSurface,
									        List<StyleableDrawElement> styleableDrawElements) {
		
		super();

		this.drawSurface = drawSurface;
		// The list is kept by reference, so perform works on whatever it holds at that time.
		this.styleableDrawElements = styleableDrawElements;
		setName(getLangString("StyleableDrawElement.menu.format.RestoreFactoryDefaults")); //$NON-NLS-1$
		
	}

	/**
	 * A null or empty list does nothing and adds no undo entry.
	 */
	public void perform(ActionEvent evt) throws VelnonexException {
		// Only work if there are items to work with
		if ((styleableDrawElements != null) && (!styleableDrawElements.isEmpty())) {
			// Store information for undo / redo action
			UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
			// Old values are captured before any element is touched so undo can restore them.
			undoableEdit.keepOldDrawElementValues(styleableDrawElements);

			// Apply values to all selected draw elements
			for (StyleableDrawElement styleableDrawElement : styleableDrawElements) {
				// Set factory default values on the element.
				StyleableDrawElementUtil.restoreFactoryDefaults(styleableDrawElement);

				// Repaint the element
				drawSurface.repaintDrawElement(styleableDrawElement);
				// The model is updated per element, right after its repaint, not once for the
				// whole list.
				drawSurface.getModel().update(styleableDrawElement);

			}

			// Real work done - notify observers of the change
			undoableEdit.keepNewDrawElementValues(styleableDrawElements);
			// Registered only after the new values are captured, so the undo entry holds both
			// states.
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		}
	}

}
