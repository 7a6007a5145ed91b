/*
 * Reuses Swing's UndoManager as back/forward history for shown workflows. Before stepping back or
 * forward, a caller can store the DrawSurface's current visible rectangle in the
 * UndoableShowWorkflowEdit that is about to be undone or redone.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class NavigationManager extends UndoManager {

	
	public UndoableEdit getLast() {
		
		// Exposes the protected editToBeUndone, which yields null when there is nothing to undo.
		return editToBeUndone();
		
	}
	
	public void keepVisibleRectForBackButton(DrawSurface aDrawSurface) {
		
		if(aDrawSurface == null) {
			return;
		}
		
		UndoableEdit ue = editToBeUndone();
		// A null result or an edit of another type is left untouched.
		if (ue instanceof UndoableShowWorkflowEdit) {
			((UndoableShowWorkflowEdit)ue).setNextVisibleRect(aDrawSurface.getVisibleRect());
		}
				
	}
	
	public void keepVisibleRectForForwardButton(DrawSurface aDrawSurface) {
		
		if (aDrawSurface == null) {
			return;
		}

		UndoableEdit ue = editToBeRedone();
		if (ue instanceof UndoableShowWorkflowEdit) {
			((UndoableShowWorkflowEdit)ue).setPreviousVisibleRect(aDrawSurface.getVisibleRect());
		}
				
	}
	
}
