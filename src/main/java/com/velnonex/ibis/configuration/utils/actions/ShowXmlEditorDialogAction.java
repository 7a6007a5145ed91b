/*
 * Toolset action bound to Ctrl+Shift+X that opens the XML editor as a non-modal dialog. It uses
 * the same owner rule as the XPath assistant action: an explicit parent wins, otherwise the
 * current keyboard focus owner is looked up at invocation time.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.XMLEditorDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action to show the XML editor dialog.
 */
public class ShowXmlEditorDialogAction extends AbstractToolsetAction {

	private final transient ResourceManager bundle = ResourceManager.getInstance(ShowXmlEditorDialogAction.class, "actions");
	
	private final Component parent;
	
	public ShowXmlEditorDialogAction() {
		this(null);
	}

	public ShowXmlEditorDialogAction(Component parent) {
		super("");
		// Ctrl plus Shift as one modifier mask; the masks are separate bits, so their sum equals
		// their bitwise OR.
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK + KeyEvent.SHIFT_DOWN_MASK));
		setName(getLangString("ShowXmlEditorDialogAction.OpenEditor"));
		this.parent = parent;
    }

	@Override
    protected String getLangString(String key) {
		return bundle.getString(key);
    }

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		XMLEditorDialog.openNonModalDialog(getParent());
	}
	
	/**
	 * Looked up per call rather than cached, so the dialog attaches to whatever has focus when the
	 * action fires; this is null if nothing in this context is focused.
	 */
	private Component getParent () {
		if (parent != null) {
			return parent;
		}		
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

}
