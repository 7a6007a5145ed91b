/*
 * Reuses the EDIFACT import page for HL7 with no info texts, so the details box is never shown and
 * no message lookup runs. After the base class handles a tree selection, the dictionary and
 * message are replaced with the text of the parent node and of the picked node. Saving records
 * "HL7" as the standard.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree.RuleTemplateTreeNode;

import org.dom4j.Element;

/**
 *
 * IBIS Rule Creation wizard import panel for a HL7 message
 * 
 */
public class HL7ImportPanel extends EDIFACTImportPanel
{
	public HL7ImportPanel(Element templateElement)
	{
		super(templateElement, null);
	}
	
	@Override
	public String getTitle()
	{
		return getLangString("REWizardImportHL7");
	}
	
	@Override
	public String getDescription()
	{
		return getLangString("REWizardImportHL7Description");
	}

	@Override
	protected void refreshDetails(RuleTemplateTreeNode selectedNode)
	{
		// The base call runs first so that the assignments below overwrite whatever it set. For
		// every node type, the message is then taken from the node's own text.
		super.refreshDetails(selectedNode);
		
		selectedDictionary = selectedNode.getParent().toString();
		selectedMessage = selectedNode.toString();
	}
	
	// overwritten to set the correct standard
	@Override
	public void savePanel()
	{
		getModel().setProperty(PROPERTY_KEY_RULEFILE, selectedDictionary);
		getModel().setProperty(PROPERTY_KEY_RULEMSG, selectedMessage);
		getModel().setProperty(PROPERTY_KEY_STANDARD, "HL7");
	}
}
