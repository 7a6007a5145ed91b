/*
 * Reuses the general module properties edit dialog as a view. The superclass constructor builds
 * all panels. This constructor then makes the name and comment fields non-editable, switches the
 * metadata panel to viewer and renderer registries, and disables the style, text alignment,
 * connection line and module-specific panels. The dialog installs no extra listeners, has no
 * description, and shows a single button bound to a cancel action with Ok label, mnemonic and icon
 * keys.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyRendererRegistry;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * 
 * similar to the edit dialog - just allows to only view the settings but hides all the submit buttons
 * to make it look more like a view dialog...
 *
 */
public class GeneralModulePropertiesViewDialog extends
		GeneralModulePropertiesEditDialog {
	
	public GeneralModulePropertiesViewDialog(Component owner,
			DrawSurface drawSurface, DrawElement element, DrawElementValue value, MapProperty metadata) {
		
		super(owner, drawSurface, element, value, metadata);
		
		generalSettingsPanel.moduleName.setEditable(false);
		generalSettingsPanel.moduleComment.setEditable(false);
		
		// New viewer and renderer registries replace the metadata panel's current ones, so the
		// metadata properties are shown through viewer types.
		metaDataPanel.metadataPanel.setEditorRegistry(new PropertyViewerRegistry());
		metaDataPanel.metadataPanel.setRendererRegistry(new PropertyRendererRegistry());
		
		ComponentUtils.setEnableComponents(stylePanel, false);
		getStylePanel().setButtonsVisible(false);
		// A rule panel may be absent, hence the null check before disabling it.
		if (bpmRulePanel != null) {
			
			bpmRulePanel.setEnabled(false);
		}
		ComponentUtils.setEnableComponents(textAlignmentPanel, false);
		ComponentUtils.setEnableComponents(connectionLinePanel, false);
		
		// Module-specific panes are only visited when module-specific data exists; each one has
		// all of its components disabled.
		if (hasModuleSpecificData()) {
			
			for (ModuleSpecificPane moduleSpecificPane : moduleSpecificPanes) {
				
				ComponentUtils.setEnableComponents(moduleSpecificPane, false);
			}
		}
	}
	

	/**
	 * The empty body installs no dialog specific listeners when this is called.
	 */
	@Override
	protected void installDialogSpecificListeners() {
		// no dialog specific listeners in the view dialog
	}
	
	
	@Override
	protected String getDialogDescription() {
		return null;
	}
	
	
	@Override
	protected String getCancelButtonLabelKey() {
		return "Ok";
	}
	
	
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return "Ok_MNEMONIC";
	}
	
	
	@Override
	protected String getCancelButtonImageIconName() {
		return "16x16/colored/submit_16.png";
	}
	
	
	/**
	 * One button only, wired to a cancel action and still named Cancel.
	 */
	@Override
	protected JComponent createButtonPane() {
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}


	@Override
	public String getComponentName() {
		return "ViewGeneralModuleProperties";
	}

}
