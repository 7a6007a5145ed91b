/*
 * Shows a module editor plugin as a page of the module editor wizard and moves properties between
 * the wizard's shared model and that plugin. prepareComponents copies the model into a fresh
 * handler, strips the module data properties, adds the wizard mode under xslt_mode and hands the
 * handler to the plugin. savePanel lets the plugin finish its properties, then writes that same
 * handler back into the model next to the module data it kept. validatePanel turns the plugin's
 * module errors into wizard errors. On first display the hosting window gets a size restored from
 * the workspace, and on close the size is stored and the plugin is detached.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.ModuleEditorPluginContainerPanel;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.ui.DialogBounds;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardNavigator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.ModuleEditorOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.BoundsProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class ModuleEditorPluginWizardPanel extends ModuleEditorWizardBasePanel {
    private static final long serialVersionUID = 1L;

    private static IBISTracer Tracer = IBISTracer.getTracer(ModuleEditorPluginWizardPanel.class);
    /**
     * The close listener in setVisible casts this plugin to Component, so it has to be a Swing
     * component.
     */
    final I_IBISModuleEditorPlugin moduleEditorPlugin;

    private ModuleEditorPluginContainerPanel pluginContainerPanel;
    /**
     * Handler passed to the plugin by the latest prepareComponents call; savePanel writes this
     * same object back into the model.
     */
    private ModulePropertyHandler lastLoadedModuleProperties;
    /**
     * Set on the first visible call so the stored size is applied and the close listener added
     * only once, even when the page is shown again after navigating back.
     */
    private boolean parentDialogAlreadyResized = false;

    private static final String XSLT_MODE = "xslt_mode";

    public ModuleEditorPluginWizardPanel(I_IBISModuleEditorPlugin moduleEditorPlugin) {
        this.moduleEditorPlugin = moduleEditorPlugin;
        this.setTitle(BasePanel.getLangString("ModuleEditor"));
    }

    /**
     * ModuleEditorWizard registers this page under the plugin's class name and uses it as the
     * first panel of the editor sequence group.
     */
    public String getPanelName() {
        return moduleEditorPlugin.getClass().getName();
    }

    @Override
    protected void initializePanel() {
        // The container is editable unless the wizard is in view mode; prepareComponents passes
        // the same flag to the plugin.
        pluginContainerPanel = new ModuleEditorPluginContainerPanel(moduleEditorPlugin, !isModeView());
        addWizardPanel(pluginContainerPanel, BorderLayout.CENTER, false, BorderFactory.createEmptyBorder());
    }

    @Override
    protected void prepareComponents() {
        Tracer.debug("prepareComponents()");
        // get the current module properties from the parent wizard
        lastLoadedModuleProperties = new ModulePropertyHandler(getModel());
        // The plugin only sees the non module data properties; savePanel keeps the module data in
        // the model, so it is not lost.
        lastLoadedModuleProperties.removeModuleDataProperties();
        // tell the plugin if it is in editable mode
        moduleEditorPlugin.setEditable(!isModeView());
        // The mode is set before load so the plugin can read it while loading.
        try {
            // first tell the plugin what the wizard is doing
            lastLoadedModuleProperties.setProperty(XSLT_MODE, getWizard().getMode().toString());
            // then load the properties
            moduleEditorPlugin.load(lastLoadedModuleProperties, getModuleName());
        }
        catch (Exception e) {
            // A loading failure is traced and shown to the user, but the page still opens.
            Tracer.debug("prepareComponents: exception caught", e);
            IBISMessage.getInstance().showError(e);
        }
    }

    @Override
    protected void disableComponentsInModeView() {
    }

    @Override
    public WizardErrors validatePanel() {
        ModuleErrors errs = null;
        try {
            // Any exception from the plugin becomes a single error entry, so validation fails
            // instead of the exception propagating.
            errs = moduleEditorPlugin.validatePanel();
        }
        catch (Exception e) {
            Tracer.debug("validatePanel: exception caught", e);
            errs = new ModuleErrors();
            errs.addException(e);
        }
        // A null result from the plugin counts as no errors, the same as an empty error list.
        if (errs != null &&  !errs.noErrors()) {
            WizardErrors werrs = new WizardErrors();
            for (ModuleErrors.ModuleError error : errs.getErrors()) {
                werrs.addError(error.getLocalizedErrorMessage());
            }
            return werrs;
        }
        // On the success path the navigator's static validation result is cleared before null is
        // returned.
        WizardNavigator.wizardValidationResult.clear();
        return null;
    }

    @Override
    public void savePanel() {
        try {
            // A failure here is only traced; the model below is still overwritten with the loaded
            // handler.
            moduleEditorPlugin.preparePropertiesBeforeSaving();
        }
        catch (Exception e) {
            Tracer.debug("savePanel()", e);
        }
        // Everything except module data is removed before the handler's properties are added, so
        // properties no longer in the handler do not linger in the model.
        getModel().removeAllButTheModuleDataProperties();
        getModel().setProperties(lastLoadedModuleProperties);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && !parentDialogAlreadyResized) {
            final JFrame parentDialog = ComponentUtils.getFrame(this);
            // The plugin name keys the stored bounds, so each plugin keeps its own window size.
            final String pluginName = getModel().getProperty("module_plugin_name");
            applyStoredDialogSize(parentDialog, pluginName);
            // ModuleEditorWizard caches plugin objects and reuses them, so on close the plugin is
            // detached from this window's hierarchy after its size is stored, letting the same
            // instance be placed in a later wizard.
            ComponentUtils.getFrame(this).addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    storeDialogSize(parentDialog, pluginName);
                    if (((Component) moduleEditorPlugin).getParent() != null) {
                        ((Component) moduleEditorPlugin).getParent().remove((Component) moduleEditorPlugin);
                    }
                }
            });
            parentDialogAlreadyResized = true;
        }
    }

    /**
     * Same steps as the JFrame overload below, for a JDialog.
     */
    private static void applyStoredDialogSize(JDialog dialog, String pluginName) {
        String boundsName = ModuleEditorOptions.getWizardBoundsPropertyName(pluginName);
        // Nothing changes when no size was stored for this plugin.
        if (WorkSpace.containsProperty(boundsName)) {
            BoundsProperty prop = new BoundsProperty(boundsName);
            DialogBounds dialogBounds = new DialogBounds(prop);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension previouslySavedSize = dialogBounds.getSize();
            // Only a size that fits the screen is used: a saved 1600x1000 on a 1920x1080 screen is
            // applied, while a saved 2000x900 fails the width check and the window keeps its
            // current size.
            if ((previouslySavedSize.getWidth() <= screenSize.getWidth()) && (previouslySavedSize.getHeight() <= screenSize.getHeight())) {
                dialog.setSize(dialogBounds.getSize());
            }
        }
    }

    private static void applyStoredDialogSize(JFrame dialog, String pluginName) {
        String boundsName = ModuleEditorOptions.getWizardBoundsPropertyName(pluginName);
        if (WorkSpace.containsProperty(boundsName)) {
            BoundsProperty prop = new BoundsProperty(boundsName);
            DialogBounds dialogBounds = new DialogBounds(prop);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension previouslySavedSize = dialogBounds.getSize();
            if ((previouslySavedSize.getWidth() <= screenSize.getWidth()) && (previouslySavedSize.getHeight() <= screenSize.getHeight())) {
                dialog.setSize(dialogBounds.getSize());
            }
        }
    }

    /**
     * Records the window's bounds through DialogBounds.keepFrom under the same property name that
     * applyStoredDialogSize reads.
     */
    static void storeDialogSize(JDialog dialog, String pluginName) {
        String boundsProperty = ModuleEditorOptions.getWizardBoundsPropertyName(pluginName);
        BoundsProperty prop = new BoundsProperty(boundsProperty);
        DialogBounds dialogBounds = new DialogBounds(prop);
        dialogBounds.keepFrom(dialog);
    }

    /**
     * JFrame variant; the close listener in setVisible calls this one.
     */
    static void storeDialogSize(JFrame dialog, String pluginName) {
        String boundsProperty = ModuleEditorOptions.getWizardBoundsPropertyName(pluginName);
        BoundsProperty prop = new BoundsProperty(boundsProperty);
        DialogBounds dialogBounds = new DialogBounds(prop);
        dialogBounds.keepFrom(dialog);
    }

}
