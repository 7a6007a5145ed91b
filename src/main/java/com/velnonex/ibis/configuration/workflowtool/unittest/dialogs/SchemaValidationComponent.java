package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileSaver;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.EditRepositoryFileWizard;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.actions.ChooseSchemaFromRepositoryAction;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Component for setting up a schema validation: the validated data (data stream XPath or variable), the condition and the
 * schema path.
 */
public class SchemaValidationComponent extends IBISJPanel {

	/**
	 * ChooseXPathAction
	 */
	public class ChooseXPathAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			// This opens the XPath assistant for the data stream field.
			showXPathDialog();
		}
	}

	private static final IBISTracer TRACER = IBISTracer.getTracer(SchemaValidationComponent.class);

	/** margins */
	protected static final Insets BI = new Insets(0, 3, 0, 2);

	private static final String CARD_DATA_STREAM = "card_datastream";

	private static final String CARD_VARIABLE = "card_variable";

	private static final String CONDITION_VALID_TO = "validTo";

	private static final String CONDITION_NOT_VALID_TO = "notValidTo";

	private static final GridBagConstraints cFix = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0);

	private static final GridBagConstraints cFill = new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);

	/**
	 * This preferred size is used for the condition combo box.
	 */
	private final Dimension preferredSize = new Dimension(100, 10);

	private IBISJToggleButton btnLeftDataStream;

	private IBISJToggleButton btnLeftVariables;

	private IBISImageButton btnDelete;

	private IBISImageButton btnShowContent;

	/** Possible conditions that needs to be fulfilled if the validation will be performed */
	private IBISJComboBox<String> cmbConditions;

	/** Selectable {@link VariableDefinitions} */
	protected VariableDefinitionsComboBox cmbVariables;

	/** {@link VariableDefinitions} offered in {@link #cmbVariables} */
	private final VariableDefinitions variableDefinitions;

	/** Cards to switch between {@link VariableDefinitions} or an {@link XPathAssistantDialog} */
	private CardLayoutPanel leftToggleButtonPanel;

	/** Panel for choosing the schema from the repository */
	private IBISJPanel rightToggleButtonPanel;

	protected IBISJTextField txtRepositoryPath;

	private IBISJTextField txtDataStreamNode;

	private final DrawPanelTechnicalWorkflowBase drawSurface;

	private final transient DrawElement drawElement;

	/** The chosen {@link RepositoryObject} */
	private RepositoryObject currentRepositoryTestFile = null;

	private Map<String, String> namespaces = new HashMap<String, String>();

	/**
	 * @param drawSurface
	 * @param drawElement
	 * @param variableDefinitions
	 */
	public SchemaValidationComponent(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement,
			VariableDefinitions variableDefinitions) {
		super(new BorderLayout(5, 5), false);
		this.drawSurface = drawSurface;
		this.drawElement = drawElement;
		this.variableDefinitions = variableDefinitions;
		// This runs inside the constructor, so any subclass override of the create or add methods
		// runs before the subclass's own fields are initialised.
		createPanel();
	}

	/**
	 * addConditionComboBox
	 */
	private void addConditionComboBox() {
		// createConditionsComboBox is overridable. A subclass that returns null gets no condition
		// box and no separator after it.
		if (cmbConditions != null) {
			addFixed(cmbConditions);
			addSeparator(5);
		}
	}

	/**
	 * addDeleteButton
	 */
	protected void addDeleteButton() {
		addFixed(btnDelete);
	}

	/**
	 * @param componentToAddFilled
	 */
	public void addFilled(Component componentToAddFilled) {
		add(componentToAddFilled, cFill);
	}

	/**
	 * @param componentToAddFixed
	 */
	public void addFixed(Component componentToAddFixed) {
		add(componentToAddFixed, cFix);
	}

	/**
	 * addLeftDataStreamButton
	 */
	protected void addLeftDataStreamButton() {
		addFixed(btnLeftDataStream);
	}

	/**
	 * addLeftToggleButtonPanel
	 */
	private void addLeftToggleButtonPanel() {
		addLeftDataStreamButton();
		addLeftVariableButton();
		addSeparator(1);
		addFilled(leftToggleButtonPanel);
		addSeparator(5);
	}

	/**
	 * addLeftVariableButton
	 */
	protected void addLeftVariableButton() {
		addFixed(btnLeftVariables);
	}

	/**
	 * addRightToggleButtonPanel
	 */
	protected void addRightToggleButtonPanel() {
		addFilled(rightToggleButtonPanel);
		addSeparator(5);
	}

	/**
	 * adds a strut with the given length
	 * 
	 * @param separatorLength
	 */
	public void addSeparator(int separatorLength) {
		addFixed(Box.createHorizontalStrut(separatorLength));
	}

	/**
	 * @return {@link IBISJComboBox} with possible condition options
	 */
	protected IBISJComboBox<String> createConditionsComboBox() {
		IBISJComboBox<String> conditionBox = IBISComponentFactory.<String>createComboBox().withName(
				"Conditions");
		conditionBox.setToolTipText(BasePanel
				.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.Condition"));
		conditionBox.addItem(CONDITION_VALID_TO);
		conditionBox.addItem(CONDITION_NOT_VALID_TO);
		conditionBox.setPreferredSize(getComponentPreferredSize());
		return conditionBox;
	}

	/**
	 * creates a {@link CardLayoutPanel}, which can switch between a panel containing a {@link BrowsableTextComponent} to show the
	 * {@link ChooseXPathAction}, or a panel containing a {@link VariableDefinitionsComboBox}
	 * 
	 * @return {@link CardLayoutPanel}
	 */
	private CardLayoutPanel createLeftToggleButtonPanel() {
		// condition-variable
		btnLeftVariables = IBISComponentFactory.createToggleButton("V").withName("LeftVariables");
		btnLeftVariables.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));
		btnLeftVariables.setMargin(BI);
		// Only selection switches the card. The event for the button being deselected is ignored.
		btnLeftVariables.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				showLeftToggleButtonCard(CARD_VARIABLE);
			}
		});

		// condition-dataStream
		btnLeftDataStream = IBISComponentFactory.createToggleButton("D", true).withName("LeftDataStream");
		btnLeftDataStream.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.D"));
		btnLeftDataStream.setMargin(BI);
		btnLeftDataStream.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				showLeftToggleButtonCard(CARD_DATA_STREAM);
			}
		});
		ComponentUtils.group(btnLeftDataStream, btnLeftVariables);

		CardLayoutPanel cardLayoutPanel = new CardLayoutPanel();

		// dataStream-node
		JPanel dataStreamNodePanel = new JPanel(new BorderLayout());
		txtDataStreamNode = IBISComponentFactory.createTextField("", 10).withName("LeftDataStream");
		txtDataStreamNode.setToolTipText(BasePanel
				.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.XPath"));
		BrowsableTextComponent dataStreamNodeComponent = new BrowsableTextComponent(txtDataStreamNode,
				BasePanel.getLangString("DeMultiplexerEditorPanelChooseXml"), new ChooseXPathAction());
		ComponentUtils.setEnableComponents(dataStreamNodeComponent, true);
		dataStreamNodePanel.add(dataStreamNodeComponent, BorderLayout.CENTER);

		// variable-Name
		IBISJPanel variableNamePanel = new IBISJPanel(new BorderLayout());
		cmbVariables = new VariableDefinitionsComboBox(variableDefinitions) {

			@Override
			public String getComponentName() {
				return "LeftVariables";
			}

		};
		cmbVariables.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));
		// The box is editable, so a variable name can be typed in as well as picked from the list.
		cmbVariables.setEditable(true);
		variableNamePanel.add(cmbVariables, BorderLayout.CENTER);

		// add items to panel
		cardLayoutPanel.addCard(dataStreamNodePanel, CARD_DATA_STREAM);
		cardLayoutPanel.addCard(variableNamePanel, CARD_VARIABLE);
		return cardLayoutPanel;
	}

	/**
	 * create the {@link IBISJPanel} containing all necessary components
	 */
	public void createPanel() {
		// The components must exist before the add methods below place them.
		leftToggleButtonPanel = createLeftToggleButtonPanel();
		cmbConditions = createConditionsComboBox();
		rightToggleButtonPanel = createRightToggleButtonPanel();

		btnDelete = IBISComponentFactory
				.createImageButton(
						IconConstants.CONTEXT_MENU_DELETE_16,
						BasePanel.getLangString("DeMultiplexerEditorPanelDeleteCondition"))
				.withName("DeleteValidation");

		// This replaces the BorderLayout given to super. cFix and cFill use gridx -1, so each
		// component is placed right of the previous one in call order. cFix has weightx 0 and
		// cFill has weightx 1, so spare width is split among the filled panels. With 200 pixels
		// spare and two filled panels, each one grows by 100.
		setLayout(new GridBagLayout());
		addLeftToggleButtonPanel();
		addConditionComboBox();
		addRightToggleButtonPanel();
		addDeleteButton();
	}

	/**
	 * creates the right panel, containing a {@link BrowsableTextComponent} to show the
	 * {@link ChooseSchemaFromRepositoryAction} and a button to view or edit the content
	 * 
	 * @return {@link IBISJPanel}
	 */
	protected IBISJPanel createRightToggleButtonPanel() {
		// repositoryPath
		txtRepositoryPath = IBISComponentFactory.createTextField("", 10).withName("RepositoryPath");
		txtRepositoryPath.setToolTipText(BasePanel
				.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.RepositoryPath"));
		// All three document events are routed to the same handler, so every text change updates
		// the content button.
		txtRepositoryPath.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				repositoryPathChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				repositoryPathChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				repositoryPathChanged();
			}
		});
		BrowsableTextComponent schemaRepositoryPathComponent = new BrowsableTextComponent(txtRepositoryPath,
				BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.RepositoryBrowse"),
				getChooseFromRepositoryAction());
		ComponentUtils.setEnableComponents(schemaRepositoryPathComponent, true);

		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		panel.add(schemaRepositoryPathComponent, BorderLayout.CENTER);
		panel.add(createRightButtonPanel(), BorderLayout.EAST);
		return panel;
	}

	/**
	 * createRightButtonPanel
	 * 
	 * @return
	 */
	protected IBISJPanel createRightButtonPanel() {
		// button
		btnShowContent = IBISComponentFactory.createImageButton(IconConstants.CONTEXT_MENU_EDIT).withName(
				"ShowContent");
		btnShowContent
				.setToolTipText(BasePanel
						.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.ViewOrEditContent"));
		btnShowContent.addActionListener(e -> showOrEditContent());
		// The button starts disabled. repositoryPathChanged and setLocalFilePath enable it.
		btnShowContent.setEnabled(false);

		// button panel
		IBISJPanel buttonPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		buttonPanel.add(btnShowContent);
		return buttonPanel;
	}

	/**
	 * @return {@link ChooseSchemaFromRepositoryAction} this schema validation entry. To be overwritten by subclasses to create
	 *         their own Actions.
	 */
	protected Action getChooseFromRepositoryAction() {
		// This is called while the component is being constructed.
		return new ChooseSchemaFromRepositoryAction(this);
	}

	/**
	 * @return {@link #preferredSize}
	 */
	protected Dimension getComponentPreferredSize() {
		return preferredSize;
	}

	/**
	 * @return the condition, when the schema should be validated: condition is fulfilled/satisfied.
	 */
	public boolean getCondition() {
		// With no selection the result is true. With a selection, only CONDITION_VALID_TO gives
		// true.
		if (cmbConditions.getSelectedIndex() == -1) {
			// no selection counts as "validTo"
			return true;
		}
		return Objects.equals(cmbConditions.getSelectedItem(), CONDITION_VALID_TO);
	}

	public IBISJButton getDeleteConditionButton() {
		return btnDelete;
	}

	/**
	 * @return {@link #drawElement}
	 */
	protected DrawElement getDrawElement() {
		return drawElement;
	}

	/**
	 * @return {@link #drawSurface}
	 */
	protected DrawPanelTechnicalWorkflowBase getDrawSurface() {
		return drawSurface;
	}

	/**
	 * @return {@link #namespaces}
	 */
	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	/**
	 * Returns the corresponding {@link RepositoryObject} to the given repositoryPath.
	 * 
	 * @param repositoryPath
	 * @return {@link RepositoryObject} or {@code null}
	 * @throws VelnonexException
	 */
	private RepositoryObject getRepositoryObject(String repositoryPath) throws VelnonexException {
		// A new client is built for each lookup, using the current user's name, client id and
		// additional user group.
		RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getBlockingInstance(),
				CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		// This may return null when no object exists for the path.
		return repositoryClient.getObject(repositoryPath, null);
	}

	/**
	 * @return repositoryPath from {@link #txtRepositoryPath}
	 */
	public String getRepositoryPath() {
		return txtRepositoryPath.getText();
	}

	/**
	 * @return {@link #btnLeftDataStream}'s selected state
	 */
	public boolean getUseDataStream() {
		return btnLeftDataStream.isSelected();
	}

	/**
	 * @return {@link #btnLeftVariables}'s selected state
	 */
	public boolean getUseVariable() {
		return btnLeftVariables.isSelected();
	}

	/**
	 * @return current value of the {@link #cmbVariables}
	 */
	public String getVariableName() {
		return cmbVariables.getSelectedVariableName();
	}

	/**
	 * @return XPath
	 */
	public String getXPath() {
		return txtDataStreamNode.getText();
	}

	/**
	 * Sets the given repository test file; if the current path refers to a local file, that file is deleted first.
	 * 
	 * @param repositoryTestFile
	 */
	protected void handleRepositoryTestFile(RepositoryObject repositoryTestFile) {
		// The path has to be read here, before setRepositoryPath below overwrites the text field.
		// Only an existing local file is deleted, since repository paths fail the isLocalFilePath
		// check. A failed delete is only logged, and the new path is set anyway.
		if (isLocalFilePath(getRepositoryPath())) {
			// delete old file
			String startFilePath = getRepositoryPath();
			if (StringUtil.isSet(startFilePath)) {
				File currentStartFile = new File(startFilePath);
				try {
					Files.deleteIfExists(currentStartFile.toPath());
				} catch (IOException e) {
					TRACER.warn("Unable to delete : " + e.getMessage());
				}
			}
		}

		setRepositoryPath(repositoryTestFile);
	}

	/**
	 * @param path
	 * @return 'true' if the given path refers to an existing local file, else false.
	 */
	public boolean isLocalFilePath(String path) {
		// Directories and paths that do not exist return false.
		File file = new File(path);
		return file.exists() && file.isFile();
	}

	/**
	 * handles the change of the {@link #txtRepositoryPath}
	 */
	protected void repositoryPathChanged() {
		// The content button tracks the delete button. It stays disabled while the delete button
		// is disabled, even when a path is set.
		btnShowContent.setEnabled(StringUtil.isSet(getRepositoryPath()) && getDeleteConditionButton().isEnabled());
	}

	/**
	 * Saves the local file with the given path to the repository.
	 * 
	 * @param path
	 */
	protected void saveToRepository(String path) {
		File localFile = new File(path);

		String dataMimeType = null;
		String encoding = null;
		FileInputStream inputStream;

		try {
			// The encoding is read through its own stream, which is closed at once. A fresh stream
			// is then opened, so the save starts at the first byte.
			try (FileInputStream encodingStream = new FileInputStream(localFile)) {
				encoding = XmlUtil.getXMLEncoding(encodingStream);
			}
			// The XML mime type is set only when an XML encoding was found. Otherwise both the
			// mime type and the encoding are passed as null.
			if (encoding != null) {
				dataMimeType = "application/xml";
			}
			inputStream = new FileInputStream(localFile);
		} catch (Exception e) {
			IBISMessage.getInstance().showError(this, e);
			return;
		}

		RepositoryFileSaver repositoryFileSaver = new RepositoryFileSaver() {

			@Override
			protected RepositoryFileBrowserDialog createSaveDialog() {
				return new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite,
						new StandardRepositoryObjectsPanel(false), false, 2);
			}
		};
		RepositoryObject savedObject = repositoryFileSaver
				.save(this, inputStream, null, dataMimeType, encoding);
		// A null result means nothing was saved, and the current path is kept.
		if (savedObject != null) {
			handleRepositoryTestFile(savedObject);
		}
	}

	/**
	 * Sets the {@link #cmbConditions}. Requires {@link #createConditionsComboBox()} to be called.
	 * 
	 * @param condition
	 */
	public void setCondition(boolean condition) {
		// Only the two constants added in createConditionsComboBox are valid items here.
		// cmbConditions must not be null.
		if (condition) {
			cmbConditions.setSelectedItem(CONDITION_VALID_TO);
		} else {
			cmbConditions.setSelectedItem(CONDITION_NOT_VALID_TO);
		}
	}

	/**
	 * Sets the local file path to the {@link #txtRepositoryPath}.
	 * 
	 * @param localFilePath
	 */
	public void setLocalFilePath(String localFilePath) {
		// The text change fires repositoryPathChanged, which may disable the button. Enabling it
		// afterwards makes sure a local file can always be opened.
		txtRepositoryPath.setText(localFilePath);
		btnShowContent.setEnabled(true);
	}

	/**
	 * @param namespaces
	 */
	public void setNamespaces(Map<String, String> namespaces) {
		// The map is stored as given, without copying. getNamespaces returns that same map.
		this.namespaces = namespaces;
	}

	/**
	 * Sets the given {@link RepositoryObject} as {@link #currentRepositoryTestFile} and its path to the
	 * {@link #txtRepositoryPath}.
	 * 
	 * @param repositoryObject
	 */
	public void setRepositoryPath(RepositoryObject repositoryObject) {
		// The cached object is replaced even when null. A null argument clears the cache but
		// leaves the path text unchanged.
		currentRepositoryTestFile = repositoryObject;
		if (repositoryObject == null) {
			return;
		}
		setRepositoryPath(repositoryObject.getPath());
	}

	/**
	 * Sets the repository path to the {@link #txtRepositoryPath}.
	 * 
	 * @param repositoryPath
	 */
	public void setRepositoryPath(String repositoryPath) {
		txtRepositoryPath.setText(repositoryPath);
	}

	/**
	 * @param useDataStream
	 */
	public void setUseDataStream(boolean useDataStream) {
		btnLeftDataStream.setSelected(useDataStream);
	}

	/**
	 * @param useVariable
	 */
	public void setUseVariable(boolean useVariable) {
		btnLeftVariables.setSelected(useVariable);
	}

	/**
	 * Sets the variable name to the {@link #cmbVariables}.
	 * 
	 * @param variableName
	 */
	public void setVariableName(String variableName) {
		// An unset name is ignored, so the current selection stays.
		if (StringUtil.isNotSet(variableName)) {
			return;
		}
		cmbVariables.setSelectedVariable(variableName);
	}

	/**
	 * Sets the XPath.
	 * 
	 * @param xPath
	 */
	public void setXPath(String xPath) {
		txtDataStreamNode.setText(xPath);
	}

	/**
	 * shows the {@link LocalFileEditorDialog}, the {@link EditRepositoryFileWizard} or the {@link StartFileContentDialog}
	 * depending on the current test file.
	 */
	protected void showOrEditContent() {
		if (StringUtil.isNotSet(getRepositoryPath())) {
			return;
		}
		// A path that names an existing local file wins over any cached repository object.
		if (isLocalFilePath(getRepositoryPath())) {
			editLocalContent();
			return;
		}

		// The repository object is looked up when none is cached for the current path. A lookup that throws
		// reports the error and returns, and one that returns null leads to neither dialog
		// opening.
		if (currentRepositoryTestFile == null
				|| !Objects.equals(currentRepositoryTestFile.getPath(), getRepositoryPath())) {
			try {
				currentRepositoryTestFile = getRepositoryObject(getRepositoryPath());
			} catch (VelnonexException e) {
				TRACER.error("showOrEditContent()", e);
				IBISMessage.getInstance().showError(
						this,
						BasePanel.getLangString(
								"UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.ShowContentFailed", getRepositoryPath()));
				return;
			}
		}
		// The object is marked in use only while the wizard is open. The finally block clears the
		// flag even if the wizard throws, so it is never left set.
		if (null != currentRepositoryTestFile && RepositoryUtils.canSetInUse(currentRepositoryTestFile)) {
			try {
				RepositoryUtils.setInUse(currentRepositoryTestFile, true);
				EditRepositoryFileWizard repositoryFileWizard = new EditRepositoryFileWizard(currentRepositoryTestFile);
				repositoryFileWizard.showAsDialog();
			} finally {
				RepositoryUtils.setInUse(currentRepositoryTestFile, false);
			}
		} else if (null != currentRepositoryTestFile && !RepositoryUtils.canWrite(currentRepositoryTestFile)) {
			URI repositoryURI = com.velnonex.ibis.server.repository.RepositoryUtils
					.getRepositoryURI(currentRepositoryTestFile);
			StartFileContentDialog dialog = new StartFileContentDialog(this, getRepositoryPath());
			dialog.pack();
			dialog.pack();
			dialog.setLocationRelativeToOwner();
			dialog.setContent(repositoryURI);
			dialog.setVisible(true);
		}
	}

	/**
	 * editLocalContent
	 */
	void editLocalContent() {
		LocalFileEditorDialog dialog = new LocalFileEditorDialog(this, getRepositoryPath());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setContent(FileUtil.readFile(getRepositoryPath(), true));
		dialog.setVisible(true);
	}

	/**
	 * @param card
	 */
	private void showLeftToggleButtonCard(String card) {
		leftToggleButtonPanel.showCard(card);
	}

	/**
	 * Shows the {@link XPathAssistantDialog}.
	 */
	private void showXPathDialog() {
		XPathAssistantDialog.Builder dialogBuilder = new XPathAssistantDialog.Builder();
		// Namespaces and XPath are set again further down, after schemas and variables. Those
		// later values are the ones passed to the builder.
		dialogBuilder.setXPath(getXPath()).setXPathNamespaces(null).setXPathVersion("3.1");

		// schemaWrappers
		I_Workflow currentWorkflow = getDrawSurface().getCurrentWorkflowTreeNode().getWorkflow();
		CombinedScopeVariableDefinitions currentWorkflowVariables = new CombinedScopeVariableDefinitions(currentWorkflow,
				getDrawSurface(), getDrawElement());
		// The schemas passed to the dialog come from the workflow of the current tree node on the
		// draw surface.
		List<SchemaWrapper> schemaWrappers = SchemaHelper.getAllSchemas(currentWorkflow,
				currentWorkflow.getSchemas(), true);
		dialogBuilder.setSchemas(schemaWrappers).setVariables(currentWorkflowVariables);
		dialogBuilder.setXPathNamespaces(getNamespaces());
		dialogBuilder.setXPath(getXPath());
		XPathAssistantDialog dialog = dialogBuilder.build(this, true);

		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.saveAndShowFrame();
		// A cancelled dialog leaves the XPath and namespaces unchanged.
		if (!dialog.isCanceled()) {
			setXPath(dialog.getXPath());
			setNamespaces(dialog.getNamespaces());
		}
	}

	/**
	 * @return if the component is valid and set up correctly.
	 */
	public boolean validateComponent() {
		// The variable check comes first, so only one error is shown at a time. The XPath field is
		// not checked.
		if (getUseVariable() && StringUtil.isNotSet(getVariableName())) {
			IBISMessage.getInstance().showError(
					this,
					BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.VariableNotSet"));
			ComponentUtils.requestFocus(cmbVariables);
			return false;
		} else if (txtRepositoryPath != null && StringUtil.isNotSet(getRepositoryPath())) {
			IBISMessage.getInstance().showError(
					this,
					BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.SchemaNotSet"));
			ComponentUtils.requestFocus(txtRepositoryPath);
			return false;
		}
		return true;
	}

	@Override
	public String getComponentName() {
		return "SchemaValidation";
	}
}
