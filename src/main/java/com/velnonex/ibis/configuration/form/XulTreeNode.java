/*
 * Tree node over a dom4j node that builds its children as nodes of the same type, passes its
 * distinct setting down to them, and gives the _xulid attribute no child node.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeNode;

import java.util.List;

import javax.swing.tree.TreeNode;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public class XulTreeNode extends XsltTreeNode {

	public XulTreeNode (Node node) {
		super(node);
	}		
	
	public XulTreeNode(XmlProcessingTreeNode parent, Node node) {
		super(parent, node);
	}

	/**
	 * Each child is linked to this node as parent and takes the current _isDistinct value, so a
	 * whole subtree shares one setting.
	 */
	protected TreeNode createChildTreeNode(Node node){
		XulTreeNode ret = new XulTreeNode(this, node);
		ret.setDistinct(_isDistinct);
		return ret;		
	}
	
	protected void addAttributeChilds (Element element) {
		
		List alist = element.attributes();
		int size = alist.size();
		for (int i = 0; i < size; i++) {
			Attribute attribute = (Attribute)alist.get(i);
		    // Attributes for which attributeToLeft returns true, and the _xulid attribute, get no
		    // child node; the rest go through addOnlyNew.
		    if (!attributeToLeft(attribute.getName()) && !attribute.getName().equals("_xulid")) {
				addOnlyNew (attribute);
			}
		}
	}
	
	public Object clone(){
		return new XulTreeNode((XmlProcessingTreeNode)getParent(),(Node)getXmlNode().clone());
	}
}
