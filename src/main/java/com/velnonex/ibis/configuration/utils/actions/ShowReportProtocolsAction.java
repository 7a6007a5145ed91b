/*
 * Toolset action with a fixed icon that opens the report protocol dialog through a static call,
 * with no parent component and no permission check beyond the inherited one. Its menu label is
 * read from an "actions" resource bundle.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.dialogs.report.ReportDialog;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * Action to open the report protocol dialog
 */
public class ShowReportProtocolsAction extends AbstractToolsetAction {

	/**
	 * 16 by 16 icon shared by all instances, built when the class loads.
	 */
	private final static ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xf31a), 16, 16);
	
	private final transient ResourceManager bundle = ResourceManager.getInstance(ShowRESTTestClientDialogAction.class, "actions");

	public ShowReportProtocolsAction() {
		super("", ICON);
		// The label is set after construction since the bundle field cannot be read inside the
		// super call.
		setName(getLangString("ShowReportProtocolsAction.OpenEditor"));
	}

	@Override
	protected String getLangString(String key) {
		return bundle.getString(key);
	}

	@Override
	public void perform(ActionEvent e){
		ReportDialog.openDialog();
	}
}
