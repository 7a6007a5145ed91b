/*
 * Edits an external-document reference (application profile, parameter path, optional name, encode
 * flag) and exchanges it as an XML string. setText unmarshals the XML into the profile combo box,
 * the two text fields and the check box, and getText builds a fresh ExternalDocument from them and
 * marshals it back. The constructor creates the widgets before laying them out. setEditable
 * switches all of them on or off together, including the browse button that fills the parameter
 * field from a file chooser.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfiles;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ObjectToXMLUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.ExternalDocument;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class IBISExternalDocumentEditor extends JPanel implements I_IBISComponent {
	
	/**
	 * Unique id
	 */
	private static final long serialVersionUID = 1L;
	
	private String fComponentName = "";

	private IBISJComboBox myProfiles;
	private IBISJTextField myParameters;
	private IBISJTextField myOptionalName;
	private IBISJCheckBox myEncode;
	
	/**
	 * Blank entry placed first in the profile list and selected by default, standing for no chosen
	 * profile.
	 */
	private static final String EMPTY_PROFILE = "   ";
	BrowsableTextComponent browseFileComponent;
	/**
	 * Read back by isEditable; setEditable updates it together with the widgets' enabled state.
	 */
	protected boolean isEditable = true;
	
	/**
	 * Constructor
	 * 
	 */
	public IBISExternalDocumentEditor() {
		super();
		// Order matters: initProfiles and initParameters create the combo box, the text fields and
		// browseFileComponent that initDialog then places in rows, and the check box must also
		// exist before initDialog runs.
		initProfiles();
		initParameters();
		this.myEncode = IBISComponentFactory.createCheckBox(BasePanel.getLangString("ExternalDocumentEditorDialogEncode"))
				.withName("Encode");
		initDialog();
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#getComponentName()
	 */
	public String getComponentName() {	
		return fComponentName;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#setComponentName(java.lang.String)
	 */
	public void setComponentName(String componentName) {
		fComponentName = componentName;
		// Each child gets its own prefix before the shared name, so the four children receive
		// different component names.
		this.myProfiles.setComponentName("myProfilesCombo." + componentName);
		this.myParameters.setComponentName("myParametersTextFiled." + componentName);
		this.myOptionalName.setComponentName("myParametersOptionalNameTextFiled." + componentName);
		this.myEncode.setComponentName("myEncodeCheckBox." + componentName);	
	}

	
	/** 
	 * @see com.velnonex.ibis.configuration.ui.components.I_IBISComponent#getName()
	 */
	public String getName() {
		if (StringUtil.isSet(super.getName())) {
			return super.getName();
		}
		String parentName = "null";
		if (getParent() != null) {
			parentName = getParent().getName();
		}
		return parentName + "." + getComponentName() + ".ExternalDocumentEditor";
	}
	
	private void setValues(String values){
		// Null or empty input leaves every field as it is; otherwise the string must unmarshal as
		// an ExternalDocument.
		if (StringUtil.isSet(values)){
			ExternalDocument eDocument = ObjectToXMLUtil.unmarshal(values, ExternalDocument.class);
			this.myEncode.setSelected(eDocument.encodeParameter());
			this.myParameters.setText(eDocument.getParameter());
			this.myOptionalName.setText(eDocument.getParameterOptionalName());
			String profile = eDocument.getApplicationProfile();
			this.myProfiles.setSelectedItem(profile);
			// A profile missing from the list is added, so it stays selected and is saved again;
			// a blank one keeps the empty entry.
			if (StringUtil.isSet(profile) && !profile.equals(this.myProfiles.getSelectedItem())) {
				this.myProfiles.addItem(profile);
				this.myProfiles.setSelectedItem(profile);
			}
		}
	}
	
	private void initDialog(){
		DialogGroupPanel panel = new DialogGroupPanel("");
		panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
		panel.addAsRow("ExternalDocumentEditorDialogProfile",myProfiles);
		panel.addAsRow("ExternalDocumentEditorDialogParamater", browseFileComponent);
		panel.addAsRow("ExternalDocumentEditorDialogOptionalName", myOptionalName);
		panel.addAsRow(myEncode);	
		if (!isEditable) {
			myProfiles.setEnabled(false);
			myParameters.setEditable(false);
			myOptionalName.setEditable(false);
			browseFileComponent.getBrowseButton().setEnabled(false);
			myEncode.setEnabled(false);
		}
		add(panel);
		
	}
	
	private void initProfiles(){
		// The combo box is not editable, so only listed profiles or ones added by setValues can be
		// selected.
		this.myProfiles = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("Profiles");
		this.myProfiles.setEditable(false);
		this.myProfiles.addItem(EMPTY_PROFILE);
		Vector<String> apps = ApplicationProfiles.getInstance().getProfileList();
		for (int i = 0; i < apps.size();i++){
			this.myProfiles.addItem(apps.elementAt(i));
		}
		this.myProfiles.setSelectedItem(EMPTY_PROFILE);
	}
	
	private void initParameters(){
		this.myParameters = IBISComponentFactory.createTextField().withName("Parameters");
		this.myOptionalName = IBISComponentFactory.createTextField().withName("OptionalName");
		//Set preferred width of parameter
		this.myParameters.setPreferredSize(new Dimension(10, (int) this.myParameters.getPreferredSize().getHeight()));	
		browseFileComponent = new BrowsableTextComponent(myParameters, null, new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				openFileDialog();
			}
		});
	}

	private void openFileDialog() {
		IBISFileChooser chooser = new IBISFileChooser(
				BasePanel.getLangString("OpenButtonToolTip"));
		chooser.memorizeLastDirectory(false);
		if (this.myParameters != null) {
			if (StringUtil.isSet(this.myParameters.getText())) {
				// The typed path may name a file; JFileChooser then opens in that file's parent
				// directory.
				chooser.setCurrentDirectory(new File(this.myParameters.getText()));
			}
		}
		// Cancelling or closing the chooser leaves the parameter text unchanged.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		if (file != null) {
			this.myParameters.setText(file.getAbsolutePath());
		}
	}
	

	/**
	 * Expects the XML that getText produces; the translation dialog's setText fills this editor
	 * through here.
	 */
	public void setText(String defaultLanguageText) {
		 setValues(defaultLanguageText);
	}
	
	/**
	 * Unlike the non-editable branch in initDialog, this disables the text fields rather than only
	 * making them read-only.
	 */
	public void setEditable(boolean b) {
		this.isEditable = b;
		myParameters.setEnabled(b);
		myOptionalName.setEnabled(b);
		myProfiles.setEnabled(b);
		myEncode.setEnabled(b);
		browseFileComponent.getBrowseButton().setEnabled(b);
	}

	/**
	 * Each call creates a new ExternalDocument from the current widget values.
	 */
	public String getText() {
		ExternalDocument extDoc = new ExternalDocument();
		extDoc.setApplicationProfile(this.myProfiles.getSelectedItemString());
		extDoc.setEncodeParameter(this.myEncode.isSelected());
		extDoc.setParameter(this.myParameters.getText());
		extDoc.setParameterOptionalName(this.myOptionalName.getText());
		return ObjectToXMLUtil.marshal(extDoc);
	}


	public boolean isEditable() {
		return isEditable;
	}

}
