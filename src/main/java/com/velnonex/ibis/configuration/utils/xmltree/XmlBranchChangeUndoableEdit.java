package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.IBISTracer;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.dom4j.Node;

/**
 * Undoes a change to a subtree by swapping the tree node for one rebuilt from an XML snapshot
 * taken at construction.
 */
public class XmlBranchChangeUndoableEdit extends AbstractUndoableEdit {

   /*                                                                       */
   /* Tracer                                                                */
   /*                                                                       */

   static IBISTracer Tracer = IBISTracer.getTracer(XmlBranchChangeUndoableEdit.class);

   /*                                                                       */
   /*  Members / Fields                                                     */
   /*                                                                       */

   private XmlProcessingTreeNode _node;

   private Node _xmlNode;

   private Node _xmlNode4Redo;

   private XmlTreeModel _model;

   private int _index;

   /*                                                                       */
   /* Constructor(s)                                                        */
   /*                                                                       */

   /**
    * @param aXmlProcessingTreeNode the changed node
    * @param aXmlTreeModel the tree model
    */
   public XmlBranchChangeUndoableEdit(XmlProcessingTreeNode aXmlProcessingTreeNode, XmlTreeModel aXmlTreeModel) {
      Tracer.log("create - XmlBranchChangeUndoableEdit: " + hashCode());
      this._node = aXmlProcessingTreeNode;
      // The node must already have a parent; for a parent-less node getParent() is null and this
      // line throws.
      _index = aXmlProcessingTreeNode.getParent().getIndex(_node);
      // Snapshots the XML as it is at construction. Cloning and then detaching keeps the copy
      // independent of the live document.
      this._xmlNode = ((Node) aXmlProcessingTreeNode.getXmlNode().clone()).detach();
      this._model = aXmlTreeModel;
   }

   /*                                                                       */
   /* AbstractUndoableEdit implementation                                   */
   /*                                                                       */

   /**
    *  @see javax.swing.undo.AbstractUndoableEdit#undo()
    */
   @Override
   public void undo() throws CannotUndoException {
	     Tracer.log("undo - XmlBranchChangeUndoableEdit: " + hashCode());

		    // 1. make clone of current node to be "redoList"
	        this._xmlNode4Redo = ((Node) _node.getXmlNode().clone()).detach();
	        // 2. get parent of current node (the parent does not change ...)
	        XmlProcessingTreeNode parent = (XmlProcessingTreeNode) _node.getParent();
	        // 3. create tree node from original node
	        XmlProcessingTreeNode restoredNode = _model.createTreeNode(_xmlNode);
	        // 4. insert restoredNode into parent at correct position
	        _model.insertNodeInto(restoredNode, parent, _index);
	        // 5. remove current node
	        _model.removeNodeFromParent(_node);
	        _node = restoredNode;

   }

   /**
    *  @see javax.swing.undo.AbstractUndoableEdit#redo()
    */
   @Override
   public void redo() throws CannotRedoException {
	   Tracer.log("redo - XmlBranchChangeUndoableEdit: " + hashCode());

	    // 1. get parent
       XmlProcessingTreeNode parent = (XmlProcessingTreeNode) _node.getParent();
	   // 2. create tree node from redo node
       XmlProcessingTreeNode redoNode = _model.createTreeNode(_xmlNode4Redo);
	   // 3. insert redo node into parent at correct position
       _model.insertNodeInto(redoNode, parent, _index);
	   // 4. remove original node "_node"
       _model.removeNodeFromParent(_node);
       _node = redoNode;
   }

   /**
    * @see javax.swing.undo.AbstractUndoableEdit#canUndo()
    */
   @Override
   public boolean canUndo() {
      // Always true, whether or not undo or redo has already run.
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
