/*
 * Opens the non-modal global search results dialog when performed; the class has no fields, so no
 * state carries over between calls.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.globalsearch.GlobalSearchResultsDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class GlobalSearchAction extends AbstractToolsetAction {

	public GlobalSearchAction() {
		// Bound to Ctrl+Shift+F; the two modifier masks are combined with bitwise OR.
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		GlobalSearchResultsDialog.openNonModalDialog();
	}
	
}
