package com.velnonex.ibis.configuration.webservice;

import com.velnonex.ibis.configuration.module.IBISBaseModulePanel;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.xsd.impl.DefaultXsdLocator;
import com.velnonex.ibis.configuration.webservice.endpointeditor.EndpointEditor;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.plugins.webservice.WSConnectorDefinedEndpointProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor panel for editing the Web service modules in the ibis configuration
 * suite. Loads and stores the properties of the edited module and shows them
 * in an endpoint editor.
 */
public abstract class WebServiceEditorPanel extends IBISBaseModulePanel implements I_IBISModuleEditorPlugin {
	private static final long serialVersionUID = 1L;

	/** Tracer for this class. */
	private static final IBISTracer TRACER = IBISTracer.getTracer(WebServiceEditorPanel.class);

	/** The properties holding the properties of the module (IBISPropertyHandler). */
	private IBISPropertyHandler moduleProperties = null;

	/** The module currently edited/viewed by this editor. */
	private ModuleTreeNode activeModuleTreeNode;

	/** Panel for editing endpoint properties (for connectors and listeners). */
	private EndpointEditor endpointEditorPanel;

	/** Storing the MD5 hash of the module properties. */
	private final transient ModuleMD5 moduleMD5 = new ModuleMD5();

	/** <code>true</code> if this tab is editable, otherwise <code>false</code>. */
	private boolean editable = true;

	/** The local toolbar. */
	private IBISJToolBar localToolBar;

	/** The panel stating that a partner link is used. */
	private IBISJPanel partnerLinkPanel;

	/** The name of the module to which this panel is connected. */
	private String moduleName;

	/**
	 * Creates a new <code>WebServiceEditorPanel</code> to provide access to the
	 * web service properties.
	 */
	public WebServiceEditorPanel() {
	}

	@Override
	public String getPluginName() {
		return "Web Service Editor";
	}

	@Override
	public String getImageName() {
		return null;
	}

	@Override
	public boolean isModuleEditorPlugin() {
		return true;
	}

	@Override
	public void initializeToolBar(IBISJToolBar toolBar) {
		addStandardToolBarItems(this, toolBar);

		// localToolBar is created in initialize(), which must run before this method. Clearing it
		// first keeps repeated calls from adding the standard items twice.
		localToolBar.removeAll();
		addStandardLocalToolBarItems(localToolBar);
	}

	@Override
	public void initializeServerSideToolBar(IBISJToolBar toolBar) {
		addStandardServerSideToolBarItems(this, toolBar);
	}

