/*
 * Builds the first page of the module editor wizard, which collects the module name, plugin group
 * and plugin, input and output message types with optional schema paths, an error suppression flag
 * and a comment. initializePanel must run first because it creates every widget the other methods
 * touch. prepareComponents copies the wizard model's properties into the widgets, validatePanel
 * checks them according to the mode, and savePanel writes them back under the same property keys.
 * In new mode, choosing a plugin group refills the plugin list. Choosing a plugin sets the
 * wizard's current plugin, picks the next page and clears the model except for the two connector
 * flags. Schema paths sit in read-only fields that are filled from a repository browser dialog and
 * emptied through a confirming remove button.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This panel of the Module Editor Wizard collects general
 * information about the module.
 *
 */
public class GeneralPanel extends ModuleEditorWizardBasePanel implements ItemListener {

	/**
	 * Logs exceptions raised while message types are fetched, and traces setNextPanel when debug
	 * output is on.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(GeneralPanel.class);

	// module attributes
	private final boolean insideBPDTemplate;
	
	/** Default Message Type */
	public static final String DEFAULT_MESSAGE_TYPE = "*";

	// UI elements
	private IBISJTextField moduleName;
	/**
	 * Filled from the current user's plugin groups; its selection decides which names
	 * fillPluginsCB puts into plugins.
	 */
	private IBISJComboBox<String> pluginGroups;
	/**
	 * Holds the plugin names of the selected group, plus the model's plugin name when that name is
	 * missing from the list.
	 */
	private IBISJComboBox<String> plugins;

	// message type
	private IBISJComboBox<String> inputMessageTypes;
	/**
	 * Selecting this enables the input schema browse component, and deselecting it disables the
	 * component again.
	 */
	private IBISJCheckBox schemaCheckOfInputMessageActive;
	/**
	 * Read-only field for the repository path of the input schema; its document listener enables
	 * the remove button whenever the text is non-empty.
	 */
	private IBISJTextField schemaPathInputMessageField;
	/**
	 * Wraps the input schema field together with a browse action that writes the chosen repository
	 * path into the field.
	 */
	private BrowsableTextComponent schemaPathInputMessageComponent;
	private IBISImageButton removeSchemaPathFromInputMessageFieldButton;
	/**
	 * The output widgets below mirror the input widgets field for field and are stored under the
	 * output_* model keys.
	 */
	private IBISJComboBox<String> outputMessageTypes;
	private IBISJCheckBox schemaCheckOfOutputMessageActive;
	private IBISJTextField schemaPathOutputMessageField;
	private BrowsableTextComponent schemaPathOutputMessageComponent;
	private IBISImageButton removeSchemaPathFromOutputMessageFieldButton;

	// error suppression
	private IBISJCheckBox errorSuppressionActivated;

	/**
	 * Multi-line comment, loaded from and saved to the module_comment property, with surrounding
	 * whitespace trimmed on save.
	 */
	private IBISJTextArea moduleComment;


	/**
	 * Passes false for insideBPDTemplate, so the module name is checked as for a module outside a
	 * BPD template.
	 */
	public GeneralPanel() {
		this(false);
	}


	/**
	 * creates the general panel of the wizard
	 */
	public GeneralPanel(boolean insideBPDTemplate) {
		// Title and description are looked up by language key, so the displayed text comes from
		// the resource strings.
		setTitle(getLangString("WizardGeneralTitle"));
		setDescription(getLangString("WizardGeneralInfo"));
		// Only validateNewPanel reads this flag, passing it on to ModuleHelper.validModuleName.
		this.insideBPDTemplate = insideBPDTemplate;
	}

