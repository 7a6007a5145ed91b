/*
 * Undo record for a node removed from the XML tree: undo puts the same node object back, and redo
 * removes it again. The constructor reads the node's parent and index, so it must run while the
 * node is still attached. When the removed node was directly under the document node, undo builds
 * a new document around it instead of inserting it into the tree.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class XmlBranchRemoveUndoableEdit extends AbstractUndoableEdit {

   /*                                                                       */
   /* Tracer                                                                */
   /*                                                                       */

   static IBISTracer Tracer = IBISTracer
         .getTracer(XmlBranchRemoveUndoableEdit.class);

   /*                                                                       */
   /* Members / Fields                                                      */
   /*                                                                       */

   private XmlProcessingTreeNode _parent;

   /**
    * The removed node itself; it is reinserted as it is, not copied.
    */
   private XmlProcessingTreeNode _undo;

   /**
    * Zero if the node had no parent when the edit was created.
    */
   private int _undoIndex;

   private XmlTreeModel _model;

   /*                                                                       */
   /* Constructor(s)                                                        */
   /*                                                                       */

   public XmlBranchRemoveUndoableEdit(XmlProcessingTreeNode aXmlProcessingTreeNode,
         XmlTreeModel aXmlTreeModel) {
      Tracer.log("create - XmlBranchRemoveUndoableEdit: " + hashCode());

      // 1. get parent of current node (the parent does not change ...)
      this._parent = (XmlProcessingTreeNode) aXmlProcessingTreeNode.getParent();
      // 2. set current node
      this._undo = aXmlProcessingTreeNode;
      // 3. get the index of aXmlProcessingTreeNode
      this._undoIndex = (_parent == null) ? 0 : _parent
            .getIndex(aXmlProcessingTreeNode);

      this._model = aXmlTreeModel;
   }

   /*                                                                       */
   /* AbstractUndoableEdit implementation                                   */
   /*                                                                       */

   @Override
   public void undo() throws CannotUndoException {
      // If the parent's XML node is the document, the removed node was the root element, so it
      // must be an Element and becomes the root of a new document passed to setDocument; otherwise
      // it is inserted back at the saved position.
      Tracer.log("undo - XmlBranchRemoveUndoableEdit: " + hashCode());

      // 1. check undoIndex
      if (_undoIndex > _parent.getChildCount()) {
         // Clamps the saved position when the parent now has fewer children; for example, a saved
         // index of 5 with 3 children left inserts at 3, the end.
         _undoIndex = _parent.getChildCount();
      }
      // 2a. check if parent is document
      if (_parent.getXmlNode().getNodeType() == Node.DOCUMENT_NODE) {
         // set this node as new document
         _model.setDocument(DocumentHelper.createDocument((Element) _undo
               .getXmlNode()));
      } else {
         // 2b. insert undo node into parent
         _model.insertNodeInto(_undo, _parent, _undoIndex);
      }
      // 3. fire selection change
      _model.fireSelectionChange(_undo);
   }

   @Override
   public void redo() throws CannotRedoException {
      // Redo always removes through the tree model, even in the root case that undo handled
      // through setDocument.
      Tracer.log("redo - XmlBranchRemoveUndoableEdit: " + hashCode());

      // 1. remove undo node from parent
      _model.removeNodeFromParent(_undo);
      // 2. fire selection change
      _model.fireSelectionChange(_parent);
   }

   /**
    * @see javax.swing.undo.AbstractUndoableEdit#canUndo()
    */
   @Override
   public boolean canUndo() {
      // True in every state; the base class's record of whether the edit was done or undone is not
      // consulted.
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
