/*
 * Lets the user choose a JSON schema either as an external URI or as a static file loaded from
 * disk, and keeps the controls of the unused choice disabled. Both radio buttons call
 * enableOrDisableExternalConfiguration, which moves the enabled state between the URI row and the
 * static-file row. A chosen file is first parsed as JSON, then wrapped in an
 * InternalDocumentProperty and kept in jsonSchemaDocument, which the save, remove and
 * getSelectedSchemaFile code all read. setFields loads a JSONValidatorModel into the controls,
 * validatePanel and getSelectedSchemaFile read the controls back, and subclasses supply savePanel,
 * which the URI test also uses.
 */
package com.velnonex.ibis.plugins.jsonvalidator.ui;

import com.github.fge.jackson.JsonLoader;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.RepositoryURLField;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.jsonvalidator.JSONValidatorModel;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.JFileChooser;

abstract class JSONValidatorSchemaSelectionPanel extends DialogGroupPanel {

	/**
	 * Field initializers run before the constructor body, so getLangString already works when the
	 * title and controls are built; the bundle is looked up with getClass(), the runtime class.
	 */
	private final ResourceManager bundle = ResourceManager.getInstance(getClass(), "bundle");

	private IBISJRadioButton uriButton;
	private IBISJButton testURIButton;
	private RepositoryURLField externalURI;

	private IBISJRadioButton staticFileButton;
	private IBISJTextField schemaFilename;
	private IBISImageButton addSchemaButton;
	private IBISImageButton deleteSchemaButton;
	private IBISImageButton saveSchemaButton;

	private IBISJTextField filesize;
	private IBISJTextField filetype;

	/**
	 * Null while no static file is loaded; only showSchemaFileDetails sets it and only
	 * removeJSONSchemaDocument clears it. It is the document that saveDocument writes out and that
	 * getSelectedSchemaFile returns in static-file mode.
	 */
	private InternalDocumentProperty jsonSchemaDocument;

	protected JSONValidatorSchemaSelectionPanel() {
		super("");

		setTitle(getLangString("JSONValidator.SchemaSelection.Title"));

		initPanel();
	}

	/**
	 * Writes this panel's settings into the given handler; testConnection calls it on a fresh
	 * handler to build the settings it sends for the test.
	 */
	abstract void savePanel(ModulePropertyHandler modulePropertyHandler);

	private void initPanel() {
		// Each create method assigns its field while it builds the control, so these rows must be
		// built before the grouping below and before any listener reads those fields.
		addAsRow(createUriButton(), new DlgCellFilled(createExternalURIField()), new DlgCellFixed(createTestURIButton()));
		addAsRow(createStaticFileButton(), new DlgCellFilled(createSchemaFilenameField()),
			new DlgCellFixed(createAddSchemaButton()), new DlgCellFixed(createDeleteSchemaButton()),
			new DlgCellFixed(createSaveSchemaButton()));

		ComponentUtils.addComponentRelative(this, createStaticFileDetailsPanel());

		// Runs last because both radio buttons exist only after the two rows above are built.
		ComponentUtils.group(uriButton, staticFileButton);
	}

	private Component createUriButton() {
		uriButton = IBISComponentFactory.createRadioButton(
			getLangString("JSONValidator.SchemaSelection.ExternalURI.Button") + ":")
			.withName("URI");
		// Both radio buttons share this handler, so a click on either one re-syncs which row is
		// enabled.
		uriButton.addActionListener(e -> {
			enableOrDisableExternalConfiguration();
		});
		return uriButton;
	}

	private Component createExternalURIField() {
		externalURI = new RepositoryURLField("");
		externalURI.getTextField().setColumns(25);
		externalURI.getTextField()
			.setHint(getLangString("JSONValidator.SchemaSelection.ExternalURI.Hint"));
		externalURI.setRepositoryFilterPanel(List.of(new StandardRepositoryObjectsPanel(false)));
		return externalURI;
	}

	private Component createTestURIButton() {
		testURIButton = IBISComponentFactory

			.createButton(new AbstractToolsetAction("", ImageServer.getInstance()
				.getImageIcon("16x16/colored/context-menu_host_16.png")) {
				@Override
				public void perform(ActionEvent e) {
					testConnection();
				}
			}).withName("TestURI");
		// 20 by 20 pixels with a 1-pixel margin leaves 18 pixels of space for the 16x16 icon.
		testURIButton.setPreferredSize(new Dimension(20, 20));
		testURIButton.setMargin(new Insets(1, 1, 1, 1));
		testURIButton
			.setToolTipText(getLangString("JSONValidator.SchemaSelection.ExternalURI.Test"));
		return testURIButton;
	}

	private Component createStaticFileButton() {
		staticFileButton = IBISComponentFactory
			.createRadioButton(getLangString("JSONValidator.SchemaSelection.StaticFile") + ":")
			.withName("StaticFile");

		staticFileButton.addActionListener(e -> {
			enableOrDisableExternalConfiguration();
		});
		return staticFileButton;
	}

