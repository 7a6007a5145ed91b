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
 * Action class to set the default style of a selection of StyleableDrawElements
 * (i.e. the one set on the server).
 */
public class RestoreServerDefaultStyleAction
extends AbstractToolsetAction {

	private DrawSurface							drawSurface;
	private List<StyleableDrawElement>		    styleableDrawElements;

	//////////////////////////////////////////////////////////////////////////////
	// ACTION' INTERFACE METHODS AND THE LIKE
	//////////////////////////////////////////////////////////////////////////////

	public RestoreServerDefaultStyleAction(DrawSurface drawSurface,
			List<StyleableDrawElement> styleableDrawElements) {

		super();

		this.drawSurface = drawSurface;
		// The list is stored by reference; later changes to it are seen by perform.
		this.styleableDrawElements = styleableDrawElements;
		setName(getLangString("StyleableDrawElement.menu.format.RestoreServerDefaults")); //$NON-NLS-1$
	}

	/**
	 * Nothing happens for a null or empty list, and no undo entry is added then.
	 */
	public void perform(ActionEvent evt) throws VelnonexException {
		// Only work if there are items to work with
		if ((styleableDrawElements != null) && (!styleableDrawElements.isEmpty())) {
			// Store information for undo / redo action
			UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
			// The snapshot is taken before the first element changes, giving undo the prior state.
			undoableEdit.keepOldDrawElementValues(styleableDrawElements);

			// Apply values to all selected draw elements
			for (StyleableDrawElement styleableDrawElement : styleableDrawElements) {
				// Set server default values on the element.
				StyleableDrawElementUtil.restoreServerDefaults(styleableDrawElement);

				// Repaint the element
				drawSurface.repaintDrawElement(styleableDrawElement);
				// Each element is pushed to the model inside the loop, directly after being
				// repainted.
				drawSurface.getModel().update(styleableDrawElement);
			}

			// Real work done - notify observers of the change
			undoableEdit.keepNewDrawElementValues(styleableDrawElements);
			// Registration comes after the new values are kept, so both states are in the undo
			// entry.
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
		}
	}

}
