/*
 * Collects the parts of an EDI rule file name in a Swing dialog, shows the resulting server file
 * name as a live preview and checks that name against the server before accepting it. Callers
 * prefill the fields from the rule's XML root attributes through setRuleDocument or the individual
 * setters. Each setter, each key release in a name field and each visibility toggle rebuilds the
 * preview through updateRuleFileName and createRuleFileName. The name fields stay disabled until
 * the change-file-name checkbox is ticked and the user confirms. The message type decides the
 * layout: an EDIGAS type hides the release field and, where the license check allows, shows the
 * agency and association fields.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.options.EDIRuleEditorDialogOptions;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import javax.swing.JOptionPane;
import org.dom4j.Document;

/**
 * This dialog let's you input the rule information for renaming the file while
 * publishing on server.
 */
public class PublishRuleFileDialog extends AbstractDialog implements KeyListener{

	/**
	 * Supplies every text shown by the dialog through the two getLangString overrides.
	 */
	private final ResourceManager bundle;

	/**
	 * The agency and association fields stay null unless LicenseUtil.canUseExtendedAutodetect() is
	 * true, so every access to them sits behind that check.
	 */
	private IBISJTextField txtType = null;
	private IBISJTextField txtName = null;
	private IBISJTextField txtVersion = null;
	private IBISJTextField txtRelease = null;
	private IBISJTextField txtExtAgency = null;
	private IBISJTextField txtExtAssoc = null;
	private IBISJLabel lblExtAgency = null;
	private IBISJLabel lblExtAssoc = null;
	private IBISJLabel lblRelease = null;
	/**
	 * Holds the computed file name that getRuleFileName and validateDialog read back.
	 */
	private IBISJLabel lblRuleFileName = null;
	private IBISJCheckBox ckbExtended = null;
	private IBISJCheckBox ckbChangeFileName = null;
	private ItemListener itemListener;


	/**
	 * enableChangeFileNameWithoutMessage expects ckbChangeFileName and itemListener to be set by
	 * the time it runs, which is why it follows buildDialog.
	 */
	public PublishRuleFileDialog(Component parent, boolean enableChangeFileName){
		super(parent);
		bundle = ResourceManager.getInstance(PublishRuleFileDialog.class, "bundle");
		buildDialog();
		enableChangeFileNameWithoutMessage(enableChangeFileName);
	}

	private Component createRuleFileFieldsPanel(){
		// These separators are kept in fields so the show methods can hide them together with
		// their text fields, while the type, name and version separators are always shown.
		lblRelease = new IBISJLabel(" - ");
		lblExtAgency = new IBISJLabel(" - ");
		lblExtAssoc = new IBISJLabel(" - ");

		IBISJPanel panel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
		panel.add(createTypeTextField());
		panel.add(new IBISJLabel(" - "));
		panel.add(createNameTextField());
		panel.add(new IBISJLabel(" - "));
		panel.add(createVersionTextField());
		panel.add(lblRelease);
		panel.add(createReleaseTextField());
		// Without the license the extended fields are never created or added, so the name can
		// carry at most a release suffix.
		if(LicenseUtil.canUseExtendedAutodetect()) {
			panel.add(lblExtAgency);
			panel.add(creatExtendedAgencyTextField());
			panel.add(lblExtAssoc);
			panel.add(createExtendedAssociationTextField());
		}
		panel.add(new IBISJLabel(" .xml"));
		return panel;
	} 



	private Component createTypeTextField() {
		txtType = IBISComponentFactory.createTextField(10).withName("Type");
		txtType.setToolTipText(getLangString("PublishRuleFileDialog.Field.Type.Tooltip"));
		// The dialog itself is the key listener, so each key release in this field reaches
		// keyReleased and refreshes the preview.
		txtType.addKeyListener(this);

		return txtType;
	}

	private Component createNameTextField() {
		txtName = IBISComponentFactory.createTextField(5).withName("Name");
		txtName.setToolTipText(getLangString("PublishRuleFileDialog.Field.Name.Tooltip"));
		txtName.addKeyListener(this);
		return txtName;
	}

	private Component createVersionTextField() {
		txtVersion = IBISComponentFactory.createTextField(5).withName("Version");
		txtVersion.setToolTipText(getLangString("PublishRuleFileDialog.Field.Version.Tooltip"));
		txtVersion.addKeyListener(this);
		return txtVersion;
	}