	/**
	 * inits the gui
	 */
	@Override
	public void initializePanel() {
		// some sub panels
		DialogGroupPanel modulePanel = createModulePanel();
		// createModulePanel runs first because it builds and fills both plugin combo boxes before
		// any listener is attached.
		DialogGroupPanel messageTypePanel = createMessageTypePanel();

		// Both group panels are passed together so that their divider positions are normalized
		// against each other.
		DialogPanel.normalizeDividerPosition(modulePanel, messageTypePanel);

		// put them on the main one
		IBISJPanel wizardPanel = IBISComponentFactory.createPanel(new RowLayout())
					.withName("Main");
		wizardPanel.add(modulePanel);
		wizardPanel.add(messageTypePanel);
		wizardPanel.add(createErrorSuppressionPanel());
		wizardPanel.add(createCommentPanel(), "fill");

		// The four sub-panels stack in a RowLayout, and only the comment panel gets the "fill"
		// constraint.
		addCentered(wizardPanel);

		// The CannotChoosePlugin model flag locks both plugin combos whatever the mode, and in
		// that case no listener is registered.
		if (getModel().getBoolProperty("CannotChoosePlugin")) {
			pluginGroups.setEnabled(false);
			plugins.setEnabled(false);
		} else {
			// Listeners are added only after the combos were filled in createModulePanel, so the
			// initial fill never reaches pluginChanged, which would clear the model.
			if(isModeNew()) {
				pluginGroups.addItemListener(this);
				plugins.addItemListener(this);
			} else {
				// In edit and view mode the plugin of an existing module is shown but cannot be
				// changed.
				pluginGroups.setEnabled(false);
				plugins.setEnabled(false);
			}
		}
	}

	/**
	 * Creates the name field and the plugin group and plugin combos, and lays them out as three
	 * labelled rows.
	 */
	private DialogGroupPanel createModulePanel() {
		//module name
		moduleName = IBISComponentFactory.createTextField()
			.withName("ModuleName");
		// The pattern matches a leading dot or any run of characters other than letters, digits,
		// hyphen, underscore, dot and space; the second argument is the message shown for it.
		moduleName.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
		moduleName.setAllowWhitespaces(false);
		moduleName.setMaxChars(200);
		moduleName.setHint(getLangString("HintModuleNameNotSet"));
		// Mandatory marks the field as required; the name itself is checked in validateNewPanel.
		moduleName.setMandatory(true);

		//plugin group
		pluginGroups = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("PluginGroups");
		pluginGroups.setMandatory(true);
		// Must run before fillPluginsCB, because fillPluginsCB reads the selected group to decide
		// which plugins to list.
		fillPluginGroupsCB();

		plugins = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Plugins");
		// True selects the model's plugin name, or the first entry when that name is not set.
		fillPluginsCB(true);

		// put them together in a panel
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WizardGeneralModule"));
		panel.addAsRow("WizardGeneralModuleName", moduleName);
		panel.addAsRow("PluginGroup", pluginGroups);
		panel.addAsRow("PluginName", plugins);

		return panel;
	}

	/**
	 * Fill the pluginGroups combobox with the plugin groups of the user.
	 * If the user has no plugin groups, the module's group is added.
	 */
	private void fillPluginGroupsCB() {
		// The module's current group; it is selected when set and added as the only entry when the
		// user has no groups.
		String defaultPluginGroupName = getModel().getProperty("module_plugin_group");

		pluginGroups.removeAllItems();
		for (String pluginGroup : CurrentUser.getPluginGroups()) {
			pluginGroups.addItem(pluginGroup);
		}

		// The fallback applies only when the user's group list is empty, so a user with groups [A,
		// B] and default C still sees only A and B.
		if (pluginGroups.getItemCount() == 0 && StringUtil.isSet(defaultPluginGroupName)) {
			// we have no plugin group, but we have a default
			pluginGroups.addItem(defaultPluginGroupName);
		}

		if (StringUtil.isSet(defaultPluginGroupName)) {
			pluginGroups.setSelectedItem(defaultPluginGroupName);
		} else {
			pluginGroups.setSelectedIndex(0);
		}
	}

	/**
	 * @return a string from the selected plugin group. never null.
	 */
	private String getSelectedPluginGroup() {
		// Returns "" instead of null, so callers can pass the result straight to CurrentUser and
		// to model properties.
		if (pluginGroups.getSelectedItem() == null) {
			return "";
		}
		return pluginGroups.getSelectedItem();
	}

