package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyRendererRegistry;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;

import javax.swing.JComponent;

/**
 * Dialog for displaying the settings for one resource linked to a parent module.
 * It looks interiorily like the dialog for the resource settings. But there only
 * exists the ok button and all editable properties are made non editable.
 *
 */

public class ViewResourceSettingsDialog extends EditResourceSettingsDialog
{
    public ViewResourceSettingsDialog(DrawSurface drawSurface,
                                                 String[] availableResourceTypes,
                                                 ResourceLinkValue resourceLinkValue)
    {
        // The combo boxes and the settings panel are created by the superclass constructor, so
        // they can only be adjusted after this call.
        super (drawSurface, availableResourceTypes, resourceLinkValue, "ViewResource");
        resourceTypesComboBox.setEnabled(false);
        takeOverParamsComboBox.setVisible(false);
        // Viewer and renderer registries replace the editors, which makes every property
        // display-only.
        resourceSettingsPanel.setEditorRegistry(new PropertyViewerRegistry());
        resourceSettingsPanel.setRendererRegistry(new PropertyRendererRegistry());
    }

    protected String getDialogTitle() {
		return this.getLangString("SystemDiagram.linkedresources.view.title");
	}

	protected String getDialogDescription() {
		return null;
	}

	protected JComponent createButtonPane() {
		// The inherited button pane is still built but its panel is discarded. The new panel holds
		// only okButton.
		super.createButtonPane();
		return new DialogButtonsPanel(okButton);
	}
}
