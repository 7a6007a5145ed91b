/*
 * Builds one popup menu of application actions when the object is constructed, and shows it under
 * the toolbar button that fires this action. The constructor calls createPopupMenu. That method
 * assembles the tools, configuration, help and update submenus and the top-level items through the
 * create*Menu helpers. Each helper gets its actions from getters that create an action on first
 * request and keep it in a field. Most of those actions receive the parent given to the
 * constructor, so parent must be set before the menu is built. Menu labels come from this class's
 * own "burgermenu" resource bundle through getLangString.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.settings.ShowClientConfigurationDialogAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.ToolbarButton;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.ShowCreateProcessModelReportDialogAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * 
 * "Burger Menu"
 * opens Popup Menu Button
 *
 *
 */
public class BurgerMenuOpenAction extends AbstractToolsetAction {

	/**
	 * Resource lookup tied to this class and the "burgermenu" bundle; getLangString reads the
	 * submenu titles from it. It is marked transient, so Java serialization of the action skips
	 * it.
	 */
	private final transient ResourceManager bundle = ResourceManager.getInstance(BurgerMenuOpenAction.class, "burgermenu");
	
	/**
	 * Component passed to most of the created actions. It is assigned in the constructor before
	 * createPopupMenu runs, because the getters hand it on while the menu is being built.
	 */
	private final JComponent parent;

	/**
	 * Built once and reused by every perform call, so the menu's content is fixed at construction;
	 * later calls only position and show it.
	 */
	private final ISPopupMenu popupMenu;
	
	/**
	 * This field and the ones below are action caches filled by their getters on first use.
	 * Because the constructor builds the whole menu, each cache used by a create*Menu helper is
	 * already set when the constructor returns.
	 */
	private ShowCreateProcessModelReportDialogAction showCreateProcessModelReportDialogAction;

	private PluginUpdateAction pluginUpdateAction;

	private ToolsetUpdateAction workbenchUpdateAction;

	private LinkToUserPortalAction linkToUserPortalAction;

	private LinkToSupportAction linkToSupportAction;

	private ShowHelpInBrowserAction showHelpInBrowserAction;

	private WorkbenchExitAction workbenchExitAction;

	private ShowAboutInformationDialogAction showAboutInformationDialogAction;

	private ShowClientConfigurationDialogAction showClientConfigurationDialogAction;

	private ShowReportProtocolsAction showReportProtocolsAction;

	private ShowInstantMessagesAction showInstantMessagesAction;

	private ShowXmlEditorDialogAction showXmlEditorDialogAction;

	private ShowRESTTestClientDialogAction showRESTTestClientDialogAction;

	private ShowXPathAssistentDialogAction showXPathAssistentDialogAction;

	private ShowXsltEditorDialogAction showXsltEditorDialogAction;

	private ShowCompareDeplomentWizardAction showCompareDeplomentWizardAction;

	private ShowPartnerManagementConfigurationDialogAction showPartnerManagementConfigurationDialogAction;

	private ShowSystemDiagramConfigurationDialogAction showSystemDiagramConfigurationDialogAction;

	private ShowDeploymentConfigurationDialogAction showDeploymentConfigurationDialogAction;

	private RollbackLicenseAction rollbackLicenseAction;

	private UpdateLicenseAction updateLicenseAction;

	private ShowEDIIdEditorDialogAction showEDIIdEditorDialogAction;

	private ShowWorkbenchProfilesDialogAction showWorkbenchProfilesDialogAction;

	private ShowApplicationProfilesDialogAction showApplicationProfilesDialogAction;

	private ShowCredentialsManagerAction showCredentialsManagerAction;

	private ShowLibraryManagerDialogAction showLibraryManagerDialogAction;

	private ShowPluginConfigurationDialogAction showPluginConfigurationDialogAction;

	private ShowDBManagerDialogAction showDBManagerDialogAction;

	/**
	 * Order matters here: parent is assigned first because createPopupMenu calls getters that pass
	 * parent into new actions. Swapping the two lines would hand those actions null.
	 */
	public BurgerMenuOpenAction(JComponent parent) {
		this.parent = parent;
		this.popupMenu = createPopupMenu();
	}

	/**
	 * Overrides the superclass lookup so keys such as "Menu.Help" or "Menu.Extra" resolve in this
	 * class's "burgermenu" bundle.
	 */
	@Override
	protected String getLangString(String key) {
		return bundle.getString(key);
	}
	
