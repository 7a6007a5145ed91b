/*
 * Records one edit of the XML node held by a tree node so that Swing's undo framework can reverse
 * and reapply it. The constructor snapshots the node's name, text and xpath attribute before the
 * edit is made. undo first snapshots the current state for redo and then writes the old values
 * back, and redo writes that saved state again. Both finish by notifying the shared tree model
 * about the node.
 */
package com.velnonex.ibis.configuration.utils.xmltree;

import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * undo/redo facility for changes to xml nodes
 */

public class XmlNodeEditUndoableEdit extends AbstractUndoableEdit
{
  static IBISTracer Tracer = IBISTracer.getTracer (XmlNodeEditUndoableEdit.class);

  private XmlProcessingTreeNode _node;
  private String _undoName;
  private String _redoName;
  private String _undoValue;
  private String _redoValue;
  private Attribute _undoXPath;
  private Attribute _redoXPath;
  private XmlTreeModel _model;

  /**
   * Elements and attributes yield their qualified name, so a namespace prefix such as "xs:element"
   * is kept; every other node type falls back to getName.
   */
  private String getName (Node node)
  {
    String name;
    if (node.getNodeType () == org.dom4j.Node.ELEMENT_NODE)
    {
      name = ((Element)node).getQualifiedName ();
    }
    else if (node.getNodeType () == org.dom4j.Node.ATTRIBUTE_NODE)
    {
      name = ((Attribute)node).getQualifiedName ();
    }
    else
    {
      name = node.getName ();
    }
    return name;
  }

  /**
   * Only elements are touched. An existing xpath attribute gets the stored text, or is removed
   * when no value was stored; a missing one is created by adding the stored attribute object
   * itself.
   */
  private void setXPath (Node node, Attribute value)
  {
    if (node.getNodeType () == org.dom4j.Node.ELEMENT_NODE)
    {
      Attribute xpath = XsltUtil.getXPathAttribute ((Element)node);
      if (xpath != null)
      {
        if (value != null)
          xpath.setText (value.getText ());
        else
          xpath.detach ();
      }
      else
      // value should not be null, 'cause then xpath would be still null
      {
        if (value != null)
        {
          ((Element)node).add (value);
        }
      }
    }
  }

  private Attribute getXPath (Node node)
  {
    Attribute xpath = null;
    if (node.getNodeType () == org.dom4j.Node.ELEMENT_NODE)
    {
      xpath = XsltUtil.getXPathAttribute ((Element)node);
    }
    // A clone is returned so that later changes to the live attribute cannot alter the stored
    // snapshot; non-elements and elements without the attribute give null.
    if (xpath != null)
      return (Attribute)xpath.clone ();
    else
      return null;
  }

  public XmlNodeEditUndoableEdit (XmlProcessingTreeNode treeNode,
      XmlTreeModel model)
  {
    // remember the node to edit
    _node = treeNode;
    // remeber the present state
    _undoName = getName (_node.getXmlNode ());
    _undoValue = _node.getXmlNode ().getText ();
    _undoXPath = getXPath (_node.getXmlNode ());

    Tracer
        .log ("create - XmlNodeEditUndoableEdit: " + this.hashCode () + " name: "
            + _undoName + " value: " + _undoValue);

    _model = model;
  }

  @Override
	public void undo () throws CannotUndoException
  {
    // remeber the present state
    _redoName = getName (_node.getXmlNode ());
    _redoValue = _node.getXmlNode ().getText ();
    _redoXPath = getXPath (_node.getXmlNode ());

    Tracer.log ("undo - XmlNodeEditUndoableEdit: " + this.hashCode () + " name: "
        + _redoName + " value: " + _redoValue);

    // The node returned by XmlUtil.set replaces the tree node's XML node, so the xpath on the next
    // line must be restored after this step, on the returned node.
    _node.setXmlNode (XmlUtil.set (_node.getXmlNode (), _undoName, _undoValue));
    setXPath (_node.getXmlNode (), _undoXPath);
    
    _model.fireSelectionChange (_node);
    _model.nodeStructureChanged (_node);
  }

  @Override
	public void redo () throws CannotRedoException
  {
    Tracer.log ("redo - XmlNodeEditUndoableEdit: " + this.hashCode ());

    _node.setXmlNode (XmlUtil.set (_node.getXmlNode (), _redoName, _redoValue));
    setXPath (_node.getXmlNode (), _redoXPath);

    _model.fireSelectionChange (_node);
    _model.nodeStructureChanged (_node);
  }

  @Override
	public boolean canUndo ()
  {
    return true;
  }

  @Override
	public boolean canRedo ()
  {
    return true;
  }
}