	@Override
	public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isInEditMode) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isShowModuleEditorInWizard() {
		return true;
	}

	/**
	 * Sets whether this panel and its endpoint editor are editable.
	 */
	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;

		// The editor exists only after initialize(). The flag is still kept, and
		// reloadEndpointEditorPanel() applies it later as the read-only state of the endpoint
		// properties.
		if (endpointEditorPanel != null) {
			endpointEditorPanel.setEditable(editable);
		}
	}

	@Override
	public void initialize() {
		setLayout(new BorderLayout());

		localToolBar = IBISComponentFactory.createToolBar().withName("Toolbar");
		partnerLinkPanel = createPartnerLinkPanel();
		endpointEditorPanel = new EndpointEditor();

		IBISJPanel panel = new IBISJPanel(new BorderLayout());
		panel.add(localToolBar, BorderLayout.NORTH);
		panel.add(partnerLinkPanel, BorderLayout.SOUTH);

		add(panel, BorderLayout.NORTH);
		add(endpointEditorPanel, BorderLayout.CENTER);
	}

	private IBISJPanel createPartnerLinkPanel() {
		IBISJPanel panel = new IBISJPanel(new RowLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel whiteInfoPanel = new JPanel(new BorderLayout());
		whiteInfoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		whiteInfoPanel.setBackground(Color.WHITE);
		JLabel serviceInfoLabel = new JLabel(BasePanel.getLangString("WebServiceConnector.Listener.UsesPartnerLink"));

		whiteInfoPanel.add(serviceInfoLabel);
		panel.add(whiteInfoPanel);
		// The partner link notice starts hidden. load() shows it only when the module uses a
		// partner link.
		panel.setVisible(false);

		return panel;
	}

	@Override
	public void restoreWorkSpace() {
		// Hint: not implemented yet
	}

	/**
	 * Clears the endpoint editor, hides the partner link panel and drops the
	 * loaded module properties.
	 */
	public void clear() {
		// This needs initialize() to have run, since both components are created there. After
		// clearing, moduleProperties is null, so save, prepare and isModified skip the properties.
		endpointEditorPanel.clear();
		partnerLinkPanel.setVisible(false);
		moduleProperties = null;
	}

	/**
	 * Loads the module properties for the given module tree node into this panel.
	 * 
	 * @param moduleTreeNode the node to load properties for.
	 */
	@Override
	public void load(ModuleTreeNode moduleTreeNode) {
		activeModuleTreeNode = moduleTreeNode;
		TRACER.debug("load " + moduleTreeNode);
		// The file name is the temp directory with the module name and ".xml" appended, and no
		// separator is added here. For example, module "Orders" gives the user temp directory
		// followed by "Orders.xml". save() builds the same path.
		String moduleName = activeModuleTreeNode.getModuleData().getModuleName();
		String fileName = WorkSpace.getDirectoryUserTmp() + moduleName + ".xml";
		load(new ModulePropertyHandler(fileName), moduleName);
	}

	@Override
	public void load(ModulePropertyHandler pHandler, String moduleName) {
		// Clearing first drops the previous module's editor contents before the new handler and
		// name are set.
		clear();

		this.moduleProperties = pHandler;
		this.moduleName = moduleName;

		// keep md5 value for detection of change in module at a later point
		// for this 'md5-variable' we need to store the moduleproperties
		moduleMD5.keepFrom(moduleProperties);

		// A partner link module shows only this notice. reloadEndpointEditorPanel() then hides the
		// endpoint editor for it.
		partnerLinkPanel.setVisible(WSConnectorPropertiesImpl.isUsePartnerLink(moduleProperties));

		// reload the endpoint editor panel
		reloadEndpointEditorPanel();
	}

	/**
	 * Reloads the contents of the endpoint editor panel.
	 */
	private void reloadEndpointEditorPanel() {
		TRACER.debug("reloadEndpointEditorPanel()");

		// The endpoint editor is filled only when properties are loaded and no partner link is
		// used. In every other case it is hidden.
		if ((moduleProperties != null) && !WSConnectorPropertiesImpl.isUsePartnerLink(moduleProperties)) {
			WSConnectorDefinedEndpointProperties endpointProperties = new WSConnectorDefinedEndpointProperties(
					moduleProperties);
			// A tag is found only when a server-side module or workflow tree node is selected.
			// Without one, the XSD locator of the definition is left unchanged.
			String currentTag = getTagOfCurrentlySelectedModule();
			if (currentTag != null) {
				try {
					DefaultXsdLocator wrappedXsdLocator = new DefaultXsdLocator();
					wrappedXsdLocator.setTagName(currentTag);
					// A failure to obtain the WSDL definition is ignored here, and the editor is
					// still shown without the tagged XSD locator.
					endpointProperties.getWSDLDefinitionThrowing().getXsdLocator()
							.setExternalXsdLocator(wrappedXsdLocator);
				} catch (Exception f) {
					// hint: Exception can be swallowed
				}
			}
			// The read-only state is set before show() so the editor displays the properties in
			// the current editable mode.
			endpointProperties.setEndpointPropertiesReadOnly(!editable);
			endpointEditorPanel.show(endpointProperties);
		} else {
			endpointEditorPanel.setVisible(false);
		}
	}

	/**
	 * Returns the tag of the object currently selected in the module editor.
	 * 
	 * @return String tag or null.
	 */
	private String getTagOfCurrentlySelectedModule() {
		// This stays null unless the module editor or workflow tab is selected with its server
		// tree tab, and the selected node has data with a tag.
		String tagName = null;
		if (BasePanel.myIBISConfigurationSuite.isTabbedPaneSelected(ModuleEditorPanel.class.getName())
				&& BasePanel.getModuleEditorPanel().isServerModuleTreeTabbedPaneSelected()) {
			ModuleTreeNode selectedNode = BasePanel.getModuleEditorPanel().getServerModuleTree().getSelectedNode();
			tagName = (selectedNode != null) && (selectedNode.getModuleData() != null)
					? selectedNode.getModuleData().getTag()
					: null;
			if (tagName != null) {
				TRACER.debugf("getTagOfCurrentlySelectedModule: tagged module tree node selected; using tagName=%s",
						tagName);
			}
		} else if (BasePanel.myIBISConfigurationSuite.isTabbedPaneSelected(WorkflowPanel.class.getName())
				&& BasePanel.getWorkflowPanel().isServerWorkflowTreeTabbedPaneSelected()) {
			WorkflowTreeNode selectedNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode();
			tagName = (selectedNode != null)
					&& (selectedNode.getWorkflow() != null) ? selectedNode.getWorkflow().getTag() : null;
			if (tagName != null) {
				TRACER.debugf("getTagOfCurrentlySelectedModule: tagged workflow tree node selected; using tagName=%s",
						tagName);
			}
		}
		return tagName;
	}

	/**
	 * Validates the panel, prepares the properties and saves them to the
	 * module's temporary file.
	 * 
	 * @return the <code>ModuleErrors</code> generated while saving.
	 */
	@Override
	public ModuleErrors save() {
		// Validation errors do not stop the save. A failure while moving editor data into the
		// properties is added to the returned errors, and the file is still written.
		ModuleErrors pErrors = validatePanel();
		try {
			preparePropertiesBeforeSaving();
		} catch (Exception ex) {
			TRACER.error(ex);
			pErrors.addException(ex);
		}

		// When nothing is loaded, no file is written and only the validation result is returned.
		if (moduleProperties != null) {
			String fileName = WorkSpace.getDirectoryUserTmp() + moduleName + ".xml";
			moduleProperties.save(fileName);
		}
		return pErrors;
	}

	/**
	 * This method is needed for validating the panel directly.
	 * 
	 * @return the cumulated errors for the module.
	 */
	@Override
	public ModuleErrors validatePanel() {
		return endpointEditorPanel.validatePanel();
	}

	/**
	 * Transfers the data of the endpoint editor into the module properties
	 * before they are saved.
	 */
	@Override
	public void preparePropertiesBeforeSaving() {
		// Without loaded properties the editor has nowhere to write, so its data is not
		// transferred.
		if (moduleProperties != null) {
			endpointEditorPanel.save();
		}
	}

	@Override
	public ModuleTreeNode getCurrentModuleTreeNode() {
		return activeModuleTreeNode;
	}

	/**
	 * Determines whether the module properties have changed since they were
	 * loaded, by comparing their MD5 hash.
	 * 
	 * @return <code>true</code> if the properties have been changed.
	 */
	@Override
	public boolean isModified() {
		boolean modified = false;
		// With nothing loaded, the panel always reports itself unmodified.
		if (moduleProperties != null) {
			modified = moduleMD5.isModified(this.moduleProperties);
		}
		TRACER.debug("isModified: " + modified);
		return modified;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean download(ModuleTreeNode moduleTreeNode) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("download(moduleTreeNode=" + moduleTreeNode + ")");
		}
		// Success means the download returned a non-null result.
		return downloadModuleProperties(moduleTreeNode) != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean upload(ModuleTreeNode moduleTreeNode, String userGroup) {
		TRACER.debug("upload(moduleTreeNode=" + moduleTreeNode + ", userGroup=" + userGroup + ")");
		return uploadModuleProperties(moduleTreeNode, userGroup);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterUpload(ModuleTreeNode moduleTreeNode) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("afterUpload(moduleTreeNode=" + moduleTreeNode + ")");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean copy(ModuleTreeNode newNodeToCopyFrom, String newModuleName) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug(
					"copy(moduleTreeNode=" + newNodeToCopyFrom + ", newModuleName=" + newModuleName + ")");
		}
		return copyModuleProperties(newNodeToCopyFrom, newModuleName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteLocalWorkingFiles(ModuleTreeNode moduleTreeNode) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("deleteLocalWorkingFiles(moduleTreeNode=" + moduleTreeNode + ")");
		}
		deleteLocalModuleProperties(moduleTreeNode);
	}
}
