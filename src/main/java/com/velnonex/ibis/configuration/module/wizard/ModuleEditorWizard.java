/*
 * Runs the module editor wizard around one ModulePropertyHandler that all its panels read and
 * write through getModel. setCurrentPlugin sets up the pages for a chosen plugin: it picks the
 * icon, adds the plugin's own wizard panels and marks the first of them as the start of the plugin
 * panel sequence group. When the module editor panel is not visible, it also wraps the plugin's
 * editor as a ModuleEditorPluginWizardPanel that starts the editor sequence group. Editor plugin
 * objects are cached statically by client class name across all wizards until
 * clearCachedModulePlugins, while added editor pages are remembered per wizard by plugin name. A
 * system diagram link and configuration can be attached for panels to read.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_MultiPanelWizard;
import com.velnonex.ibis.configuration.ui.wizard.Wizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Image;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ModuleEditorWizard extends Wizard {

    private static IBISTracer Tracer = IBISTracer.getTracer(ModuleEditorWizard.class);
    /**
     * Names of the two sequence groups whose first panel setCurrentPlugin sets on the manager.
     */
    public static final String PLUGIN_PANELS_SEQUENCE_GROUP = "PluginPanelsSequenceGroup";
    public static final String PLUGIN_EDITOR_SEQUENCE_GROUP = "PluginEditorSequenceGroup";

    // This is a cache of the module plugin objects.
    private static Hashtable<String, I_IBISModuleEditorPlugin> myModulePlugins = new Hashtable<String, I_IBISModuleEditorPlugin>();

    /**
     * Shared model that every ModuleEditorWizardBasePanel reaches through getModel.
     */
    private final ModulePropertyHandler propertyHandler;
    private ImageIcon defaultImageIcon = null;
    /**
     * Set by addPluginWizardPanels and null when the plugin has no first panel.
     */
    private ModuleEditorWizardBasePanel firstPluginWizardPanel;
    private LinkData systemDiagramLink = null;
    private ResourceLinkValue systemDiagramConfig = null;
    /**
     * Editor pages added to this wizard, keyed by plugin name; a null value marks a plugin already
     * found to have no editor page.
     */
    private Map<String, ModuleEditorPluginWizardPanel> alreadyAddedPluginWizardPanels = new HashMap<String, ModuleEditorPluginWizardPanel>();

    public ModuleEditorWizard(ModulePropertyHandler propertyHandler, WizardMode mode) {
        super(mode);
        this.propertyHandler = propertyHandler;
    }

    /**
     * After this, the next lookups create fresh plugin objects instead of reusing cached ones.
     */
    public static void clearCachedModulePlugins() {
        myModulePlugins.clear();
    }

    @Override
    public String getHelpIdentifier() {
        // A plugin name X yields the help id Plugin.X; an unset name falls back to ModuleEditor.
        String pluginName = propertyHandler.getProperty("module_plugin_name", null);
        if (StringUtil.isSet(pluginName)) {
            return "Plugin." + pluginName;
        }
        return "ModuleEditor";
    }

    public ModulePropertyHandler getModel() {
        return propertyHandler;
    }

    public ImageIcon getDefaultImageIcon() {
        return defaultImageIcon;
    }

    public void setDefaultImageIcon(ImageIcon defaultImageIcon) {
        this.defaultImageIcon = defaultImageIcon;
    }

    public void setCurrentPlugin(String currentPluginGroup, String currentPlugin) {
        boolean isActive = true;
        // The group check ignores case, and for that group the inactive image variant is
        // requested.
        if ("System Connector".equalsIgnoreCase(currentPluginGroup)) {
            isActive = false;
        }
        Image pluginImage = ImageServer.getInstance().getImageForPlugin(currentPlugin, null, isActive);
        // When no image is found, the previous default icon stays.
        if (pluginImage != null) {
            ImageIcon defaultImageIcon = new ImageIcon(pluginImage);
            setDefaultImageIcon(defaultImageIcon);
        }
        I_ModulePlugin plugin = PluginManager.getInstance().getModulePlugin(currentPlugin);
        // Plugin panels are added only for plugins the plugin manager knows; otherwise the plugin
        // group's start is left unchanged.
        if (plugin != null) {
            addPluginWizardPanels(plugin);
            // An empty name becomes the group start when the plugin has no first panel.
            JPanel pluginWizardPanel = getFirstPluginWizardPanel();
            // set the first page of the sequence group
            getManager().setFirstPanelOfSequenceGroup(PLUGIN_PANELS_SEQUENCE_GROUP, pluginWizardPanel != null ? pluginWizardPanel.getClass().getName() : "");
        }
        // check if this plugin has an editor panel that we can add as a wizard page
        if (!BasePanel.getModuleEditorPanel().isVisible()) {
            // Null is returned for plugins without an editor page, and the group start is then set
            // to an empty name.
            ModuleEditorPluginWizardPanel pluginEditorWizardPanel = addPluginEditorWizardPanel(currentPlugin);
            getManager().setFirstPanelOfSequenceGroup(PLUGIN_EDITOR_SEQUENCE_GROUP, pluginEditorWizardPanel != null ? pluginEditorWizardPanel.getPanelName() : "");
        }
    }

    private void addPluginWizardPanels(I_ModulePlugin plugin) {
        try {
            // The first panel is registered under its class name, which setCurrentPlugin then uses
            // as the group start.
            firstPluginWizardPanel = plugin.getFirstWizardPanel();
            if (firstPluginWizardPanel != null) {
                addPanel(firstPluginWizardPanel.getClass().getName(), firstPluginWizardPanel);
            }
            if (plugin instanceof I_MultiPanelWizard) {
                ModuleEditorWizardBasePanel[] subPanels = ((I_MultiPanelWizard) plugin).getWizardPanels();
                if (subPanels != null) {
                    // Runs from the last index down to zero, e.g. indexes 2, 1, 0 for three
                    // sub-panels; a failing sub-panel is only logged, so the rest are still added.
                    for (int i = subPanels.length; i-- > 0;) {
                        try {
                            addPanel(subPanels[i].getClass().getName(), subPanels[i]);
                        }
                        catch (Exception ex) {
                            Tracer.warn("WizardPanel is not extended from ModuleEditorWizardBasePanel:", ex);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // If the plugin fails while supplying panels, the error is logged and shown, and
            // panels added before the failure remain.
            Tracer.error(ex);
            IBISMessage.getInstance().showError(ex);
        }
    }
    private ModuleEditorPluginWizardPanel addPluginEditorWizardPanel(String pluginName) {
        // containsKey is used rather than a null check because null is stored for plugins without
        // an editor page, so those are not looked up again.
        if (alreadyAddedPluginWizardPanels.containsKey(pluginName)) {
            return alreadyAddedPluginWizardPanels.get(pluginName);
        }
        ModuleEditorPluginWizardPanel pluginEditorWizardPanel = null;
        I_IBISModuleEditorPlugin moduleEditorPlugin = getModuleEditorPlugin(pluginName);
        // A page is created only when the plugin exists, asks to be shown in the wizard and is a
        // JPanel; in every other case null is recorded.
        if (moduleEditorPlugin != null && moduleEditorPlugin.isShowModuleEditorInWizard()) {
            Tracer.debug("got moduleEditorPlugin: " + moduleEditorPlugin + " (Class " + moduleEditorPlugin.getClass().getSimpleName() + ")");
            if (moduleEditorPlugin instanceof JPanel) {
                pluginEditorWizardPanel = new ModuleEditorPluginWizardPanel(moduleEditorPlugin);
                addPanel(pluginEditorWizardPanel.getPanelName(), pluginEditorWizardPanel);
            }
        }
        alreadyAddedPluginWizardPanels.put(pluginName, pluginEditorWizardPanel);
        return pluginEditorWizardPanel;
    }

    private I_IBISModuleEditorPlugin getModuleEditorPlugin(String pluginName) {
        Tracer.debug("getModuleEditorPlugin(pluginName=" + pluginName + ")");

        PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
        // An unknown plugin name shows an error and returns null; the caller records that null, so
        // the message appears once per wizard and plugin.
        if (pluginData == null) {
            IBISMessage.getInstance().showErrorByKey("Could not find the module editor plugin '" + pluginName + "'.");
            return null;
        }
        String pluginClientClassName = pluginData.getClientJavaClass();
        // The cache is keyed by client class name, so plugin names sharing one client class share
        // one object; Hashtable rejects null keys, so the class name must be set.
        if (myModulePlugins.containsKey(pluginClientClassName)) {
            return myModulePlugins.get(pluginClientClassName);
        }
        I_IBISModuleEditorPlugin pluginObject = ModuleEditorPanel.createModuleEditorPlugin(pluginClientClassName);
        // A failed creation is not cached, so it is tried again on the next lookup.
        if (pluginObject != null) {
            myModulePlugins.put(pluginClientClassName, pluginObject);
        }
        return pluginObject;
    }

    public ModuleEditorWizardBasePanel getFirstPluginWizardPanel() {
        return firstPluginWizardPanel;
    }

    public void setSystemDiagramConfiguration(LinkData systemDiagramLink, ResourceLinkValue systemDiagramConfig) {
        this.systemDiagramLink = systemDiagramLink;
        this.systemDiagramConfig = systemDiagramConfig;
    }

    public LinkData getSystemDiagramLinkData() {
        return systemDiagramLink;
    }

    public MapProperty getSystemDiagramConfiguration() {
        // Null when no configuration was attached through setSystemDiagramConfiguration.
        if (systemDiagramConfig != null) {
            return systemDiagramConfig.getProperties();
        }
        return null;
    }

    @Override
    public String getComponentName() {
        return "ModuleEditor";
    }

}