	/**
	 * Works out where to open the shared popup relative to the clicked button. The event source is
	 * cast to ToolbarButton, so firing this action from any other kind of component throws
	 * ClassCastException.
	 */
	@Override
	public void perform(ActionEvent e) {
		ToolbarButton source = (ToolbarButton) e.getSource();
		// Taking the button's screen position and converting it back into the button's own
		// coordinates gives its top-left corner within itself, normally (0, 0).
		Point screenLocation = source.getLocationOnScreen();
		SwingUtilities.convertPointFromScreen(screenLocation, source);
		// Opens the menu just below the button. For a 24-pixel-high button the popup appears at
		// (0, 24) in button coordinates, flush with the lower-left corner.
		popupMenu.show(source, screenLocation.x, screenLocation.y + source.getBounds().height);
	}

	/**
	 * Separators split the root menu into four groups. The first holds the tools and configuration
	 * submenus plus the process model report item. The second holds help, instant messages and
	 * report protocols. The third holds the update submenu, client settings and about. The last
	 * holds exit alone. Every getter call made here is where its cached action is first created.
	 */
	private ISPopupMenu createPopupMenu() {
		final ISPopupMenu rootPopupMenu = new ISPopupMenu();
		rootPopupMenu.add(createToolsMenu());
		rootPopupMenu.add(createConfigurationMenu());
		// Single actions go through addOrNotActionMenuItem, while whole submenus are added with
		// plain add.
		rootPopupMenu.addOrNotActionMenuItem(getShowCreateProcessModelReportDialogAction());		
		rootPopupMenu.addSeparator();
		rootPopupMenu.add(createHelpMenu());
		rootPopupMenu.addOrNotActionMenuItem(getShowInstantMessagesAction());
		rootPopupMenu.addOrNotActionMenuItem(getShowReportProtocolsAction());
		rootPopupMenu.addSeparator();
		rootPopupMenu.add(createCheckUpdateMenu());
		rootPopupMenu.addOrNotActionMenuItem(getShowClientConfigurationDialogAction());
		rootPopupMenu.addOrNotActionMenuItem(getShowAboutInformationDialogAction());
		rootPopupMenu.addSeparator();
		rootPopupMenu.addOrNotActionMenuItem(getWorkbenchExitAction());
		return rootPopupMenu;
	}

	/**
	 * A titled submenu with no icon; the toolset update action is listed before the plugin update
	 * action.
	 */
	private Component createCheckUpdateMenu() {
		final ISMenu checkForUpdateMenu = new ISMenu(getLangString("Menu.CheckForUpdates"));
		checkForUpdateMenu.addOrNotActionMenuItem(getWorkbenchUpdateAction());
		checkForUpdateMenu.addOrNotActionMenuItem(getPluginUpdateAction());
		return checkForUpdateMenu;
	}

