package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanel;
import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanelImpl;
import com.velnonex.ibis.configuration.admin.configuration.ServerConfigPanel;
import com.velnonex.ibis.configuration.admin.metadataregistry.RegistryPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.user.ProcessRolesPanel;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.UserRolesPanel;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.LazyTabbedPanePanel;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.event.ChangeEvent;

/**
 * General panel which displays all the tabbed panes for the configuration.
 * The tabs are created in the lazyConstructor() method.
 */
public class ConfigurationPanel extends LazyTabbedPanePanel implements I_IBISClientPluginInterface, I_EventBasePanel, TabWithIcon {

	// tracer for debugging
	private static final IBISTracer TRACER = IBISTracer.getTracer(ConfigurationPanel.class);

	// constants
	public static final String PLUGIN_NAME = "ConfigurationManager";
	public static final String CMD_OPEN_IBIS_DEPLOY = "OpenIbisDeploy";
	public static final String CMD_OPEN_SYSTEMDIAGRAM_CONFIG = "OpenSystemdiagramConfig";
	public static final String CMD_OPEN_PARTNERMANAGEMENT_CONFIG = "OpenPartnermanagementConfig";
	public static final String CMD_OPEN_EDI_ID_EDITOR = "OpenEDIIdEditor";
	public static final String CMD_CREDENTIAL_MANAGER = "CredentialManager";

	/**
	 * constructor
	 */
	public ConfigurationPanel() {
		// The constructor builds no tabs; they are added on first use in lazyConstructor().
		super();
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("ConfigurationPanel()");
		}
	}

	@Override
	protected String getSelectedTabPaneProperty() {
		// The key is built from the language string for PLUGIN_NAME, not the constant itself, so a
		// different translation gives a different key.
		return getPluginName() + "_TABBED_PANE";
	}

	/**
	 * Intentionally empty; the tabs are created in lazyConstructor().
	 */
	@Override
	public void initialize() {
	}

	@Override
	public void initializeToolBar(IBISJToolBar toolBar) {
		super.initializeToolBar(this, toolBar);
	}

	@Override
	public void restoreWorkSpace() {
		// No implementation for this plugin
	}

	@Override
	public String getPluginName() {
		return getLangString(PLUGIN_NAME);
	}

	@Override
	public String getImageName() {
		return "22x22/colored/tabbar_config_22.png";
	}

	@Override
	public boolean isModuleEditorPlugin() {
		return false;
	}

	@Override
	public boolean willTabPanesBeAdded() {
		// Returns true if at least one of these panels allows its tab for the current user. This
		// list is kept separately from the tabs added in lazyConstructor().
		return (ServerConfigPanel.canAdd() || UserConfigPanel.canAdd() || UserRolesPanel.canAdd() || ProcessRolesPanel.canAdd() || RegistryPanel.canAdd() || ClusterStatusPanelImpl.canAdd());
	}

	@Override
	protected void lazyConstructor() {
		// The base setup runs first. The tabs then appear in the order they are added, and
		// prepareComponents() runs only after all of them exist.
		super.lazyConstructor();
		addTabPane(new ServerConfigPanel());
		addTabPane(new ClusterStatusPanelImpl(ClusterStatusPanel.ClusterStatusPanelMode.SERVER_INFORMATION_MODE));
		addTabPane(new UserConfigPanel());
		addTabPane(new UserRolesPanel());
		addTabPane(new EDIRuleManagementPanel());
		addTabPane(new RegistryPanel());
		prepareComponents();
	}

	/**
	 * Searches and returns the fully qualified name (package plus class) of the configuration panel tab with the specified
	 * tab name
	 * 
	 * @param tabName
	 *            name of the tab to search for
	 * @return fully qualified name (package plus class) of the configuration panel tab with the specified tab name
	 */
	public String getConfigurationPanelTabNameClass(String tabName) {
		// Returns null when tabName is not set or when no tab's component name equals it exactly.
		if (StringUtil.isSet(tabName)) {
			for (int i = 0; i < getTabbedPanel().getTabCount(); i++) {
				// Every child is cast without a check, so a component of any other type throws
				// ClassCastException.
				LazyTabbedPaneComponent component = (LazyTabbedPaneComponent) getTabbedPanel().getComponent(i);
				String componentName = "";
				if (component != null) {
					componentName = component.getComponentName();
				}
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("getConfigurationPanelTabNameClass(" + tabName + "): component=" + componentName);
				}
				if (tabName.equals(componentName)) {
					// The first match wins if two tabs share a component name.
					return getTabbedPanel().getComponent(i).getClass().getName();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the currently selected component in the tabbed pane instance if it is a lazy tabbed pane component and the data are
	 * 'dirty', otherwise 'null' is returned.
	 * 
	 * @return the currently selected component in the tabbed pane instance if it is a lazy tabbed pane component and the data are
	 *         'dirty', otherwise 'null' is returned.
	 */
	public LazyTabbedPaneComponent getDirtyTab() {
		// The instanceof check guards the cast, so a selected component of another type gives null
		// rather than an exception.
		if ((getTabbedPanel().getSelectedComponent() instanceof LazyTabbedPaneComponent) && (((LazyTabbedPaneComponent) getTabbedPanel().getSelectedComponent()).isDirty())) {
			return (LazyTabbedPaneComponent) getTabbedPanel().getSelectedComponent();
		}
		return null;
	}

	/**
	 * Returns the index of the main plugin tabbed panel of this plugin
	 * 
	 * @param pluginClass
	 *            the package plus class name of the main plugin
	 * @return index of the main plugin tabbed panel
	 */
	public int getTabbedPaneIndexForMainPlugin(String pluginClass) {
		if (StringUtil.isSet(pluginClass)) {
			for (int i = 0; i < getTabbedPanel().getTabCount(); i++) {
				// This compares exact runtime class names, so a subclass of the wanted class does
				// not match.
				if (pluginClass.equals(getTabbedPanel().getComponentAt(i).getClass().getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Opens the configuration tab with the specified plugin class (package plus class).
	 * 
	 * @param pluginClass
	 *            package name plus class name of the tab
	 */
	public void setSelectedConfigurationTab(String pluginClass) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("setSelectedConfigurationTab(class=" + pluginClass + ")");
		}
		int oldSelectedTabbedPaneIndex = getTabbedPanel().getSelectedIndex();
		int newSelectedTabbedPaneIndex = getTabbedPaneIndexForMainPlugin(pluginClass);
		// An unknown or unset class leaves the current selection unchanged.
		if (newSelectedTabbedPaneIndex == -1) {
			return;	
		}
		// Selecting the tab that is already shown makes no call at all.
		if (oldSelectedTabbedPaneIndex != newSelectedTabbedPaneIndex) {
			getTabbedPanel().setSelectedIndex(newSelectedTabbedPaneIndex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("actionPerformed(e=" + e + ")");
		}
		super.actionPerformed(e);
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		// Set the menu and toolbar according to this class name
		String outerClassName = getClass().getName();
		// The menu and toolbar are switched before the base class handles the change.
		myIBISConfigurationSuite.setMenuAndToolBar(outerClassName);

		super.stateChanged(event);
	}

	@Override
	public void receiveEventList(Vector<EventData> eventList) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("receiveEventList(...) ignored!");
		}
	}

	@Override
	public String getComponentName() {
		return "Configuration";
	}

	@Override
	public Character getTabIconFileName() {
		return '\uf3f0';
	}

}
