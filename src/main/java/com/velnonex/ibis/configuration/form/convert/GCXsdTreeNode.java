/*
 * Tree node that, on its first child load, drops each child whose policy predicate result is
 * fitting and negated. It then moves children by the position offsets held in the preferences
 * model. The XsdToForm given to the root reaches every child through createTreeNode, and both its
 * policies and its prefs model are read during loading.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdNode;
import com.velnonex.ibis.configuration.utils.xsd.impl.PolicyMessagePredicateParser;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class GCXsdTreeNode extends XsdTreeNode {
	
	private XsdToForm _xsdToForm;
	
	public GCXsdTreeNode(XsdToForm xsdToForm, XsdDocument xsdSchema, boolean allRootNodes, boolean onlyNameOutput)
    {
    	_xsdToForm = xsdToForm;
        _onlyNameOutput = onlyNameOutput;
        children = new Vector();
        List roots = allRootNodes ? xsdSchema.getAllRoots() : xsdSchema.getRoots();
        addBits(roots, true, isExternal());
    }

	private boolean _enabled = true;
	
	public void setEnabled(boolean value) {
		_enabled = value;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Clearing the children makes the next getChildList call reload them and run the filtering and
	 * reordering again. The public constructor fills children directly, so on a root node that
	 * pass runs only after this call.
	 */
	public void reinit() {
		children = null;
	}
	
	protected GCXsdTreeNode(XsdToForm xsdToForm, XsdBit bit, boolean onlyNameOutput, boolean deep)
    {
		super(bit, onlyNameOutput, deep);
		_xsdToForm = xsdToForm;
	}
	
	public List getChildList() 
	{
		boolean isFirst = children == null;
		super.getChildList();
		if (isFirst) {
			// Removals are gathered first and applied after the scan, so the index loop never
			// skips a child because of an earlier removal.
			ArrayList<TreeNode> remove = new ArrayList<TreeNode>();
			for (int i=0; i<children.size(); i++) {
				GCXsdTreeNode child = (GCXsdTreeNode)children.get(i);
				XsdBit xsdChild = child.getXsdBit();
				if (XsdHelper.isNode(xsdChild)) {
					PolicyMessagePredicateParser.MessagePredicateResult result = _xsdToForm.getPolicies().getPredicateResult((XsdNode)xsdChild);
					if (result != null && result.isFitting() && result.isNegated()) {
						remove.add(child);
					}
				}
			}
			for (TreeNode node : remove) {
				children.remove(node);
			}
			
			
			XsdBit xsdNode = getXsdBit();
			if (xsdNode != null && XsdHelper.isNode(xsdNode)) {
				String xsdNodePath = getXsdPath();
				ArrayList<String> changedChilds = _xsdToForm.getPrefsModel().getPositionChangeChilds(xsdNodePath);
				if (changedChilds != null) {
					int size = changedChilds.size();
					// Moves are applied in the order the paths were read from the properties, and
					// each move sees the result of the earlier ones.
					for (int i=0; i<size; i++) {
						String path = changedChilds.get(i);
						
						int childsSize = children.size();
						for (int j=0; j<childsSize; j++) {
							GCXsdTreeNode treeNode = (GCXsdTreeNode)children.get(j);
							XsdBit xsdChild = treeNode.getXsdBit();
							if (XsdHelper.isNode(xsdChild)) {
								String xsdChildPath = treeNode.getXsdPath();
								if (path.equals(xsdChildPath)) {
									int positionChange = _xsdToForm.getPrefsModel().getPositionChange(xsdChildPath);
									// The offset is relative to the current index: a child at
									// index 3 with position -2 goes to index 1. After the remove
									// the list is one shorter, so Vector.add accepts only 0 to
									// size-1 of the original size. The size taken before the inner
									// loop stays valid because remove and add cancel out, and
									// break stops at the first match.
									int newPosition = j + positionChange;
									children.remove(j);
									children.add(newPosition, treeNode);
									break;
								}
							}
						}
					}
				}
			}

		}
		return children;
	}

	protected XsdTreeNode createTreeNode(XsdBit bit, boolean onlyNameOutput, boolean deep)
    {
        return new GCXsdTreeNode(_xsdToForm, bit, onlyNameOutput, deep);
    }
}
