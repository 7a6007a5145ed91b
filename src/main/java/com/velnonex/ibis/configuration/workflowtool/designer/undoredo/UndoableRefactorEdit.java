/*
 * Groups a refactoring, where one draw element is swapped for another, into a single undoable
 * step. Callers register the removed element with addOldDrawElement and the replacement with
 * addNewDrawElement, each wrapped in its own delete or add edit, and may add a workflow link to
 * move between them plus further edits. undo rolls everything back and reattaches the link to the
 * old element; redo replays in forward order and attaches it to the new one.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.undoredo;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;

import java.util.ArrayList;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * <p/>
 * this class is necessary to undo refactorings while some nested links must be re-anchored and an additional edit is necessary.
 * 
 */
public class UndoableRefactorEdit extends AbstractUndoableEdit {

  private final DrawSurface drawSurface;

  private UndoableDeleteDrawElementEdit undoableDeleteDrawElementEdit;
  private UndoableAddDrawElementEdit undoableAddDrawElementEdit;

  private ArrayList<UndoableEdit> otherUndoableEdits;

  private WorkflowLink workflowLink;

  private DrawElement oldDrawElement;
  private DrawElement newDrawElement;

  /**
   * c'tor
   * 
   * @param drawSurface
   */
  public UndoableRefactorEdit(final DrawSurface drawSurface) {
    this.drawSurface = drawSurface;
  }

  /**
   * 
   * @param drawElement
   */
  public void addOldDrawElement(final DrawElement drawElement) {
    this.oldDrawElement = drawElement;
    undoableDeleteDrawElementEdit = new UndoableDeleteDrawElementEdit(drawSurface, drawElement);
  }

  /**
   * 
   * @param drawElement
   */
  public void addNewDrawElement(final DrawElement drawElement) {
    this.newDrawElement = drawElement;
    undoableAddDrawElementEdit = new UndoableAddDrawElementEdit(drawSurface, drawElement);
  }

  /**
   * 
   * @param undoableEdit
   */
  public void addOtherEdit(final UndoableEdit undoableEdit) {
    // Null edits are skipped and the list is created on first use, keeping insertion order.
    if (undoableEdit != null) {
      if (otherUndoableEdits == null) {
        otherUndoableEdits = new ArrayList<UndoableEdit>();
      }
      otherUndoableEdits.add(undoableEdit);
    }
  }

  /**
   * 
   * @param workflowLink
   *            {@link WorkflowLink}
   */
  public void addWorkflowLink(final WorkflowLink workflowLink) {
    this.workflowLink = workflowLink;
  }

  /**
   * undo
   */
  @Override
  public void undo() throws CannotUndoException {
    // addOldDrawElement and addNewDrawElement must both have been called first, since the nested
    // edits are used without null checks.
    super.undo();

    // The new element is removed before the old one is restored, the mirror of redo.
    undoableAddDrawElementEdit.undo();
    undoableDeleteDrawElementEdit.undo();

    if (workflowLink != null && oldDrawElement != null) {
      // The cast requires the old element to be a WorkflowLinkParentDrawElement.
      workflowLink.setParent(oldDrawElement);
      ((WorkflowLinkParentDrawElement) oldDrawElement).getAnchoredChildren().addChild(workflowLink);
    }

    if (otherUndoableEdits != null) {
      // Other edits are undone last to first so each sees the state it produced.
      for (int i = otherUndoableEdits.size() - 1; i >= 0; i--) {
        UndoableEdit undoableEdit = otherUndoableEdits.get(i);
        undoableEdit.undo();
      }
    }
  }

  /**
   * redo
   */
  @Override
  public void redo() throws CannotRedoException {
    super.redo();

    undoableDeleteDrawElementEdit.redo();
    undoableAddDrawElementEdit.redo();

    if (workflowLink != null && newDrawElement != null) {
      workflowLink.setParent(newDrawElement);
      ((WorkflowLinkParentDrawElement) newDrawElement).getAnchoredChildren().addChild(workflowLink);
    }

    if (otherUndoableEdits != null) {
      for (UndoableEdit undoableEdit : otherUndoableEdits) {
        undoableEdit.redo();
      }
    }

  }

}
