/*
 * Extends the segment details view with the GDV options group. The parent's extra panels are added
 * first, and the options panel follows as one more row. Each time a node is selected, the parent
 * fills its own fields first. The node is then forwarded to the options panel if it is an XML
 * element node.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.gdv;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.SegmentDetailsPanel;

public class GDVSegmentDetailsPanel extends SegmentDetailsPanel {

	private GDVOptionsPanel gdvOptionsPanel;

	protected void addAdditionalPanel() {
		super.addAdditionalPanel();
		gdvOptionsPanel = new GDVOptionsPanel();
		addAsRow(gdvOptionsPanel);
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.ui.editors.rule.details.SegmentDetailsPanel#setNode(com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode,
	 *      com.velnonex.ibis.plugins.edi.model.EDIFormat,
	 *      com.velnonex.ibis.plugins.edi.model.EDILayout)
	 */
	@Override
	public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
		super.setNode(selectedNode, format, layout);
		// Nodes that are not XML element nodes are handled by the parent alone.
		if (selectedNode instanceof XmlElementTreeNode){
			XmlElementTreeNode node = (XmlElementTreeNode) selectedNode;
			// gdvOptionsPanel is assigned only in addAdditionalPanel, so that method must have run
			// before setNode is called.
			gdvOptionsPanel.setNode(node);
		}
	}

	/**
	 * @see com.velnonex.ibis.plugins.edi.ui.editors.rule.details.AbstractDetailsPanel#getComponentName()
	 */
	@Override
	public String getComponentName() {
		return "GDVSegmentDetails";
	}

}
