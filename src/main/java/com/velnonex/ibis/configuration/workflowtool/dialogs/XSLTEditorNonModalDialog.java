/*
 * Non-modal XSLT editor with undo and redo disabled, a single Close button and a help identifier.
 * Component-based constructors resolve a Frame owner: either the component itself or its nearest
 * Frame ancestor. That owner goes to the parent class with undo/redo off and modality off.
 * openDialog builds a standalone editor with a null transformer factory and an empty variable
 * table, then shows it.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class XSLTEditorNonModalDialog extends XSLTEditorDialog implements I_SupportsHelp {
	private static final long serialVersionUID = 1L;

	public XSLTEditorNonModalDialog(Component parent) {
		this(parent, null);
	}

	public XSLTEditorNonModalDialog(Frame parent, String transformerFactory) {
		super(parent, transformerFactory, true, false);
	}

	public XSLTEditorNonModalDialog(Component parent, String transformerFactory) {
		// If the component has no Frame ancestor, getAncestorOfClass yields null and a null Frame
		// is passed on.
		this(parent instanceof Frame ? (Frame) parent : (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent), transformerFactory);
	}

	static public void openDialog(Component locationRelativeTo) {
		XSLTEditorNonModalDialog dia = new XSLTEditorNonModalDialog(locationRelativeTo);
		dia.getMapperPanel().getScriptPanel().neuforce();
		// Empty definitions, no workflow, no schemas and an empty property handler; the final flag
		// is false, whereas setData passes true.
		dia.getMapperPanel().getSourcePanel().getVariableInstanceTable().initialize(new WorkflowVariableDefinitions(), null, false, null, new IBISPropertyHandler(), false);
		dia.setVisible(true);

	}

	@Override
	protected String getCancelButtonLabelKey() {
		return "Close";
	}
	@Override
	protected String getCancelButtonLabelMnemonicKey() {
		return null;
	}

	@Override
	public String getHelpIdentifier() {
		return "Plugin.XSLT Converter";
	}

	@Override
	protected JComponent createButtonPane() {
		cancelAction = new AbstractFrame.CancelAction();
		cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

		return new DialogButtonsPanel(cancelButton);
	}
}
