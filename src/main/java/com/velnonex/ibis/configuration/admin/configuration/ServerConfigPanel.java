/*
 * Shows the server configuration as a Swing tab: a tree of configuration nodes on the left and a
 * property sheet on the right, all built in lazyConstructor, which must run before any other
 * method here touches the tree, sheet or registries. Selecting a tree node loads that node's
 * properties into the sheet, and edits reported by the tree model are collected in the shared
 * changedProperties list, which keeps the panel dirty until save writes them to
 * ServerConfiguration. Changes published by ServerConfiguration trigger reloadPanelData on the
 * event dispatch thread, and checkForUpdate then lays any still pending edits over the freshly
 * loaded values. When a portal or process user server type changes, getProperties rebuilds the
 * sheet from the enclosing map property.
 */
package com.velnonex.ibis.configuration.admin.configuration;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationCategoryTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerInformationTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerPortalDeploymentTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerPortalTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTree;
import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeModel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.ServerConfigOptions;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.editor.PropertyEditorRegistry;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Implements ObservationObserver so that eventOccurred receives the TOOLSET_SHUTDOWN and
 * TOOLSET_DESTRUCTOR subjects registered in lazyConstructor.
 */
public class ServerConfigPanel extends LazyTabbedPaneComponent implements ObservationObserver {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ServerConfigPanel.class);

	/**
	 * Pending edits that have not been stored yet. MyModelPropertyChangeListener adds to it
	 * without duplicates, since contains compares by equals. Save methods remove each entry once
	 * it is stored. Most accesses synchronize on the list itself.
	 */
	private final List<IBISProperty> changedProperties = new ArrayList<>();

	public static final String ERROR_SHOWN = "errorIsShown";

	/**
	 * Key of the entry inside the PortalServer map that holds the selected portal type. It is also
	 * matched against the old value of tree model events to detect a portal type change.
	 */
	private static final String PORTAL_SERVER_TYPE = "PortalServerType";

	/**
	 * These three fields stay null until lazyConstructor builds the split pane, so the methods
	 * that use them depend on that call.
	 */
	private IBISJSplitPane mainSplitPane;
	private ServerConfigurationTree configurationTree;
	private IBISPropertySheetPanel propertyPanel;

	/**
	 * Transient, so these are not serialized with the component; lazyConstructor creates them.
	 */
	private transient PropertyViewerRegistry viewerRegistry;
	private transient PropertyEditorRegistry editorRegistry;
	private transient ServerPropertyChangeListener serverPropertyChangeListener;

	public ServerConfigPanel() {
		TRACER.debug("ServerConfigPanel()");
	}

	@Override
	public String getHelpIdentifier() {
		return "Configuration.General";
	}

	/**
	 * && binds tighter than ||, so a system administrator always passes. Any other user needs the
	 * Configuration use right and a role other than "Project Lead"; a user with that right and the
	 * role "Project Lead" is refused.
	 */
	public static boolean canAdd() {
		return CurrentUser.isSystemAdministrator() || CurrentUser.hasUseRight("Configuration") && !"Project Lead".equals(CurrentUser.getRole());
	}

	@Override
	public boolean canAddTab() {
		return canAdd();
	}

	/**
	 * Returns context specific title for tab
	 *
	 * @return String title string
	 */
	@Override
	public String getTabPaneTitle() {
		return getLangString("CommonConfiguration");
	}

	/**
	 * The selected node is shown again even when reinitializing the handler fails. The sheet then
	 * displays whatever the handler now holds, and checkForUpdate reapplies any unsaved edits.
	 */
	@Override
	protected void reloadPanelData() {
		super.reloadPanelData();
		TRACER.debug("reloadPanelData()");
		try {
			ServerConfiguration.getHandler().initialize();
		} catch (Exception e) {
			TRACER.debug("reloadPanelData()", e);
			IBISMessage.getInstance().showError(this, e);
		}
		showConfigurationDetails(configurationTree.getSelectedNode());
	}

	/**
	 * A null selection leaves the sheet unchanged. For every node except ServerInformationTreeNode
	 * the viewer registry is replaced by the editor registry, so only the information node stays
	 * read-only. Pending edits are laid over the loaded properties before the repaint.
	 */
	void showConfigurationDetails(ServerConfigurationTreeNode selectedNode) {
		if (selectedNode != null) {
			propertyPanel.getTable().setEditorRegistry(viewerRegistry);
			// if selected node in tree is the ServerInformation node,
			// the propertyPanel should be grey, cause the user can't
			// edit there the properties
			if (!(selectedNode instanceof ServerInformationTreeNode)) {
				propertyPanel.getTable().setEditorRegistry(editorRegistry);
			}
			propertyPanel.setMode(selectedNode.getViewRepresentation());
			IBISProperty[] properties = configurationTree.getPropertiesOfNode(selectedNode);
			propertyPanel.setProperties(properties);
			checkForUpdate(selectedNode, properties);
			refreshPropertyPanel();
		}
	}

	/**
	 * Used when a portal or process user map is rebuilt into a flat list. The editor registry is
	 * set last, so the given properties are editable, and the view mode is fixed at 1 instead of
	 * coming from a node.
	 */
	void showConfigurationDetails(IBISProperty[] props) {
		propertyPanel.getTable().setEditorRegistry(viewerRegistry);
		propertyPanel.getTable().setEditorRegistry(editorRegistry);
		propertyPanel.setMode(1);
		propertyPanel.setProperties(props);

		refreshPropertyPanel();
	}

	/**
	 * Carries unsaved edits into properties freshly loaded for a node, so switching nodes or
	 * reloading does not hide them. Only the first matching property receives each value. Events
	 * are switched off while a value is copied, so the copy does not fire change events. A failure
	 * on one pending entry is logged, and the loop goes on with the next.
	 */
	private void checkForUpdate(ServerConfigurationTreeNode selectedNode, IBISProperty[] properties) {
		synchronized (changedProperties) {
			if (!changedProperties.isEmpty()) {
				for (IBISProperty changedProp : changedProperties) {
					try {
						if (TRACER.isDebugEnabled()) {
							TRACER.debug("check for update: " + changedProp.getName());
						}
						if (changedProp instanceof MapProperty) {
							String selectedNodeName = selectedNode.toString();
							// Because && binds before ||, this holds in two cases. One is a node
							// named "Portal Server" or "Portal" with a changed PortalServer or
							// Portal map. The other is a changed ProcessUserServer map with a node
							// named "Process User", or a ServerProcessUserTreeNode named "Server".
							if (("Portal Server".equals(selectedNodeName) || "Portal".equals(selectedNodeName)) && (changedProp.getName().equals("PortalServer") || changedProp.getName().equals("Portal"))
									|| ("Process User".equals(selectedNodeName)
											|| "Server".equals(selectedNodeName) && selectedNode instanceof ServerProcessUserTreeNode) && changedProp.getName().equals("ProcessUserServer")) {
								refreshPortalProcessUserPanels(selectedNodeName, (MapProperty) changedProp, properties);
							}
							// Entries inside a map are matched by both name and category. Plain
							// properties below are matched by name alone.
							for (IBISProperty innerChangedProp : ((MapProperty) changedProp).getPropertyArray()) {
								for (IBISProperty prop : properties) {
									if (innerChangedProp.getName().equals(prop.getName()) &&  innerChangedProp.getCategory().equals(prop.getCategory())  && !innerChangedProp.getValue().equals(prop.getValue())) {
										prop.fireEventsEnabled(false);
										prop.setValue(innerChangedProp.getValue());
										prop.fireEventsEnabled(true);
										break;
									}
								}
							}
						} else {
							for (IBISProperty prop : properties) {
								if (changedProp.getName().equals(prop.getName()) && !changedProp.getValue().equals(prop.getValue())) {
									prop.fireEventsEnabled(false);
									prop.setValue(changedProp.getValue());
									prop.fireEventsEnabled(true);
									break;
								}
							}
						}
					} catch (Exception e) {
						TRACER.warn("checkForUpdate()", e);
					}
				}
			}
		}
	}

	/**
	 * For the "Portal" node, the rebuilt list keeps the deployment properties, which are assumed
	 * to be the last N entries of properties, where N is the number of properties of a fresh
	 * ServerPortalDeploymentTreeNode. Example: 4 map entries, N = 3 and 10 shown properties give
	 * an array of 7, made of the 4 map entries followed by properties[7] to properties[9].
	 */
	private void refreshPortalProcessUserPanels(String serverType, MapProperty changedProp, IBISProperty[] properties) {
		if ("Portal".equals(serverType)) {
			List<IBISProperty> props = getProperties(changedProp, "PortalServer");
			int countPortalDeploymentProp = (new ServerPortalDeploymentTreeNode()).getProperties().size();
			IBISProperty[] propArray = new IBISProperty[props.size() + countPortalDeploymentProp];
			// The array already has room for the deployment entries, so toArray fills it in place.
			// The loop below then overwrites, from index props.size() on, any slot toArray nulled.
			propArray = props.toArray(propArray);
			int index = props.size();
			for (int i = properties.length - countPortalDeploymentProp; i < properties.length; i++) {
				propArray[index++] = properties[i];
			}
			showConfigurationDetails(propArray);
		} else if ("Portal Server".equals(serverType)) {
			List<IBISProperty> props = getProperties(changedProp, "PortalServer");
			IBISProperty[] propArray = new IBISProperty[props.size()];
			propArray = props.toArray(propArray);
			showConfigurationDetails(propArray);
		} else if ("Process User".equals(serverType) || "Server".equals(serverType)) {
			List<IBISProperty> props = getProperties(changedProp, "ProcessUserServer");
			IBISProperty[] propArray = new IBISProperty[props.size()];
			propArray = props.toArray(propArray);
			showConfigurationDetails(propArray);
		}
	}

	/**
	 * Forces the sheet to lay out and repaint after its property set or enabled state changed.
	 */
	private void refreshPropertyPanel() {
		propertyPanel.validate();
		propertyPanel.invalidate();
		propertyPanel.repaint();
	}

	/**
	 * The order is required. The registries must exist before anything is shown.
	 * createMainSplitPane assigns configurationTree and propertyPanel, which prepareTree and
	 * adjustRowWidths then use. adjustRowWidths runs last because it reads the divider location of
	 * the split pane assigned just before.
	 */
	@Override
	protected void lazyConstructor() {
		TRACER.debug("lazyConstructor()");
		setLayout(new BorderLayout());
		viewerRegistry = new PropertyViewerRegistry();
		editorRegistry = new PropertyEditorRegistry();
		mainSplitPane = createMainSplitPane();
		add(mainSplitPane, BorderLayout.CENTER);
		// property changed listener

		serverPropertyChangeListener = new ServerPropertyChangeListener();

		// From here on, every ServerConfiguration change except the two metadata defaults reloads
		// this panel. The listener is removed again on TOOLSET_DESTRUCTOR.
		ServerConfiguration.addPropertyChangeListener(serverPropertyChangeListener);

		configurationTree.prepareTree();
		IBISEventWorkerThread.getInstance().subscribe(this, "");

		// eventOccurred handles these subjects. Shutdown stores the divider location, and the
		// destructor removes the ServerConfiguration listener.
		ObservationManager.register("TOOLSET_SHUTDOWN", this);
		ObservationManager.register("TOOLSET_DESTRUCTOR", this);

		adjustRowWidths(propertyPanel.getTable());
	}

	private IBISJSplitPane createMainSplitPane() {
		// The arguments are evaluated left to right, so the tree panel and its field are created
		// before the property panel.
		IBISJSplitPane splitPane = IBISComponentFactory.createHorizontalSplitPane(
				createConfigurationTreePanel(),
				createPropertyPanel())
				.withName("Main");
		splitPane.setOpaque(false);
		return splitPane;
	}

	private IBISJPanel createPropertyPanel() {
		IBISJPanel panel = new IBISJPanel(new BorderLayout(5,5));
		propertyPanel = createPropertySheetPanel();
		panel.add(propertyPanel, BorderLayout.CENTER);
		return panel;
	}

	private IBISJPanel createConfigurationTreePanel() {
		// prepare tree
		IBISJPanel configTreePanel = new IBISJPanel(new BorderLayout());
		configurationTree = createConfigurationTree();
		configTreePanel.add(new TreeDecorator(configurationTree), BorderLayout.CENTER);
		return configTreePanel;
	}

	private ServerConfigurationTree createConfigurationTree() {
		// Overrides the tree's selection hook so that each selected node is shown in this panel's
		// property sheet.
		ServerConfigurationTree serverConfigurationTree = new ServerConfigurationTree() {
			@Override
			public void showDetailsForSelectedNode(ServerConfigurationTreeNode selectedNode) {
				ServerConfigPanel.this.showConfigurationDetails(selectedNode);
			}
		};
		// The cast expects the tree to use a ServerConfigurationTreeModel. Its listener turns
		// edits into pending changes and handles "Save" requests.
		ServerConfigurationTreeModel treeModel = (ServerConfigurationTreeModel) serverConfigurationTree.getTreeModel();
		treeModel.addPropertyChangeListener(new MyModelPropertyChangeListener());
		return serverConfigurationTree;
	}

	private IBISPropertySheetPanel createPropertySheetPanel() {
		IBISPropertySheetPanel panel = new IBISPropertySheetPanel();
		panel.setName("Panel:ServerSettings");
		// Sorting is switched off, so properties keep the order in which they are supplied.
		// refreshPortalProcessUserPanels relies on this when it keeps the deployment entries at
		// the end.
		panel.setSortingCategories(false);
		panel.setSortingProperties(false);
		panel.setToolBarVisible(false);
		panel.setDescriptionVisible(true);
		preparePropertyTable(panel.getTable());
		return panel;
	}

	private void preparePropertyTable(IBISPropertySheetTable table) {
		table.setName("Table:ServerSettings");
		table.setPropertyNameRenderer(new I18nPropertyNameRenderer());
		table.setHeaderEnabled(true);
		// Column 0 shows the property name and column 1 its value. Both headers come from language
		// strings.
		table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(getLangString("ServerConfigurationColumnName"));
		table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(getLangString("ServerConfigurationColumnValue"));
	}

	/**
	 * The base width is the screen width, replaced by the workflow panel width once that panel has
	 * a width above zero, minus the divider location. Example: a workflow width of 1200 and a
	 * divider at 300 leave 900, giving preferred widths of 270 for the name column and 630 for the
	 * value column.
	 */
	private void adjustRowWidths(JTable table) {
		double baseWidth = getToolkit().getScreenSize().getWidth();
		if (BasePanel.getWorkflowPanel() != null && BasePanel.getWorkflowPanel().getWidth() > 0) {
			baseWidth = BasePanel.getWorkflowPanel().getWidth();
		}
		if (mainSplitPane != null) {
			// With a divider location of zero or more, min picks baseWidth minus the divider
			// location.
			baseWidth = Math.min(baseWidth, baseWidth - mainSplitPane.getDividerLocation());
		}
		table.getTableHeader().setResizingAllowed(true);
		table.getTableHeader().getColumnModel().getColumn(0).setPreferredWidth((int) (baseWidth * 0.3));
		table.getTableHeader().getColumnModel().getColumn(1).setPreferredWidth((int) (baseWidth * 0.7));
	}

	/**
	 * The provided IBISJToolBar is initialized.
	 *
	 * @param listener ActionListener
	 * @param toolBar IBISJToolBar
	 */
	@Override
	public void initializeToolBar(ActionListener listener, IBISJToolBar toolBar) {
		TRACER.debug("initializeToolBar(toolBar=...)");
		super.initializeToolBar(listener, toolBar);
		// set our dirty flag if any property is still in our
		// changedProperties list

		setDirtyIfPropertyChanged();
	}

	private void setDirtyIfPropertyChanged() {
		synchronized (changedProperties) {
			if (!changedProperties.isEmpty()) {
				setDirty(true);
			}
		}
	}

	@Override
	public void save() {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("save");
		}
		synchronized (changedProperties) {
			// The order matters. savePortFilter stores the port filter on its own and removes it
			// from the list once stored, so saveProperties does not store it again. The BPC keys are reset
			// before saving, because that step compares against the values still stored. The BPC
			// URL update runs after the new values are stored.
			savePortFilter(changedProperties);
			// Keys are only reset in the map objects, which are then stored by saveProperties.
			adjustBPCAPIKeyAndBEKey(changedProperties);
			// The snapshot is taken after savePortFilter, so it excludes a stored port filter.
			// After removeAll it holds only what saveProperties stored. Example: pending
			// PortalServer and X with X failing leaves only PortalServer for the URL update.
			List<IBISProperty> storedProperties = new ArrayList<>(changedProperties);
			saveProperties(changedProperties);
			storedProperties.removeAll(changedProperties);
			updateVelnonexURLInBPC(storedProperties);
			// Properties that could not be stored stay pending and keep the panel dirty. The dirty
			// flag is reset on the event dispatch thread.
			if (changedProperties.isEmpty()) {
				SwingUtilities.invokeLater(() -> setDirty(false));
			}
		}
	}

	/**
	 * Saves the given properties and removes the stored ones from the list.
	 * @param changedProperties properties to save
	 */
	public void save(final List<IBISProperty> changedProperties) {
		TRACER.debug("save");
		synchronized (changedProperties) {
			savePortFilter(changedProperties);
			saveProperties(changedProperties);

			if (changedProperties.isEmpty()) {
				SwingUtilities.invokeLater(() -> setDirty(false));
			}
		}
	}

	/**
	 * Checks if there is a changed property in the list of changed properties. If there is
	 * the method returns true.
	 *
	 * @return is Process User Server Property changed
	 */

	public boolean isProcessUserServerPropertyChanged() {
		synchronized (changedProperties) {
			if (changedProperties.isEmpty()) {
				// nothing changed yet
				return false;
			} else {
				// check if the map is the changed property
				for (IBISProperty prop : changedProperties) {
					// The match is by name only, so any pending entry named ProcessUserServer
					// counts, whatever its values.
					if (prop.getName().equals("ProcessUserServer")) {
						return true;
					}
				}
				return false;
			}
		}
	}

	private void saveProperties(List<IBISProperty> propertyList) {
		// Each property is stored on its own. Stored properties are removed from the list. A
		// failure is reported and the property stays in the list, so the change is still pending.
		Iterator<IBISProperty> it = propertyList.iterator();
		while (it.hasNext()) {
			IBISProperty prop = it.next();
			try {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Store property: " + prop.getName());
				}
				// The PortalServer and ProcessUserServer maps are first reduced by
				// ServerConfiguration to the entries of the selected portal or process user, and
				// only the reduced property is stored.
				if (prop.getName().equals("PortalServer")) {
					IBISProperty newPropToSave = ServerConfiguration.filterPropertiesOfSelectedPortal(prop);
					ServerConfiguration.setProperty(newPropToSave);
				} else if (prop.getName().equals("ProcessUserServer")) {
					IBISProperty newPropToSave = ServerConfiguration.filterPropertiesOfSelectedProcessUser(prop);
					ServerConfiguration.setProperty(newPropToSave);
				} else {
					ServerConfiguration.setProperty(prop);
				}
				it.remove();

			} catch (Exception e) {
				TRACER.warn("saveProperties()", e);
				// The error is shown to the user for each failing property, and the loop then
				// continues with the rest.
				IBISMessage.getInstance().showError(this, e);
			}
		}
	}

	private void reloadServerDetails(List<IBISProperty> propertyList) {
		for (IBISProperty prop : propertyList) {
			try {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Reload property: " + prop.getName());
				}
				ServerConfiguration.reloadServerDetails(prop);
			} catch (Exception e) {
				TRACER.warn("reloadServerDetails()", e);
			}
		}
	}

	/**
	 * Stores only entries named like UserClientPortAllowed. A failure here is only logged. The
	 * entry stays in the list, so within save saveProperties tries it once more and shows the
	 * error then.
	 */
	private void savePortFilter(List<IBISProperty> propertyList) {
		Iterator<IBISProperty> it = propertyList.iterator();
		while (it.hasNext()) {
			IBISProperty prop = it.next();
			if (ServerConfiguration.UserClientPortAllowed.getName().equals(prop.getName())) {
				try {
					ServerConfiguration.setProperty(prop);
					// Only a stored entry is removed. A failed one stays pending.
					it.remove();
				} catch (Exception ex) {
					TRACER.warn("savePortFilter()", ex);
				}
			}
		}
	}

	/**
	 * Updates the process engine URL and identity provider in the Business Process Center.
	 * 
	 * @param propertyList
	 */
	private void updateVelnonexURLInBPC(List<IBISProperty> propertyList) {
		for (IBISProperty prop : propertyList) {
			if ("PortalServer".equals(prop.getName())) {
				try {
					// Only VelnonexException and MalformedURLException are caught here. A missing
					// type entry or a value that is not a LinkedHashMap throws out of save.
					String portalServerType = ((IBISProperty) ((LinkedHashMap<?, ?>) prop.getValue()).get(PORTAL_SERVER_TYPE)).getStringValue();
					if ("Business Process Center".equals(portalServerType) && prop instanceof MapProperty) {
						// The process engine URL is derived from the IS server URL entry. Passing
						// it through new URL means a malformed result is logged instead of sent.
						String velnonexUrl = BPCPortalUtil.parseAndGetProcessEngineUrl(((MapProperty) prop).get(ServerConfiguration.BPCPortalISServerUrl).getStringValue());
						BPCPortalUtil.updateVelnonexURLInBPC(new URL(velnonexUrl).toString());

						// The identity provider entry goes through the same parser and is sent
						// only when the parsed result is set.
						String identityProvider = BPCPortalUtil.parseAndGetProcessEngineUrl(((MapProperty) prop).get(ServerConfiguration.BPCIdentityProviders).getStringValue());
						if (StringUtil.isSet(identityProvider)) {
							BPCPortalUtil.updateIdentityProviderInBPC(identityProvider, false);
						}
					}
				} catch (VelnonexException e) {
					TRACER.error(e.getMessage());
				} catch (MalformedURLException e) {
					TRACER.error("URL is not proper " + e.getMessage());
				}
			}
		}

	}

	/**
	 * Only PortalServer entries whose portal type is "Business Process Center" are passed on.
	 * Their key entries are cleared inside the pending map itself.
	 */
	private void adjustBPCAPIKeyAndBEKey(List<IBISProperty> propertyList) {
		for (IBISProperty prop : propertyList) {
			if ("PortalServer".equals(prop.getName())) {
				// The same cast chain as in updateVelnonexURLInBPC. A runtime failure here stops
				// save before anything is stored.
				String portalServerType = ((IBISProperty) ((LinkedHashMap<?, ?>) prop.getValue()).get(PORTAL_SERVER_TYPE)).getStringValue();
				if ("Business Process Center".equals(portalServerType) && prop instanceof MapProperty) {
					resetBPCAPIKeyAndBEKey((MapProperty) prop);
				}
			}
		}
	}

	/**
	 * Compares the pending map with the stored PortalServer map. If nothing is stored, the stored
	 * server URL is missing, or it differs, the API key, backend key and identity providers are
	 * cleared. A changed IS server URL clears the backend key alone. Example: stored URL A and new
	 * URL B clear all three entries. The pending map must contain both URL entries and all three
	 * key entries.
	 */
	private void resetBPCAPIKeyAndBEKey(MapProperty prop) {
		MapProperty savedPortalServerValues = (MapProperty) ServerConfiguration.getProperty("PortalServer");
		MapProperty changedProperty = prop;
		String PORTAL_SERVER_URL_NAME = ServerConfiguration.BPCPortalServerUrl.getName();
		String PORTAL_IS_SERVER_URL_NAME = ServerConfiguration.BPCPortalISServerUrl.getName();
		if (savedPortalServerValues == null || (savedPortalServerValues.get(PORTAL_SERVER_URL_NAME) == null
				|| !savedPortalServerValues.get(PORTAL_SERVER_URL_NAME).getStringValue().equals(changedProperty.get(PORTAL_SERVER_URL_NAME).getStringValue()))) {
			resetAPIKeyBackendKeyAndIP(changedProperty, ServerConfiguration.BPCPortalServerApiKey.getName());
			resetAPIKeyBackendKeyAndIP(changedProperty, ServerConfiguration.BPCPortalServerBackendKey.getName());
			resetAPIKeyBackendKeyAndIP(changedProperty, ServerConfiguration.BPCIdentityProviders.getName());
		}
		if (savedPortalServerValues == null || (savedPortalServerValues.get(PORTAL_IS_SERVER_URL_NAME) == null
				|| !savedPortalServerValues.get(PORTAL_IS_SERVER_URL_NAME).getStringValue().equals(changedProperty.get(PORTAL_IS_SERVER_URL_NAME).getStringValue()))) {
			resetAPIKeyBackendKeyAndIP(changedProperty, ServerConfiguration.BPCPortalServerBackendKey.getName());
		}
	}

	/**
	 * Sets the named entry to an empty string and writes it back into the map. The entry must
	 * exist, since its value is set without a null check.
	 */
	private void resetAPIKeyBackendKeyAndIP(MapProperty changedProperty, String PORTAL_SERVER_URL_NAME) {
		IBISProperty property = changedProperty.get(PORTAL_SERVER_URL_NAME);
		property.setValue("");
		changedProperty.setProperty(property);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("actionPerformed(e=" + e + ")");
		}
		// Only "Refresh" is handled here. It reloads the handler and the shown node. Every other
		// source goes to the base class.
		String sourceText = getSourceText(e);
		if ("Refresh".equals(sourceText)) {
			reloadPanelData();
		}
		else {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug(sourceText + " actionPerformed not implemented here, call base class");
			}
			super.actionPerformed(e);
		}
	}

	@Override
	public void eventOccurred(String subject, Object object) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
		}
		if (subject.equals("TOOLSET_SHUTDOWN")) {
			// Stores the divider location as a workspace option under
			// DividerLocationTreeAndEditor.
			WorkSpace.setIntegerProperty(ServerConfigOptions.DividerLocationTreeAndEditor, mainSplitPane.getDividerLocation());
		}
		if (subject.equals("TOOLSET_DESTRUCTOR")) {
			// After this ServerConfiguration no longer calls reloadPanelData on this panel.
			ServerConfiguration.removePropertyChangeListener(serverPropertyChangeListener);
		}
	}

	@Override
	public void receiveEventList(Vector<EventData> eventList) {
	}

	/**
	 * Changes to the metadata registry and allocation defaults are ignored. Every other change
	 * schedules a full reload on the event dispatch thread, whatever thread fires the event.
	 */
	private class ServerPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (!ServerConfiguration.MetadataRegistryDefault.getName().equals(evt.getPropertyName())
					&& !ServerConfiguration.MetadataAllocationsDefault.getName().equals(evt.getPropertyName())) {
				SwingUtilities.invokeLater(ServerConfigPanel.this::reloadPanelData);
			}
		}
	}

	/**
	 * A "Save" event stores all pending changes. Any other event marks the panel dirty and records
	 * the new value when it is an IBISProperty. For a type change, the old value names the type
	 * entry and the new value is the enclosing map, whose rebuilt entries replace the sheet
	 * contents.
	 */
	private class MyModelPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("Property change: " + evt.getPropertyName());
			}
			if ("Save".equals(evt.getPropertyName())) {
				ServerConfigPanel.this.save();
			} else {
				synchronized (changedProperties) {
					setDirty(true);
					if (evt.getNewValue() instanceof IBISProperty) {
						if (!changedProperties.contains(evt.getNewValue())) {
							changedProperties.add((IBISProperty) evt.getNewValue());
						}
					}
					// SetProxy is a boolean property, which enables and disables the proxy properties in the property table.
					// So if there is a change this panel should be refreshed.
					if (ServerConfiguration.SetProxy.getName().equals(evt.getPropertyName())) {
						refreshPropertyPanel();
					}
					//WebServiceLogUseCustomLogger is a boolean property, which enables and disables the WebServiceLog property in the property table.
					//So if there is a change this panel should be refreshed.
					if (ServerConfiguration.WebServiceLogUseCustomLogger.getName().equals(evt.getPropertyName())) {
						refreshPropertyPanel();
					}
					// a changed server type rebuilds the shown properties
					if ("ProcessUserType".equals(evt.getOldValue())) {
						// The cast expects the new value of a type change event to be the whole
						// MapProperty.
						MapProperty prop = (MapProperty) evt.getNewValue();
						List<IBISProperty> props = getProperties(prop, "ProcessUserServer");
						IBISProperty[] propArray = new IBISProperty[props.size()];
						propArray = props.toArray(propArray);
						showConfigurationDetails(propArray);
						refreshPropertyPanel();

					} else if (PORTAL_SERVER_TYPE.equals(evt.getOldValue())) {
						MapProperty prop = (MapProperty) evt.getNewValue();
						List<IBISProperty> props = getProperties(prop, "PortalServer");
						IBISProperty[] propArray = new IBISProperty[props.size()];
						propArray = props.toArray(propArray);
						showConfigurationDetails(propArray);
						refreshPropertyPanel();
					}
				}
			}
		}
	}

	@Override
	public String getComponentName() {
		return "ServerSettings";
	}

	/**
	 * Naive implementation of an "undo"
	 * Call this in order to discard all changes made this far
	 */
	public void revertConfigurationDetails() {
		// Reloads the selected node's stored properties and drops every pending edit. The dirty
		// flag is left as it is.
		propertyPanel.setProperties(configurationTree.getPropertiesOfNode(configurationTree.getSelectedNode()));
		changedProperties.clear();
		refreshPropertyPanel();
	}

	/**
	 * Builds a flat list for the sheet from a portal or process user map. It always starts with
	 * the type select entry, which is added to the map from the default if absent and given its
	 * category. An empty map, or a server type other than the two handled, yields an empty list.
	 */
	private List<IBISProperty> getProperties(MapProperty map, String servertype) {
		
		List<IBISProperty> props = new ArrayList<>();
		String processUserType = getProcessUserServerType(map);
		String portalServerType = getPortalServerType(map);
		String defaultType = "false";

		if (Objects.equals(servertype, "ProcessUserServer") && !map.isEmpty()) {
			applyMapSetting(map, props, map.get(ServerConfiguration.ProcessUserServerType))
					.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

			// Any process user type other than "false", ProcessUserBPC, ProcessUserLDAP or
			// ProcessUserKeyCloak falls back to "false". Example: "ProcessUserFoo" becomes
			// "false".
			if (!processUserType.equals(defaultType) && !processUserType.equals("ProcessUserBPC")
					&& !processUserType.equals("ProcessUserLDAP") && !processUserType.equals("ProcessUserKeyCloak")
					|| processUserType == null) {
				processUserType = defaultType;
			}

			ProcessUserSystemInterface pi = ProcessUserSystemFactory.simpleBasicInterface(map, processUserType);

			// When a category node is selected, a fresh ServerProcessUserTreeNode is passed.
			// Otherwise the selected node is cast, so it must be a ServerProcessUserTreeNode.
			if ((configurationTree.getSelectedNode() instanceof ServerConfigurationCategoryTreeNode)) {
				pi.applyProcessUserServerConfigurationTree(new ServerProcessUserTreeNode(), map, props);
			} else {
				pi.applyProcessUserServerConfigurationTree((ServerProcessUserTreeNode) configurationTree.getSelectedNode(), map, props);
			}

		} else if (Objects.equals(servertype, "PortalServer") && !map.isEmpty()) {

			applyMapSetting(map, props, map.get(ServerConfiguration.PortalServerType))
					.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));

			// Portal types other than "false" and "Business Process Center" fall back to "false".
			// Only "Business Process Center" adds entries beyond the type select, so "false"
			// yields that entry alone.
			if (!(portalServerType.equals(defaultType) || portalServerType.equals("Business Process Center"))) {
				portalServerType = defaultType;
			}

			if (portalServerType.equals("Business Process Center")) {
				PortalAccessInterface pi = PortalFactory.simplePortalInterface(portalServerType);
				if ((configurationTree.getSelectedNode() instanceof ServerConfigurationCategoryTreeNode)) {
					pi.applyPortalServerConfigurationTree(new ServerPortalTreeNode(), map, props);
				} else {
					pi.applyPortalServerConfigurationTree((ServerPortalTreeNode) configurationTree.getSelectedNode(), map, props);
				}
			}

		}

		return props;
	}

	/**
	 * A copy of the default is put into the map, so the map never holds the shared default
	 * instance. The entry is then fetched back from the map, added to props and returned, so the
	 * caller can set its category.
	 */
	private IBISProperty applyMapSetting(MapProperty mapProperty, List<IBISProperty> props, IBISProperty defaultProperty) {
		if (mapProperty.get(defaultProperty.getName()) == null) {
			mapProperty.setProperty(defaultProperty.copy());
		}
		IBISProperty prop = mapProperty.get(defaultProperty);
		addProperty(props, prop);
		return prop;
	}

	private void addProperty(List<IBISProperty> propertyList, IBISProperty propertyToAdd) {
		if (propertyList == null || propertyToAdd == null) {
			return;
		}
		propertyList.add(propertyToAdd);
	}

	/**
	 * Reads the "ProcessUserType" entry and uses the shared ServerConfiguration default when it is
	 * absent. A null map yields an empty string.
	 */
	private String getProcessUserServerType(MapProperty processUserServerMap) {
		String result = "";
		if (processUserServerMap != null) {
			SelectProperty selectProperty = (SelectProperty) processUserServerMap.get("ProcessUserType");
			if (selectProperty == null) {
				TRACER.warn("ProcessUserServer found null in property, selecting default");
				selectProperty = ServerConfiguration.ProcessUserServerType;
			}
			if (selectProperty != null) {
				result = selectProperty.getStringValue();
			}
		}
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getProcessUserServerType:" + result);
		}
		return result;
	}

	/**
	 * Like getProcessUserServerType, but the entry is looked up by the PortalServerType property.
	 * A null map also yields an empty string.
	 */
	private String getPortalServerType(MapProperty portalServerMap) {
		String result = "";
		if (portalServerMap != null) {
			SelectProperty selectProperty = (SelectProperty) portalServerMap.get(ServerConfiguration.PortalServerType);
			if (selectProperty == null) {
				TRACER.warn("Portal server found null in property, selecting default");
				selectProperty = ServerConfiguration.PortalServerType;
			}
			result = selectProperty.getStringValue();
		}
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getPortalServerType:" + result);
		}
		return result;
	}


	/**
	 * ActionProperty button, which resets the entity caches of the portal business
	 * entity system.
	 */

	private static class PortalEntityCacheResetActionProperty extends ActionProperty {

			/**
			 * Creates an action property named portalEntityCacheReset. The other two arguments are
			 * language keys for its label and info text.
			 */
			public PortalEntityCacheResetActionProperty() {
				super("portalEntityCacheReset", "ServerConfigurationPropertyPortalEntityCacheReset", "ServerConfigurationPropertyPortalEntityCacheResetInfo");
			}

			@Override
			public void actionPerformed() {
				// Nothing happens unless the user confirms the language question with Yes.
				if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ProcessUserServerResetEntityCacheQuestion")) == JOptionPane.YES_OPTION) {
					// The server call runs in a SwingWorker. When there is no client instance,
					// nothing is sent and null is returned.
					new SwingWorker(true) {
						@Override
						public Object construct() {
							I_IBISClientInterface client = IBISClient.getInstance();
							if (client != null) {
								try {
									// Requests the ResetProcessUserSystemEntityCacheAction object
									// for the current user. A VelnonexException is logged and
									// shown as an error instead of being passed on.
									return client.getObject(CurrentUser.getName(), "", "ResetProcessUserSystemEntityCacheAction");
								} catch (VelnonexException e) {
									TRACER.debug("ResetProcessUserSystemEntityCacheAction error: ", e);
									IBISMessage.getInstance().showError(e);
								}
							}
							return null;
						}
					}.start();
				}
			}
	}

}
