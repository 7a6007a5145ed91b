/*
 * Toolset action that appends a row to a table: it shows the new-item context-menu icon, binds the
 * Insert key, and on perform hands the work to the subclass's appendTableRow.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class AppendRowsAction extends AbstractToolsetAction {

	public AppendRowsAction() {
		// The no-argument form takes its title from the table resource bundle.
		this(new BaseTableResourceBundle().getLangString("Add.Action.Title"));
	}
	
	public AppendRowsAction(String name)
	{
		super(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_NEW));
		
		// Modifier mask 0 binds the bare Insert key, with no Ctrl or Shift.
		KeyStroke appendRowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
		setAcceleratorKey(appendRowKeyStroke);
	}
	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		appendTableRow();
	}
	
	/**
	 * Appends a new empty row to the target table
	 */
	public abstract void appendTableRow();

}
