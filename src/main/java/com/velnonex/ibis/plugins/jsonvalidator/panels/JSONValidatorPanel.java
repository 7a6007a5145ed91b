/*
 * Provides the wizard page that configures a JSON validator module. The schema comes either from a
 * URI chosen in a repository URL field or from a local file embedded as an internal document, and
 * a checkbox controls whether validation errors go to the error branch. initializePanel builds the
 * controls, setFields copies the model's properties into them for edit or view mode, and savePanel
 * writes them back under the keys in Property. The radio buttons and the add, delete and save
 * buttons pass their events to actionPerformed, which dispatches on the source. The shared
 * JSONSchemaDocument field holds the embedded schema between adding it, saving it to disk and
 * storing it in the model.
 */
package com.velnonex.ibis.plugins.jsonvalidator.panels;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.RepositoryURLField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JSONValidatorPanel extends ModuleEditorWizardBasePanel implements ActionListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(JSONValidatorPanel.class);

	/**
	 * Keys of the module properties in the model. JSONStaticSchema is also the name given to the
	 * embedded schema document, which is how setFields finds it with getModel().get and how
	 * savePanel stores it with setProperty(document).
	 */
	public static final class Property
	{
		public static final String JSONSchemaExternalLocationURI  = "JSONSchemaExternalLocationURI";
		public static final String JSONStaticSchema 			 = "JSONStaticSchema";
		/**
		 * Holds an MD5 of the embedded schema's content, written by savePanel next to the document
		 * and left empty if reading the document fails.
		 */
		public static final String JSONStaticSchemaMD5 			 = "JSONStaticSchemaMD5";
		/**
		 * Stored as the string true or false; setFields treats any other or missing value as
		 * false.
		 */
		public static final String JSONError2ErrorBranch		 = "JSONError2ErrorBranch";
	}

	private IBISJRadioButton uriButton;
	private IBISJRadioButton staticFileButton;
	private IBISJCheckBox checkBoxErrorBranch;
	private IBISJTextField schemaFilename;

	private RepositoryURLField externalURI;

	private IBISJButton testURIButton;

	/**
	 * Size and content type of the embedded schema: read-only, hidden until a document is present,
	 * filled by addInternalDocument and setFields, and cleared by removeInitInternalDocument.
	 */
	private JLabel filesize_label = new JLabel(getLangString("JSONValidator.Wizard.GroupFile.fileSizeLabel"));
	private IBISJTextField filesize = IBISComponentFactory.createTextField().withName("FileSize");
	private JLabel filetype_label = new JLabel(getLangString("JSONValidator.Wizard.GroupFile.fileTypeLabel"));
	private IBISJTextField filetype = IBISComponentFactory.createTextField().withName("FileType");

	private IBISImageButton deleteSchemaButton;
	private IBISImageButton addSchemaButton;
	private IBISImageButton saveSchemaButton;
	private StandardRepositoryObjectsPanel standardRepositoryObjectsPanel;

	/**
	 * Embedded schema currently chosen, set by addInternalDocument after the schema compiles or by
	 * setFields from the model. Clearing the displayed name does not reset it, so savePanel checks
	 * the name as well.
	 */
	private InternalDocumentProperty JSONSchemaDocument;

	/**
	 * Only sets the title and description; the radio buttons and other controls assigned in
	 * initializePanel stay null until that method runs.
	 */
	public JSONValidatorPanel() {
		super();

		setTitle(getLangString("JSONValidatorDialogTitle"));
		setDescription(getLangString("JSONValidatorDialogInfoText"));

	}

	@Override
	public void initializePanel() {

		// Starts unchecked; setFields later sets it from the stored property.
		checkBoxErrorBranch = IBISComponentFactory.createCheckBox(
				getLangString("JSONValidatorError2Branch"), false
		).withName("ErrorBranch");

		DialogGroupPanel otherSettingsPanel = new DialogGroupPanel(getLangString("JSONValidatorFurtherSettings"));
		otherSettingsPanel.addAsRow(checkBoxErrorBranch);

		JPanel wizardPanel = new JPanel(new RowLayout());

		wizardPanel.add(createExternalSchemaPanel());
		wizardPanel.add(otherSettingsPanel);
		addScrollable(wizardPanel);

	}


	/**
	 * Builds the schema source group: one row per mode, each a radio button followed by its
	 * controls, then the size and type rows. The radio buttons share a ButtonGroup so only one
	 * mode is selected at a time, with URI selected by default.
	 */
	private DialogGroupPanel createExternalSchemaPanel(){

		filesize.setEditable(false);
		filetype.setEditable(false);

		filesize_label.setVisible(false);
		filesize.setVisible(false);
		filetype_label.setVisible(false);
		filetype.setVisible(false);

		uriButton = IBISComponentFactory.createRadioButton("URI:").withName("URI");
		uriButton.addActionListener(this);
		uriButton.setSelected(true);

		externalURI =  new RepositoryURLField("");

		// The URL field browses the repository through this single filter panel;
		// getRepositoryFilterPanelsForExternalURI reuses the same instance when it rebuilds the
		// list.
		standardRepositoryObjectsPanel = new StandardRepositoryObjectsPanel(false);
		List<AbstractRepositoryFilterPanel> panelList = new Vector<AbstractRepositoryFilterPanel>(1);
		panelList.add(standardRepositoryObjectsPanel);
		externalURI.setRepositoryFilterPanel(panelList);

		staticFileButton = IBISComponentFactory.createRadioButton(getLangString("JSONValidatorDialogStaticFile")).withName("StaticFile");
		staticFileButton.addActionListener(this);

		schemaFilename = IBISComponentFactory.createTextField().withName("aaa");

		// Uses its own action instead of actionPerformed; a click saves the page into the model
		// and asks the server to test the location.
		testURIButton = IBISComponentFactory.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon("16x16/colored/context-menu_host_16.png")){
			@Override
			public void actionPerformed(ActionEvent e) {
				testConnection();
			}
		}).withName("TestURI");


		// A fixed 20 by 20 size with small margins keeps the icon-only button compact next to the
		// URL field.
		testURIButton.setPreferredSize(new Dimension(20, 20));
		testURIButton.setMargin(new Insets(2, 2, 2, 2));
		testURIButton.setToolTipText(getLangString("Test"));

		//--------- add buttons to group
		ButtonGroup gr = new ButtonGroup();
		gr.add(uriButton);
		gr.add(staticFileButton);

		//--------- add components to panel
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("JSONValidatorDialogExternalUse"));


		addSchemaButton = IBISComponentFactory.createImageButton(
				IconConstants.CONTEXT_MENU_OPEN_16,
				getLangString("JSONValidatorAddFile"),
				this).withName("AddSchema");
		deleteSchemaButton = IBISComponentFactory.createImageButton(
				IconConstants.CONTEXT_MENU_DELETE_16,
				getLangString("JSONValidatorRemoveFile"),
				this).withName("DeleteSchema");
		// Delete starts disabled; enableOrDisableExternalConfiguration and
		// removeInitInternalDocument change its state later.
		deleteSchemaButton.setEnabled(false);
		saveSchemaButton = IBISComponentFactory.createImageButton(
				IconConstants.CONTEXT_MENU_SAVE_16,
				getLangString("Save"),
				this).withName("SaveSchema");
		deleteSchemaButton.setEnabled(false);

		panel.addAsRow(uriButton,
				DialogPanel.createBoxLayoutPanel(new Component[]{
						externalURI,
						testURIButton}));

		panel.addAsRow(staticFileButton,
				DialogPanel.createBoxLayoutPanel(new Component[]{
						schemaFilename,
						addSchemaButton,
						deleteSchemaButton,
						saveSchemaButton})
		);

		panel.addAsRow(filesize_label, filesize);
		panel.addAsRow(filetype_label, filetype);

		// The URI hint is shown from the start because URI mode is preselected.
		externalURI.getTextField().setHint(getLangString("HintXMLValidatorDialogSelectURI"));

		return panel;

	}

	/**
	 * opens a file chooser where the user can select a document which defines the schema;
	 * the document is checked to be a valid JSON schema
	 */
	private void addInternalDocument() {
		IBISFileChooser chooser = new IBISFileChooser(getLangString("JSONValidatorAddFile"));
		chooser.setFileSelectionMode( IBISFileChooser.FILES_ONLY);
		// Only cancel returns early; any other result goes on to read the selected file.
		if( chooser.showOpenDialog(null) == IBISFileChooser.CANCEL_OPTION ){
			return;
		}

		try{
			// The document replaces the current one only after the schema check passes, so a file
			// that fails to parse or compile leaves the current document and name as they were.
			// Its name is shown only in static mode, and savePanel stores the document only when a
			// name is shown.
			InternalDocumentProperty document = new InternalDocumentProperty(Property.JSONStaticSchema);
			document.setValue(new File(chooser.getSelectedFile().getPath()));
			document.setDocName(chooser.getSelectedFile().getName());

			// In URI mode the file is neither parsed nor kept, so nothing on the page changes.
			if(staticFileButton.isSelected()){
				// Parses the file into a Jackson tree. A file that is not valid JSON throws here,
				// and the outer catch reports it.
				JsonNode jsonNode = JsonLoader.fromReader(new InputStreamReader(document.getInputStream()));
				JsonSchemaFactory factory = JsonSchemaFactory.byDefault();

				try {
					// only compiled to check that the schema is valid
					factory.getJsonSchema(jsonNode);
					JSONSchemaDocument = document;
					schemaFilename.setText(chooser.getSelectedFile().getName());
					filesize_label.setVisible(true);
					filesize.setVisible(true);
					filetype_label.setVisible(true);
					filetype.setVisible(true);
					filesize.setText(Formatter.formatFileSize(JSONSchemaDocument.getDocSize()));
					filetype.setText(JSONSchemaDocument.getDocContentType());
				} catch (ProcessingException e) {
					// Wraps the compile failure with a message key, so the outer catch shows it
					// like any other error.
					throw new VelnonexException("JSONValidatorCanNotCompileSchema",e);
				}
				// Reached only after the schema compiled; the URI text is cleared so the page
				// holds one source.
				externalURI.getTextField().setText("");
			}
		}catch (Exception e) {
			// Every failure is shown to the user, and the previous document and name stay in
			// place.
			IBISMessage.getInstance().showError(e);
		}
	}


	/**
	 * Copies the embedded schema's content to a file the user picks, proposing the displayed
	 * schema name as the file name. Does nothing when no name is shown, and relies on
	 * JSONSchemaDocument having been set together with that name.
	 */
	private void saveDocument() {
		String fileName = schemaFilename.getText();
		if (StringUtil.isSet(fileName)) {
			IBISFileChooser fileChooser = new IBISFileChooser(getLangString("SaveFile"));
			// If the proposed file cannot be preset, the failure is ignored and the dialog opens
			// without a proposal.
			try {
				fileChooser.setSelectedFile(new File(fileName));
			} catch(Exception ex) {
				//ignore
			}
			if(fileChooser.showSaveDialog(this) == IBISFileChooser.APPROVE_OPTION) {
				File file = fileChooser.getSelectedFile();
				// The copy runs only when FileUtil accepts the chosen path as writable.
				if(FileUtil.isFileWritable(this, file.getAbsolutePath())){
					FileOutputStream outstream = null;
					try {
						outstream = new FileOutputStream(file);
						IBISPluginStreamUtils.readStream(JSONSchemaDocument.getInputStream(), outstream);
					} catch (Exception ex) {
						// A failed copy returns without a message; the finally block still closes
						// the stream.
						return;
					} finally {
						FileUtil.close(outstream);
					}
				}
			}
		}
	}

	/**
	 * Clears the displayed schema name, hides the size and type rows and disables save and delete.
	 * Nothing happens when no name is shown. JSONSchemaDocument keeps its value, but with an empty
	 * name savePanel stores no document and validatePanel rejects static mode.
	 */
	private void removeInitInternalDocument() {
		String fileName = schemaFilename.getText();
		if (StringUtil.isSet(fileName)) {
			schemaFilename.setText("");
			filesize_label.setVisible(false);
			filesize.setVisible(false);
			filesize.setText("");
			filetype_label.setVisible(false);
			filetype.setVisible(false);
			filetype.setText("");
			saveSchemaButton.setEnabled(false);
			deleteSchemaButton.setEnabled(false);
		}
	}

	/**
	 * enable or disable the correct schema configuration field
	 */
	private void enableOrDisableExternalConfiguration(){

		// Each control follows the URI radio button: the URL field and test button are active in
		// URI mode, and the file controls in static mode.
		externalURI.setEnabled(uriButton.isSelected());
		testURIButton.setEnabled(uriButton.isSelected());
		addSchemaButton.setEnabled(!uriButton.isSelected());
		deleteSchemaButton.setEnabled(!uriButton.isSelected());
		saveSchemaButton.setEnabled(!uriButton.isSelected());
		schemaFilename.setEnabled(!uriButton.isSelected());

		if(uriButton.isSelected()){
			externalURI.getTextField().setHint(getLangString("HintXMLValidatorDialogSelectURI"));
		}
		else{
			// Leaving URI mode also clears the URI text and replaces its hint, so a later switch
			// back to URI starts from an empty field that validatePanel rejects until a location
			// is chosen.
			externalURI.getTextField().setHint(getLangString(""));
			externalURI.getTextField().setText("");

		}

	}


	@Override
	public void actionPerformed(ActionEvent e) {
		// Events from any other source fall through every branch and are ignored.
		Object source = e.getSource();

		if (source.equals(addSchemaButton)){
			addInternalDocument();
		}
		else if (source.equals(deleteSchemaButton)){
			removeInitInternalDocument();
		}
		else if (source.equals(uriButton) || source.equals(staticFileButton)){

			enableOrDisableExternalConfiguration();
			if(source.equals(staticFileButton)){
				// Switching to static mode gives the URL field a new list holding the same
				// repository filter panel, then repaints.
				externalURI.setRepositoryFilterPanel(getRepositoryFilterPanelsForExternalURI());
				repaint();
			}
			else if(source.equals(uriButton)){
				// Switching to URI mode removes the displayed static schema, so returning to
				// static mode needs a file to be added again.
				removeInitInternalDocument();
			}
		}
		else if (source.equals(saveSchemaButton)){
			saveDocument();
		}
	}

	/**
	 * Returns a new one-element list holding the shared standard repository panel, the same
	 * content that createExternalSchemaPanel builds.
	 */
	private List<AbstractRepositoryFilterPanel> getRepositoryFilterPanelsForExternalURI(){
			List<AbstractRepositoryFilterPanel> panelList = new Vector<AbstractRepositoryFilterPanel>(1);
				panelList.add(standardRepositoryObjectsPanel);
			return panelList;
	}

	@Override
	public void prepareComponents() {

	}

	@Override
	public WizardErrors validatePanel() {

		// URI mode checks the field's getFile value, the same value savePanel stores, rather than
		// the raw text.
		if( uriButton.isSelected() && externalURI.getFile().equals("")) {
			Tracer.debug("validate - uributton selected externalURI: " + externalURI.getFile());
			WizardErrors error = new WizardErrors(getLangString("Error"));
			error.addError(getLangString("JSONValidatorDialogSelectURI"));
			return error;
		} else if ( staticFileButton.isSelected() && schemaFilename.getText().isEmpty()) {
			Tracer.debug("validate - schemabutton selected and file is empty ");
			WizardErrors error = new WizardErrors(getLangString("Error"));
			error.addError(getLangString("JSONValidatorDialogSelectStaticFile"));
			return error;
		} else {
			return null;
		}
	}


	@Override
	public void prepareElementsForModeEdit() {
		setFields();

	}

	@Override
	public void prepareElementsForModeView() {
		setFields();
		super.prepareElementsForModeView();

	}

	/**
	 * Loads the model into the controls. A non-empty URI property first selects URI mode; a stored
	 * schema document then selects static mode and takes precedence. Without a document the
	 * displayed name is cleared. The error-branch box is set on every call, checked only for the
	 * value true.
	 */
	private void setFields(){

		//----------------- fill external configuration panel
		if(!getModel().getProperty(Property.JSONSchemaExternalLocationURI, "").equals("") ){
			uriButton.setSelected(true);
			externalURI.getTextField().setText(getModel().getProperty(Property.JSONSchemaExternalLocationURI, ""));
			enableOrDisableExternalConfiguration();
		}

		IBISProperty outputMessageProperty = getModel().get(Property.JSONStaticSchema);
		// The instanceof test already excludes null; a property of another type under this key
		// counts as no document.
		if (outputMessageProperty != null && outputMessageProperty instanceof InternalDocumentProperty) {
			staticFileButton.setSelected(true);
			// Clears any URI text, so only the static source is shown when a document was stored.
			externalURI.getTextField().setText("");
			this.JSONSchemaDocument = (InternalDocumentProperty)outputMessageProperty;
			schemaFilename.setText(this.JSONSchemaDocument.getDocName());

			filesize.setText(Formatter.formatFileSize(JSONSchemaDocument.getDocSize()));
			filetype.setText(JSONSchemaDocument.getDocContentType());

			filesize_label.setVisible(true);
			filesize.setVisible(true);
			filetype_label.setVisible(true);
			filetype.setVisible(true);

			filesize.setText(Formatter.formatFileSize(JSONSchemaDocument.getDocSize()));
			filetype.setText(JSONSchemaDocument.getDocContentType());

		}
		else{
			removeInitInternalDocument();
		}

		if(getModel().getProperty(Property.JSONError2ErrorBranch, "").equalsIgnoreCase("true")){
			checkBoxErrorBranch.setSelected(true);
		}
		else{
			checkBoxErrorBranch.setSelected(false);
		}
	}

	@Override
	public void savePanel() {

		getModel().removeProperty(Property.JSONSchemaExternalLocationURI);
		getModel().removeProperty(Property.JSONStaticSchema);
		getModel().removeProperty(Property.JSONStaticSchemaMD5);

		if(uriButton.isSelected()){
			getModel().setProperty(Property.JSONSchemaExternalLocationURI, externalURI.getFile());
		}
		else{
			// With an empty name or no document, static mode stores no schema keys at all.
			if(!schemaFilename.getText().isEmpty() && JSONSchemaDocument != null){

				String MD5 = "";
				// An IOException while reading the document leaves the MD5 as an empty string, and
				// the document is still stored.
				try {
					// 7 selects the MD5 encoding
					MD5 = new String(Encoder.encode(JSONSchemaDocument.getInputStream(), 7));
				} catch (IOException e) {}
				getModel().setProperty(Property.JSONStaticSchemaMD5, MD5);
				// The document is stored under its own name, which is JSONStaticSchema when it
				// came through addInternalDocument.
				getModel().setProperty(JSONSchemaDocument);
			}
		}

		// Written as true or false on every save, so the key is always present afterwards.
		if(checkBoxErrorBranch.isSelected()){
			getModel().setProperty(Property.JSONError2ErrorBranch, "true");
		}
		else{
			getModel().setProperty(Property.JSONError2ErrorBranch, "false");
		}
	}

	/**
	 * Saves the current settings and lets the server test whether the configured schema location is reachable;
	 * the result is shown to the user
	 */
	private void testConnection(){
		// Saves first, so the serialized model sent to the server carries the current URI. This
		// also writes the page's current state into the model.
		this.savePanel();
		try{
			I_IBISClientInterface client	= IBISClient.getInstanceIgnoreConnectionErrors();
			// The model is sent as a string from saveToString, together with the current user name
			// and a fixed module label.
			client.testConnection(CurrentUser.getName(), "JSON Validator", getModel().saveToString());

			IBISMessage.getInstance().showInformation(BasePanel.getLangString("JSONValidatorURITestOk"));
		}
		catch (Exception ex) {
			Tracer.warn("testConnection()", ex);
			// Any exception from the client lookup or the test call is logged and shown in place
			// of the success message.
			IBISMessage.getInstance().showError(ex);
		}
	}

	@Override
	public String getComponentName() {
		// Fixed name that identifies this settings page.
		return "JSONValidatorSettings";
	}
}
