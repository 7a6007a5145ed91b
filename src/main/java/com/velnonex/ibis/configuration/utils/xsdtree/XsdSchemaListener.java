/*
 * Keeps an `XsdTreeModel` in step with its schema by turning schema events into Swing tree-model
 * notifications. Change events are first mapped to the nearest bit the tree displays, and every
 * tree node showing that bit is refreshed. Add and remove events go through `doEvent`. It handles
 * top-level declarations at the root and follows references so that every place a top-level bit is
 * used gets updated. It then inserts or removes tree nodes at positions worked out by `getIndex`.
 * Disabling the listener drops all events, so the tree is not updated while it is off.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexType;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdEvent;
import com.velnonex.ibis.configuration.utils.xsd.XsdEventListener;
import com.velnonex.ibis.configuration.utils.xsd.XsdTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Iterator;

import javax.swing.tree.TreeNode;

public class XsdSchemaListener implements XsdEventListener {

  private static IBISTracer Tracer = IBISTracer.getTracer(XsdSchemaListener.class);

  private XsdTreeModel _treeModel;
  private boolean _isEnabled = true;

  public XsdSchemaListener(XsdTreeModel treeModel) {
    _treeModel = treeModel;
  }

  public void setEnabled(boolean b) {
    _isEnabled = b;
  }

  public boolean isEnabled() {
    return _isEnabled;
  }

  @Override
  public void eventOccured(XsdEvent event) {
    Tracer.info("eventOccured() - " + event.toString());
    if (_isEnabled) {
      if (event.getAction() == XsdEvent.ACTION.CHANGED_STRUCTURE) {
        // The event bit may be a nested part that has no tree node of its own, so it is first
        // lifted to the closest ancestor the tree displays.
        for (XsdTreeNode n : _treeModel.getTreeNodes(getBitForTree(event.getBit()))) {
          _treeModel.nodeStructureChanged(n);
        }
      } else if (event.getAction() == XsdEvent.ACTION.CHANGED) {
        for (XsdTreeNode n : _treeModel.getTreeNodes(getBitForTree(event.getBit()))) {
          _treeModel.nodeChanged(n);
        }
      } else if (event.getAction() == XsdEvent.ACTION.ADDED) {
        // For an addition the parent bit locates the tree nodes to insert into; for a removal the
        // removed child itself locates the nodes to delete.
        doEvent(event.getBit(), event);
      } else if (event.getAction() == XsdEvent.ACTION.REMOVED) {
        doEvent(event.getChild(), event);
      }
    }
  }

  private void doEvent(XsdBit bit, XsdEvent event) {
    // A top-level child is shown directly under the root: removal drops its node if one exists,
    // and addition rebuilds the root's structure instead of inserting at an index.
    if (event.getChild() instanceof XsdTopLevel) {
      if (event.getAction() == XsdEvent.ACTION.REMOVED) {
        XsdTreeNode node = _treeModel.getTreeNode(event.getChild());
        if (node != null) {
          _treeModel.removeNodeFromParent(node);
        }
      } else if (event.getAction() == XsdEvent.ACTION.ADDED) {
        _treeModel.nodeStructureChanged((TreeNode) _treeModel.getRoot());
      }
    } else if (XsdHelper.isNode(event.getChild()) || XsdHelper.isType(event.getChild()) || event.getChild().getCategory() == XsdBit.FACET || bit instanceof XsdComposition) {
      XsdBit tmpBit = getBitForTree(bit);
      if(tmpBit instanceof XsdTopLevel) {
        // propagate the event to every place that references the top level bit
        for(XsdBit ref : ((XsdTopLevel)tmpBit).getReferences().toArray(new XsdBit[0])) {
          doEvent(ref, event);
        }
      }

      for (XsdTreeNode node : this._treeModel.getTreeNodes(tmpBit)) {
        this.fireForNode(node, event);
      }
    }
  }

  /**
   * Computes the child position for an inserted node. With a previous sibling it is the slot right
   * after that sibling. Otherwise elements are placed after the attributes of the complex type,
   * attributes go to the front, and shown annotations push the position further. Example: event
   * index 1 for an element, a complex type with 2 attributes and 1 annotation child gives 1 + 2 +
   * 1 = 4.
   */
  private int getIndex(XsdTreeNode node, XsdEvent event) {
    if (event.getPrevious() != null) {
      return node.getIndexOf(event.getPrevious()) + 1;
    }

    int index = event.getIndex();

    if (XsdHelper.isElement(event.getChild())) {
      index += getAttributeCountOfComplexType(node.getXsdBit());
    } else if (XsdHelper.isAttribute(event.getChild())) {
      index = 0;
    }

    // shift by the children of category 0 already shown in the tree
    Iterator iter = node.getChildList().iterator();
    while (iter.hasNext()) {
      XsdTreeNode ch = (XsdTreeNode) iter.next();
      if (ch.getXsdBit().getCategory() == XsdBit.ANNOTATION) {
        index++;
      }
    }

    return index;
  }

  private void fireForNode(XsdTreeNode node, XsdEvent event) {
    if (event.getChild() instanceof XsdComposition) {
      _treeModel.nodeStructureChanged(node);
    } else if (event.getAction() == XsdEvent.ACTION.ADDED) {
      int index = this.getIndex(node, event);
      // An index past the current child count cannot be inserted into, so the insertion is skipped
      // rather than allowed to fail.
      if (node.getChildCount() >= index) {
        _treeModel.insertNodeInto(new XsdTreeNode(event.getChild(), false, true), node, index);
      }
    } else if (event.getAction() == XsdEvent.ACTION.REMOVED) {
      _treeModel.removeNodeFromParent(node);
    }
  }

  /**
   * Counts attributes of a complex type given directly or as an element's type; any other bit
   * counts 0, leaving the index unshifted.
   */
  private int getAttributeCountOfComplexType(XsdBit bit) {
    XsdComplexType complex = null;
    if (bit.getCategory() == XsdBit.COMPLEX_TYPE) {
      complex = (XsdComplexType) bit;
    } else if (bit.getCategory() == XsdBit.ELEMENT_NODE && ((XsdElement) bit).getType().getCategory() == XsdBit.COMPLEX_TYPE) {
      complex = (XsdComplexType) ((XsdElement) bit).getType();
    }
    if (complex != null) {
      return complex.getAttributes().size();
    }
    return 0;
  }

  /**
   * Walks up the parent chain until it reaches a node or facet, or a bit with no parent, which is
   * returned as is; a null input yields null.
   */
  private XsdBit getBitForTree(XsdBit bitOfEvent) {
    if (bitOfEvent == null) {
      return null;
    }
    if (XsdHelper.isNode(bitOfEvent) || bitOfEvent.getCategory() == XsdBit.FACET) {
      return bitOfEvent;
    } else if (bitOfEvent.getParent() == null) {
      return bitOfEvent;
    } else {
      return getBitForTree(bitOfEvent.getParent());
    }
  }

}
