package com.velnonex.ibis.configuration.utils.xpath;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.factories.PanelFactory;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.panels.TopBarWarningPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.utils.options.XPathAssistentDialog;
import com.velnonex.ibis.configuration.utils.options.XPathAssistentOptions;
import com.velnonex.ibis.configuration.utils.xmltree.MimeTypes;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelLoaderHelper;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeModel;
import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeNode;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.variable.BaseVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionFactory;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindow;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;

/**
 * The XPath Assistant dialog allows to construct XPath expressions.
 * For this it offers a namespace table, for declaring namespaces that may
 * be used, a function tree, with all available XPath function, and two xml
 * panels, one for the source XML file and the other for the searched result of
 * the constructed XPath query.
 */
public class XPathAssistantDialog extends AbstractFrame implements NamespaceContainer, I_SupportsHelp {

	/**
	 * Generated serial version ID.
	 */
	private static final long serialVersionUID = 1L;

	/** tracer. */
	static final IBISTracer Tracer = IBISTracer.getTracer(XPathAssistantDialog.class);

	/** xml panel for source data stream and variables. */
	protected DataPanel dataPanel;
	/** label for displaying selected XPath version. */
	private JLabel xPathVersionLabel;
	/** text area for editing the XPath expression */
	protected XPathTextAreaWithDropSupport expressionTextArea;
	/** context field for editing the context of the XPath expression */
	protected XPathTextAreaWithDropSupport contextField;
	/** xml panel for result of XPath query. */
	protected XPathResultPanel xPathResultPanel;
	/** tree containing available XPath functions. */
	private XPathFunctionsTree xPathFunctionsTree;
	/** XPath Structure Tree Panel. */
	XPathStructurePanel xPathStructurePanel;
	/** xpath namespace table */
	protected NamespaceTable nsTable = null;
	/** info box for displaying a warning that xpath 1.0 functions might not get recognized */
	private TopBarWarningPanel warningPanel;

	/** if set to true, the src doc in the src data panel is always empty and not editable */
	protected final boolean useEmptySrcDoc;
	/** if set to true, the variables panel is disabled. Don't use it in this connection without a src doc. */
	protected final boolean disableVariablesPanel;
	/** disables the creation of variable example values (map to xpath namespaces) */
	protected final boolean disableVariableExampleValues;
	/** if set to true, the context field is enabled. Don't use it in this connection without a src doc. */
	private final boolean showContextField;
	/** if set to true, the xslt mode is enabled  */
	private final boolean xsltMode;

	/**
	 * Prefixes in this map are always returned by getNamespaces, used or not.
	 */
	private Map<String,String> originalNamespaces = Collections.<String,String>emptyMap();

	/** XPath version to be used. Use methods setXPathVersion and getXPathVersion for access. */
	protected String xPathVersion = "3.1";
	/** Optional description of the origin of the version number (e.g. "from workflow" or "from adapter type descr.")*/
	protected String xPathVersionOriginDescription;

	/** VariableDefinitions for the VariableTable, this could be XSLTVariableDefinitions. */
	protected final VariableDefinitions variables = new BaseVariableDefinitions();
	/** VariableValues for the VariableTable. */
	protected final IBISPropertyHandler variableValues = new IBISPropertyHandler();
	/** xml schemas with which the variables are defined */
	protected List<SchemaWrapper> schemas;

	/** self defined functions in xslt file which is not supported in XPathFunctionsTree,  such as "generate-id()" */
	private Set<QName> selfDefinedXSLTFunctionQNames;

	private boolean disableDestroyOnClose = false;

	private final transient XPathResultUpdater xPathResultUpdater = new XPathResultUpdater();

	/** disables the xpath evaluation and result update due to some code activity */
	private boolean disableXPathResultUpdate = false;
	/** disables the calculation and display of the xpath structure while the change of the xpath string is caused
	 * purely by a selection in the tree */
	protected boolean disableXPathStructureTreeSelectionListener;

	/**
	 * True until initVariables receives definitions.
	 */
	protected boolean noVariableDefinitionsGiven = true;

	//*************************************************

	private String oldXpathText = "";
	private transient XsltAutoCompleteCompletionProvider autoCompleteCompletionProvider;
	private transient AutoCompletion autoCompletion;

	private ISToolWindowManager mainPanel;
	transient ToolWindow xPathStructureToolWindow;
	/**
	 * Kept so these completions can be removed from the provider again.
	 */
	transient List<XMLTreeAutoCompleteBasicCompletion> xmlAutoCompleteCompletionList;
	transient List<XpathAutoCompleteBasicCompletion> xsltFunctionAutoCompleteCompletionList;
	transient List<BasicCompletion> xsltVariablesAutoCompleteCompletionList; // include variable and functions qname

	/**
	 * URI given to function prefixes that are neither declared nor known.
	 */
	private static final String EMPTY_NAMESPACE_URI = "";
	/**
	 * Prefix to URI of the functions in the function tree, used to declare prefixes found in the
	 * expression.
	 */
	private HashMap<String, String> functionQNameMap = new HashMap<String, String>();

	//*************************************************
	private static final Pattern pattern = Pattern.compile("(\\w+):[\\w-]+\\(", Pattern.MULTILINE);
	//required for formatter functions to evaluate xpath
	public static boolean FORMATTER_TIMESTAMP_INCORRECT_FLAG = false;

	//*************************************************


	/**
	 * Creates a new XPathAssistantDialog.
	 * @param parent the parent
	 */
	public XPathAssistantDialog(final Component parent) {
		this(parent, false, false, true, false, false, false);
	}

	/**
	 * Creates a new XPathAssistantDialog with a view mode button pane.
	 * @param parent
	 * @param isFromView
	 */
	public XPathAssistantDialog(final Component parent, boolean isFromView) {
		this(parent, false, false, true, false, false, false, true);
	}

	/**
	 * Creates a new XPathAssistantDialog.
	 *
	 * @param parent                       the parent
	 * @param useEmptySrcDoc               true if the src doc should be always empty and not editable; this is useful for
	 *                                     XPaths that are independent of a actual document
	 * @param disableVariablesPanel        true if the variables panel should be invisible
	 * @param disableVariableExampleValues disables the creation of variable example values (map to xpath namespaces)
	 * @param showContextField             if true a context field is shown in which the user can edit the context of the xpath
	 * @param xsltMode
	 * @param isModal
	 */
	public XPathAssistantDialog(final Component parent, final boolean useEmptySrcDoc, final boolean disableVariablesPanel,
			final boolean disableVariableExampleValues, final boolean showContextField, final boolean xsltMode,
			boolean isModal) {
		super(parent, isModal, true, true);

		// All flags must be assigned before buildDialog, because the DataPanel built there reads
		// useEmptySrcDoc and disableVariablesPanel in its constructor.
		this.useEmptySrcDoc = useEmptySrcDoc;
		this.disableVariablesPanel = disableVariablesPanel;
		this.disableVariableExampleValues = disableVariableExampleValues;
		this.showContextField = showContextField;
		this.xsltMode = xsltMode;
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		// buildDialog must run first: initAutoCompletion reads the functions tree and installs on
		// the expression area, both created here.
		buildDialog();
		initAutoCompletion();
		setPersistableDialogBounds(XPathAssistentDialog.Bounds);
	}

	/**
	 * Creates a new XPathAssistantDialog.
	 *
	 * @param parent                       the parent
	 * @param useEmptySrcDoc               true if the src doc should be always empty and not editable; this is useful for
	 *                                     XPaths that are independent of a actual document
	 * @param disableVariablesPanel        true if the variables panel should be invisible
	 * @param disableVariableExampleValues disables the creation of variable example values (map to xpath namespaces)
	 * @param showContextField             if true a context field is shown in which the user can edit the context of the xpath
	 * @param xsltMode
	 * @param isModal
	 * @param isFromView
	 */
	public XPathAssistantDialog(final Component parent, final boolean useEmptySrcDoc, final boolean disableVariablesPanel,
			final boolean disableVariableExampleValues, final boolean showContextField, final boolean xsltMode,
			boolean isModal, boolean isFromView) {
		super(parent, isModal, true, true);

		this.useEmptySrcDoc = useEmptySrcDoc;
		this.disableVariablesPanel = disableVariablesPanel;
		this.disableVariableExampleValues = disableVariableExampleValues;
		this.showContextField = showContextField;
		this.xsltMode = xsltMode;
		setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
		buildDialog(isFromView);
		initAutoCompletion();
		setPersistableDialogBounds(XPathAssistentDialog.Bounds);
	}

	/**
	 * @param isFromView
	 */
	private void buildDialog(boolean isFromView) {
		getContentPane().setLayout(new BorderLayout());
		titlePanel = createTitlePane();
		inputPane  = createInputPane();
		getContentPane().add(titlePanel, BorderLayout.NORTH);
		getContentPane().add(inputPane, BorderLayout.CENTER);
		getContentPane().add(createCancelButtonPane(isFromView), BorderLayout.SOUTH);
		// The window system never disposes the frame itself; closing goes through the dialog's own
		// actions.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setDialogTitle(getDialogTitle());
		showTitlePanelIfDescriptionIsSet();
	}