	private Component createStaticFileDetailsPanel() {
		// File Size
		IBISJLabel filesizeLabel = new IBISJLabel(
			getLangString("JSONValidator.SchemaSelection.StaticFile.FileSize") + ":");
		filesize = IBISComponentFactory.createTextField()
			.withName("FileSize");
		filesize.setColumns(25);
		// Read-only: showSchemaFileDetails fills these fields and removeJSONSchemaDocument clears
		// them.
		filesize.setEditable(false);

		// File Type
		IBISJLabel filetypeLabel = new IBISJLabel(
			getLangString("JSONValidator.SchemaSelection.StaticFile.FileType") + ":");
		filetype = IBISComponentFactory.createTextField()
			.withName("FileType");
		filetype.setColumns(25);
		filetype.setEditable(false);

		DialogPanel panel = new DialogPanel();
		panel.addAsRow(filesizeLabel, filesize);
		panel.addAsRow(filetypeLabel, filetype);
		return panel;
	}

	private Component createSchemaFilenameField() {
		schemaFilename = IBISComponentFactory.createTextField()
			.withName("SchemaFilename");
		return schemaFilename;
	}

	private Component createAddSchemaButton() {
		addSchemaButton = IBISComponentFactory
			.createImageButton(IconConstants.CONTEXT_MENU_OPEN_16,
				getLangString("JSONValidator.SchemaSelection.StaticFile.Add"),
				_e -> addInternalDocument())
			.withName("AddSchema");
		return addSchemaButton;
	}

