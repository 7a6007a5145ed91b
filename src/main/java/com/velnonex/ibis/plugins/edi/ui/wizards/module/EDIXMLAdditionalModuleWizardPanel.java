/*
 * Wizard page for the EDI-to-XML adapter's additional settings: it extends the inherited parse and
 * validation groups with checkboxes for appending error info, generating an EDIFACT CONTRL message
 * and validating against the qualifier list. The append-error and CONTRL boxes follow the
 * inherited skip-error checkbox through a listener. setFields loads them from an EDIModel over the
 * panel's model, and savePanel writes them back. addValidateSettingsBefore adds a checkbox that is
 * created in addParseSettings, so it relies on that method running first.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * <p>
 *  The module wizard panel for setting additional (XML) mapping specific settings of the EDI adapter module.
 * </p>
 */
public class EDIXMLAdditionalModuleWizardPanel extends XMLEDIAdditionalModuleWizardPanel {

	/** TRACER of this class */
	private static final IBISTracer TRACER = IBISTracer.getTracer(EDIXMLAdditionalModuleWizardPanel.class);
	
	private static final long serialVersionUID = 3147105982478617522L;
	
	// syntax
	private IBISJCheckBox fCkbValidateQualifier;
	
	private IBISJCheckBox fCkbErrorAppend;
	
	// XML
	/** allow Error: EDIFACT Contrl:Error to be generated  if occure */
	private IBISJCheckBox fCkbEDIFACTContrlMessage;
	/**
	 * Constructor
	 */
	public EDIXMLAdditionalModuleWizardPanel() {
		setTitle(getTitle());
		setDescription(getDescription());
	}

	/**
	 * Implements 
	 * {@link com.velnonex.ibis.plugins.edi.ui.wizards.module.XMLEDIAdditionalModuleWizardPanel#addParseSettings(com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel)}
	 */
	@Override
	protected void addParseSettings(DialogGroupPanel panel) {
		// The listener below is attached to the inherited skip-error checkbox, which must already
		// exist when this method runs.
		super.addParseSettings(panel);
		
		fCkbEDIFACTContrlMessage = IBISComponentFactory.createCheckBox(
						EDIUIUtil.getLangString("EDIAdapter.Additional.Syntax.Panel.GenerateEDIFACTControl")).withName("EDIFACTContrlMessage");
		
		fCkbValidateQualifier = IBISComponentFactory.createCheckBox(
				EDIUIUtil.getLangString("EDIAdapter.Additional.Validation.Panel.Qualifier")).withName("ValidateQualifier");
		fCkbErrorAppend = IBISComponentFactory.createCheckBox(
				EDIUIUtil.getLangString("EDIAdapter.Additional.Syntax.Panel.AppendError")).withName("ErrorAppend");
		
		// Clearing skip-error both disables and deselects the two dependent boxes, so no hidden
		// selection is left for savePanel to write.
		fCkbSkipError.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged (ItemEvent e) {
				if (fCkbSkipError.isSelected()) {
					fCkbErrorAppend.setEnabled(true);
					fCkbEDIFACTContrlMessage.setEnabled(true);
				} else {
					fCkbErrorAppend.setEnabled(false);
					fCkbErrorAppend.setSelected(false);
					fCkbEDIFACTContrlMessage.setEnabled(false);
					fCkbEDIFACTContrlMessage.setSelected(false);
				}
			}
		});
		
		ComponentUtils.addComponentRelative(panel, fCkbErrorAppend);
		ComponentUtils.addComponentRelative(panel, fCkbEDIFACTContrlMessage);
	}


	/**
	 * fCkbValidateQualifier is null until addParseSettings has run.
	 */
	@Override
	protected void addValidateSettingsBefore(DialogGroupPanel panel) {
		panel.addAsRow(fCkbValidateQualifier);
	}
	
	
	
	@Override
	public String getDescription() {
		return EDIUIUtil.getLangString("EDIAdapter.Additional.Panel.Description");
	}
	
	
	@Override
	public String getTitle() {
		return EDIUIUtil.getLangString("EDIAdapter.Additional.Panel.Title");
	}
	
	@Override
	public void prepareElementsForModeNew() {
		super.prepareElementsForModeNew();
		// A new module starts with qualifier-list validation switched on.
		fCkbValidateQualifier.setSelected(true);
	}
	
	
	@Override
	protected void setFields() {
		super.setFields();
		EDIModel model = new EDIModel(getModel());
		// Append-error is editable only when the model continues parsing on error; otherwise it
		// stays disabled and keeps whatever selection it had.
		fCkbErrorAppend.setEnabled(false);
		if(model.isContinueParsingOnError()) {
			fCkbErrorAppend.setEnabled(true);
			fCkbErrorAppend.setSelected(model.isAppendErrorInfo());
		} 
		// Only the selection is loaded here; the CONTRL box's enabled state is left as it was.
		fCkbEDIFACTContrlMessage.setSelected(model.isGenerateCONTRL());
		fCkbValidateQualifier.setSelected(model.isValidateAgainstQualifierList());
	}
	
	@Override
	public void savePanel() {
		if (TRACER.isInfoEnabled()) {
			TRACER.info("savePanel()");
		}
		super.savePanel();
		EDIModel model = new EDIModel(getModel());
		// The stored append-error flag is removed first, so that with skip-error unchecked the
		// model ends up with no such entry at all.
		model.removeAppendErrorInfo();
		if (fCkbSkipError.isSelected()) {
			model.appendErrorInfo(fCkbErrorAppend.isSelected());
		}
		// Records the save time in the model on each save.
		model.setLastModified(System.currentTimeMillis());
		
		//xml
		model.setGenerateCONTRL(fCkbEDIFACTContrlMessage.isSelected());
		
		// After this, any XPath break condition is overwritten with an empty string on every save.
		model.setValidateAgainstQualifierList(fCkbValidateQualifier.isSelected());
		/*
		 * remove xpath condition
		 */
		model.setBreakOnXPathCondition("");
	}
	
	/**
	 * With an autodetected format the wizard finishes on this page; otherwise the delimiters page
	 * follows.
	 */
	@Override
	protected void setNextPanel() {
		// if model is DETECT show finish
		if (new EDIModel(getModel()).getFormat().isAUTODETECT() ){
			getSequenceManager().setNextFinish(EDIXMLAdditionalModuleWizardPanel.class.getName());
		} else {
			getSequenceManager().setNext (EDIXMLAdditionalModuleWizardPanel.class.getName(), EDIXMLDelimitersPanel.class.getName());
		}
	}

}