	private ISMenu createConfigurationMenu() {
		// The icon is a one-character string that ImageServer scales to 16 by 16 pixels; the help
		// menu uses the same call with a different character.
		final ISMenu configurationMenu = new ISMenu(getLangString("Menu.Configuration"), ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf0ad'), 16, 16));
		configurationMenu.addOrNotActionMenuItem(getShowDBManagerDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowPluginConfigurationDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowLibraryManagerDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowPasswordManagerAction());
		// Separators split this menu into four groups: managers, profiles and EDI ids, license
		// update and rollback, and deployment-related dialogs.
		configurationMenu.addSeparator();
		configurationMenu.addOrNotActionMenuItem(getShowApplicationProfilesDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowWorkbenchProfilesDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowEDIIdEditorDialogAction());
		configurationMenu.addSeparator();
		configurationMenu.addOrNotActionMenuItem(getUpdateLicenseAction());
		configurationMenu.addOrNotActionMenuItem(getRollbackLicenseAction());
		configurationMenu.addSeparator();
		configurationMenu.addOrNotActionMenuItem(getShowDeploymentConfigurationDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowSystemDiagramConfigurationDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowPartnerManagementConfigurationDialogAction());
		configurationMenu.addOrNotActionMenuItem(getShowCompareDeplomentWizardAction());
		return configurationMenu;
	}

	/**
	 * The XML, XSLT and XPath tools sit above the separator, and the REST test client sits below
	 * it.
	 */
	private ISMenu createToolsMenu() {
		final ISMenu toolsMenu = new ISMenu(getLangString("Menu.Extra"));
		toolsMenu.addOrNotActionMenuItem(getShowXmlEditorDialogAction());
		toolsMenu.addOrNotActionMenuItem(getShowXsltEditorDialogAction());
		toolsMenu.addOrNotActionMenuItem(getShowXPathAssistentDialogAction());
		toolsMenu.addSeparator();
		toolsMenu.addOrNotActionMenuItem(getShowRESTTestClientDialogAction());
		return toolsMenu;
	}

	private ISMenu createHelpMenu() {
		// The local name checkForUpdateMenu holds the help submenu here; it gets the browser help
		// item, a separator, then the support and user portal links.
		final ISMenu checkForUpdateMenu = new ISMenu(getLangString("Menu.Help"), ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf5da'), 16, 16));
		checkForUpdateMenu.addOrNotActionMenuItem(getShowHelpInBrowserAction());
		checkForUpdateMenu.addSeparator();
		checkForUpdateMenu.addOrNotActionMenuItem(getLinkToSupportAction());
		checkForUpdateMenu.addOrNotActionMenuItem(getLinkToUserPortalAction());
		return checkForUpdateMenu;
	}

	/**
	 * @return the showCreateProcessModelReportDialogAction
	 */
	private ShowCreateProcessModelReportDialogAction getShowCreateProcessModelReportDialogAction() {
		// Lazy creation: the first call builds the action and stores it, and later calls return
		// that same instance. This action is created without the parent component, unlike most in
		// this class.
		if (showCreateProcessModelReportDialogAction == null) {
			showCreateProcessModelReportDialogAction = new ShowCreateProcessModelReportDialogAction();
		}
		return showCreateProcessModelReportDialogAction;
	}

	/**
	 * @return the pluginUpdateAction
	 */
	private PluginUpdateAction getPluginUpdateAction() {
		if (pluginUpdateAction == null) {
			pluginUpdateAction = new PluginUpdateAction(parent);
		}
		return pluginUpdateAction;
	}

	/**
	 * @return the workbenchUpdateAction
	 */
	private ToolsetUpdateAction getWorkbenchUpdateAction() {
		// The field workbenchUpdateAction holds a ToolsetUpdateAction, which is the first entry in
		// the check-for-updates submenu.
		if (workbenchUpdateAction == null) {
			workbenchUpdateAction = new ToolsetUpdateAction(parent);
		}
		return workbenchUpdateAction;
	}

	/**
	 * @return the linkToUserPortalAction
	 */
	private LinkToUserPortalAction getLinkToUserPortalAction() {
		if (linkToUserPortalAction == null) {
			linkToUserPortalAction = new LinkToUserPortalAction(parent);
		}
		return linkToUserPortalAction;
	}

	/**
	 * @return the linkToSupportAction
	 */
	private LinkToSupportAction getLinkToSupportAction() {
		if (linkToSupportAction == null) {
			linkToSupportAction = new LinkToSupportAction(parent);
		}
		return linkToSupportAction;
	}

	/**
	 * @return the showHelpInBrowserAction
	 */
	private AbstractToolsetAction getShowHelpInBrowserAction() {
		// The declared return type is the common base AbstractToolsetAction rather than
		// ShowHelpInBrowserAction; this action is also built without parent.
		if (showHelpInBrowserAction == null) {
			showHelpInBrowserAction = new ShowHelpInBrowserAction();
		}
		return showHelpInBrowserAction;
	}

	/**
	 * @return the workbenchExitAction
	 */
	private WorkbenchExitAction getWorkbenchExitAction() {
		if (workbenchExitAction == null) {
			// The exit action becomes the last root item, placed after the final separator.
			workbenchExitAction = new WorkbenchExitAction(parent);
		}
		return workbenchExitAction;
	}

	/**
	 * @return the showAboutInformationDialogAction
	 */
	private ShowAboutInformationDialogAction getShowAboutInformationDialogAction() {
		if (showAboutInformationDialogAction == null) {
			showAboutInformationDialogAction = new ShowAboutInformationDialogAction(parent);
		}
		return showAboutInformationDialogAction;
	}

	/**
	 * @return the showClientConfigurationDialogAction
	 */
	private ShowClientConfigurationDialogAction getShowClientConfigurationDialogAction() {
		if (showClientConfigurationDialogAction == null) {
			showClientConfigurationDialogAction = new ShowClientConfigurationDialogAction(parent);
		}
		return showClientConfigurationDialogAction;
	}

	/**
	 * @return the showReportProtocolsAction
	 */
	private ShowReportProtocolsAction getShowReportProtocolsAction() {
		// Created without the parent component, like the instant messages action below.
		if (showReportProtocolsAction == null) {
			showReportProtocolsAction = new ShowReportProtocolsAction();
		}
		return showReportProtocolsAction;
	}

	/**
	 * @return the showInstantMessagesAction
	 */
	private ShowInstantMessagesAction getShowInstantMessagesAction() {
		if (showInstantMessagesAction == null) {
			showInstantMessagesAction = new ShowInstantMessagesAction();
		}
		return showInstantMessagesAction;
	}

	/**
	 * @return the showXmlEditorDialogAction
	 */
	private ShowXmlEditorDialogAction getShowXmlEditorDialogAction() {
		if (showXmlEditorDialogAction == null) {
			showXmlEditorDialogAction = new ShowXmlEditorDialogAction(parent);
		}
		return showXmlEditorDialogAction;
	}

	/**
	 * @return the showRESTTestClientDialogAction
	 */
	private ShowRESTTestClientDialogAction getShowRESTTestClientDialogAction() {
		if (showRESTTestClientDialogAction == null) {
			showRESTTestClientDialogAction = new ShowRESTTestClientDialogAction(parent);
		}
		return showRESTTestClientDialogAction;
	}

	/**
	 * @return the showXPathAssistentDialogAction
	 */
	private ShowXPathAssistentDialogAction getShowXPathAssistentDialogAction() {
		if (showXPathAssistentDialogAction == null) {
			showXPathAssistentDialogAction = new ShowXPathAssistentDialogAction(parent);
		}
		return showXPathAssistentDialogAction;
	}

	/**
	 * @return the showXsltEditorDialogAction
	 */
	private ShowXsltEditorDialogAction getShowXsltEditorDialogAction() {
		if (showXsltEditorDialogAction == null) {
			showXsltEditorDialogAction = new ShowXsltEditorDialogAction(parent);
		}
		return showXsltEditorDialogAction;
	}

	/**
	 * @return the showCompareDeplomentWizardAction
	 */
	private ShowCompareDeplomentWizardAction getShowCompareDeplomentWizardAction() {
		// Also constructed with no arguments, unlike the other deployment-related actions next to
		// it in the configuration menu.
		if (showCompareDeplomentWizardAction == null) {
			showCompareDeplomentWizardAction = new ShowCompareDeplomentWizardAction();
		}
		return showCompareDeplomentWizardAction;
	}

	/**
	 * @return the showPartnerManagementConfigurationDialogAction
	 */
	private ShowPartnerManagementConfigurationDialogAction getShowPartnerManagementConfigurationDialogAction() {
		if (showPartnerManagementConfigurationDialogAction == null) {
			showPartnerManagementConfigurationDialogAction = new ShowPartnerManagementConfigurationDialogAction(parent);
		}
		return showPartnerManagementConfigurationDialogAction;
	}

	/**
	 * @return the showSystemDiagramConfigurationDialogAction
	 */
	private ShowSystemDiagramConfigurationDialogAction getShowSystemDiagramConfigurationDialogAction() {
		if (showSystemDiagramConfigurationDialogAction == null) {
			showSystemDiagramConfigurationDialogAction = new ShowSystemDiagramConfigurationDialogAction(parent);
		}
		return showSystemDiagramConfigurationDialogAction;
	}

	/**
	 * @return the showDeploymentConfigurationDialogAction
	 */
	private ShowDeploymentConfigurationDialogAction getShowDeploymentConfigurationDialogAction() {
		if (showDeploymentConfigurationDialogAction == null) {
			showDeploymentConfigurationDialogAction = new ShowDeploymentConfigurationDialogAction(parent);
		}
		return showDeploymentConfigurationDialogAction;
	}

	/**
	 * @return the rollbackLicenseAction
	 */
	private RollbackLicenseAction getRollbackLicenseAction() {
		if (rollbackLicenseAction == null) {
			rollbackLicenseAction = new RollbackLicenseAction(parent);
		}
		return rollbackLicenseAction;
	}

	/**
	 * @return the updateLicenseAction
	 */
	private UpdateLicenseAction getUpdateLicenseAction() {
		if (updateLicenseAction == null) {
			updateLicenseAction = new UpdateLicenseAction(parent);
		}
		return updateLicenseAction;
	}

	/**
	 * @return the showEDIIdEditorDialogAction
	 */
	private ShowEDIIdEditorDialogAction getShowEDIIdEditorDialogAction() {
		if (showEDIIdEditorDialogAction == null) {
			showEDIIdEditorDialogAction = new ShowEDIIdEditorDialogAction(parent);
		}
		return showEDIIdEditorDialogAction;
	}

	/**
	 * @return the showWorkbenchProfilesDialogAction
	 */
	private ShowWorkbenchProfilesDialogAction getShowWorkbenchProfilesDialogAction() {
		if (showWorkbenchProfilesDialogAction == null) {
			showWorkbenchProfilesDialogAction = new ShowWorkbenchProfilesDialogAction(parent);
		}
		return showWorkbenchProfilesDialogAction;
	}

	/**
	 * @return the showApplicationProfilesDialogAction
	 */
	private ShowApplicationProfilesDialogAction getShowApplicationProfilesDialogAction() {
		if (showApplicationProfilesDialogAction == null) {
			showApplicationProfilesDialogAction = new ShowApplicationProfilesDialogAction(parent);
		}
		return showApplicationProfilesDialogAction;
	}

	/**
	 * @return the showCredentialsManagerAction
	 */
	private ShowCredentialsManagerAction getShowPasswordManagerAction() {
		// The getter name differs from its field: it creates and caches
		// showCredentialsManagerAction, which appears in the configuration menu after the library
		// manager.
		if (showCredentialsManagerAction == null) {
			showCredentialsManagerAction = new ShowCredentialsManagerAction(parent);
		}
		return showCredentialsManagerAction;
	}

	/**
	 * @return the showLibraryManagerDialogAction
	 */
	private ShowLibraryManagerDialogAction getShowLibraryManagerDialogAction() {
		if (showLibraryManagerDialogAction == null) {
			showLibraryManagerDialogAction = new ShowLibraryManagerDialogAction(parent);
		}
		return showLibraryManagerDialogAction;
	}

	/**
	 * @return the showPluginConfigurationDialogAction
	 */
	private ShowPluginConfigurationDialogAction getShowPluginConfigurationDialogAction() {
		if (showPluginConfigurationDialogAction == null) {
			showPluginConfigurationDialogAction = new ShowPluginConfigurationDialogAction(parent);
		}
		return showPluginConfigurationDialogAction;
	}

	/**
	 * @return the showDBManagerDialogAction
	 */
	private ShowDBManagerDialogAction getShowDBManagerDialogAction() {
		if (showDBManagerDialogAction == null) {
			showDBManagerDialogAction = new ShowDBManagerDialogAction(parent);
		}
		return showDBManagerDialogAction;
	}

	private List<AbstractToolsetAction> getActions() {
		return List.of(getShowCreateProcessModelReportDialogAction(),  
				getShowAboutInformationDialogAction(),
				getShowClientConfigurationDialogAction(),
				getShowInstantMessagesAction(),
				getWorkbenchExitAction(),
				getShowReportProtocolsAction(),
				getShowXmlEditorDialogAction(),
				getShowXsltEditorDialogAction(),
				getShowXPathAssistentDialogAction(),
				getShowRESTTestClientDialogAction(),
				getShowLibraryManagerDialogAction(),
				getShowCompareDeplomentWizardAction(),
				getShowPartnerManagementConfigurationDialogAction(),
				getShowSystemDiagramConfigurationDialogAction(),
				getShowDeploymentConfigurationDialogAction(),
				getRollbackLicenseAction(),
				getUpdateLicenseAction(),
				getShowEDIIdEditorDialogAction(),
				getShowWorkbenchProfilesDialogAction(),
				getShowApplicationProfilesDialogAction(),
				getShowPasswordManagerAction(),
				getShowPluginConfigurationDialogAction(),
				getShowDBManagerDialogAction(),
				getLinkToSupportAction(),
				getLinkToUserPortalAction(),
				getShowHelpInBrowserAction(),
				getPluginUpdateAction(),
				getWorkbenchUpdateAction());
		
	}
	

}
