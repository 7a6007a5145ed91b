/*
 * Offers a two-choice group, mandatory or optional, for whether a field is required. The two
 * buttons are grouped through ComponentUtils.group, and optional is selected at construction.
 * setNode reads the element's "required" attribute: "M" selects mandatory, and any other value
 * selects optional, including null from a missing attribute.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ConditionalOptionsPanel extends DialogGroupPanel {
	
	private IBISJRadioButton btnMandatory;
	private IBISJRadioButton btnOptional;
	
	public ConditionalOptionsPanel(){
		super(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Condition.Title"));
		
		init();
	}

	private void init() {
		String mandatoryText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Condition.Mandatory");
		btnMandatory = IBISComponentFactory.createRadioButton(mandatoryText)
			.withName("Mandatory");
		btnMandatory.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		
		String optionalText = EDIUIUtil.getLangString("EDIAdapter.Details.Panel.Condition.Optional");
		btnOptional = IBISComponentFactory.createRadioButton(optionalText)
			.withName("Optional");
		btnOptional.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		// Optional is selected before grouping, so the group starts with this choice.
		btnOptional.setSelected(true);
		
		ComponentUtils.group(btnMandatory, btnOptional);
		
		addAsRow(btnMandatory);
		addAsRow(btnOptional);
	}

	public void setNode(XmlElementTreeNode node) {
		
		String required = node.getAttributeValue("required");
		setRequired(required);
	}
	
	/**
	 * Public so callers can set the choice from a code without a tree node; the comparison is
	 * case-sensitive, so "m" selects optional.
	 */
	public void setRequired(String required){
		if("M".equals(required)){
			btnMandatory.setSelected(true);
		}
		else{
			btnOptional.setSelected(true);
		}
	}
}
