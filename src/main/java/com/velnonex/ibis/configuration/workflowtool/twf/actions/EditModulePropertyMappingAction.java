/*
 * Edits how a technical workflow module's system properties map to workflow variables. perform
 * loads the module properties through getModuleProperties, reads the ShowModuleIDs workspace
 * option and opens ModuleMappingOfVariablesEditDialog with the element's current mapping. If the
 * dialog is confirmed, it replaces the mapping, updates and repaints the element and requests a
 * diagram save. getModuleProperties chooses the property source: a workflow-configured module that
 * has its own properties uses a copy of them, and any other module uses the server module handler.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.properties.ModuleMappingOfVariablesEditDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Properties;

/**
 * Action that edits the property mapping of a module in a technical workflow.
 *
 * {@link EditModulePropertyMappingAction}
 */
public class EditModulePropertyMappingAction extends AbstractToolsetAction {
    private final DrawPanelTechnicalWorkflowBase drawSurface;
    private final TechnicalWorkflowModule drawElement;

    public EditModulePropertyMappingAction (final DrawPanelTechnicalWorkflowBase drawSurface, final TechnicalWorkflowModule drawElement) {
        super(BasePanel.getLangString("PropertyMapping"));
        this.drawSurface = drawSurface;
        this.drawElement = drawElement;
    }

    @Override
    public void perform (final ActionEvent event) throws VelnonexException {
        if ((drawSurface == null) || (drawElement == null)) {
            return;
        }
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();

        final Properties moduleProperties = getModuleProperties(drawElementValue);
        // This workspace option controls whether the dialog shows module IDs.
        final boolean showModuleIDs = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.ShowModuleIDs);

        final ModuleMappingOfVariablesEditDialog dialog =
                new ModuleMappingOfVariablesEditDialog(drawSurface, moduleProperties, drawElementValue.getSystemPropertiesMapping(),
                        drawElementValue.getModuleData(), drawSurface.getCurrentWorkflowTreeNode().getWorkflow(), drawElementValue.getId(),
                        showModuleIDs);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        dialog.setVisible(true);

        if (!dialog.isCanceled()) {
            // Clear followed by putAll replaces the whole mapping, so entries removed in the
            // dialog do not remain.
            drawElementValue.getSystemPropertiesMapping().clear();
            drawElementValue.getSystemPropertiesMapping().putAll(dialog.getSystemProperties());
            drawSurface.getModel().update(drawElement);
            drawSurface.repaintDrawElement(drawElement);
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
        }
    }

    /**
     * Returns null when no property handler is found.
     */
    public static Properties getModuleProperties (final TechnicalWorkflowDrawElementValue drawElementValue) {
        IBISPropertyHandler propertyHandler = null;
        final ModuleData moduleData = drawElementValue.getModuleData();
        // Both conditions must hold: a workflow-configured module without properties of its own
        // still falls through to the server handler.
        if (moduleData.isPlugin(ModuleHelper.WORKFLOW_CONFIGURED_MODULES) && drawElementValue.hasProperties()) {
            propertyHandler = new IBISPropertyHandler(drawElementValue.getProperties().copy());
        } else {
            propertyHandler = ServerModules.getInstance().getModulePropertyHandler(moduleData);
        }
        if (propertyHandler == null) {
            return null;
        }

        return propertyHandler.toProperties();
    }
}
