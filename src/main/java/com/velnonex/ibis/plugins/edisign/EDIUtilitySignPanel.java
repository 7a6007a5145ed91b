/*
 * Signing panel reached from EDISignatureWizardPanel; both mode preparations only delegate to
 * EDISignPanel.
 */
package com.velnonex.ibis.plugins.edisign;

/**
 * panel shown if the user selects signing the EDI message
 * in EDISignatureWizardPanel
 *
 */
@SuppressWarnings("serial")
public class EDIUtilitySignPanel extends EDISignPanel{

	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		
	}

	@Override
	public void prepareElementsForModeEdit() {
		super.prepareElementsForModeEdit();
	
		
	}
}
