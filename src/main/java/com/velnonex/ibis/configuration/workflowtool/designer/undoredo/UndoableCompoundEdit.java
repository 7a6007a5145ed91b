package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import java.util.ArrayList;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

/**
 * CompoundEdit with extra edits that are handled apart from addEdit and end(). They are undone
 * after the compound's own edits and redone after them too.
 */
public class UndoableCompoundEdit extends CompoundEdit
{

	private static final long serialVersionUID = 1L;

	private ArrayList<UndoableEdit> otherUndoableEdits;

	/**
	 * Adds another UNDOABLE edit to this class, so once this class is called to
	 * undo/redo, that operation will also be performed for the added UnEdit
	 * 
	 * @param undoableEdit
	 *            UnEdit to add
	 */
	public void addOtherEdit(UndoableEdit undoableEdit)
	{
		if (undoableEdit != null)
		{
			if (otherUndoableEdits == null)
			{
				otherUndoableEdits = new ArrayList<UndoableEdit>();
			}
			otherUndoableEdits.add(undoableEdit);
		}
	}

	@Override
	public void undo() throws CannotUndoException
	{
		// super.undo() undoes the collected edits, then the extra edits run in reverse of the
		// order they were added.
		super.undo();

		if (otherUndoableEdits != null)
		{
			for (int i = otherUndoableEdits.size() - 1; i >= 0; i--)
			{
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.undo();
			}
		}
	}

	@Override
	public void redo() throws CannotRedoException
	{
		// Extra edits are redone in the order they were added.
		super.redo();

		if (otherUndoableEdits != null)
		{
			int numberOfOtherUndoableEdits = otherUndoableEdits.size();
			for (int i = 0; i < numberOfOtherUndoableEdits; i++)
			{
				UndoableEdit undoableEdit = otherUndoableEdits.get(i);
				undoableEdit.redo();
			}
		}
	}
}
