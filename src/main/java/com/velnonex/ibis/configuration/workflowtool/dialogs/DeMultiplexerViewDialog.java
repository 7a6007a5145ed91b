/*
 * Presents the DeMultiplexer settings using the editor dialog it extends, with changes turned off.
 * The constructor lets the superclass build everything, then locks row reordering in the
 * connection line table and hides and disables the decorated list's toolbar. isEditable answers
 * false. The button row is rebuilt around a single button bound to a cancel action, and the dialog
 * supplies Ok label, mnemonic and icon keys in place of the cancel ones.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * 
 * read-only view of the DeMultiplexer settings
 *
 */
public class DeMultiplexerViewDialog extends DeMultiplexerEditorDialog {
	
	public DeMultiplexerViewDialog(final DrawPanelTechnicalWorkflowBase drawPanel, final DrawElement drawElement, 
			 IBISPropertyHandler propertyHandler, final ConnectionLine selectedLine, 
			 ArrayList<? extends ConnectionLine> configurableConnectionLines,
			 VariableDefinitions variableDefinitions) {
		super(drawPanel, drawElement, propertyHandler, selectedLine,
				configurableConnectionLines, variableDefinitions);
		
		setEnableComponents(chooseModulePanel, true);
		
		// Rows of the connection line table can no longer be dragged, so their order cannot be
		// changed from this dialog.
		configurableConnectionLinesTable.enableRowMovement(false);
		
		decoratedConfigurableConnectionLinesList.hideToolBar(true);
		decoratedConfigurableConnectionLinesList.setDecoratedComponentEnabled(false);
	}
	
	
	@Override
	protected boolean isEditable() {
		return false;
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
	 * Only one button is created; it keeps the component name Cancel, while the overrides above
	 * provide the Ok texts and icon.
	 */
	@Override
	protected JComponent createButtonPane() {
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
		return new DialogButtonsPanel(cancelButton);
	}


	@Override
	public String getComponentName() {
		return "ViewDeMultiplexer";
	}

}