	/** {@inheritDoc} */
	@Override
	protected void buildDialog() {
		getContentPane().setLayout(new BorderLayout());
		titlePanel = createTitlePane();
		inputPane  = createInputPane();
		getContentPane().add(titlePanel, BorderLayout.NORTH);
		getContentPane().add(inputPane, BorderLayout.CENTER);
		getContentPane().add(createCancelButtonPane(), BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setDialogTitle(getDialogTitle());
		showTitlePanelIfDescriptionIsSet();
	}

	/** {@inheritDoc} */
	@Override
	protected JComponent createCancelButtonPane() {
		final List<AbstractButton> buttons = createButtons();
		return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
	}

	protected JComponent createCancelButtonPane(boolean isViewMode) {
		if(isViewMode) {
			final List<AbstractButton> buttons = createButton();
			return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
		}
		return createCancelButtonPane();
	}


	/**
	 * Overrides the cancel action to call {@link XPathAssistantDialog#doCancelAction()}
	 */
	protected class CancelAction extends AbstractToolsetAction {
		/**
		 * Creates a new instance of <code>CancelAction</code>.
		 */
		public CancelAction() {
			super(BasePanel.getLangString(getCancelButtonLabelKey()));

			if (StringUtil.isSet(getCancelButtonLabelMnemonicKey())) {
				putValue(MNEMONIC_KEY, getLangMnemonic(getCancelButtonLabelMnemonicKey()));
			}
		}

		@Override
		public void perform(final ActionEvent event) {
			doCancelAction();
		}
	}

	@Override
	protected void doCancelAction() {
		// The canceled flag is set before asking and stays set even when the user answers no.
		setCanceled(true);
		int confirmed = IBISMessage.getInstance().showQuestion(this, BasePanel.getLangString("Dialog.Question.CloseDialog"), JOptionPane.YES_NO_OPTION);
		//when JOptionPane is closed, dialog goes behind other windows, so bring it to front again
		if(confirmed == JOptionPane.YES_OPTION) {
			toFront();
			dispose();
		}else {
			toFront();
			// Goes through the overridden setVisible, which re-enables the timer and evaluates
			// again.
			setVisible(true);
		}


	}

	/**
	 * Opens a non-modal XPath dialog without data.
	 * @param parent
	 */
	public static void openNonModalDialog(Component parent) {
        boolean isViewMode = false;
        XPathAssistantDialog dialog = new ViewModeXPathAssistantDialog(isViewMode);
        dialog.setXPathVersion("3.1");
        dialog.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Calling this again replaces the provider and lists built by the constructor.
        dialog.initAutoCompletion();
        dialog.setVisible(true);
    }

	//*************************************************

	/**
	 * Sets the data of the dialog.
	 *
	 */
	public void setData(final String xPath, final Map<String,String> xPathNamespaces, final String xPathVersion,
			final Document srcDocument, final VariableDefinitions variables, final IBISPropertyHandler variableValues,
			final List<SchemaWrapper> schemas, final String contextPath) {
		// A missing version falls back to 3.1.
		setXPathVersion(xPathVersion != null ? xPathVersion : "3.1");
		// Variables are set before the xpath and namespaces. So example values created here see
		// the namespace table as it is before setNamespaces replaces it.
		setContextPath(contextPath);
		setVariables(variables, variableValues, schemas, xPathNamespaces);
		// This must come last. setNamespaces replaces the table, and only afterwards does loading
		// the document add the document's namespaces to it through the overridden XmlPanel
		// setData.
		setData(xPath, xPathNamespaces, srcDocument);
	}

	/**
	 * Builder of the XPathAssistantDialog
	 */
	public static class Builder {
		protected String            xPath;
		protected Map<String,String>xPathNamespaces;
		protected String            xPathVersion;
		protected Document          srcDocument;
		protected VariableDefinitions variables;
		protected IBISPropertyHandler variableValues;
		protected List<SchemaWrapper> schemas;
		protected boolean           useEmptySrcDoc;
		protected boolean           showContextField;
		protected boolean           disableVariablesPanel;
		protected boolean           disableVariableExampleValues;
		protected String            contextPath;
		protected boolean           xsltMode;
		private String              xPathVersionOriginDescription;
		private boolean viewModeDialog;


		public Builder setXPath(String path) {
			this.xPath = path;
			return this;
		}

		public Builder setXPathNamespaces(Map<String,String> xPathNamespaces) {
			this.xPathNamespaces = xPathNamespaces;
			return this;
		}

		public Builder setXPathVersion(String xPathVersion) {
			this.xPathVersion = xPathVersion;
			return this;
		}

		public Builder setXPathVersionOriginDescription(String xPathVersionOriginDescription) {
			this.xPathVersionOriginDescription = xPathVersionOriginDescription;
			return this;
		}

		public Builder setSrcDocument(Document srcDocument) {
			this.srcDocument = srcDocument;
			return this;
		}

		public Builder setVariables(VariableDefinitions variables) {
			this.variables = variables;
			return this;
		}

		public Builder setSchemas(List<SchemaWrapper> schemas) {
			this.schemas = schemas;
			return this;
		}

		public Builder setUseEmptySrcDoc(boolean useEmptySrcDoc) {
			this.useEmptySrcDoc = useEmptySrcDoc;
			return this;
		}

		public Builder setVariableValues(IBISPropertyHandler variableValues) {
			this.variableValues = variableValues;
			return this;
		}

		public Builder setShowContextField(boolean showContextField) {
			this.showContextField= showContextField;
			return this;
		}

		public Builder setContextPath(String contextPath) {
			this.contextPath= contextPath;
			return this;
		}

		public Builder setDisableVariablesPanel(boolean disableVariablesPanel) {
			this.disableVariablesPanel= disableVariablesPanel;
			return this;
		}

		public Builder setDisableVariableExampleValues(boolean disableVariableExampleValues) {
			this.disableVariableExampleValues= disableVariableExampleValues;
			return this;
		}

		public Builder setXsltMode(boolean xsltMode) {
			this.xsltMode= xsltMode;
			return this;
		}

		/**
		 * for opening the xpath assistant as view mode dialog
		 * @param viewModeDialog
		 * @return this builder
		 */
		public Builder setViewModeDialog(boolean viewModeDialog) {
			this.viewModeDialog = viewModeDialog;
			return this;
		}

		public XPathAssistantDialog build(final Component parent, boolean isModal) {
		    XPathAssistantDialog dialog;
		    // A view mode dialog is always built modal; isModal is only used for the plain dialog.
		    if(viewModeDialog) {
		        dialog = new ViewModeXPathAssistantDialog(parent, useEmptySrcDoc, disableVariablesPanel, disableVariableExampleValues, showContextField, xsltMode);
		    }else {
		        dialog = new XPathAssistantDialog( parent, useEmptySrcDoc, disableVariablesPanel, disableVariableExampleValues, showContextField, xsltMode, isModal);
		    }
			dialog.setData(xPath, xPathNamespaces, xPathVersion, srcDocument, variables, variableValues, schemas, contextPath);
			// This runs again after setData so that the variables passed to the builder become
			// "$name" completions. The constructor's run saw no variables yet.
			dialog.initAutoCompletion();
			if (xPathVersionOriginDescription != null) {
				dialog.setXPathVersionOriginDescription(xPathVersionOriginDescription);
			}
			return dialog;
		}
	}



	/**
	 * Gets the current selected XPath.
	 *
	 * @return the current selected XPath
	 */
	public String getXPath() {
		return expressionTextArea.getText();
	}

	/**
	 * Gets the namespaces. Note this function returns a <em>new</em> map that only contains the original namespaces
	 * and the namespaces whose prefix is used in the xpath.
	 *
	 * @return the namespaces
	 */
	@Override
	public Map<String,String> getNamespaces(){
		// In xslt mode the fn prefix is added to the table itself, not only to the returned map.
		// This happens only when the expression contains "fn:" and no fn prefix is declared yet.
		if(xsltMode) {
			Map<String, String> namespaces = getNamespaceTable().getNamespaces();
			/*if necessary, add fn namespace to prevent empty namespace for fn prefix*/
			if(!namespaces.containsKey("fn")) {
				if(getXPath().contains("fn:")) {
					namespaces.put("fn", "http://www.w3.org/2005/xpath-functions");
					getNamespaceTable().setNamespaces(namespaces);
				}
			}
		}
		// The returned copy keeps a prefix only if it was passed to setNamespaces or is used in
		// the expression. Example: original {a}, table {a, b, c}, expression using c returns {a,
		// c}.
		Map<String,String> namespacesToReturn= new HashMap<>(getNamespaceTable().getNamespaces());
		Set<String> usedPrefixes= XPathUtil.getUsedPrefixes(getXPath());
		for(Iterator<String> mapKeysIterator= namespacesToReturn.keySet().iterator(); mapKeysIterator.hasNext();) {
			String prefix= mapKeysIterator.next();
			if(!originalNamespaces.containsKey(prefix) && !usedPrefixes.contains(prefix)) {
				mapKeysIterator.remove();
			}
		}
		return namespacesToReturn;
	}

	protected NamespaceTable getNamespaceTable() {
		return nsTable;
	}

	/**
	 * @return the source document of the source panel
	 */
	public Document getSrcDocument() {
		return dataPanel.getXmlPanel() != null ? dataPanel.getXmlPanel().getDocument() : null;
	}

	/**
	 * @return the file name of the source document of the source panel
	 */
	public String getSrcDocumentFileName() {
		return dataPanel.getXmlPanel() != null ? dataPanel.getXmlPanel().getFileName() : null;
	}

	/**
	 * @return the source document URI of the source panel
	 */
	public URI getSrcDocumentLocationURI() {
		return dataPanel.getXmlPanel() != null ? dataPanel.getXmlPanel().getLocationURI() : null;
	}

	/**
	 * @return DataPanel the data panel of the Xpath assistant, containing the xml and variable panel
	 */
	public XmlPanelWithVariables getSrcPanel() {
		return dataPanel;
	}

	/**
	 * @return the xPathVersion
	 */
	public String getXPathVersion() {
		return xPathVersion;
	}

	/**
	 * @return true if the xPath assistant is currently opened in xslt mode,
	 *         enabling special xslt fuctions, else false
	 */
	public boolean isXSLTMode() {
		return this.xsltMode;
	}

	/**
	 * sets the self defend function qualified names as selfDefinedXSLTFunctionQNames in xsltDialog by specified function qualified name list
	 *
	 * @param functionQNames self defend function qualified names list in xsltDialog
	 */
	public void setSelfDefinedXSLTFunctionNames(Set<QName> functionQNames) {
		this.selfDefinedXSLTFunctionQNames = functionQNames;
	}

	// ***** Creation of panels, tables, etc. *****************************

	/** {@inheritDoc} */
	@Override
	protected JComponent createInputPane() {
		mainPanel = new ISToolWindowManager("xPathAssistant.xml");
		mainPanel.setBorder(INPUT_PANE_BORDER);

		JPanel contentPanel = new JPanel(new BorderLayout());//all except normal toolwindows
		DialogPanel northPanel = new DialogPanel();
		// text field for editing the context of the xpath expression (may be not visible)
		contextField = new XPathTextAreaWithDropSupport(this, null, 1, 30);
		contextField.setComponentName("ContextTextArea");
		contextField.setBorder((Border) UIManager.get("TextField.border"));
		// Without a visible context field, the expression area gets no context source.
		ContextContainer contextContainer = !showContextField ? null : () -> contextField.getText();
		// text area for editing the XPath expression
		expressionTextArea = new XPathTextAreaWithDropSupport(this, contextContainer, 1, 30);
		expressionTextArea.setComponentName("XPathTextArea");
		expressionTextArea.setLineWrap(true);

		// Add listeners to update the result and highlighted result nodes when the XPath changes.
		DocumentListener changedXPathListener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				getXPathResultUpdater().setUpdateNeeded();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				getXPathResultUpdater().setUpdateNeeded();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				getXPathResultUpdater().setUpdateNeeded();
			}
		};
        expressionTextArea.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(final MouseEvent e){
									updateXPathStructurePanel(false);
						}
			});
        expressionTextArea.addKeyListener(new KeyAdapter(){
        	@Override
        	public void keyReleased(KeyEvent e){
				// Arrow keys only move the caret, so only the structure selection follows. Every
				// other key drives the auto completion when it is enabled.
				if(e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN){
                    updateXPathStructurePanel(false);
            	}else{
            		if(autoCompletion!=null && WorkSpace.getBooleanProperty(XPathAssistentOptions.XPathAssistentAutoComplete)){
            			String xmlTagNodeNameXpath=expressionTextArea.getText().trim();
            			String xmlTagNodeName=autoCompleteCompletionProvider.getPreviousXmlTagText(expressionTextArea);
            			// After a slash, or when a tag name precedes the caret, only element names
            			// of the source document are offered; function and variable completions
            			// are removed.
            			if(e.getKeyCode() == KeyEvent.VK_SLASH || null != xmlTagNodeName){
            				removeXmlTreeElementAutoCompleteCompletion();
            				updateAutoCompletionForXml(xmlTagNodeName);
            				removeXsltFunctionAutoCompleteCompletion();
    						removeXsltVariablesAutoCompleteCompletion();
            			}
            			if(xmlTagNodeName==null){
            				// An emptied expression restores all function and variable completions
            				// and drops the element names.
            				if(xmlTagNodeNameXpath.length()==0){
            					removeXsltFunctionAutoCompleteCompletion();
    						    removeXsltVariablesAutoCompleteCompletion();
    						    XPathAssistantDialog.this.initAutoCompletion();
            					removeXmlTreeElementAutoCompleteCompletion();
            				}else{
            					updateAutoCompletionForXml(xmlTagNodeNameXpath);
            				}
            			}
        				if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE){
            				// Backspace opens the popup only while the expression is not blank.
            				if(!expressionTextArea.getText().trim().equalsIgnoreCase("")){
                				autoCompleteCompletionProvider.setBackspaseKeyPressed(true);
	            				autoCompletion.doCompletion();
    	        			}
        				}else if(e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE){	
    						//do nothing
        				}
        				else{
            				autoCompleteCompletionProvider.setBackspaseKeyPressed(false);
           					autoCompletion.doCompletion();
        				}
            		}
            	}
			}
		});
        expressionTextArea.getDocument().addDocumentListener(changedXPathListener);
		expressionTextArea.setBorder((Border) UIManager.get("TextField.border"));
		JComponent xPathLabel = expressionTextArea.createLabelComponent(getLangString(
				"XPathAssistantDialog.Field.XPath"));
		northPanel.addAsRow(xPathLabel, expressionTextArea);

		// Edits of the context trigger a re-evaluation only when the field is shown and a source
		// document is used.
		if(showContextField && !useEmptySrcDoc) {
			contextField.getDocument().addDocumentListener(changedXPathListener);
			JComponent contextLabel = contextField.createLabelComponent(getLangString(
					"XPathAssistantDialog.Field.Context"));
			northPanel.addAsRow(contextLabel, contextField);
		}
		JPanel northPanelExtraPanel = createNorthPanelExtraPanel();
		if (northPanelExtraPanel != null) {
			northPanel.addAsRow(northPanelExtraPanel);
		}
		xPathVersionLabel = new JLabel(BasePanel.getLangString("XPathAssistantDialog.UsedXPathVersion", xPathVersion));
		northPanel.addAsRow(xPathVersionLabel);
		warningPanel = new TopBarWarningPanel();
		warningPanel.setText(BasePanel.getLangString("XPathAssistantDialog.XSLT10Warning"));
		// The warning is shown only for the exact version string "1.0"; rebuildXPathVersionLabel
		// keeps this in sync.
		warningPanel.setVisible("1.0".equals(xPathVersion));
		northPanel.add(warningPanel, "FullRow");
		if(useEmptySrcDoc) {
			northPanel.addAsRow(new JLabel(BasePanel.getLangString("XPathAssistantDialog.ExecutedOnEmptyDoc")));
		}
		northPanel.addRowSeparator();
		contentPanel.add(northPanel, BorderLayout.NORTH);

		JPanel centerPanel = new JPanel(new BorderLayout());
		// create the source panel with variable tab
		dataPanel = new DataPanel();
		boolean includeVarsWithNoValue = false;
		boolean includeUndefinedValues = true;
		// At this point no variables are set yet and schemas are null; initVariables fills them
		// later.
		dataPanel.getVariableInstanceTable().initialize(variables, null, variableValues, includeVarsWithNoValue, includeUndefinedValues);
		centerPanel.add(dataPanel, BorderLayout.CENTER);
		dataPanel.getXmlPanel().setUndoSupport(this);
		xPathResultPanel = new XPathResultPanel();
		JLabel resultLabel = new JLabel(BasePanel.getLangString("XPathAssistantDialog.Field.Result"));
		resultLabel.setFont(resultLabel.getFont().deriveFont(Font.BOLD));
		resultLabel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
		xPathResultPanel.add(resultLabel, BorderLayout.NORTH);
		JSplitPane centerSouthSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(centerPanel, xPathResultPanel).withName(
				"Split");
		centerSouthSplitPane.setBorder(BorderFactory.createEmptyBorder());
		centerSouthSplitPane.setDividerLocation(350);
		contentPanel.add(centerSouthSplitPane, BorderLayout.CENTER);
		mainPanel.setContent("XPathAssistant.Content", contentPanel);

		ToolWindow functionsToolWindow = mainPanel.addToolWindow("XPathAssistantDialog.TabName.XPathFunctions", null, createXPathFunctionsPanel(), ToolWindowAnchor.RIGHT);
		mainPanel.addToolWindow("XPathAssistantDialog.TabName.Namespaces", null, createNamespacesPanel(), ToolWindowAnchor.RIGHT);
		xPathStructurePanel = new XPathStructurePanel(this);
		// Selecting a node in the structure tree selects the token range of that node in the
		// expression, unless suppressed during updateXPathStructurePanel.
		xPathStructurePanel.addXPathStructureTreeSelectionListener(
				e -> {
					if (expressionTextArea != null && !disableXPathStructureTreeSelectionListener) {
						expressionTextArea.select(e.getFirstTokenBeginLine(), e.getFirstTokenBeginColumn(), e.getLastTokenEndLine(), e.getLastTokenEndColumn());
					}
				});
		xPathStructureToolWindow = mainPanel.addToolWindow("XPathAssistantDialog.TabName.XPathStructure", null, xPathStructurePanel, ToolWindowAnchor.RIGHT);

		// Updates are skipped while the structure window is hidden, so it is rebuilt whenever it
		// becomes visible.
		mainPanel.addInternalPropertyChangeListener("visible", evt -> {
			Object evtSource = evt.getSource();
			if (evtSource instanceof MyDoggyToolWindow) {
				MyDoggyToolWindow mdTw = (MyDoggyToolWindow) evtSource;
				ToolWindowDescriptor twDescriptor = mdTw.getDescriptor();
				if (twDescriptor.getToolWindow() == xPathStructureToolWindow) {
					rebuildXPathStructureTreeIfVisible();
				}
			}
		});


		// Narrow screens (800 pixels wide or less) get a smaller default size and the functions
		// window stays closed.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (screenSize.getWidth() > 800) {
			SwingUtilities.invokeLater(() -> functionsToolWindow.setVisible(true));
			// Without a source document the dialog is 160 pixels narrower.
			mainPanel.setPreferredSize(new Dimension(useEmptySrcDoc ? 820 :  980, 580));
		} else {
			mainPanel.setPreferredSize(new Dimension(780, 580));
			}
		return mainPanel;
	}


	/**
	 * provides the derived dialogs with the opportunity to create an extra panel underneath the xpath text area in
	 * the north panel of the main dialog
	 *
	 * @return the extra panel (optional)
	 */
	protected JPanel createNorthPanelExtraPanel() {
		return null;
	}

	/**
	 * Rebuilds the xpath structure IF the xpath structure tool window is visible.
	 */
	void rebuildXPathStructureTreeIfVisible() {
		if (expressionTextArea != null && xPathStructureToolWindow.isVisible()) {
			xPathStructurePanel.buildTree(expressionTextArea.getText());
			xPathStructurePanel.selectNodeCorrespondingToCaretPosition(expressionTextArea.getCaretLineNumber(), expressionTextArea
					.getCaretOffsetFromLineStart());
		}
	}

	private JPanel createXPathFunctionsPanel() {
		JPanel xPathFunctionsPanel = new JPanel(new BorderLayout());
		JEditorPane functionDescriptionTextArea = new JEditorPane();
		functionDescriptionTextArea.setEditable(false);
		functionDescriptionTextArea.setContentType("text/html");
		functionDescriptionTextArea.setBorder(BorderFactory.createEmptyBorder(8,8,0,0));
		// Built with the default version; setXPathVersion passes later versions to the tree.
		xPathFunctionsTree = new XPathFunctionsTree(functionDescriptionTextArea, xPathVersion, xsltMode);
		xPathFunctionsTree.setNodeLevelMovementEnabled(false);
		TreeDecorator xPathFunctionsTreeDecorator = new TreeDecorator(xPathFunctionsTree);
		IBISJPanel scrollFunctionDescriptionPanel = PanelFactory.createScrollableInfoPanel("XPathFunctionDocumentation" , BasePanel.getLangString("XPathFunctionsTree.XPathFunctions.Doc"), functionDescriptionTextArea);
		JSplitPane xPathFunctionsSplitPane = (JSplitPane) IBISComponentFactory.createVerticalSplitPane(xPathFunctionsTreeDecorator, scrollFunctionDescriptionPanel).withName("xPathFunctions");
		xPathFunctionsSplitPane.setDividerLocation(300);
		xPathFunctionsPanel.add(xPathFunctionsSplitPane, BorderLayout.CENTER);
		return xPathFunctionsPanel;
	}

	private JPanel createNamespacesPanel() {
		JPanel nsTablePanel = new JPanel(new BorderLayout());
		nsTable = new NamespaceTable();
		// Any edit of the namespace table schedules a re-evaluation.
		nsTable.getTM().addTableModelListener(e -> getXPathResultUpdater().setUpdateNeeded());
		JPanel nsPanelLabelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JLabel nsLabel = new JLabel(BasePanel.getLangString("XPathAssistantDialog.UsedNamespaces"));
		nsPanelLabelPanel.add(nsLabel);
		nsTablePanel.add(nsPanelLabelPanel, BorderLayout.NORTH);
		nsTablePanel.add(new TableDecorator(nsTable), BorderLayout.CENTER);
		return nsTablePanel;
	}

	public void setVariables(VariableInstanceTable variableInstanceTable, Map<String, String> suggestedNSForCreatedExampleValues) {
		initVariables(variableInstanceTable.getVariableDefinitions(), variableInstanceTable.getVariables(),
				variableInstanceTable.getSchemas(), suggestedNSForCreatedExampleValues);
		reloadVariablesTable();
	}

	public void setVariables(VariableDefinitions variables, IBISPropertyHandler variableValues,
			List<SchemaWrapper> schemas, Map<String, String> suggestedNSForCreatedExampleValues) {
		initVariables(variables, variableValues, schemas, suggestedNSForCreatedExampleValues);
		reloadVariablesTable();
	}

	private void initVariables(VariableDefinitions vars, IBISPropertyHandler varValues,
			List<SchemaWrapper> schemas, Map<String, String> suggestedNSForCreatedExampleValues) {
		// Without given definitions the user may edit the definitions, and loaded values create
		// definitions for unknown names.
		this.noVariableDefinitionsGiven = vars == null;
		dataPanel.getVariableInstanceTable().setAllowEditOfVariableDefinitions(noVariableDefinitionsGiven);
		if(vars instanceof WorkflowVariableDefinitions || vars instanceof CombinedScopeVariableDefinitions) {
			dataPanel.setVariableTitlePanelText(BasePanel.getLangString("XmlPanelWithVariables.WorkflowVariables"));
		} else {
			dataPanel.setVariableTitlePanelText(BasePanel.getLangString("XmlPanelWithVariables.Variables"));
		}
		// The final maps are cleared and refilled, so other holders of these objects see the new
		// content.
		variables.clear();
		if(vars != null) {
			variables.putAll(vars);
		}
		this.schemas= schemas;
		variableValues.clear();
		// Given values win. Example values for all variables are created only when definitions and
		// schemas are given and example values are enabled.
		if(varValues != null) {
			variableValues.setProperties(varValues);
		} else if(vars != null && schemas != null && !disableVariableExampleValues) {
			// create default values
			variableValues.setProperties(VariableUtil.getExampleValues(vars, schemas, suggestedNSForCreatedExampleValues));
		}
		// Afterwards, each definition still without a value gets an example value.
		addVariableExampleValues();
	}

	/**
	 * provides the dialog with example values for all variable definitions
	 */
	void addVariableExampleValues() {
		// nothing to do?
		if(disableVariableExampleValues) {
			return;
		}
		for(VariableDefinition varDef : variables.getVariableDefinitionsList()) {
			// Only missing values are created. A failing example value is logged and the remaining
			// variables are still processed.
			if(!variableValues.containsProperty(varDef.getName())) {
				try {
					variableValues.setProperty(VariableUtil.getExampleValue(varDef, schemas, getNamespaces()));
				} catch (Exception e) {
					Tracer.warn("addVariableExampleValues(): error setting property "+varDef.getName(), e);
				}
			}
		}
	}

	/**
	 * loads the variables into the variable table
	 */
	void reloadVariablesTable() {
		// With the variables panel disabled, neither the table nor the result is updated.
		if(!disableVariablesPanel && dataPanel.getVariableInstanceTable() != null) {
			boolean includeVarsWithNoValue = false;
			boolean includeUndefinedValues = true;
			dataPanel.getVariableInstanceTable().initialize(variables, schemas, variableValues, includeVarsWithNoValue, includeUndefinedValues);
			dataPanel.getVariableInstanceTable().revalidate();
			getXPathResultUpdater().setUpdateNeeded();
		}
	}

	/** sets the data on all relevant components */
	private void setData(String xPath, Map<String,String> xPathNamespaces, Document srcDocument) {
		Tracer.debugf("setData after opening Xpath Assistant -----> %s", xPath);
		setXPath(xPath);
		setNamespaces(xPathNamespaces);
		// A null document keeps the current one. This path does not check useEmptySrcDoc, unlike
		// setSrcDocument.
		if(dataPanel.getXmlPanel() != null && srcDocument != null) {
			dataPanel.getXmlPanel().setData(srcDocument, MimeTypes.detect(srcDocument));
		}
	}

	/** sets the xpath on the relevant components */
	public void setXPath(String xPath) {
		// Changing the text fires the document listener and so schedules an evaluation.
		expressionTextArea.setText(xPath);
	    rebuildXPathStructureTreeIfVisible();
	}

	
	/**
	 * Initializes the autocomplete for xpath queries
	 */
	public void initAutoCompletion() {
		// fn is always known, so "fn:" calls in the expression are declared with this URI and not
		// with an empty one.
		getFunctionQNameMap().put("fn", "http://www.w3.org/2005/xpath-functions");
		autoCompleteCompletionProvider = new XsltAutoCompleteCompletionProvider();
		xsltFunctionAutoCompleteCompletionList = new ArrayList<XpathAutoCompleteBasicCompletion>();
		xsltVariablesAutoCompleteCompletionList = new ArrayList<BasicCompletion>();
		xmlAutoCompleteCompletionList = new ArrayList<XMLTreeAutoCompleteBasicCompletion>();
		// Each call builds a new provider and new completion lists. The lists from a previous call
		// are no longer referenced.
		autoCompletion = new AutoCompletion(autoCompleteCompletionProvider);
		autoCompletion.setAutoCompleteSingleChoices(false);
		if(WorkSpace.getBooleanProperty(XPathAssistentOptions.XPathAssistentAutoComplete)){
				for(VariableDefinition variableDefinition:variables.getVariableDefinitionsList()){
					if(null != variableDefinition.getName()){
						BasicCompletion basicCompletion = new BasicCompletion(autoCompleteCompletionProvider, "$".concat(variableDefinition.getName()));
						autoCompleteCompletionProvider.addCompletion(basicCompletion);
						xsltVariablesAutoCompleteCompletionList.add(basicCompletion);
					}
				}
				DefaultMutableTreeNode xPathFunctionTreeNode = (DefaultMutableTreeNode) (xPathFunctionsTree).getTreeModel().getRoot();
				Enumeration<TreeNode> treeElement = xPathFunctionTreeNode.preorderEnumeration();
				while (treeElement.hasMoreElements()) {
					final Object nextTreeElement = treeElement.nextElement();
					if (nextTreeElement instanceof XPathFunctionTreeNode) {
						XPathFunctionTreeNode functionTreeNode = (XPathFunctionTreeNode) nextTreeElement;
						String nodeName=getFunctionDetailedName(functionTreeNode);
						// Each function gets a fresh empty container, so its prefix is derived
						// without regard to the other functions.
						String xPathFunctionName = getXPathFunctionName(functionTreeNode.getNodeData(), new HashMap<String, String>());
						// Functions in the fn namespace also get a completion without the
						// 3-character "fn:" prefix. For example, "fn:concat" is also offered as
						// "concat".
						if(nodeName.startsWith("fn:")){
							XpathAutoCompleteFunctionCompletion functionBasicCompletion = new XpathAutoCompleteFunctionCompletion(autoCompleteCompletionProvider, xPathFunctionName.substring(3), nodeName.substring(3),xPathFunctionName);
							autoCompleteCompletionProvider.addCompletion(functionBasicCompletion);
							xsltVariablesAutoCompleteCompletionList.add(functionBasicCompletion);
						}
						XpathAutoCompleteBasicCompletion basicCompletion = new XpathAutoCompleteBasicCompletion(autoCompleteCompletionProvider, xPathFunctionName, nodeName);
						autoCompleteCompletionProvider.addCompletion(basicCompletion);
						xsltFunctionAutoCompleteCompletionList.add(basicCompletion);
					}
				}
			// The completion is attached to the expression area only when the workspace option is
			// on, otherwise it is uninstalled.
			autoCompletion.install(expressionTextArea);
			}else{
				autoCompletion.uninstall();
		    }
    }
		
