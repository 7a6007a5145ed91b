/*
 * Records one step of workflow navigation for Swing undo and redo: the previous and next workflow,
 * each with its read-only flag and visible rectangle. Nodes are stored as persistable tree paths
 * and looked up again when the edit is replayed. undo shows the previous workflow and redo shows
 * the next one, after the superclass has checked that the step is allowed.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import java.awt.Rectangle;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Represents a workflow show history entry.
 *
 */
class UndoableShowWorkflowEdit extends AbstractUndoableEdit
{
   private String previousWorkflowPath;
   private boolean previousReadOnly;
   private Rectangle previousVisibleRect;

   private String nextWorkflowPath;
   private boolean nextReadOnly;
   /**
    * Stays null until setNextVisibleRect is called; the constructor sets only the previous
    * rectangle.
    */
   private Rectangle nextVisibleRect;


   public UndoableShowWorkflowEdit(WorkflowTreeNode currentWorkflowTreeNode, boolean currentReadOnly, Rectangle currentVisibleRect,
                                   WorkflowTreeNode nextWorkflowTreeNode, boolean nextReadOnly)
   {
      this.previousWorkflowPath = TreeUtil.getPersistablePath(currentWorkflowTreeNode);
      this.previousReadOnly = currentReadOnly;
      this.previousVisibleRect = currentVisibleRect;
      this.nextWorkflowPath = TreeUtil.getPersistablePath(nextWorkflowTreeNode);
      this.nextReadOnly = nextReadOnly;
   }

   public void setPreviousVisibleRect(Rectangle visibleRect)
   {
      this.previousVisibleRect = visibleRect;
   }

   public void setNextVisibleRect(Rectangle visibleRect)
   {
      this.nextVisibleRect = visibleRect;
   }

   @Override
   public void undo() throws CannotUndoException
   {
      // The superclass throws CannotUndoException when this edit cannot be undone, so no workflow
      // is shown in that case.
      super.undo();

      WorkflowTreeNode previousWorkflowTreeNode = getWorkflowTreeNode(previousWorkflowPath, previousReadOnly);
      BasePanel.getWorkflowPanel().showWorkflow(previousWorkflowTreeNode, previousReadOnly, false, true, previousVisibleRect);
   }

   @Override
   public void redo() throws CannotRedoException
   {
      // The superclass throws CannotRedoException when redo is not allowed, which prevents the
      // next workflow from being shown.
      super.redo();

      WorkflowTreeNode nextWorkflowTreeNode = getWorkflowTreeNode(nextWorkflowPath, nextReadOnly);
      BasePanel.getWorkflowPanel().showWorkflow(nextWorkflowTreeNode, nextReadOnly, false, true, nextVisibleRect);
   }

   private static WorkflowTreeNode getWorkflowTreeNode(String workflowPath, boolean readOnly)
   {
      String[] workflowPathArray = TreeUtil.getPersistablePath(workflowPath);
      // Read-only entries are looked up in the server workflow tree and editable ones in the local
      // tree; getAndShowTreeNode also makes the node visible in that tree.
      if(readOnly)
      {
         return BasePanel.getWorkflowPanel().getServerWorkflowTree().getAndShowTreeNode(workflowPathArray);
      }
      return BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAndShowTreeNode(workflowPathArray);
   }
}
