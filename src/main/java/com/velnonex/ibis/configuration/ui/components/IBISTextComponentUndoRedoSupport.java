/*
 * Gives a text component Ctrl+Z undo and Ctrl+Y redo. One UndoManager per instance records every
 * edit the document reports to the listener. The two actions are bound through the input and
 * action maps. After each edit, undo or redo, both actions refresh their enabled state and name.
 * installUndoRedoHandlers must run before the document reports an edit, because the listener calls
 * update on the action fields, which are null until install.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

class IBISTextComponentUndoRedoSupport {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISTextComponentUndoRedoSupport.class);
	private static final String ACTION_MAP_KEY_REDO_KEYSTROKE = "redoKeystroke";
	private static final String ACTION_MAP_KEY_UNDO_KEYSTROKE = "undoKeystroke";
	
	/**
	 * The keystrokes are fixed strings, not read from resources.
	 */
	private final KeyStroke keyStrokeControlZ = KeyStroke.getKeyStroke("control Z");
	private final KeyStroke keyStrokeControlY = KeyStroke.getKeyStroke("control Y");
	private final UndoHandler undoHandler = new UndoHandler();
	private final UndoManager undoManager = new UndoManager();
	
	private UndoAction undoAction = null;
	private RedoAction redoAction = null;

	public void installUndoRedoHandlers(JTextComponent textComponent) {
		
		textComponent.getDocument().addUndoableEditListener(undoHandler);
		
		undoAction = new UndoAction();
		textComponent.getInputMap().put(keyStrokeControlZ, ACTION_MAP_KEY_UNDO_KEYSTROKE);
		textComponent.getActionMap().put(ACTION_MAP_KEY_UNDO_KEYSTROKE, undoAction);
		
		redoAction = new RedoAction();
		textComponent.getInputMap().put(keyStrokeControlY, ACTION_MAP_KEY_REDO_KEYSTROKE);
		textComponent.getActionMap().put(ACTION_MAP_KEY_REDO_KEYSTROKE, redoAction);
	}

	public void uninstallUndoRedoHandler(JTextComponent textComponent) {
		
		// Uninstalling removes the listener and the four bindings but keeps the edits already
		// recorded in the manager.
		textComponent.getDocument().removeUndoableEditListener(undoHandler);
		
		textComponent.getInputMap().remove(keyStrokeControlZ);
		textComponent.getActionMap().remove(ACTION_MAP_KEY_UNDO_KEYSTROKE);
		
		textComponent.getInputMap().remove(keyStrokeControlY);
		textComponent.getActionMap().remove(ACTION_MAP_KEY_REDO_KEYSTROKE);
	}

	private class UndoHandler implements UndoableEditListener {
		@Override
		public void undoableEditHappened(UndoableEditEvent e) {
			// addEdit drops any edits that were undone and not redone, so the redo action is
			// refreshed too.
			undoManager.addEdit(e.getEdit());
			undoAction.update();
			redoAction.update();
		}
	}

	private class UndoAction extends AbstractAction {
			
		public UndoAction() {
			super("Undo");
			setEnabled(false);
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				undoManager.undo();
			} catch (CannotUndoException e) {
				// A failed undo is only logged. Both actions are still refreshed below.
				TRACER.error("Cannot undo the last text edit.", e);
			}
			update();
			redoAction.update();
		}

		protected void update() {
			if (undoManager.canUndo()) {
				setEnabled(true);
				// The menu name follows the next edit to undo and falls back to the plain name
				// once nothing is left.
				putValue(Action.NAME, undoManager.getUndoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Undo");
			}
		}
	}
	
	private class RedoAction extends AbstractAction {
		
		public RedoAction() {
			super("Redo");
			setEnabled(false);
		}
	
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				undoManager.redo();
			} catch (CannotRedoException e) {
				// A failed redo is only logged. Both actions are still refreshed below.
				TRACER.error("Cannot redo the last text edit.", e);
			}
			update();
			undoAction.update();
		}


		protected void update() {
			if (undoManager.canRedo()) {
				setEnabled(true);
				putValue(Action.NAME, undoManager.getRedoPresentationName());
			} else {
				setEnabled(false);
				putValue(Action.NAME, "Redo");
			}
		}
	}
}
