package com.velnonex.ibis.plugins.xmldiff.panel;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBox;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableDefinitionsComboBoxItem;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JPanel;

import org.dom4j.Document;

/**
 * Lets the user pick one XML source with the grouped D, V and S toggle buttons. Each button shows
 * its own input card: a data stream XPath, a variable name, or a file loaded into a document.
 */
public class XmlDiffComponent extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Insets BI = new Insets(0, 3, 0, 2);

	private static final String CARD_TEXTFIELDBUTTON = "card_textfield_button";
	private static final String CARD_TEXTFIELD = "card_textfield";
	private static final String CARD_FILEFIELD = "card_filefield";

	// Arranges widgets in one row
	private static GridBagConstraints FIX = new GridBagConstraints(
			GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1,
			GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
			new Insets(0, 0, 0, 0), 0, 0);

	/**
	 * Same row placement as FIX, but with weightx 1 and BOTH fill, so the card panel takes the
	 * width the fixed buttons leave.
	 */
	private static GridBagConstraints FILL = new GridBagConstraints(
			GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1,
			GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0,
					0, 0), 0, 0);

	/** The D */
	private IBISJToggleButton fLeftDataStreamButton;

	/** The V */
	private IBISJToggleButton fLeftVariablesButton;
	/** The S */
	private IBISJToggleButton fLeftStaticButton;

	/** The input field for the variable name */
	private IBISJTextField fVariableNameField;

	/** The dropdown for the variable name */
	private VariableDefinitionsComboBox fCmbVariableName;

	/** The text area XPath input */
	private IBISJTextArea fTxtXPath;

	/** The panel layout like a card panel */
	private CardLayoutPanel fCardPanel;

	/**
	 * Filefield will provide the browse dialog for the file/static/local
	 * parameter value
	 */
	private FileField fFileField;

	/**
	 * NamespaceMap which could be set through the XPathAssistant to make this
	 * available for evaluating an XPath
	 */
	private Map<String, String> fNamespaceMap = new HashMap<String, String>();

	/**
	 * Set only by setDocument. Read back through getDocument only while the S button is selected.
	 */
	private Document fDocument = null;

	private IBISImageButton fBtnShowContent;
	
    /**
     * The list of item selection listeners.
     */
    private final List<ItemListener> fListenerList = new Vector<ItemListener>();


	/**
	 * Initializes the components.
	 */
	public XmlDiffComponent() {
		// The false argument turns off double buffering for this panel.
		super(new PropertyLayout(5, 5), false);
		add(createToggleButtonPanel(), "FullRow");
	}

	/**
	 * Adds an item selection listener.
	 *
	 * @param aItemListener the listener to add
	 */
	public void addItemSelectionListener(final ItemListener aItemListener) {
		fListenerList.add(aItemListener);
	}

	/**
	 * Removes an item selection listener.
	 *
	 * @param aItemListener the listener to remove
	 */
	public void removeItemSelectionListener(final ItemListener aItemListener) {
		fListenerList.remove(aItemListener);
	}

	/**
	 * Fires the event through to all <code>ItemListener</code> instances in
	 * <code>fListenerList</code>.
	 *
	 * @param aEvent the event to fire
	 */
	private void fireItemSelectionChanged(final ItemEvent aEvent) {
		// Listeners are called in the order they were added.
		for (ItemListener listener : fListenerList) {
			listener.itemStateChanged(aEvent);
		}
	}


	/**
	 * Adds the component to the panel with the filling constraints.
	 */
	public void addFilled(Component aComponentToAddFilled, JPanel aPanel) {
		if (aComponentToAddFilled == null) {
			return;
		}
		aPanel.add(aComponentToAddFilled, FILL);
	}

	/**
	 * Adds the component to the panel with the fixed constraints.
	 */
	public void addFixed(Component aComponentToAddFixed, JPanel aPanel) {
		if (aComponentToAddFixed == null) {
			return;
		}
		aPanel.add(aComponentToAddFixed, FIX);
	}

	private void openEditFileDialog() {
		// There is nothing to edit until a document has been loaded, and the edit button stays
		// disabled until then.
		if (fDocument == null) {
			return;
		}
		SimpleXMLEditorDialog dialog = new SimpleXMLEditorDialog(this, fDocument);
		dialog.pack();
		dialog.setVisible(true);

		// A canceled edit keeps the previous document. The namespace map is never updated from the
		// editor.
		if (dialog.isCanceled()) {
			return;
		}
		fDocument = dialog.getDocument();
	}

	/**
	 * Creates the left D button of the arguments component
	 * 
	 * @return the created button
	 */
	private IBISJToggleButton createLeftDataStreamButton() {
		final IBISJToggleButton dataStreamButton = IBISComponentFactory.createToggleButton(
				"D", true).withName("DataStream");  //$NON-NLS-1$ //$NON-NLS-2$
		dataStreamButton
				.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.D")); //$NON-NLS-1$
		dataStreamButton.setMargin(BI);
		dataStreamButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent aEvent) {
				// The card switches only on SELECTED, but listeners get every event. When grouping
				// deselects the previous button, one switch reaches them twice, once as DESELECTED
				// and once as SELECTED.
				if (aEvent.getStateChange() == ItemEvent.SELECTED
						&& dataStreamButton.isSelected()) {
					fCardPanel.showCard(CARD_TEXTFIELDBUTTON);
				}

				fireItemSelectionChanged(aEvent);
			}
		});

		return dataStreamButton;

	}

	/**
	 * Creates the left S button of the arguments component
	 * 
	 * @return the created button
	 */
	private IBISJToggleButton createLeftStaticButton() {

		final IBISJToggleButton staticButton = IBISComponentFactory.createToggleButton("S").withName("StaticValue");  //$NON-NLS-1$//$NON-NLS-2$
		staticButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.S")); //$NON-NLS-1$
		staticButton.setMargin(BI);

		staticButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent aEvent) {
				if (aEvent.getStateChange() == ItemEvent.SELECTED
						&& staticButton.isSelected()) {
					fCardPanel.showCard(CARD_FILEFIELD);
				}
				fireItemSelectionChanged(aEvent);
			}
		});

		return staticButton;
	}

	/**
	 * Creates the left V button of the arguments component
	 * 
	 * @return the created button
	 */
	private IBISJToggleButton createLeftVariablesButton() {
		final IBISJToggleButton variablesButton = IBISComponentFactory.createToggleButton("V").withName("Variable");  //$NON-NLS-1$//$NON-NLS-2$
		variablesButton.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.V"));  //$NON-NLS-1$
		variablesButton.setMargin(BI);

		variablesButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent aEvent) {
				if (aEvent.getStateChange() == ItemEvent.SELECTED
						&& variablesButton.isSelected()) {
					fCardPanel.showCard(CARD_TEXTFIELD);
				}
				fireItemSelectionChanged(aEvent);
			}
		});

		return variablesButton;
	}

	/**
	 * Creates the card panel holding the XPath, variable and file inputs
	 * 
	 * @return the card panel
	 */
	protected Component createTextfieldButtonComponent() {

		// The panel which will host the contents of card layout
		fCardPanel = new CardLayoutPanel();

		// Component for the Textfield and buttons in one
		JPanel browsePanel = new JPanel(new BorderLayout());
		fTxtXPath = IBISComponentFactory.createTextArea("").withName("Browse"); //$NON-NLS-1$ //$NON-NLS-2$
		fTxtXPath
				.setToolTipText(BasePanel.getLangString("DeMultiplexerEditor.Tooltip.XPath")); //$NON-NLS-1$

		BrowsableTextComponent textfieldButtonComponent = new BrowsableTextComponent(
				fTxtXPath, "...", new AbstractAction() { //$NON-NLS-1$

					@Override
					public void actionPerformed(ActionEvent e) {
						// Open the xpath dialog
						openXPathDialog();
					}
				});
		// Set the preferred size of the component
		textfieldButtonComponent.setPreferredSize(new Dimension(20, 20));

		// Add all to the browsePanel
		browsePanel.add(textfieldButtonComponent, BorderLayout.CENTER);

		// Component for the combo box to select a variable name
		JPanel textPanel = new JPanel(new BorderLayout());
		fVariableNameField = IBISComponentFactory.createTextField().withName("VariableDefinitions");  //$NON-NLS-1$
		fVariableNameField.setEditable(true);
		textPanel.add(InfoButtonWithBalloonTip.groupComponentWithInfoButton(
				fVariableNameField,
				BasePanel.getLangString("XmlDiffComponent.Hint.Variable")),  //$NON-NLS-1$
				BorderLayout.CENTER);

		// the combo box, falling back to default definitions without a current workflow
		try {
			// Any exception along this chain falls back to the default variable definitions.
			I_Workflow wf = BasePanel.getWorkflowPanel()
					.getCurrentDiagramSurface().getCurrentWorkflowTreeNode()
					.getWorkflow();
			fCmbVariableName = new VariableDefinitionsComboBox(wf
					.getVariableDefinitions());
		} catch (Exception e) {
			fCmbVariableName = new VariableDefinitionsComboBox(
					WorkflowVariableDefinitionsFactory.newInstance(true));
		}

		// Editable so that a name outside the definitions can be typed. getVariableValue then
		// returns that text.
		fCmbVariableName.setEditable(true);
		textPanel.add(fCmbVariableName, BorderLayout.CENTER);

		JPanel filePanel = createFilePanel();
		// Add the cards
		fCardPanel.addCard(browsePanel, CARD_TEXTFIELDBUTTON);
		fCardPanel.addCard(textPanel, CARD_TEXTFIELD);
		fCardPanel.addCard(filePanel, CARD_FILEFIELD);
		return fCardPanel;
	}

	private JPanel createFilePanel() {
		JPanel panel = new JPanel(new BorderLayout());
		fFileField = new FileField(FileField.FILECHOOSER_TYPE_OPEN);
		fFileField.addFileFilter(new XmlFileFilter());
		fFileField.setFolderSelectable(false);
		// Not editable by hand. The path changes only through browsing, the repository and
		// clipboard loaders, or setStaticValue.
		fFileField.setEditable(false);
		// Starts empty, so validation with S selected reports ChooseXmlFile until a file is set.
		fFileField.setFilePath("");
		fFileField.addFileChangeListener(new I_FileChangeListener() {

			@Override
			public void fileChanged(File aFile) {
				// A null file, a missing file or a directory is ignored without a message. Only a
				// file that yields no document is reported to the user.
				if (aFile != null) {
					if (aFile.exists() && aFile.isFile()) {
						NamespaceAware nsa = new NamespaceAware(aFile
								.getAbsolutePath());
						Document doc = nsa.getDocument();
						if (doc != null) {
							setDocument(doc, nsa.getNamespacesByPrefix());
						} else {
							// end user message for files which don't contain
							// any XML
							IBISMessage
									.getInstance()
									.showInformation(
											BasePanel.getLangString("XmlDiffComponent.Info.FileContainsNoXML")); //$NON-NLS-1$
						}
					}
				}
			}
		});
		panel.add(fFileField, BorderLayout.CENTER);
		panel.add(createRightButtonPanel(), BorderLayout.EAST);
		return panel;
	}

	private JPanel createRightButtonPanel() {
		final JPanel buttonPanel = new JPanel(new FlowLayout(
				FlowLayout.LEADING, 5, 0));
		String repTooltipText = BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.RepositoryBrowse");  //$NON-NLS-1$

        final IBISImageButton btnLoadFromRepository = IBISComponentFactory.createImageButton(
				"16x16/colored/context-menu_repository-open_16.png", //$NON-NLS-1$
				repTooltipText, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						loadFromRepository();
					}
				}).withName("RepositoryBrowse");  //$NON-NLS-1$

		String clipTooltipText = BasePanel.getLangString("PasteFromClipboard");  //$NON-NLS-1$
		final IBISImageButton btnLoadFromClipboard = IBISComponentFactory.createImageButton(
						IconConstants.CONTEXT_MENU_PASTE, clipTooltipText,
						new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent aE) {
								loadFromClipboard();
							}
						}).withName("VariablesFromClipboard");  //$NON-NLS-1$

		String conTooltipText = BasePanel.getLangString("XmlDiffComponent.Edit.XmlDocument");  //$NON-NLS-1$
		fBtnShowContent = IBISComponentFactory.createImageButton(
						IconConstants.CONTEXT_MENU_EDIT, conTooltipText,
						new ActionListener() {
							@Override
							public void actionPerformed(final ActionEvent aEvent) {
								openEditFileDialog();
							}
						}).withName("ShowContent");  //$NON-NLS-1$
		// Enabled by setDocument once a non-null document is present.
		fBtnShowContent.setEnabled(false);

		buttonPanel.add(btnLoadFromRepository);
		buttonPanel.add(btnLoadFromClipboard);
		buttonPanel.add(fBtnShowContent);

		return buttonPanel;
	}

	void loadFromClipboard() {
		if (!TestResultsClipboard.existsTestResultFile()) {
			IBISMessage.getInstance().showInformation(
					BasePanel.getLangString("TestResultsClipboard.loader.empty"));  //$NON-NLS-1$
			return;
		}

		File testResultFile = TestResultsClipboard.getTestResultFile();

		NamespaceAware nsa = new NamespaceAware(testResultFile.getAbsolutePath());
		if (nsa.getDocument() != null) {
			setDocument(nsa.getDocument(), nsa.getNamespacesByPrefix());
			// Only the file name is shown, not its path. Validation of the S source needs both
			// this field and the document.
			fFileField.setFilePath(testResultFile.getName());
		} else {
			// end user message for clipboard content which isn't XML
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("XmlDiffComponent.Info.ClipboardContainsNoXML"));  //$NON-NLS-1$
		}
	}

	void loadFromRepository() {
		RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(	this, 1);
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return;
		}
		RepositoryObject repObj = dialog.getSelectedRepositoryObject();
		setRepositoryObject(repObj);
	}

	private void setRepositoryObject(RepositoryObject aObject) {
		try {
			WatchPointFile wpf = WatchPointRepositoryUtil.getWatchPointFile(aObject);
			if (wpf != null) {
				Document previous = fDocument;
				try {
					setWatchPointFile(wpf);
				} catch (VelnonexException ex) {
					IBISMessage.getInstance().showError(this, ex);
				} finally {
					// Closed whatever setWatchPointFile does, including when it throws.
					wpf.close();
				}
				// No new document was loaded, so the previous document and path stay.
				if (fDocument == previous) {
					return;
				}
			} else {
				InputStream is = GenericRepositoryAccess.getInstance(CurrentUser.getName()).getInputStream(aObject.getPath(), null);
				NamespaceAware nsa = new NamespaceAware(is);
				// Non-XML content returns here before the path field is set, so the previous
				// document and path stay.
				if (nsa.getDocument() == null) {
					IBISMessage.getInstance().showInformation(
							BasePanel.getLangString("XmlDiffComponent.Info.FileContainsNoXML")); //$NON-NLS-1$
					return;
				}
				setDocument(nsa.getDocument(), nsa.getNamespacesByPrefix());
			}
			fFileField.setFilePath(aObject.getName());
		} catch (IOException ex) {
			IBISMessage.getInstance().showError(this, ex);
		}
	}

	/**
	 * Shows a message and leaves the current document unchanged when the data stream file is not
	 * XML.
	 */
	private void setWatchPointFile(WatchPointFile aWpf) throws VelnonexException {
		NamespaceAware nsa = new NamespaceAware(aWpf.getDataStreamFile().getAbsolutePath());
		if (nsa.getDocument() == null) {
			IBISMessage.getInstance().showInformation(
					BasePanel.getLangString("XmlDiffComponent.Info.FileContainsNoXML")); //$NON-NLS-1$
			return;
		}
		setDocument(nsa.getDocument(), nsa.getNamespacesByPrefix());
	}

	private JPanel createToggleButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		// The buttons are created first, but their listeners read fCardPanel, which is created in
		// createTextfieldButtonComponent below. No selection may change between these calls.
		fLeftDataStreamButton = createLeftDataStreamButton();
		fLeftVariablesButton = createLeftVariablesButton();
		fLeftStaticButton = createLeftStaticButton();

		// Grouping the toggle buttons
		ComponentUtils.group(fLeftDataStreamButton, fLeftVariablesButton,
				fLeftStaticButton);

		// Get the component of the card layout
		Component component = createTextfieldButtonComponent();

		// add the components to the base panel
		addFixed(fLeftDataStreamButton, panel);
		addFixed(fLeftVariablesButton, panel);
		addFixed(fLeftStaticButton, panel);
		// add a strut
		addFixed(Box.createHorizontalStrut(5), panel);
		// add the card panel
		addFilled(component, panel);

		return panel;
	}

	public String getDatastreamValue() {
		return fTxtXPath.getText();
	}

	/**
	 * @return the namespaceMap
	 */
	public Map<String, String> getNamespaceMap() {
		return fNamespaceMap;
	}

	public String getStaticValue() {
		return fFileField.getFile();
	}

	public FileField getFileField() {
		return fFileField;
	}

	/**
	 * Checked in the order D, S, V. Returns an empty string when no button is selected.
	 */
	public String getValue() {

		if (isDatastreamSelected()) {
			return getDatastreamValue();
		}
		if (isStaticValueSelected()) {
			return getStaticValue();
		}
		if (isVariableSelected()) {
			return getVariableValue();
		}

		return "";
	}

	public String getVariableValue() {
		// The editable combo may hold either a definition item or plain typed text.
		if (fCmbVariableName.getSelectedItem() instanceof VariableDefinitionsComboBoxItem) {

			return ((VariableDefinitionsComboBoxItem) fCmbVariableName
					.getSelectedItem()).getVariableDefinition().getName();
		}

		return fCmbVariableName.getSelectedItemString();
	}

	public boolean isDatastreamSelected() {
		return fLeftDataStreamButton.isSelected();
	}


	public void setDatastreamSelected(boolean aSelected) {
		fLeftDataStreamButton.setSelected(aSelected);
	}


	public boolean isStaticValueSelected() {
		return fLeftStaticButton.isSelected();
	}

	public void setStaticValueSelected(boolean aSelected) {
		fLeftStaticButton.setSelected(aSelected);
	}

	public boolean isValidComponent() {
		// A null result means no button is selected, and that also counts as valid. Each call
		// reruns validateComponent, including its "/" default for the data stream.
		return (validateComponent() == null || !validateComponent().existErrors());
	}

	public boolean isVariableSelected() {
		return fLeftVariablesButton.isSelected();
	}

	public void setVariableSelected(boolean aSelected) {
		fLeftVariablesButton.setSelected(aSelected);
	}

	/**
	 * Opens the <code>XPathAssistantDialog</code>.
	 */
	private void openXPathDialog() {
		// Building a new dialog
		XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder();
		builder.setXPath(fTxtXPath.getText());
		XPathAssistantDialog dialog = builder.build(this, true);
		dialog.setNamespaces(fNamespaceMap);
		dialog.pack();
		dialog.pack();
		// Set the location relative to the owner
		dialog.setLocationRelativeToOwner();
		// Display the dialog
		dialog.saveAndShowFrame();

		// Did the user cancel the dialog?
		if (dialog.isCanceled()) {
			return;
		}

		String xpath = dialog.getXPath();

		// A blank result keeps the old XPath and namespace map even though the dialog was
		// confirmed.
		if (StringUtil.isSet(xpath)) {
			fTxtXPath.setText(xpath);
			fNamespaceMap = dialog.getNamespaces();
		}
	}

	/**
	 * Validates the selected input; the data stream input defaults to "/".
	 *
	 * @return the errors for the file or variable input, otherwise
	 *         <code>null</code>
	 */
	public WizardErrors validateComponent() {
		WizardErrors errors = new WizardErrors();
		// Validate datastream input
		if (isDatastreamSelected()) {

			// With D selected, an empty XPath is replaced by "/" and no errors are reported. This
			// branch falls through to return null.
			if (StringUtil.isNotSet(getDatastreamValue())) {
				setDatastreamValue("/");
			}

		} else if (isStaticValueSelected()) {

			// Validate file input
			if (StringUtil.isNotSet(getStaticValue())) {
                // The same message is used whether no path is set or a path is set but no document
                // was loaded.
                errors.addError(BasePanel.getLangString("XmlDiffComponent.Error.ChooseXmlFile"), fFileField);  //$NON-NLS-1$
			} else if (getDocument() == null) {
				errors.addError(BasePanel.getLangString("XmlDiffComponent.Error.ChooseXmlFile"), fFileField);  //$NON-NLS-1$
			}
			// Returned even when empty, so callers must test existErrors rather than null.
			return errors;

		} else if (isVariableSelected()) {
			// Validate variable input
			if (StringUtil.isNotSet(getVariableValue())) {
				errors.addError(BasePanel.getLangString("XmlDiffComponent.Error.ChooseVariableName"), fCmbVariableName);  //$NON-NLS-1$
				// TODO CHECK IF VARIABLE NAME IS VALID
			}
			return errors;
		} else {
			return null;
		}
		return null;
	}

	public void setDatastreamValue(String aXPath) {
		fTxtXPath.setText(aXPath);
	}


	public void setStaticValue(String aFile) {
		fFileField.setFilePath(aFile);
	}

	/**
	 * Sets both the combo and the text field so they agree. getVariableValue reads only the combo.
	 */
	public void setVariableValue(String aVariableName) {
		fCmbVariableName.setSelectedVariable(aVariableName);
		fVariableNameField.setText(aVariableName);
	}

	public void setDocument(Document aDocument, Map<String, String> aNamespaceMap) {
		this.fDocument = aDocument;
		fBtnShowContent.setEnabled(aDocument != null);
		setNamespaces(aNamespaceMap);
	}


	/**
	 * @param aNamespaceMap the namespaceMap to set
	 */
	public void setNamespaces(Map<String, String> aNamespaceMap) {
		// Stores the caller's map itself, so later changes to it show up here. getNamespaceMap
		// returns this same instance.
		this.fNamespaceMap = aNamespaceMap;
	}

	public Document getDocument() {
		// The document counts only for the S source. The other sources get null even when a
		// document was loaded.
		if (isStaticValueSelected()) {
			return fDocument;
		}
		return null;
	}

}
