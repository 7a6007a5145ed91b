package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.AbstractDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.MinMaxLengthPanel;

/**
 * Represents a panel to show the details of a sub element of an EDI composite.
 */
public class HL7SubElementDetailsPanel extends AbstractDetailsPanel {

	private HL7CustomTypePanel customTypePanel;

	private MinMaxLengthPanel minMaxLengthPanel;

	/**
	 * Creates a new {@link HL7SubElementDetailsPanel}. This panel shows all details
	 * for a selected sub element node.
	 */
	public HL7SubElementDetailsPanel() {
		super();
		normalizeDividerPosition();
	}

	/**
	 * Adds two panels to this panel. One panel is a component to define a
	 * custom type ({@link HL7CustomTypePanel}) and another shows the length details.
	 */
	protected void addAdditionalPanel() {
		// super is not called, so only these two rows appear. setNode needs both fields, so this
		// must run before any node is set.
		customTypePanel = new HL7CustomTypePanel();
		minMaxLengthPanel = new MinMaxLengthPanel();
		addAsRow(customTypePanel);
		addAsRow(minMaxLengthPanel);
	}

	/**
	 * Assigns values of the selected element to all panels.
	 * 
	 * @param selectedNode
	 *            node to read the assigned values from.
	 */
	public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
		// Non-element nodes leave both panels unchanged. format and layout are not used, and there
		// is no call to super.setNode.
		if (selectedNode instanceof XmlElementTreeNode) {
			XmlElementTreeNode node = (XmlElementTreeNode) selectedNode;
			customTypePanel.setNode(node);
			minMaxLengthPanel.setNode(node);
		}
	}

	public String getComponentName() {
		return "SubElementDetails";
	}

}
