/*
 * Edits the style of a list of styleable draw elements through a dialog and records the change for
 * undo and redo. perform captures the elements' old values in an undoable edit, shows the dialog,
 * and reads the result as soon as setVisible returns. On confirmation it applies the panel's style
 * to each element and repaints it, stores the new values, posts the edit synchronously under
 * "WORKFLOW_UNDOREDO_ADD", then updates the model with the whole list.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Action class to edit the style of a selection of StyleableDrawElements.
 * 
 */

public class EditStyleAction extends AbstractToolsetAction {
		
	private final DrawSurface							 drawSurface;
	/**
	 * Handed to the StylePanel together with the full list.
	 */
	private final StyleableDrawElement					 initiatedOnStyleableDrawElement;
	/**
	 * Kept by reference; its size picks the single or multiple dialog texts.
	 */
	private final ArrayList<StyleableDrawElement>		 styleableDrawElements;

	//////////////////////////////////////////////////////////////////////////////
	// NESTED CLASSES
	//////////////////////////////////////////////////////////////////////////////

	private class EditStyleDialog extends AbstractDialog {
		/**
		 * Null until createInputPane runs; perform reads it after the dialog closes.
		 */
		private StylePanel stylePanel;

		private EditStyleDialog(Component parent) {
			super(parent);
			buildDialog();
		}

		public StylePanel getStylePanel() {
			return stylePanel;
		}

		@Override
		protected String getDialogTitle() {
			// Exactly one element selects the Single key; zero or several select Multiple.
			return styleableDrawElements.size() == 1 ? getLangString("StyleEditDialog.Single.Title") : getLangString("StyleEditDialog.Multiple.Title");
		}

		@Override
		protected String getDialogDescription() {
			return styleableDrawElements.size() == 1 ? getLangString("StyleEditDialog.Single.Description") : getLangString("StyleEditDialog.Multiple.Description");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return null;
		}

		@Override
		protected boolean validateDialog() {
			// Every input is accepted, so only cancelling stops the style from being applied.
			return true;
		}

		@Override
		protected JComponent createInputPane() {
			// Reads the outer action's fields, which the action's constructor has already set
			// before perform can build a dialog.
			stylePanel = new StylePanel(initiatedOnStyleableDrawElement, styleableDrawElements);
			return stylePanel;
		}

		@Override
		public String getComponentName() {
			return "EditStyle";
		}

	}

	//////////////////////////////////////////////////////////////////////////////
	// ACTION' INTERFACE METHODS AND THE LIKE
	//////////////////////////////////////////////////////////////////////////////

	public EditStyleAction(DrawSurface drawSurface,
						   StyleableDrawElement initiatedOnStyleableDrawElement,
						   ArrayList<StyleableDrawElement> styleableDrawElements) {
		super();

		this.drawSurface = drawSurface;
		this.initiatedOnStyleableDrawElement = initiatedOnStyleableDrawElement;
		this.styleableDrawElements = styleableDrawElements;
		
		setName(getLangString("StyleableDrawElement.menu.format.Edit"));
	}

	public void perform(ActionEvent evt) throws VelnonexException {
		// Store information for undo / redo action
		UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
		// Captured before the dialog opens, even if it is later cancelled, in which case the edit
		// is just dropped.
		undoableEdit.keepOldDrawElementValues(styleableDrawElements);

		// Show dialog to change the properties
		EditStyleDialog dialog = new EditStyleDialog(drawSurface);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);

		// Handle result
		if (!dialog.isCanceled()) {
			// An empty list applies nothing, but the edit is still posted and the model still
			// updated.
			for (StyleableDrawElement styleableDrawElement : styleableDrawElements) {
				// Set style on the element.
				StyleableDrawElementUtil.setStyleFrom(dialog.getStylePanel(), styleableDrawElement);

				// Repaint the element
				drawSurface.repaintDrawElement(styleableDrawElement);
			}

			// Real work done - notify observers of the change
			undoableEdit.keepNewDrawElementValues(styleableDrawElements);
			// New values are stored first so the posted edit holds both states.
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			drawSurface.getModel().update(styleableDrawElements);
		}
	}

}