	private Component createDeleteSchemaButton() {
		deleteSchemaButton = IBISComponentFactory
			.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16,
				getLangString("JSONValidator.SchemaSelection.StaticFile.Remove"),
				_e -> removeJSONSchemaDocument())
			.withName("DeleteSchema");
		return deleteSchemaButton;
	}

	private Component createSaveSchemaButton() {
		saveSchemaButton = IBISComponentFactory
			.createImageButton(IconConstants.CONTEXT_MENU_SAVE_16,
				getLangString("JSONValidator.SchemaSelection.StaticFile.Save"),
				_e -> saveDocument())
			.withName("SaveSchema");
		return saveSchemaButton;
	}

	private void addInternalDocument() {
		// An empty Optional means the user cancelled and nothing changes; otherwise the new file
		// replaces any loaded document and its details are shown.
		Optional<File> jsonSchema = selectJSONFileFromFileSystem();
		if (jsonSchema.isEmpty()) {
			return;
		}

		InternalDocumentProperty schemaDocument = createStaticFileProperty(jsonSchema.get());
		showSchemaFileDetails(schemaDocument);
	}

	private Optional<File> selectJSONFileFromFileSystem() {
		IBISFileChooser chooser = new IBISFileChooser(
			getLangString("JSONValidator.SchemaSelection.StaticFile.Add"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Only the cancel result ends the selection; any other result goes on to read the chosen
		// file.
		if (chooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
			return Optional.empty();
		}
		File jsonSchema = new File(chooser.getSelectedFile().getPath());
		if (isValidJSONFile(jsonSchema)) {
			return Optional.of(jsonSchema);
		} else {
			// isValidJSONFile has already shown an error for the file, so the chooser reopens
			// until a parseable file is picked or the user cancels, with one more recursive call
			// for each retry.
			return selectJSONFileFromFileSystem();
		}
	}

	private boolean isValidJSONFile(File jsonSchema) {
		try {
			// The parsed tree is thrown away, because the call only checks that the file reads as
			// JSON. Jackson parse errors are IOExceptions, so a malformed file and an unreadable
			// file both end in the catch.
			JsonLoader.fromReader(new FileReader(jsonSchema));
			return true;
		} catch (IOException e) {
			IBISMessage.getInstance().showError(this,
				getLangString("JSONValidator.SchemaSelection.Error.NoJSON"));
			return false;
		}
	}

	private InternalDocumentProperty createStaticFileProperty(File jsonSchema) {
		// The property is named JSONStaticSchema and gets its display name from the file name; for
		// example, a chosen /tmp/order.json is shown as order.json.
		InternalDocumentProperty property = new InternalDocumentProperty("JSONStaticSchema");
		property.setValue(jsonSchema);
		property.setDocName(jsonSchema.getName());
		return property;
	}

	private void saveDocument() {
		String fileName = schemaFilename.getText();
		// Does nothing when no static file name is shown or no document is loaded.
		if (StringUtil.isSet(fileName) && jsonSchemaDocument != null) {
			IBISFileChooser fileChooser = new IBISFileChooser(
				getLangString("JSONValidator.SchemaSelection.StaticFile.Save"));
			// Offers the shown file name as the default target in the save dialog.
			fileChooser.setSelectedFile(new File(fileName));
			if (fileChooser.showSaveDialog(this) == JFileChooser.CANCEL_OPTION) {
				return;
			}
			File file = fileChooser.getSelectedFile();

			// Writes only when FileUtil.isFileWritable accepts the absolute path; the document's
			// stream is copied into the file, and try-with-resources closes the file even if the
			// copy fails.
			if (FileUtil.isFileWritable(this, file.getAbsolutePath())) {
				try (FileOutputStream outstream = new FileOutputStream(file);) {
					IBISPluginStreamUtils.readStream(jsonSchemaDocument.getInputStream(),
						outstream);
				} catch (IOException e) {
					// I/O failures are shown to the user instead of being thrown.
					IBISMessage.getInstance().showError(this, e);
				}
			}
		}
	}

	private void testConnection() {
		// A fresh handler holds only what savePanel writes, so the test uses the dialog's current
		// unsaved state.
		ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
		savePanel(propertyHandler);
		try {
			I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
			// The settings are sent as a string from saveToString, along with the current user
			// name and the fixed label JSON Validator.
			client.testConnection(CurrentUser.getName(), "JSON Validator",
				propertyHandler.saveToString());

			// This is reached only when testConnection threw no VelnonexException.
			IBISMessage.getInstance().showInformation(this,
				getLangString("JSONValidator.SchemaSelection.ExternalURI.Test.Success"));
		} catch (VelnonexException e) {
			// Any VelnonexException, including a failed test, is shown as an error dialog instead
			// of the success message.
			IBISMessage.getInstance().showError(this, e);
		}
	}

	/**
	 * The visible fields and jsonSchemaDocument are cleared, and validatePanel checks the name
	 * field rather than the document.
	 */
	private void removeJSONSchemaDocument() {
		jsonSchemaDocument = null;
		schemaFilename.setText("");
		filesize.setText("");
		filetype.setText("");
		// Save and delete are disabled because no document is left to write or remove.
		saveSchemaButton.setEnabled(false);
		deleteSchemaButton.setEnabled(false);
	}

	private void showSchemaFileDetails(InternalDocumentProperty jsonSchema) {
		// Replaces any earlier document; the size is formatted with Formatter.formatFileSize, and
		// the content type is shown as the document reports it.
		this.jsonSchemaDocument = jsonSchema;
		this.schemaFilename.setText(jsonSchema.getDocName());
		this.filesize.setText(Formatter.formatFileSize(jsonSchema.getDocSize()));
		this.filetype.setText(jsonSchema.getDocContentType());
	}

	public void setFields(JSONValidatorModel model) {
		// Only one branch runs, so the data of the other mode is cleared: a static schema blanks
		// the URI text, and a URI schema drops any loaded document.
		if (model.isStaticJSONSchema()) {
			staticFileButton.setSelected(true);
			externalURI.getTextField().setText("");
			showSchemaFileDetails(model.getJSONSchemaDocument());
		} else {
			uriButton.setSelected(true);
			externalURI.getTextField().setText(model.getExternalURILocation());
			removeJSONSchemaDocument();
		}
		// Needed because setSelected above does not fire the radio buttons' action listeners,
		// which run only on user actions, so the enabled states are synced here by hand.
		enableOrDisableExternalConfiguration();
	}

	private void enableOrDisableExternalConfiguration() {
		// For example, with the URI button selected the URI field and test button are enabled and
		// the add, delete and save buttons and the file name field are disabled; selecting the
		// static-file button reverses all six.
		boolean selected = uriButton.isSelected();
		externalURI.setEnabled(selected);
		testURIButton.setEnabled(selected);

		addSchemaButton.setEnabled(!selected);
		deleteSchemaButton.setEnabled(!selected);
		saveSchemaButton.setEnabled(!selected);
		schemaFilename.setEnabled(!selected);
	}

	/**
	 * 
	 * @return the validation errors, empty if validation succeeded
	 */
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors();
		// Each mode is checked only while its button is selected; with neither selected, no error
		// is added and the result is empty.
		if (uriButton.isSelected() && externalURI.getFile().isEmpty()) {
			errors.addError(
				getLangString("JSONValidator.SchemaSelection.Error.SelectExternalURI"),
				externalURI);
		}
		if (staticFileButton.isSelected() && schemaFilename.getText().isEmpty()) {
			errors.addError(
				getLangString("JSONValidator.SchemaSelection.Error.SelectStaticFile"),
				schemaFilename);
		}
		return errors;
	}

	public Optional<Object> getSelectedSchemaFile() {
		// Holds a String URI in URI mode or the InternalDocumentProperty in static-file mode,
		// which is why it is typed as Object; it is empty when neither button is selected or the
		// chosen mode has no value.
		if (uriButton.isSelected()) {
			String file = externalURI.getFile();
			return Optional.ofNullable(file);

		} else if (staticFileButton.isSelected()) {
			return Optional.ofNullable(jsonSchemaDocument);
		}
		return Optional.empty();
	}

	/**
	 * Both overloads look up keys in this panel's own bundle.
	 */
	@Override
	protected String getLangString(String key) {
		return bundle.getString(key);
	}

	@Override
	protected String getLangString(String key, Object[] args) {
		return bundle.getMessage(key, args);
	}
}
