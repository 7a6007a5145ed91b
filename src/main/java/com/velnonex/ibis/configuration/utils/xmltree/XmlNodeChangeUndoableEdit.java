/*
 * Records one change to the XML behind a tree node so it can be undone and redone. The constructor
 * keeps a copy of the node's XML taken before the change. Undo first copies the current XML for
 * redo and then exchanges the stored copy back in through the model; redo exchanges that redo copy
 * in. Both steps then fire a selection change for the node.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.dom4j.Element;
import org.dom4j.Node;

public class XmlNodeChangeUndoableEdit extends AbstractUndoableEdit
{
   // ================================================>>> attributes
   static IBISTracer Tracer = IBISTracer.getTracer( XmlNodeChangeUndoableEdit.class );

   // fields
   private XmlProcessingTreeNode _node;
   private Node _xmlNode;
   private Node _xmlNode4Redo;
   private XmlTreeModel _model;

   // ================================================>>> constructor
   public XmlNodeChangeUndoableEdit(XmlProcessingTreeNode node, XmlTreeModel model)
   {
      Tracer.log("create - XmlNodeChangeUndoableEdit: " + hashCode());

      this._node = node;
      this._xmlNode = XmlUtil.copyNode(node.getXmlNode());
      this._model = model;
   }

   // ================================================>>> methods
   // --------------------------------------------------
   // AbstractUndoableEdit
   // --------------------------------------------------
   @Override
public void undo() throws CannotUndoException
   {
      Tracer.log("undo - XmlNodeChangeUndoableEdit: " + hashCode());

      this._xmlNode4Redo = XmlUtil.copyNode(this._node.getXmlNode());

      // Both stored nodes are cast to Element, so only element nodes can be restored.
      this._model.exchangeXmlNode(this._node, (Element) this._xmlNode, false);
      this._model.fireSelectionChange(this._node);
   }

   // --------------------------------------------------
   @Override
public void redo() throws CannotRedoException
   {
      Tracer.log("redo - XmlNodeChangeUndoableEdit: " + hashCode());

      this._model.exchangeXmlNode(this._node, (Element) this._xmlNode4Redo, false);
      this._model.fireSelectionChange(this._node);
   }

   // --------------------------------------------------
   @Override
public boolean canUndo()
   {
      // Always true, without the base class's done/undone tracking; redo depends on undo having
      // run first to fill _xmlNode4Redo.
      return true;
   }

   // --------------------------------------------------
   @Override
public boolean canRedo()
   {
      return true;
   }
}
