/*
 * First wizard step of the EDI signature module, where two radio buttons choose between signing a
 * message and checking its signature. Selecting one button clears the other and tells the sequence
 * manager which panel follows, EDIUtilitySignPanel or EDISignCheckPanel. The choice is restored
 * from and saved to the boolean model property EDI_OPTION_SIGN. initializePanel must run before
 * the prepare and save methods, because they use the buttons it creates.
 */
package com.velnonex.ibis.plugins.edisign;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

/**
 * first user input panel of EDIUtilityModule. 
 * takes whether the input message should be signed or its signature checked
 *
 */
@SuppressWarnings("serial")
public class EDISignatureWizardPanel extends ModuleEditorWizardBasePanel implements ItemListener {
	
	/**
	 * radio button to select whether message is to be signed
	 */
	private IBISJRadioButton signbutton;
	/**
	 * radio button to select whether the signature of the message is to be checked
	 */
	private IBISJRadioButton unsignbutton;

	
	/**
	 * sets title and description of the panel
	 */
	public EDISignatureWizardPanel() {
		
		setTitle(getLangString("EDISignatureDialogTitle"));
		setDescription(getLangString("EDISignatureDialogInfoText"));
	}
	
	@Override
	public void initializePanel() {
		
		final DialogGroupPanel edisignatureConfigPanel = new DialogGroupPanel(
				getLangString("EDISignatureDialogTitle"));

		signbutton = IBISComponentFactory
				.createRadioButton(getLangString("EDISignatureDialogSignEDI"))
				.withName("SignEDI");
		signbutton.addItemListener(this);

		unsignbutton = IBISComponentFactory
				.createRadioButton(getLangString("EDISignatureDialogSignCheck"))
				.withName("CheckEDISign");
		unsignbutton.addItemListener(this);

		edisignatureConfigPanel.addAsRow(signbutton);
		edisignatureConfigPanel.addAsRow(unsignbutton);

		JPanel wizardPanel = new JPanel(new RowLayout());

		wizardPanel.add(edisignatureConfigPanel);

		addScrollable(wizardPanel);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only a selecting event acts. The deselection events fired when the other button is
		// cleared fail the isSelected check, so toggling does not loop and the next panel follows
		// the latest choice.
		if (e.getSource().equals(signbutton) && signbutton.isSelected()) {
			unsignbutton.setSelected(false);
			getSequenceManager().setNext(getClass().getName(),
					EDIUtilitySignPanel.class.getName());
		} else if (e.getSource().equals(unsignbutton) && unsignbutton.isSelected()) {
			signbutton.setSelected(false);
			getSequenceManager().setNext(getClass().getName(),
					EDISignCheckPanel.class.getName());
		}
			
	}
	

	@Override
	public void prepareComponents() {
		// Do nothing
	}

	@Override
	public WizardErrors validatePanel() {
		
		return null;
	}

	@Override
	public void prepareElementsForModeNew() {
		// New configurations default to signing.
		signbutton.setSelected(true);
		unsignbutton.setSelected(false);
		
	}

	@Override
	public void prepareElementsForModeEdit() {
		setFields();
		
	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
	}
	
	private void setFields(){
		// A true property selects signing; otherwise the check button is selected.
		if(getModel().getBoolProperty(EDISignatureUtilityConstants.EDI_OPTION_SIGN))
			signbutton.setSelected(true);
		else
			unsignbutton.setSelected(true);
	}

	@Override
	public void savePanel() {
		// If neither button is selected, the stored property is left unchanged.
		if(signbutton.isSelected()) {
			getModel().setProperty(EDISignatureUtilityConstants.EDI_OPTION_SIGN, true);
		} else if(unsignbutton.isSelected()) {
			getModel().setProperty(EDISignatureUtilityConstants.EDI_OPTION_SIGN, false);
		}
			
		
	}

}
