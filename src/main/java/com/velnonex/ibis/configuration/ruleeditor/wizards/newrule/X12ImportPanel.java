/*
 * Adapts the EDIFACT import panel to X12 by changing its texts, version label and XPath and
 * marking itself as the last panel. It saves the chosen dictionary and message, with standard X12,
 * under the model keys RuleEditorWizard.finishWizard reads.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import org.dom4j.Element;

/**
 * X12ImportPanel
 */
public class X12ImportPanel extends EDIFACTImportPanel {
	
	public X12ImportPanel( Element x12TemplateElement, Element infoTextsElement) {
		super( x12TemplateElement, infoTextsElement );
	}

	@Override
	public String getDescription() {
		return getLangString( "REWizardImportX12Description" );
	}


	@Override
	public String getTitle() {
		return getLangString( "REWizardImportX12" );
	}

	@Override
	protected String getVersionString(String selectedMsg, String version) {
		// Version "004010" and message "850" give "X12 - 004010 - 850".
		return "X12 - " + version + " - " + selectedMsg;
	}

	@Override
	protected String getXPath(String selectedMsg) {
		// selectedMsg "850" yields "./X12/Text[@ID='850']".
		return "./X12/Text[@ID='" + selectedMsg + "']";
	}

	@Override
	protected void setNextPanel() {
		getSequenceManager().setNextFinish( RuleEditorWizard.PANEL_X12 );
	}

	@Override
	public void savePanel() {
		getModel().setProperty( "NewRuleFile", selectedDictionary );
		getModel().setProperty( "NewRuleMsg", selectedMessage );
		getModel().setProperty( "NewRuleStandard", "X12" );
	}

}
