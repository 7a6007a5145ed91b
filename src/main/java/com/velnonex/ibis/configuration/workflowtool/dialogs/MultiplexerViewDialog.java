/*
 * Opens the multiplexer editor in read-only form. The superclass builds the dialog, and then every
 * panel is disabled except the module chooser. The button bar is replaced by a single close button
 * labeled Ok with a submit icon. With isViewMode returning true, the dialog marks itself as a
 * view.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * <p>
 * Shows the multiplexer editor dialog in read-only view mode
 * </p>
 */
public class MultiplexerViewDialog extends MultiplexerEditorDialog {

    public MultiplexerViewDialog(DrawPanelTechnicalWorkflowBase drawSurface, DrawElement drawElement, IBISPropertyHandler propertyHandler, String moduleName,
			ConnectionLine pSelectedConnectionLine, ArrayList<ModuleTransition> moduleConnections) {
		super(drawSurface, drawElement, propertyHandler,
				moduleName, pSelectedConnectionLine, moduleConnections);

		// Only chooseModulePanel stays enabled, so a module can still be picked for viewing while
		// all other settings stay locked.
		setEnableComponents(rootEnvelopePanel, false);
    	setEnableComponents(descriptionPanel, false);
    	setEnableComponents(chooseModulePanel, true); 
    	setEnableComponents(muxModePanel, false); 
    	setEnableComponents(xmlPanel, false); 
    	setEnableComponents(generalSettingsPanel, false);

		
	}

	@Override
	public boolean isViewMode() {
		return true;
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("MuxTitleViewText");
	}


	/**
	 * The cancel button is relabeled Ok, since closing is the only action this view offers.
	 */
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
	 * Builds a button bar holding only the close button. The cancel action is kept in the
	 * inherited field, so no save button is created.
	 */
	@Override
	protected JComponent createButtonPane() {
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

		return new DialogButtonsPanel(cancelButton);
	}


}