	private Component createReleaseTextField(){
		txtRelease = IBISComponentFactory.createTextField(5).withName("Release");
		txtRelease.setToolTipText(getLangString("PublishRuleFileDialog.Field.Release.Tooltip"));
		txtRelease.addKeyListener(this);
		return txtRelease;
	}

	private Component creatExtendedAgencyTextField() {
		txtExtAgency = IBISComponentFactory.createTextField(5).withName("ExtAgency");
		txtExtAgency.setToolTipText(getLangString("PublishRuleFileDialog.Field.Agency.Tooltip"));
		txtExtAgency.addKeyListener(this);
		return txtExtAgency;
	}


	private Component createExtendedAssociationTextField(){
		txtExtAssoc = IBISComponentFactory.createTextField(5).withName("ExtAssoc");
		txtExtAssoc.setToolTipText(getLangString("PublishRuleFileDialog.Field.AssociationAssigned.Tooltip"));
		txtExtAssoc.addKeyListener(this);
		return txtExtAssoc;
	}

	private void enableFileNameFields(boolean enabled){
		txtType.setEnabled(enabled);
		txtName.setEnabled(enabled);
		txtRelease.setEnabled(enabled);
		txtVersion.setEnabled(enabled);
		// This guard is needed because the extended fields are null without the license.
		if(LicenseUtil.canUseExtendedAutodetect()) {
			txtExtAgency.setEnabled(enabled);
			txtExtAssoc.setEnabled(enabled);
		}
	}

	/**
	 * When false, nothing changes and the fields keep the disabled state set in createInputPane.
	 */
	private void enableChangeFileNameWithoutMessage(boolean enableChangeFileName){
		if(!enableChangeFileName){
			return;
		}
		// The listener asks for confirmation whenever the checkbox becomes selected, so it is
		// detached here to tick the box silently and reattached so later user clicks still ask.
		ckbChangeFileName.removeItemListener(itemListener);
		ckbChangeFileName.setSelected(true);
		enableFileNameFields(true);
		ckbChangeFileName.addItemListener(itemListener);
	}

	@Override
	protected JComponent createInputPane() {
		DialogPanel basePanel = new DialogPanel();
		basePanel.setBorder(INPUT_PANE_BORDER);
        // createChangeFileNamePanel also creates ckbExtended, so it has to run before ckbExtended
        // is added on the next lines.
        basePanel.addAsRow(createChangeFileNamePanel());
        if(LicenseUtil.canUseExtendedAutodetect()) {
        	basePanel.addAsRow(ckbExtended);
        	basePanel.addAsRow(new HintLabel(getLangString("PublishRuleFileDialog.Checkbox.ExtendedRuleFileName.Hint")));
        }
        // Starts with the agency and association fields hidden and computes the first preview.
        showExtendedFileName(false);

        // The name fields start disabled until the change-file-name checkbox is confirmed.
        enableFileNameFields(false);

        return basePanel;
	}

	private Component createChangeFileNamePanel(){
		CheckBoxedGroupPanel changeFileNamePanel = 
				new CheckBoxedGroupPanel(
						getLangString("PublishRuleFileDialog.Panel.ChangeFileName.Title"))
		{
			@Override
			public String getComponentName() {
				return "ChangeFileName";
			}

			@Override
			public void setContentEnabled(boolean enabled) {
				// Routes the group panel's enable/disable of its content to the dialog's name
				// fields.
				PublishRuleFileDialog.this.enableFileNameFields(enabled);
			}

		};

		// On selection the user is asked first; any answer other than NO_OPTION enables the
		// fields, while NO unticks the box, which fires this listener again as a deselection and
		// disables them.
		itemListener = e ->{
			boolean selected =  e.getStateChange() == ItemEvent.SELECTED;
			if(selected){
			int result = 
					IBISMessage.getInstance().showQuestion(
							PublishRuleFileDialog.this,
							getLangString("PublishRuleFileDialog.Panel.Warning.ChangeFileName"),
							getLangString("PublishRuleFileDialog.Panel.Warning.ChangeFileName.Title"));
			if(result == JOptionPane.NO_OPTION){
				(ckbChangeFileName).setSelected(false);
				return;
			}
			}
			changeFileNamePanel.setContentEnabled(selected);
		};
		changeFileNamePanel.addItemListener(itemListener);

		ckbChangeFileName = changeFileNamePanel.getCheckBox();

		ckbExtended = IBISComponentFactory.
				createCheckBox(
						getLangString("PublishRuleFileDialog.Checkbox.ExtendedRuleFileName")).withName("Extended");
		// Ticking Extended shows the agency and association fields and rebuilds the preview so
		// their values appear in the name.
		ckbExtended.addItemListener(e -> {
			showExtendedFileName(e.getStateChange() == ItemEvent.SELECTED);
		});

		changeFileNamePanel.addAsRow(createRuleFileFieldsPanel());
		changeFileNamePanel.addAsRow(createRuleFileNamePanel());

		return changeFileNamePanel;
	}

