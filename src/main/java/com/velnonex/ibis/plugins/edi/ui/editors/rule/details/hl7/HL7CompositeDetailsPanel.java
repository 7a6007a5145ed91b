/*
 * Adapts the composite details view for HL7. The type panel it supplies to the parent is an
 * HL7CustomTypePanel, which adds an "other" type with free text. After the parent's extra rows it
 * appends a min/max length panel. On selection the parent handles the node first, and then an XML
 * element node is passed on to the length panel.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.CompositeDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.BaseTypePanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.MinMaxLengthPanel;

public class HL7CompositeDetailsPanel extends CompositeDetailsPanel {

	private MinMaxLengthPanel minMaxLengthPanel;

	/**
	 * Creates the HL7 type panel with an additional custom type option.
	 * 
	 * @return a new {@link HL7CustomTypePanel}.
	 */
	protected BaseTypePanel createTypePanel() {
		return new HL7CustomTypePanel();
	}

	protected void addAdditionalPanel() {
		super.addAdditionalPanel();
		// minMaxLengthPanel is assigned only here, so setNode depends on this method having run
		// first.
		minMaxLengthPanel = new MinMaxLengthPanel();
		addAsRow(minMaxLengthPanel);
	}
	
	@Override
	public void setNode(XmlBaseTreeNode selectedNode, EDIFormat format, EDILayout layout) {
		super.setNode(selectedNode, format, layout);
		if (selectedNode instanceof XmlElementTreeNode){
			XmlElementTreeNode node = (XmlElementTreeNode) selectedNode;
			minMaxLengthPanel.setNode(node);
		}
	}

}