	/**
	 * withSelection is true on the first fill and false after a group change, when the model's
	 * plugin is not selected again explicitly.
	 */
	private void fillPluginsCB(boolean withSelection) {
		String selectedPluginGroup = getSelectedPluginGroup();
		// The default plugin comes from the model and is "" when no plugin name is stored.
		String defaultPluginName = getModel().getProperty("module_plugin_name", "");

		plugins.removeAllItems();

		List<String> currentUserPluginNames = CurrentUser.getPluginNames(selectedPluginGroup);
		for (String pluginName : currentUserPluginNames) {
			plugins.addItem(pluginName);
		}

		// Keeps the module's own plugin selectable even when the user's list lacks it: user
		// plugins [X, Y] with module plugin Z give X, Y, Z.
		if (StringUtil.isSet(defaultPluginName) && !currentUserPluginNames.contains(defaultPluginName)) {
			plugins.addItem(defaultPluginName);
		}

		if (withSelection) {
			if (StringUtil.isSet(defaultPluginName)) {
				plugins.setSelectedItem(defaultPluginName);
			} else {
				plugins.setSelectedIndex(0);
			}
		}
	}

	/**
	 * @return a string from the selected plugin. never null.
	 */
	private String getSelectedPlugin() {
		// Returns "" for no selection, which validateNewPanel reports as a missing plugin name.
		if (plugins.getSelectedItem() == null) {
			return "";
		}
		return plugins.getSelectedItem();
	}