private String getFunctionDetailedName(XPathFunctionTreeNode functionNode){
		return functionNode.getNodeData().getFunctionDetailedName();
		}
	
	/**
	 * Example of the prefix search: the QName prefix is tried first, or "ns" if it has none, then
	 * "ns0", "ns1" and so on until one is free. With ns and ns0 taken the result is ns1.
	 */
	private String getXPathFunctionName(XPathFunctionTreeNode.XPathFunctionTreeNodeData functionTreeNodeData, Map<String, String> namespacesOfContainer) {
		if(StringUtil.isSet(functionTreeNodeData.getFunctionQName().getNamespaceURI())) {
				// check if current namespace is already existing in the container -> 1st preference
				if(namespacesOfContainer.containsValue(functionTreeNodeData.getFunctionQName().getNamespaceURI())) {
					//no changes required
					return functionTreeNodeData.getFunctionOnDragName(namespacesOfContainer);
				}
				// this namespace has not been declared in the container -> create a namespace prefix
				String prefixBegin = functionTreeNodeData.getFunctionQName().getPrefix();

				if (StringUtil.isNotSet(prefixBegin)) {
					prefixBegin = "ns";
				}

				int i = 0;
				String prefix = prefixBegin;

				while (namespacesOfContainer.containsKey(prefix)) {
					prefix = prefixBegin + i++;
				}
				namespacesOfContainer.put(prefix, functionTreeNodeData.getFunctionQName().getNamespaceURI());

				// Every mapping of the container is copied into functionQNameMap. A later function
				// with the same prefix overwrites the earlier URI.
				getFunctionQNameMap().putAll(namespacesOfContainer);

				return functionTreeNodeData.getFunctionOnDragName(namespacesOfContainer);
			}
		// no namespace URI set, no changes
		return functionTreeNodeData.getFunctionOnDragName(namespacesOfContainer);
	}
	
	/**
	 * Sets the namespaces on the namespace table
	 *
	 * @param namespaces
	 *            the namespaces
	 */
	@Override
	public void setNamespaces(Map<String, String> namespaces) {
		if (namespaces != null) {
			// Both the original map and the table get their own copies, so edits in the table
			// never change which prefixes count as original. Null is treated as no namespaces.
			this.originalNamespaces = new HashMap<>(namespaces);
		} else {
			this.originalNamespaces = Collections.<String,String>emptyMap();
		}
		Map<String,String> namespacesToSet = (namespaces != null ? new HashMap<>(namespaces) : new HashMap<String,String>());
		getNamespaceTable().setNamespaces(namespacesToSet);
	}

	/**
	 * @param xPathVersion
	 *            the xPathVersion to set
	 */
	public void setXPathVersion(final String xPathVersion) {
		this.xPathVersion = xPathVersion;
		// Null before the functions panel is built.
		if(xPathFunctionsTree != null) {
			xPathFunctionsTree.setXPathVersion(xPathVersion);
		}
		rebuildXPathVersionLabel();
	}

	/**
	 * @param description the xPathVersionOriginDescription to set
	 */
	void setXPathVersionOriginDescription(final String description) {
		xPathVersionOriginDescription = description;
		rebuildXPathVersionLabel();
	}

	/**
	 * Rebuilds the xpath version label and the visibility of the xpath 1.0 warning.
	 */
	private void rebuildXPathVersionLabel() {
		String newText = BasePanel.getLangString("XPathAssistantDialog.UsedXPathVersion", xPathVersion);
		if(StringUtil.isSet(xPathVersionOriginDescription)) {
			newText += " " + xPathVersionOriginDescription;
		}
		xPathVersionLabel.setText(newText);
		xPathVersionLabel.repaint();
		warningPanel.setVisible("1.0".equals(xPathVersion));
	}

	/**
	 * sets a new source document
	 * @param srcDocument the new source document
	 */
	public void setSrcDocument(final Document srcDocument) {
		// Ignored when the dialog works on an empty source document.
		if(!useEmptySrcDoc && dataPanel.getXmlPanel() != null) {
			dataPanel.getXmlPanel().setData(srcDocument, MimeTypes.detect(srcDocument));
		}
	}

	/**
	 * gets the variable values from the variable table
	 * @return the variable values
	 */
	public IBISPropertyHandler getVariableValues() {
		if(dataPanel.getVariableInstanceTable() != null && dataPanel.getVariableInstanceTable().getVariables() != null) {
			return dataPanel.getVariableInstanceTable().getVariables();
		} else {
			// A new empty handler is returned when the table has none; changes to it are not kept.
			return new IBISPropertyHandler();
		}
	}

	/**
	 * gets the variable definitions from the variable table
	 * @return the variable definitions
	 */
	public VariableDefinitions getVariableDefinitions() {
		if(dataPanel.getVariableInstanceTable() != null && dataPanel.getVariableInstanceTable().getVariableDefinitions() != null) {
			return dataPanel.getVariableInstanceTable().getVariableDefinitions();
		} else {
			return new BaseVariableDefinitions();
		}
	}

	/** sets the context path in the context path field */
	public void setContextPath(String contextPath) {
		if(contextField != null) {
			contextField.setText(contextPath);
		}
	}

	public void setContextPathEditable(boolean editable) {
	    if(contextField != null) {
	        contextField.setEditable(editable);
	    }
	}

	/**
	 * Sets/unsets the disableDestroyOnClose flag.
	 * @param disableDestroyOnClose true or false
	 */
	public void setDisableDestroyOnClose(boolean disableDestroyOnClose) {
		this.disableDestroyOnClose = disableDestroyOnClose;
	}

	/**
	 * updates the xpathStructure panel.
	 * @param updateSelectedNodePanel flag indicating if there is to be an update of the selected-node-panel
	 *                                (default: false)
	 */
	protected void updateXPathStructurePanel(boolean updateSelectedNodePanel) {
		if (xPathStructureToolWindow.isVisible()) {
			// prevent the tree selection from changing the selection in the xpath text area
			disableXPathStructureTreeSelectionListener = true;
			// The tree is rebuilt only when the expression changed. Otherwise the selected-node
			// panel is refreshed on request.
			if (!xPathStructurePanel.getCurrentXPath().equals(expressionTextArea.getText())) {
				xPathStructurePanel.buildTree(expressionTextArea.getText());
			} else if (updateSelectedNodePanel) {
				xPathStructurePanel.updateSelectedNodePanel();
			}

			xPathStructurePanel.selectNodeCorrespondingToCaretPosition(expressionTextArea.getCaretLineNumber(),
					expressionTextArea.getCaretOffsetFromLineStart());
			disableXPathStructureTreeSelectionListener = false;
		}
	}

	/**
	 * Evaluates the XPath expression at the current document and shows the result.
	 */
	protected void evaluateXPath() {
		if(expressionTextArea == null) {
			return;
		}

		// the execution of an XPath should not cause further XPath executions
		if(dataPanel.getXmlPanel() != null) {
			// Any tree event fired while resetting the marks reaches setUpdateNeeded. With the
			// flag set it does not restart the timer.
			disableXPathResultUpdate = true;
			dataPanel.getXmlPanel().getTreeComponent().markReset();
			disableXPathResultUpdate = false;
		}

		xPathResultPanel.clearResultPanel();
		// An empty expression shows an empty result and skips the namespace scan and the
		// evaluation.
		if(expressionTextArea.getText().isEmpty()) {
			xPathResultPanel.showText("");
			return;
		}

		// Prefixes are declared before the namespaces are read for the evaluation on the next
		// statement.
		setAllUndeclaredNameSpacesFromXpathText(this.expressionTextArea.getText());
		Document doc = getSrcDocumentForXPathEvaluation();

		try {
			XPathResult xPathResult = new XPathResult(doc, getNamespaceTable().getNamespaces(),
					expressionTextArea.getText(), variableValues, xPathVersion, getContextForXPathEvaluation());
			showXPathResult(xPathResult);
		}
		catch(VelnonexException e) {
			String message = e.getShortMessage();
			// In xslt mode, errors caused by xslt-only or self-defined functions are replaced by a
			// hint that no result is available.
			if(xsltMode && isXSLTFunctionRelatedErrorMsg(message)){
				message = BasePanel.getLangString("XPathAssistantDialog.NoResultAvailable.XSLTFunctionsUsed");
			}
			xPathResultPanel.showText(message);
		}
		catch(RuntimeException e) {
			// other evaluation errors are thrown as runtime exceptions
			String message = "Exception : " + e.getMessage();
			if(xsltMode && isXSLTFunctionRelatedErrorMsg(message)){
				message = BasePanel.getLangString("XPathAssistantDialog.NoResultAvailable.XSLTFunctionsUsed");
			}
			xPathResultPanel.showText(message);
		}
	}

	/**
	 * In xslt dialog, xpath compiler result doesn't support xslt function like 'generate-id()', so if the message
	 * contains the self defined function, filter the expression with error message
	 *
	 * @param message the result of xpath compiler
	 */
	private boolean isXSLTFunctionRelatedErrorMsg(final String message){

		//filter non-xslt functions
		if(message.contains("function in a non-XSLT context")) {
			// The checks are exclusive. When the message contains "function named " and
			// self-defined names are set, the "No Such Function" check is never reached, even if
			// no name matches.
			return true;
		}else if(this.selfDefinedXSLTFunctionQNames != null && message.contains("function named ")) {
			Iterator<QName> functionQNameIterator = this.selfDefinedXSLTFunctionQNames.iterator();
			while (functionQNameIterator.hasNext()) {
				QName functionQName = functionQNameIterator.next();
				if(message.contains("function named " + functionQName.toString())) {
					return true;
				}
			}
		} else if (message.contains("No Such Function ")) {
			// Takes the text after the last occurrence, e.g. "No Such Function foo" gives "foo".
			String functionName = StringUtils.substringAfterLast(message, "No Such Function ");
			if(this.xPathFunctionsTree.isDisplayedXSLTFunctionName(new QName(functionName))){
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the context path that is used special for the evaluation of the xpath
	 */
	String getContextForXPathEvaluation() {
		// Null means no context: either the field is hidden or it is empty.
		if(showContextField && !contextField.getText().isEmpty()) {
			return contextField.getText();
		} else {
			return null;
		}
	}

	/**
	 * @return the source document that is used special for the evaluation of the xpath
	 */
	Document getSrcDocumentForXPathEvaluation() {
		// With useEmptySrcDoc every evaluation runs on a new empty document.
		if(!useEmptySrcDoc && dataPanel.getXmlPanel() != null) {
			// In schema view an instance is built from the first element declaration whose local
			// name appears after a "/" in the expression. Otherwise the instance root is used, and
			// otherwise an empty document.
			if (dataPanel.getXmlPanel().getView().equals("schema")) {
				final XsdTreeModel xsdTreeModel = (XsdTreeModel) dataPanel.getXmlPanel().getSchemaComponent().getXsdTree().getModel();
				if(xsdTreeModel != null){
					XsdDocument xsdDocument = xsdTreeModel.getSchema();
					Set<Map.Entry<QName, XsdElement>> elementsMapEntrySet = XsdHelper.getElementsMap(xsdDocument, true).entrySet();
					for (Map.Entry<QName, XsdElement> elementsMapEntry : elementsMapEntrySet) {
						if(currentXPathContainsNodeName(elementsMapEntry.getKey())){
							// dom4j only accepts an element without a parent as document root. The
							// clone is detached and leaves the schema's instance unchanged.
							Element rootElement = (Element) elementsMapEntry.getValue().getInstance().clone();
							return DocumentHelper.createDocument(rootElement);
						}
					}
					XsdTreeNode xsdInstanceRootNode = xsdTreeModel.getRootForInstance();
					if(xsdInstanceRootNode != null){
						Element rootElement = (Element) ((XsdElement)xsdInstanceRootNode.getXsdBit()).getInstance().clone();
						return DocumentHelper.createDocument(rootElement);
					}
				}
				return DocumentHelper.createDocument();
			}
			return dataPanel.getXmlPanel().getDocument();
		} else {
			return DocumentHelper.createDocument();
		}
	}

	private boolean currentXPathContainsNodeName(QName nodeName) {
		// Example for local name "order": "/ns:order/x" and "//order" match, "/orders" does not
		// because of the word boundary, and "/order-line" does.
		return expressionTextArea.getText().matches(".*/([\\w]+:)?" + nodeName.getLocalPart() + "\\b.*");
	}

	/**
	 * Shows the result of the XPathResult in the result panel and highlights the result nodes in the source XmlPanel
	 * (if the src document is translated to a stream).
	 *
	 * @param xPathResult the XPathResult to show the result for
	 */
	protected void showXPathResult(XPathResult xPathResult) {
		List<Node> foundNodes = xPathResultPanel.showXPathResult(xPathResult);
		// Same guard as in evaluateXPath: marking the found nodes must not schedule another
		// evaluation.
		disableXPathResultUpdate = true;
		markNodesInXmlPanel(foundNodes);
		disableXPathResultUpdate = false;
	}

	/**
	 * marks the nodes found with the xpath in the source XmlPanel
	 * @param foundNodes all node found with the xpath
	 */
	private void markNodesInXmlPanel(List<Node> foundNodes) {
		// Nothing is marked while the search field is open, so the search's own marks stay.
		if(dataPanel.getXmlPanel() != null && !dataPanel.getXmlPanel().isSearchFieldVisible() && !foundNodes.isEmpty()) {
			XmlTree treeComponent = dataPanel.getXmlPanel().getTreeComponent();
			if (treeComponent != null) {
				Document xmlPanelDocument = treeComponent.getTreeModel().getDocument().getDocument();
				List<TreePath> treePaths = new ArrayList<>();
				for (Node foundNode : foundNodes) {
					// Only nodes of the very document shown in the tree are marked (identity
					// check). Results from variables or copies are skipped.
					if (foundNode.getDocument() == xmlPanelDocument) {
						XmlTreeNode treeNode = treeComponent.getTreeModel().getTreeNode(foundNode);
						if (treeNode != null)
							treePaths.add(new TreePath(treeNode.getPath()));
					}
				}
				// The old selection is cleared before marking, so only this result's nodes end up
				// selected.
				treeComponent.getSelectionModel().clearSelection();
				TreePath[] selectedPaths = treePaths.toArray(new TreePath[treePaths.size()]);
				
				treeComponent.markNodes(treePaths);
				XmlTreeNode node = treeComponent.findNextFromActual(selectedPaths);
				if (node != null) {
					treeComponent.selectAndScrollTo(new TreePath(node.getPath()));
				}
				
				// limit number of nodes to select
				int maxNodesToShow = 100;
				if (selectedPaths.length > maxNodesToShow) {
					TreePath[] firstSelectedPaths = new TreePath[maxNodesToShow];
					System.arraycopy(selectedPaths, 0, firstSelectedPaths, 0, maxNodesToShow);
					treeComponent.addSelectionPaths(firstSelectedPaths);
				} else {
					treeComponent.addSelectionPaths(selectedPaths);
				}
			}
		}
	}

	/**
	 * @return the xPathResultUpdater that is used to update the shown xpath result automatically
	 */
	protected XPathResultUpdater getXPathResultUpdater() {
		return xPathResultUpdater;
	}

	/** {@inheritDoc} */
	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("XPathAssistantDialog.Description");
	}

	/** {@inheritDoc} */
	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("XPathAssistantDialog.Title");
	}

	/** {@inheritDoc} */
	@Override
	protected JComponent getFirstFocusComponent() {
		return expressionTextArea;
	}

	/**
	 * If the entered xpath is not correct, an error box is displayed
	 *
	 * @return true if the xpath is valid or the user wants to continue with the invalid xpath
	 */
	@Override
	protected boolean validateDialog() {
		// An empty expression is always accepted.
		if(StringUtil.isSet(getXPath())) {
			String xPathCompileErrors = XPathUtil.getXPathCompileErrors(getXPath(), getNamespaceTable().getNamespaces(), xPathVersion);
			if(xPathCompileErrors != null || FORMATTER_TIMESTAMP_INCORRECT_FLAG) {
				/* if it's xslt function related error message, the dialog is closed without a question */
				if(xPathCompileErrors != null && xsltMode && isXSLTFunctionRelatedErrorMsg(xPathCompileErrors)){
					return true;
				}

				/* if FORMATTER_TIMESTAMP_INCORRECT_FLAG is true, reset the flag of timestamp*/
				FORMATTER_TIMESTAMP_INCORRECT_FLAG = false;

				// for all other error messages, we'll question user if he agrees to close
				int closeAnyway = IBISMessage.getInstance().showQuestion(this, BasePanel.getLangString("XPathAssistantDialog.Error.XPathInvalid.QuestionCloseAnyway"));
				return closeAnyway == JOptionPane.OK_OPTION;
			}
		}
		return true;
	}

	/**
	 * Overrides the closing that it also is performed normally when the dialog is hidden.
	 */
	protected class OkAction extends AbstractToolsetAction {
		/** Creates a new instance of <code>OkAction</code>. */
		public OkAction() {
			super(BasePanel.getLangString(getOkButtonLabelKey()));
			if (StringUtil.isSet(getOkButtonLabelMnemonicKey())) {
				putValue(MNEMONIC_KEY, getLangMnemonic(getOkButtonLabelMnemonicKey()));
			}
		}
		/** {@inheritDoc} */
		@Override
		public void perform(final ActionEvent evt) throws VelnonexException {
			doOkAction();
		}
	}

	@Override
	protected void doOkAction() {
		if (validateDialog()) {
			toFront();
			setCanceled(false);
			setVisible(false);
			dispose();
		} else {
			toFront();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// Hiding stops pending evaluations. Showing evaluates once before the window is shown, so
		// the result is present without waiting for the timer.
		xPathResultUpdater.setTimerEnabled(visible);
		if(visible) {
			evaluateXPath();
		}
		super.setVisible(visible);
	}

	/** {@inheritDoc} */
	@Override
	public void closeDialog() {
		// With the flag set, closing keeps the components for reuse.
		if (!disableDestroyOnClose) {
			destroyDialog();
		}
	}

	/**
	 * destroy all local stored data of this dialog.
	 */
	public void destroyDialog() {
		// mainPanel is nulled so a second call does not destruct it again.
		if (mainPanel != null) {
			Destructor.destruct(mainPanel);
			mainPanel = null;
		}
		Destructor.destruct(xPathFunctionsTree);
	}

	/** {@inheritDoc} */
	@Override
	public String getComponentName() {
		return "XPathAssistant";
	}

	/**
	 * This class is a special XPathAssistantDialog for View.
	 *
	 */
	private static class ViewModeXPathAssistantDialog extends XPathAssistantDialog {
		/** Creates a new instance of <code>ViewModeXPathAssistantDialog</code>. */
		public ViewModeXPathAssistantDialog() {
			super(BasePanel.myIBISConfigurationSuite);
		}

		public ViewModeXPathAssistantDialog(final Component parent, final boolean useEmptySrcDoc,
				final boolean disableVariablesPanel, final boolean disableVariableExampleValues,
				final boolean showContextField, final boolean xsltMode) {
			// Always created modal.
			super(parent, useEmptySrcDoc, disableVariablesPanel, disableVariableExampleValues, showContextField, xsltMode, true);

		}

		public ViewModeXPathAssistantDialog(boolean isViewMode) {
			super(BasePanel.myIBISConfigurationSuite, isViewMode);
		}
		/**
		 * {@inheritDoc} Overrides to get the Close string as the view is a readonly xpath dialog
		 */
		@Override
		protected String getCancelButtonLabelKey() {
			return "Close";
		}

		/**
		 * Don't assign any mnemonic as the escape button already triggers.
		 */
		@Override
		protected String getCancelButtonLabelMnemonicKey() {
			return null;
		}

		@Override
		public String getHelpIdentifier() {
			return "XPath.Assistant";
		}

		@Override
		protected JComponent createButtonPane() {
			// Only a cancel button, labelled Close, is shown.
			cancelAction = new XPathAssistantDialog.CancelAction();

	        cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
	        return new DialogButtonsPanel(cancelButton);
		}
	}

	/**
	 * This class is responsible for updating the xpath evaluation result automatically.
	 */
	private class XPathResultUpdater {
		private final Timer timer;
		private boolean timerEnabled = false;

		/**
		 * Creates a new instance of <code>XPathResultUpdater</code>.
		 */
		public XPathResultUpdater() {
			// Debounce: each setUpdateNeeded restarts the single-shot timer. Typing three
			// characters within 1200 ms therefore gives one evaluation, 1200 ms after the last
			// one.
			int delay = 1200;
			ActionListener taskPerformer = evt -> {
				// The structure panel is refreshed after the evaluation, including its
				// selected-node panel.
				evaluateXPath();
				updateXPathStructurePanel(true);
			};
			timer = new Timer(delay, taskPerformer);
			timer.setRepeats(false);
		}

		/**
		 * Sets the timer enabled.
		 * @param enabled true to enable the timer otherwise false
		 */
		public void setTimerEnabled(boolean enabled) {
			// Disabling stops a pending evaluation. Enabling does not start one, only later change
			// notifications do.
			if(!enabled) {
				timer.stop();
			}
			timerEnabled = enabled;
		}

		/**
		 * Sets an update of the evaluation result needed which starts the time to start the calculation.
		 * Any invocation of this method while the timer is started will restart the timer this so that the
		 * evaluation result is only calculated if a longer time occurs without another update was needed.
		 */
		public void setUpdateNeeded() {
			// Notifications are dropped while the dialog is hidden or while the dialog itself
			// marks or resets nodes.
			if(timerEnabled && !disableXPathResultUpdate) {
				timer.restart();
			}
		}
	}

	/**
     * Extension of the XPathAssistentDialog, for documents, which supports the variables panel.
     */
    protected class DataPanel extends XmlPanelWithVariables {
        /** Generated version id */
		private static final long serialVersionUID = 1L;
		public final transient XmlPanelLoaderHelper recoverHelper = new XmlPanelLoaderHelper();
    	private GradientTitlePanel variableTitlePanel;

    	/**
         * Creates a new instance of {@link DataPanel}.
         */
    	public DataPanel() {
    		super("", false, JSplitPane.HORIZONTAL_SPLIT);
    		hideDataStreamPanel(useEmptySrcDoc);
    		hideVariablePanel(disableVariablesPanel);
    		// Changes of variable values schedule an evaluation and rename the matching "$name"
    		// completion.
    		prepareVariablesTable();

    		getXmlPanel().setEditable(true);
    		getXmlPanel().setXPathSearchItemEnable(false);
    		getXmlPanel().getTreeComponent().setDrag(true);
       	}

		private void prepareVariablesTable() {
			getVariableInstanceTable().addPropertyChangeListener("VariableInstanceTable.VariableValues", evt -> {
				getXPathResultUpdater().setUpdateNeeded();
				if(WorkSpace.getBooleanProperty(XPathAssistentOptions.XPathAssistentAutoComplete) && null != autoCompleteCompletionProvider){
					updateAutoCompletion(evt.getOldValue(), evt.getNewValue());
				}
			});
			getVariableInstanceTable().setEditable(true);
			// At construction time this is still true; initVariables sets the final value.
			getVariableInstanceTable().setAllowEditOfVariableDefinitions(noVariableDefinitionsGiven);
		}

	    /**
	     * {@inheritDoc}
	     * @return a TitlePanel with the source document text as title
	     */
	    @Override
		protected Component createDataStreamTitleComponent() {
	    	return new GradientTitlePanel(BasePanel.getLangString("XPathAssistantDialog.ExecuteOn"));
	    }

	    @Override
		protected GradientTitlePanel createVariableTitleComponent() {
	    	// Created once, so setVariableTitlePanelText changes the panel that is shown.
	    	if (variableTitlePanel == null) {
	    		variableTitlePanel = new GradientTitlePanel(BasePanel.getLangString("XmlPanelWithVariables.Variables"));
	    	}
	    	return variableTitlePanel;
	    }

	    public void setVariableTitlePanelText(String titleText) {
	    	GradientTitlePanel titlePanel = createVariableTitleComponent();
	    	titlePanel.setTitle(titleText);
	    }

	    /**
	     * for namespace aware xml panel to add the new namespaces to namespace table when a new xml document file is opened
	     * Also reset all required properties for the  xml panel
	     * @param title
	     * @return the source xml panel
	     */
	    @Override
		protected XmlPanelWithVariables.VariablesXmlPanel createXmlPanel(final String title) {
			VariablesXmlPanel srcXmlPanel = new VariablesXmlPanel("", Colors.SOURCE_TREE, Colors.backgroundColor, Colors.SOURCE_TREE_BACKGROUND) {

			    /** Generated serial version ID. */
				private static final long serialVersionUID = 1L;

				@Override
				public void setData(Object data, MimeTypes mimeTypes) {
					super.setData(data, mimeTypes);
					final Map<String, String> namespaces = getNamespaceAware().getNamespacesByPrefix();

					// add the namespaces of the new document to the namespace table
					getNamespaceTable().addNamespaces(namespaces);


				}

				@Override
				public void toggleSearchField() {
					super.toggleSearchField();
					// Closing the search re-evaluates so the result marks come back. Opening it
					// clears the marks, since markNodesInXmlPanel does nothing while it is open.
					if(!isSearchFieldVisible()) {
						getXPathResultUpdater().setUpdateNeeded();
					} else {
						XmlTree treeComponent = getTreeComponent();
						if(treeComponent != null) {
							treeComponent.markReset();
						}
					}
				}

				@Override
				protected void defaults() {
					defaultTextEditor();
					defaultTreeEditor();
					defaultSchemaEditor();
					// The schema view is read only, and the panel starts in tree view.
					getSchemaComponent().setEditable(false);
					setView("tree");
				}
			};

			((XmlTree) srcXmlPanel.getActiveComponent()).getTreeModel().addTreeModelListener(new TreeModelListener() {
				@Override
				public void treeNodesChanged(final TreeModelEvent e) {
					getXPathResultUpdater().setUpdateNeeded();
				}

				@Override
				public void treeNodesInserted(final TreeModelEvent e) {
					getXPathResultUpdater().setUpdateNeeded();
				}

				@Override
				public void treeNodesRemoved(final TreeModelEvent e) {
					getXPathResultUpdater().setUpdateNeeded();
				}

				@Override
				public void treeStructureChanged(final TreeModelEvent e) {
					getXPathResultUpdater().setUpdateNeeded();
				}});

			srcXmlPanel.addActionListener(e -> {
				if (e.getActionCommand().equals("open")) {
					(srcXmlPanel).setTitle(BasePanel.getLangString("XMLSourceFile") + ": " + (srcXmlPanel).getDocumentName());
					srcXmlPanel.getTreeComponent().expandRow(0);
				}
			});

			return srcXmlPanel;
		}

		/** {@inheritDoc} */
	    @Override
		public void setVariables(final IBISPropertyHandler variableValuesToSet)
	    {
			if(!disableVariablesPanel && dataPanel.getVariableInstanceTable() != null) {
				// Null keeps the current values but still fills in example values and reloads the
				// table.
				if(variableValuesToSet != null) {
					variableValues.clear();
					for(final IBISProperty wfVariableValue : variableValuesToSet.getPropertyArray()) {
						try {
							variableValues.setProperty(wfVariableValue);
						} catch (final Exception e){
							Tracer.warn("loadVariablesFromClipboard(): error setting property "+wfVariableValue.getName()+": " + e.getMessage());
						}
						// Without given definitions, a definition is created for each value whose
						// name is unknown.
						if(noVariableDefinitionsGiven && !variables.containsVariableDefinition(wfVariableValue.getName())) {
							variables.put(WorkflowVariableDefinitionFactory.newInstance(wfVariableValue));
						}
					}
				}
				addVariableExampleValues();
				reloadVariablesTable();
			}
		}

	    @Override
	    protected void loadVariablesFromClipboard() {
	    	if(!disableVariablesPanel && dataPanel.getVariableInstanceTable() != null) {
	    		if(noVariableDefinitionsGiven) {
	    			final I_Workflow workflow = TestResultsClipboard.getTestResultWorkflow();
	    			if(workflow != null) {
	    				variables.putAll(workflow.getVariableDefinitions());
						// Workflow schemas are merged without duplicates, and the list is created
						// if none was set.
						if(schemas == null) {
							schemas = new ArrayList<>();
						}
	    				for(final WorkflowSchema wfSchema : workflow.getSchemas().getSchemas()) {
							if(!schemas.contains(wfSchema)) {
								schemas.add(wfSchema);
							}
						}
	    			}
	    		}
	    		setVariables(TestResultsClipboard.getTestResultWorkflowVariables());
	    	}
	    }

	    @Override
	    protected void loadDataStreamFromClipboard() {
	    	// The source stays empty, so clipboard data is ignored.
	    	if(useEmptySrcDoc) {
	    		return;
	    	}

		    // if the clipboard content is an xml doc, load it namespace aware,
		    // otherwise use the default loading
		    if (TestResultsClipboard.existsTestResultFile()) {
		      File testResultFile = TestResultsClipboard.getTestResultFile();
		      NamespaceAware namespaceAware = new NamespaceAware();
		      try	{
		        namespaceAware.parse(testResultFile.getAbsolutePath());	        
		      }
		      catch (final Exception e) { 
		    	  //an Exception that is ignored here on purpose
		      }

		      // When parsing fails the document is null and the default loading is used.
		      if (namespaceAware.getDocument() == null) {
		        super.loadDataStreamFromClipboard();
		      }
		      else {					        
	            try {	              
	              //To create a new fresh file for the namespace aware:
	              getXmlPanel().setNamespaceAware(namespaceAware);
		          // A temp copy of the parsed document becomes the panel's location.
		          recoverHelper.writeRecoverFileInTemp(namespaceAware.getDocument());
		          getXmlPanel().setTitle(BasePanel.getLangString("TestResultsClipboard.loader.menuEntry"));
				  getXmlPanel().setLocationURI(recoverHelper.getRecoverFile());
	            }
	            catch (final Exception e) {
	                IBISMessage.getInstance().showErrorStackTrace(e);	                
	              }
			}
		}
	}


    }


	    //***************************************************

	    /**
		 * @desc Remove completions assigned to XpathFunctionQNames
		 */
		private void removeXsltFunctionAutoCompleteCompletion(){
			// The lists keep their entries after removal; initAutoCompletion or
			// updateAutoCompletionForXml replaces them.
			for(XpathAutoCompleteBasicCompletion xpathAutoCompleteCompletion:xsltFunctionAutoCompleteCompletionList){
				autoCompleteCompletionProvider.removeCompletion(xpathAutoCompleteCompletion);
			}
		}
		/**
		 * @desc Remove completions assigned to XpathFunctionQNames and variables
		 */
		private void removeXsltVariablesAutoCompleteCompletion(){
			for(BasicCompletion xmlAutoCompleteCompletion:xsltVariablesAutoCompleteCompletionList){
				autoCompleteCompletionProvider.removeCompletion(xmlAutoCompleteCompletion);
			}
		}
		/**
		 * @desc Remove completions for xml tree elements
		 */
		private void removeXmlTreeElementAutoCompleteCompletion(){
			for(XMLTreeAutoCompleteBasicCompletion xmlAutoCompleteCompletion:xmlAutoCompleteCompletionList){
				autoCompleteCompletionProvider.removeCompletion(xmlAutoCompleteCompletion);
			}
		}
		/**
		 * @desc To update autocompletion for xml tree elements
		 * @param xmlTagNodeName(Complete abosulute path or partial path of a tag)
		 */
		private void updateAutoCompletionForXml(String xmlTagNodeName) {
			// Needs a loaded document with a root element; otherwise the old element completions
			// stay.
			if(null != dataPanel.getXmlPanel().getDocument() && null != dataPanel.getXmlPanel().getDocument().getRootElement()){
				removeXmlTreeElementAutoCompleteCompletion();
				xmlAutoCompleteCompletionList= new ArrayList<XMLTreeAutoCompleteBasicCompletion>();
				expressionTextArea.getSelectedText();
				List<String> elementNameList= XmlUtil.getChildElements(dataPanel.getXmlPanel().getDocument().getRootElement(),xmlTagNodeName );
				for (String alphabet: elementNameList) {
					XMLTreeAutoCompleteBasicCompletion xmlAutoCompletion = new XMLTreeAutoCompleteBasicCompletion(autoCompleteCompletionProvider, alphabet );
					autoCompleteCompletionProvider.addCompletion(xmlAutoCompletion);
					xmlAutoCompleteCompletionList.add(xmlAutoCompletion);
				}
			}
		}
		/**
		 * @desc To update auto completion for variables
		 * @param oldName(Actual variable name)
		 * @param newName(changed variable name)
		 */
		private void updateAutoCompletion(Object oldName,Object newName){
			if(null != newName && null != oldName){
				String forInsert = newName.toString();
				String forUpdate = oldName.toString();
				// An empty old name means a new variable: an existing "$new" entry is removed
				// before adding, so it is not offered twice.
				if(forUpdate.trim().equalsIgnoreCase("")){
					forUpdate= forInsert;
				}
				List<Completion> completionByInputText = autoCompleteCompletionProvider.getCompletionByInputText("$".concat(forUpdate));
				if(null != completionByInputText && completionByInputText.isEmpty()==false && completionByInputText.listIterator().hasNext()){
					// Only the first matching completion is removed. Example: renaming a to b
					// removes "$a" and adds "$b".
					autoCompleteCompletionProvider.removeCompletion(completionByInputText.listIterator().next());
				}
				// An empty new name only removes the old completion.
				if(!forInsert.trim().equalsIgnoreCase("")){
					autoCompleteCompletionProvider.addCompletion(new BasicCompletion(autoCompleteCompletionProvider, "$".concat(forInsert)));
				}
			}
		}

		public Map<String,String> getFunctionQNameMap() {
			return functionQNameMap;
		}

		/**
		 * Declares every prefix used as "prefix:name(" in the expression, e.g. "fn:concat(a,
		 * my:f(b))" yields the prefixes fn and my. The scan runs only when the text differs from
		 * the last text scanned. So if the namespace table is edited while the expression stays
		 * the same, nothing is added again.
		 */
		private void setAllUndeclaredNameSpacesFromXpathText(String xPathText) {
			if(!oldXpathText.equals(xPathText)){
				oldXpathText = xPathText;

				Matcher matcher = pattern.matcher(xPathText);

				// declare the prefixes of all function calls in the xpath
				Map<String , String> nameSpacesMap = getNamespaceTable().getNamespaces();
				while (matcher.find()) {
					String group = matcher.group(1);
					// xs and xsd are always mapped to the XML Schema namespace, overwriting any
					// URI the table already had for them.
					if(group.equals("xs") || group.equals("xsd")) {
						nameSpacesMap.put(group, "http://www.w3.org/2001/XMLSchema");
						continue;
					} else if (!nameSpacesMap.containsKey(group) && functionQNameMap.containsKey(group)) {
						nameSpacesMap.put(group, functionQNameMap.get(group));
					} else if(!nameSpacesMap.containsKey(group) && !functionQNameMap.containsKey(group)) {
						nameSpacesMap.put(group, EMPTY_NAMESPACE_URI);
					}
				}
				// The table is replaced with the merged map, and evaluateXPath passes that table's
				// namespaces to the evaluation right after this call.
				getNamespaceTable().setNamespaces(nameSpacesMap);
			}
		}

}
