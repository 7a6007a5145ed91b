/*
 * Undo record for a node inserted into the XML tree: undo removes it again, and redo puts the same
 * node object back. The parent and position are captured when undo runs, not at construction, so
 * redo depends on undo having run first. Both steps go through XmlTreeModel and then ask it to
 * fire a selection change.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class XmlBranchInsertUndoableEdit extends AbstractUndoableEdit {

   /*                                                                       */
   /* Tracer                                                                */
   /*                                                                       */

   static IBISTracer Tracer = IBISTracer
         .getTracer(XmlBranchInsertUndoableEdit.class);

   /*                                                                       */
   /* Members / Fields                                                      */
   /*                                                                       */

   private XmlProcessingTreeNode _parent;

   /**
    * The inserted node; the same instance is removed and reinserted, never copied.
    */
   private XmlProcessingTreeNode _undo;

   private XmlProcessingTreeNode _redo;

   /**
    * Set by undo, and zero if the node had no parent at that moment.
    */
   private int _undoIndex;

   private XmlTreeModel _model;

   /*                                                                       */
   /* Constructor(s)                                                        */
   /*                                                                       */

   public XmlBranchInsertUndoableEdit(XmlProcessingTreeNode aXmlProcessingTreeNode,
         XmlTreeModel aXmlTreeModel) {
      Tracer.log("create - XmlBranchInsertUndoableEdit: " + hashCode());
      this._undo = aXmlProcessingTreeNode;
      this._model = aXmlTreeModel;
   }

   /*                                                                       */
   /* AbstractUndoableEdit implementation                                   */
   /*                                                                       */

   @Override
   public void undo() throws CannotUndoException {
      Tracer.log("undo - XmlBranchInsertUndoableEdit: " + hashCode());

      // 1. get parent of current node (the parent does not change ...)
      _parent = (XmlProcessingTreeNode) _undo.getParent();
      // Read before the removal, because afterwards the node is no longer among the parent's
      // children.
      _undoIndex = (_parent == null) ? 0 : _parent.getIndex(_undo);
      // 2. remove current node
      _model.removeNodeFromParent(_undo);

      // fire selection change
      _model.fireSelectionChange(_parent);
   }

   @Override
   public void redo() throws CannotRedoException {
      // Reuses the parent and index recorded by the last undo, so the node returns to the position
      // it had then.
      Tracer.log("redo - XmlBranchInsertUndoableEdit: " + hashCode());

      // 1. insert current node into parent at correct position
      _model.insertNodeInto(_undo, _parent, _undoIndex);

      // fire selection change
      _model.fireSelectionChange(_undo);
   }

   /**
    * @see javax.swing.undo.AbstractUndoableEdit#canUndo()
    */
   @Override
   public boolean canUndo() {
      // Returns true in every state, without consulting the base class's record of whether the
      // edit was last done or undone.
      return true;
   }

   /**
    * @see javax.swing.undo.AbstractUndoableEdit#canRedo()
    */
   @Override
   public boolean canRedo() {
      return true;
   }
}