	/**
	 * Builds the message type combos and the two schema rows, each row made of a checkbox, a
	 * browse field and a remove button.
	 */
	private DialogGroupPanel createMessageTypePanel() {
		// MsgIn
		inputMessageTypes = (IBISJComboBox) IBISComponentFactory.createComboBox(getInputMessageTypes().toArray(String[]::new)).withName("InputMessageTypes");
		inputMessageTypes.setEditable(true);
		inputMessageTypes.setHint(getLangString("HintInputMsgType"));
		inputMessageTypes.setMandatory(true);

		// MsgOut
		outputMessageTypes = (IBISJComboBox) IBISComponentFactory.createComboBox(getOutputMessageTypes().toArray(String[]::new)).withName("OutputMessageTypes");
		outputMessageTypes.setEditable(true);
		outputMessageTypes.setHint(getLangString("HintOutputMsgType"));
		outputMessageTypes.setMandatory(true);


		// input schema type
		schemaCheckOfInputMessageActive = IBISComponentFactory.createCheckBox(getLangString("WizardGeneralMessageType.SchemaCheck"))
				.withName("InputMessageSchemaCheck");
		// The enabled state follows the checkbox, and the field is set back to read-only so its
		// text changes only through browsing or the remove button.
		schemaCheckOfInputMessageActive.addItemListener(e -> {
			ComponentUtils.setEnableComponents(schemaPathInputMessageComponent, e.getStateChange() == ItemEvent.SELECTED);
			schemaPathInputMessageField.setEditable(false);
		});

		schemaPathInputMessageField = IBISComponentFactory.createTextField("")
				.withName("InputSchemaPath");
		schemaPathInputMessageField.setEditable(false);
		// The listener fires on every text change, including text set by prepareComponents and by
		// the browse action, so the remove button always matches the field's content.
		schemaPathInputMessageField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				actualizeDeleteButton();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				actualizeDeleteButton();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				actualizeDeleteButton();
			}
			// The remove button is enabled exactly when the field holds non-empty text.
			private void actualizeDeleteButton() {
				removeSchemaPathFromInputMessageFieldButton.setEnabled(StringUtil.isSet(schemaPathInputMessageField.getText()));
			}
		});

		// The browse action writes the chosen path into the JTextField that is the event source,
		// so one action class serves both schema fields.
		schemaPathInputMessageComponent = new BrowsableTextComponent(
				schemaPathInputMessageField,
				getLangString("WizardGeneralMessageType.SelectSchema"),
				new ChooseSchemaFromRepositoryAction());
		// Starts disabled; prepareComponents selects the checkbox from the model, and that change
		// fires the listener that enables the component.
		ComponentUtils.setEnableComponents(schemaPathInputMessageComponent, false);

		// Clears the path only after the user confirms.
		removeSchemaPathFromInputMessageFieldButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, getLangString("WizardGeneralMessageType.RemoveSchema"), e -> {
			int result = IBISMessage.getInstance().showQuestion(schemaPathInputMessageField, getLangString("WizardGeneralMessageType.RemoveSchema.Question"));
			// A yes answer is taken as confirmation; clearing the path also deselects the schema
			// check, which disables browsing again.
			if(result == JOptionPane.YES_OPTION) {
				schemaPathInputMessageField.setText("");
				schemaCheckOfInputMessageActive.setSelected(false);
			}
		}).withName("RemoveInputSchema");
		// Disabled until the document listener sees a non-empty path.
		removeSchemaPathFromInputMessageFieldButton.setEnabled(false);


		// output schema type
		schemaCheckOfOutputMessageActive = IBISComponentFactory.createCheckBox(getLangString("WizardGeneralMessageType.SchemaCheck"))
				.withName("OuputMessageSchemaCheck");
		// Output counterpart of the input checkbox listener: it toggles the browse component and
		// keeps the field read-only.
		schemaCheckOfOutputMessageActive.addItemListener(e -> {
			ComponentUtils.setEnableComponents(schemaPathOutputMessageComponent, e.getStateChange() == ItemEvent.SELECTED);
			schemaPathOutputMessageField.setEditable(false);
		});

		schemaPathOutputMessageField = IBISComponentFactory.createTextField("")
				.withName("OutputSchemaPath");
		schemaPathOutputMessageField.setEditable(false);
		// Keeps the output remove button in step with the output path text, in the same way as the
		// input listener.
		schemaPathOutputMessageField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				actualizeDeleteButton();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				actualizeDeleteButton();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				actualizeDeleteButton();
			}
			private void actualizeDeleteButton() {
				removeSchemaPathFromOutputMessageFieldButton.setEnabled(StringUtil.isSet(schemaPathOutputMessageField.getText()));
			}
		});

		schemaPathOutputMessageComponent = new BrowsableTextComponent(
				schemaPathOutputMessageField,
				getLangString("WizardGeneralMessageType.SelectSchema"),
				new ChooseSchemaFromRepositoryAction());
		ComponentUtils.setEnableComponents(schemaPathOutputMessageComponent, false);

		removeSchemaPathFromOutputMessageFieldButton = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_DELETE_16, getLangString("WizardGeneralMessageType.RemoveSchema"), e -> {
			int result = IBISMessage.getInstance().showQuestion(schemaPathInputMessageField, getLangString("WizardGeneralMessageType.RemoveSchema.Question"));
			if(result == JOptionPane.YES_OPTION) {
				schemaPathOutputMessageField.setText("");
				schemaCheckOfOutputMessageActive.setSelected(false);
			}
		}).withName("RemoveOutputSchema");
		// Disabled until a path is present in the output field.
		removeSchemaPathFromOutputMessageFieldButton.setEnabled(false);

		// aggregate both into a panel
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WizardGeneralMessageType"));
		// The schema rows carry an empty label key, and only the browse cell is a filled cell, so
		// it takes up the width left over.
		panel.addAsRow("InputMsgType", inputMessageTypes);
		panel.addAsRow("", new DlgCellFixed(schemaCheckOfInputMessageActive), new DlgCellFilled(schemaPathInputMessageComponent), new DlgCellFixed(removeSchemaPathFromInputMessageFieldButton));
		panel.addAsRow("OutputMsgType", outputMessageTypes);
		panel.addAsRow("", new DlgCellFixed(schemaCheckOfOutputMessageActive), new DlgCellFilled(schemaPathOutputMessageComponent), new DlgCellFixed(removeSchemaPathFromOutputMessageFieldButton));

		return panel;
	}


	/**
	 * Holds the single checkbox that is stored as module_error_suppression.
	 */
	private JPanel createErrorSuppressionPanel() {
		errorSuppressionActivated =	IBISComponentFactory.createCheckBox(getLangString("WizardGeneralErrorText"))
				.withName("SuppressErrors");

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WizardGeneralError"));
		panel.addAsRow(errorSuppressionActivated);
		return panel;
	}


	private JPanel createCommentPanel() {
		// Tab-aware text area whose content savePanel trims before storing.
		moduleComment = IBISComponentFactory.createTabTextArea(5).withName("Comment");

		DialogGroupPanel panel = new DialogGroupPanel(getLangString("WizardGeneralComment"), new BorderLayout());
		// The scroll pane sits in the centre of a BorderLayout group panel, so the text area uses
		// the whole panel.
		panel.add(ScrollPaneFactory.createScrollPane(moduleComment), BorderLayout.CENTER);
		return panel;
	}


	/**
	 * returns the component that should be focused on when panel is shown
	 */
	@Override
	protected Component getFirstFocusComponent() {
		// The module name receives focus first when the page is shown.
		return moduleName;
	}

	/**
	 * the new part
	 */
	@Override
	public void prepareElementsForModeNew() {
		// The name can only be typed in new mode; edit and view mode keep it fixed.
		moduleName.setEditable(true);
	}

	/**
	 * the edit part
	 */
	@Override
	public void prepareElementsForModeEdit() {
		moduleName.setEditable(false);
	}

	/**
	 * the view part
	 */
	@Override
	public void prepareElementsForModeView() {
		moduleName.setEditable(false);
	}

	/**
	 * is called when switched to panel
	 */
	@Override
	public void prepareComponents() {

		// Missing string properties become "", and missing message types fall back to
		// DEFAULT_MESSAGE_TYPE.
		String defaultModuleName = getModel().getProperty("module_name");

		if (defaultModuleName == null) {
			defaultModuleName = "";
		}
		moduleName.setText(defaultModuleName);

		String defaultInputMessageType = getModel().getProperty("module_input_message_type");

		// Both null and empty values select "*".
		if (StringUtil.isSet(defaultInputMessageType)) {
			inputMessageTypes.setSelectedItem(defaultInputMessageType);
		} else {
			// set the default message type
			inputMessageTypes.setSelectedItem(GeneralPanel.DEFAULT_MESSAGE_TYPE);
		}

		String defaultOutputMessageType = getModel().getProperty("module_output_message_type");
		if (StringUtil.isSet(defaultOutputMessageType)) {
			outputMessageTypes.setSelectedItem(defaultOutputMessageType);
		} else {
			// set the default message type
			outputMessageTypes.setSelectedItem(GeneralPanel.DEFAULT_MESSAGE_TYPE);
		}

		// Selecting the checkbox fires its item listener, which enables the matching browse
		// component when the stored flag is true.
		schemaCheckOfInputMessageActive.setSelected(getModel().getBoolProperty("module_input_message_schema_check", false));
		schemaPathInputMessageField.setText(getModel().getProperty("module_input_message_schema", ""));
		schemaCheckOfOutputMessageActive.setSelected(getModel().getBoolProperty("module_output_message_schema_check", false));
		schemaPathOutputMessageField.setText(getModel().getProperty("module_output_message_schema", ""));

		errorSuppressionActivated.setSelected(getModel().getBoolProperty("module_error_suppression", false));

		String defaultModuleComment = getModel().getProperty("module_comment");
		if (defaultModuleComment == null) {
			defaultModuleComment = "";
		}
		moduleComment.setText(defaultModuleComment);
		// Puts the caret at the start so a long comment is shown from its first line.
		moduleComment.setCaretPosition(0);
	}


	/**
	 * each part of the wizard must implements its own validation routine
	 * returns a WizardErrors object that describes the failed/correct test
	 */
	@Override
	public WizardErrors validatePanel() {
		// Errors are collected under the MissingInput heading; in view mode neither check runs and
		// the object stays empty.
		WizardErrors errors= new WizardErrors(getLangString("MissingInput"));

		if (isModeNew()) {
			validateNewPanel(errors);
		}
		if (isModeEdit()) {
			validateEditPanel(errors);
		}

		return errors;
	}


	/**
	 * Stops at the first failure, so at most one error is added, checking name, then input type,
	 * then output type, then plugin.
	 */
	private void validateNewPanel(WizardErrors errors) {
		// check for valid name
		StringBuilder warnings = new StringBuilder();
		// The helper writes its reason into warnings, and that text becomes the error message
		// attached to the name field.
		if (!ModuleHelper.validModuleName(moduleName.getText(), warnings, insideBPDTemplate)) {
			errors.addError(warnings.toString(), moduleName);
			return;
		}

		// check if a message type is given
    	if (inputMessageTypes.getSelectedItemString().trim().length() == 0) {
    		// A whitespace-only type trims to length 0 and counts as missing.
    		errors.addError(getLangString("InOrOutMustBeSet"), inputMessageTypes);
    		return;
    	}
    	if (outputMessageTypes.getSelectedItemString().trim().length() == 0) {
    		errors.addError(getLangString("InOrOutMustBeSet"), outputMessageTypes);
    		return;
    	}

    	// The plugin is checked only after the name and both types have passed.
    	if (StringUtil.isNotSet(getSelectedPlugin())) {
    		errors.addError(getLangString("GeneralPanel.Error.PluginNameNotSet"), plugins);
    	}
	}


	/**
	 * Checks only the message types, since name and plugin cannot change outside new mode.
	 */
	private void validateEditPanel(WizardErrors errors) {
		String newInputType = inputMessageTypes.getSelectedItemString().trim();
		String newOutputType = outputMessageTypes.getSelectedItemString().trim();
		// check if a message type is given
    	if (newInputType.length() == 0) {
    		errors.addError(getLangString("InOrOutMustBeSet"), inputMessageTypes);
    		return;
    	}

    	if (newOutputType.length() == 0) {
    		errors.addError(getLangString("InOrOutMustBeSet"), outputMessageTypes);
    	}
	}

	/**
	 * each part of the wizard must implements its own save routine
	 */
	@Override
	public void savePanel() {

		// A null selection is saved as "*", and other values are trimmed, so " Order " becomes
		// "Order".
		String inputMessageTypeName = (inputMessageTypes.getSelectedItem() == null) ? DEFAULT_MESSAGE_TYPE : inputMessageTypes.getSelectedItem().trim();
		String outputMessageTypeName = (outputMessageTypes.getSelectedItem() == null) ? DEFAULT_MESSAGE_TYPE : outputMessageTypes.getSelectedItem().trim();

		// The keys match the ones prepareComponents reads, so reopening the page restores what was
		// saved.
		getModel().setProperty("module_name", moduleName.getText().trim());
		getModel().setProperty("module_plugin_group", getSelectedPluginGroup());
		getModel().setProperty("module_plugin_name", getSelectedPlugin());
		getModel().setProperty("module_input_message_type", inputMessageTypeName);
		getModel().setProperty("module_input_message_schema_check", schemaCheckOfInputMessageActive.isSelected());
		// Path and check flag are stored separately, so a path is kept even when its checkbox is
		// not selected.
		getModel().setProperty("module_input_message_schema", schemaPathInputMessageField.getText());
		getModel().setProperty("module_output_message_type", outputMessageTypeName);
		getModel().setProperty("module_output_message_schema_check", schemaCheckOfOutputMessageActive.isSelected());
		getModel().setProperty("module_output_message_schema", schemaPathOutputMessageField.getText());

		// store error suppression
		getModel().setProperty("module_error_suppression", errorSuppressionActivated.isSelected());
		// store comment
		getModel().setProperty("module_comment", moduleComment.getText().trim());
	}

	/**
	 * get the input message types for fill the JCombobox
	 */
	private List<String> getInputMessageTypes() {
		// With no client instance, or when the call throws, an empty list is returned and the
		// editable combo starts empty.
		I_IBISClientInterface client = IBISClient.getInstance();
		if (client != null) {
			try {
				List<String> inputTypes = client.getInputMessageTypes(CurrentUser.getName(), "");
				// if the module message type is not in inputTypes, we add it
				String moduleMessageType = getModel().getProperty("module_input_message_type");
				// Appends the module's current type when the server list lacks it, so an existing
				// selection stays in the list.
				if (StringUtil.isSet(moduleMessageType) && !inputTypes.contains(moduleMessageType)) {
					inputTypes.add(moduleMessageType);
				}

				// Returns a sorted copy rather than the list the client returned.
				return fillMessageTypesVector(inputTypes);
			} catch (Exception ex) {
				TRACER.error(ex);
			}
		}
		return new ArrayList<>();
	}


	/**
	 * get the output message types for fill the JCombobox
	 */
	private List<String> getOutputMessageTypes() {
		I_IBISClientInterface client = IBISClient.getInstance();
		if (client != null) {
			try {
				List<String> outputTypes = client.getOutputMessageTypes(CurrentUser.getName(), "");
				// if the module message type is not in outputTypes, we add it
				String moduleMessageType = getModel().getProperty("module_output_message_type");
				if (StringUtil.isSet(moduleMessageType) &&
						!outputTypes.contains(moduleMessageType)) {
					outputTypes.add(moduleMessageType);
				}
				// Output types get the same append-then-sort treatment as input types.
				return fillMessageTypesVector(outputTypes);
			} catch (Exception ex) {
				TRACER.error(ex);
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Copies and sorts case-insensitively, so [b, A, c] gives [A, b, c]; null input gives an empty
	 * list.
	 */
	private static List<String> fillMessageTypesVector(List<String> sourceData) {
		if (sourceData != null){
			ArrayList<String> list = new ArrayList<>(sourceData);
			list.sort(String.CASE_INSENSITIVE_ORDER);
			return list;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 * EventListener for the plugin group and plugin comboboxes
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {
		Object source = evt.getSource();

		// Only SELECTED events are handled, so a change of selection is not also handled through
		// the DESELECTED event of the previous item.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			if (pluginGroups.equals(source)) {
				pluginGroupChanged();
			}
			if (plugins.equals(source)) {
				pluginChanged();
			}
		}
	}

	/**
	 * set selected plugin, update the next panel and reset the model data
	 */
	private void pluginChanged() {
		// The connector flags are read before clear because clear drops them; clear also drops
		// module_plugin_name written by setNextPanel, which savePanel writes again from the combo.
		setNextPanel();

		boolean isInputConnector = getModel().isInputConnector();
		boolean isOutputConnector = getModel().isOutputConnector();

		// clear data
		getModel().clear();
		// set default input module property
		getModel().setProperty("InputConnector", isInputConnector);
		// set default output module property
		getModel().setProperty("OutputConnector", isOutputConnector);
	}

	/**
	 * A group change only refills the plugin list and does not select the model's plugin name.
	 */
	private void pluginGroupChanged() {
		fillPluginsCB(false);
	}

	/**
	 * sets the current plugin and the panel following this one
	 */
	@Override
	public void setNextPanel() {
		// The guard skips building the debug call when debug output is off.
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("setNextPanel()");
		}

		String currentPluginGroup = getSelectedPluginGroup();
		String currentPlugin = getSelectedPlugin();
		getModel().setProperty("module_plugin_name", currentPlugin);

		// The wizard is told the group and plugin, and this happens before the next page is
		// chosen.
		getModuleEditorWizard().setCurrentPlugin(currentPluginGroup, currentPlugin);

		// The group name is compared case-insensitively; "System Connector" routes to IOPanel, and
		// any other group sets an empty next page.
		if ("System Connector".equalsIgnoreCase(currentPluginGroup)) {
			// There is a system connector
			getSequenceManager().setNext("GeneralPanel", "IOPanel");
		} else {
			getSequenceManager().setNext("GeneralPanel", "");
		}
	}


	/**
	 * Action for choosing a Document Schema.
	 *
	 */
	@SuppressWarnings("serial")
	private class ChooseSchemaFromRepositoryAction extends AbstractToolsetAction {
		/**
		 * obtain a repository object and set its path in the text field. do not show user files, 
		 * if this module is used in a group workflow.
		 */
		@Override
		public void perform(ActionEvent e) throws VelnonexException {
			
			// for group workflows, do not show the user files
			boolean hideUserFiles = GeneralPanel.this.moduleIsUsedInGroupWorkflow();
			
			// Without a parent frame the dialog is attached to the shared configuration suite
			// frame instead.
			Frame parentFrame = GeneralPanel.this.getParentFrame();
			
			if(parentFrame == null) {
				parentFrame = BasePanel.myIBISConfigurationSuite;
			}
			
			// hideUserFiles is true when the module is used in a group workflow, and then user
			// files are left out of the browser.
			RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(
					parentFrame,
					new SchemaRepositoryObjectsPanel(false),
					hideUserFiles);
			// The selection is read once setVisible returns.
			dialog.setVisible(true);

			// On cancel the field keeps its old path; otherwise the selected object's path is
			// written into the field that fired the action.
			if (!dialog.isCanceled()) {
				// Show selected Repository Object path in Text Field
				RepositoryObject schemaRepositoryObject = dialog.getSelectedRepositoryObject();
				((JTextField)e.getSource()).setText(schemaRepositoryObject.getPath());
			}
		}
	}


}