	private Component createRuleFileNamePanel() {
		IBISJLabel lblExample = new IBISJLabel(getLangString("PublishRuleFileDialog.Label.RuleFileNameOnServer") + ":");
		lblRuleFileName = new IBISJLabel();
		lblRuleFileName.setBorder(BorderFactory.createLineBorder(Color.BLACK));

		DialogPanel panel = new DialogPanel();

		panel.addAsRow(lblExample, lblRuleFileName);
		return panel;
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("PublishRuleFileDialog.Description");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("PublishRuleFileDialog.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// The OK button gets first focus, so Enter accepts the prefilled name at once.
		return getOkButton();
	}

	/**
	 * 
	 * @return the current edited rule file name of the server
	 */
	public String getRuleFileName() {
		// Returns the preview text exactly as displayed, so the published name always matches what
		// the user saw.
		return lblRuleFileName.getText();
	}

	private boolean isEDIGAS(String messageType){
		// The isSet check avoids building an EDIFormat from an empty or missing type.
		return StringUtil.isSet(messageType) && new EDIFormat(messageType).isEDIGAS();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// not used by this listener
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Rebuilt on release so each change in any name field shows up in the preview.
		updateRuleFileName();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// not used by this listener
	}

	public void setRuleMessageAgency(String messageAgency) {
		if(LicenseUtil.canUseExtendedAutodetect()) {
			txtExtAgency.setText(messageAgency);
		}
		updateRuleFileName();
	}

	public void setRuleMessageAssociation(String messageAssociation) {
		if(LicenseUtil.canUseExtendedAutodetect()) {
			txtExtAssoc.setText(messageAssociation);
		}
		updateRuleFileName();
	}

	public void setRuleMessageName(String messageName) {
		txtName.setText(messageName);
		updateRuleFileName();
	}

	public void setRuleMessageRelease(String messageRelease) {
		txtRelease.setText(messageRelease);
		updateRuleFileName();
	}

	public void setRuleMessageType(String messageType) {
		txtType.setText(messageType);
		// Only the type decides between the EDIGAS and EDIFACT layouts.
		showEDIGASFileName(isEDIGAS(messageType));
		updateRuleFileName();
	}

	public void setRuleMessageVersion(String messageVersion) {
		txtVersion.setText(messageVersion);
		updateRuleFileName();
	}

	/**
	 * Depending on the standard EDIFACT or GAS file name fields will displayed
	 *
	 * @param enable - true to show EDIGAS fields, false to show EDIFACT
	 */
	private void showEDIGASFileName(boolean enable){
		// For EDIGAS the release part is hidden, so it drops out of the name even if the field
		// holds text.
		lblRelease.setVisible(!enable);
		txtRelease.setVisible(!enable);
		if(LicenseUtil.canUseExtendedAutodetect()) {
			lblExtAgency.setVisible(enable);
			txtExtAgency.setVisible(enable);
			lblExtAssoc.setVisible(enable);
			txtExtAssoc.setVisible(enable);
		}
		// Also selecting ckbExtended fires its listener only when the state changes, and that
		// listener calls showExtendedFileName again to match.
		updateRuleFileName();
		(ckbExtended).setSelected(enable);
	}

	/**
	 * @param enabled - true to show the agency and association fields
	 */
	private void showExtendedFileName(boolean enabled) {
		if(LicenseUtil.canUseExtendedAutodetect()) {
			lblExtAgency.setVisible(enabled);
			txtExtAgency.setVisible(enabled);
			lblExtAssoc.setVisible(enabled);
			txtExtAssoc.setVisible(enabled);
		}
		updateRuleFileName();
	}

	/**
	 * fileName = (type)-(name)-(version)(-release)(-agency)(-association).xml
	 */
	private void updateRuleFileName(){
		StringBuilder builder = createRuleFileName();
		// Each change to the fields or their visibility ends here, keeping the label in step with
		// the inputs.
		lblRuleFileName.setText(builder.toString());
	}

	/**
	 * This method builds the file name of rule depending on the visible fields.
	 * <p>
	 * Visible, non-empty release, agency and association fields are added to the file name starting with string '-'. 
	 * <p>
	 * File name is built so (type)-(name)-(version)(-release)(-agency)(-association).xml
	 * @return StringBuilder - type-name-version(-release)(-agency)(-association).xml
	 */
	private StringBuilder createRuleFileName(){

		// For type "EDIFACT", name "INVOIC", version "D" and a visible release "96A" the result is
		// "EDIFACT-INVOIC-D-96A.xml". Empty type, name and version still keep their dashes, giving
		// "--.xml".
		StringBuilder builder = new StringBuilder();
		builder.append(txtType.getText());
   		builder.append("-");
   		builder.append(txtName.getText());
   		builder.append("-");
   		builder.append(txtVersion.getText());

   		// Hidden or empty optional parts add neither a dash nor text.
   		if(txtRelease.isVisible() && !txtRelease.getText().isEmpty()){
   			builder.append("-");
   			builder.append(txtRelease.getText());
   		}

   		if(LicenseUtil.canUseExtendedAutodetect()) {
	   		if(txtExtAgency.isVisible() && !txtExtAgency.getText().isEmpty()){
	   			builder.append("-");
	   			builder.append(txtExtAgency.getText());
	   		}

	   		if(txtExtAssoc.isVisible() && !txtExtAssoc.getText().isEmpty()){
	   			builder.append("-");
	   			builder.append(txtExtAssoc.getText());
	   		}
   		}

   		builder.append(".xml");
   		return builder;
	}

	@Override
	protected boolean validateDialog() {
		// File name can't be empty
		if(StringUtil.isNotSet(lblRuleFileName.getText())){
			return false;
		}

		// Warning if file does already exist on server.
		EDIRuleDownloader downloader = new EDIRuleDownloader();
		String ruleFileName = getRuleFileName();
		// An existing name needs explicit confirmation: YES allows the overwrite, any other answer
		// rejects the dialog.
		if(downloader.ruleExistOnServer(ruleFileName)){
			String questionText = getLangString("RuleEditorPanel.Tree.Warning.Overwrite", ruleFileName);
			int result = IBISMessage.getInstance().showQuestion(
							PublishRuleFileDialog.this, 
							questionText);
			return result == JOptionPane.YES_OPTION;
		}

		return true;
	}

	@Override
	public String getComponentName() {
		return "PublishRuleFile";
	}

	/**
	 * This method seperates the Document to get information for pre filling the fields.
	 * <p>
	 * @param doc - the currently edited ruleFile document
	 */
	public void setRuleDocument(Document doc) {
		// The type goes first because it sets which optional fields are visible, and that decides
		// which of the following values end up in the name.
		setRuleMessageType(getAttributeValue(doc, "standard"));
		setRuleMessageName(getAttributeValue(doc, "type"));
		setRuleMessageVersion(getAttributeValue(doc, "version"));
		setRuleMessageRelease(getAttributeValue(doc, "release"));

		setRuleMessageAgency(getAttributeValue(doc, "agency"));
		setRuleMessageAssociation(getAttributeValue(doc, "assoc_assigned"));
	}

	private String getAttributeValue(Document doc, String attributeName){
		// Missing attributes become empty strings, so setText and isEDIGAS never receive null.
		return doc.getRootElement().attributeValue(attributeName, "");
	}

	@Override
	public void setVisible(boolean visible) {
		if(visible){
			// Restores the stored dialog bounds before each showing.
			setPersistableDialogBounds(EDIRuleEditorDialogOptions.EDIRulePublishDialogOptions.Bounds);
		}
		super.setVisible(visible);
	}

	@Override
	protected String getLangString(String keyString){
		return bundle.getString(keyString);
	}

	@Override
	protected String getLangString(String keyString, Object... params){
		return bundle.getMessage(keyString, params);
	}



}
