/*
 * Shows a small form of four text fields (protocol, host, port and user) as one row of labels
 * above one row of inputs, and hands back whatever text the fields hold when it closes. The
 * constructor fills the fields from its arguments and then builds the dialog. Callers read the
 * results through the four getters once the dialog has closed. Input is never checked here, so
 * blank values must be handled by the caller.
 */
package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.bounce.ResizingFlowLayout;

public class EditRemoteSystemDialog extends AbstractDialog {

	/**
	 * Appended to each "column,row" cell position so every component fills its whole cell both
	 * ways, e.g. "1,0" becomes "1,0, full, full".
	 */
	private static final String FULL_ROW_CONSTRAINT = ", full, full";//$NON-NLS-1$

	private final IBISJTextField protocolField = IBISComponentFactory
			.createTextField(5).withName("protocol");

	private final IBISJTextField usernameField;

	private final IBISJTextField portField;

	private final IBISJTextField hostnameField = IBISComponentFactory
			.createTextField(20).withName("hostname");

	public EditRemoteSystemDialog(Component owner, String protocol,
			String hostname, String port, String username) {
		super(owner);
		portField = IBISComponentFactory.createTextField(20).withName("port");
		usernameField = IBISComponentFactory.createTextField(20).withName("username");
		// The texts are set before buildDialog, so the fields already show the passed values when
		// the pane is laid out.
		protocolField.setText(protocol);
		hostnameField.setText(hostname);
		portField.setText(port);
		usernameField.setText(username);
		buildDialog();
		setSize(new Dimension(640, 150));
		setResizable(true);
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("Manage.Remote.System");//$NON-NLS-1$
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return null;
	}

	@Override
	protected boolean validateDialog() {
		// Always true, so OK closes the dialog even when fields are empty.
		return true;
	}

	public String getUsername() {
		return usernameField.getText();
	}

	public String getPort() {
		return portField.getText();
	}

	public String getHostname() {
		return hostnameField.getText();
	}

	public String getProtocol() {
		return protocolField.getText();
	}

	@Override
	protected JComponent createInputPane() {
		IBISJPanel editorPanel = IBISComponentFactory.createPanel(new ResizingFlowLayout(
				FlowLayout.LEFT, 0, 0)).withName("editRemoteSystemPanel");
		// In TableLayout -2 means preferred size and -1 means fill, so only the host column, index
		// 1, takes the extra width when the dialog is resized.
		final double[] columnWidth = new double[] { -2, -1, -2, -2 };
		final double[] rowHeight = new double[] {}; // rows are inserted below
		final TableLayout fTableLayout = new TableLayout(new double[][] {
				columnWidth, rowHeight });
		editorPanel.setLayout(fTableLayout);
		editorPanel.setBorder(BorderFactory
				.createEmptyBorder(10, 5, 5, 5));
		// Rows are inserted one at a time with preferred height, and the row must exist before
		// components are placed in it.
		fTableLayout.insertRow(0, -2);
		// Column headlines:
		editorPanel.add(new JLabel(getLangString("Protocol")), "0,0" + FULL_ROW_CONSTRAINT);
		editorPanel.add(new JLabel(getLangString("IPAddress")), "1,0" + FULL_ROW_CONSTRAINT);
		editorPanel.add(new JLabel(getLangString("HintPortMissing")), "2,0" + FULL_ROW_CONSTRAINT);
		editorPanel.add(new JLabel(getLangString("User")), "3,0" + FULL_ROW_CONSTRAINT);

		fTableLayout.insertRow(1, -2);
		editorPanel.add(protocolField, "0,1" + FULL_ROW_CONSTRAINT);
		editorPanel.add(hostnameField, "1,1" + FULL_ROW_CONSTRAINT);
		editorPanel.add(portField, "2,1" + FULL_ROW_CONSTRAINT);

		editorPanel.add(usernameField, "3,1" + FULL_ROW_CONSTRAINT);
		return editorPanel;
	}

}
