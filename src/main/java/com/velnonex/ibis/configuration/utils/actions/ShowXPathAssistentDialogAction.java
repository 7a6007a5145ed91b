/*
 * Toolset action bound to Shift+Alt+P that opens the XPath assistant as a non-modal dialog. The
 * owner is fixed when a parent is passed at construction; with the no-argument constructor the
 * parent stays null and the component holding keyboard focus at the moment of invocation is used
 * instead.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action to show the XPath assistant dialog.
 */
public class ShowXPathAssistentDialogAction extends AbstractToolsetAction {

	private final transient ResourceManager bundle = ResourceManager.getInstance(ShowXPathAssistentDialogAction.class, "actions");
	
	private final Component parent;
	
	public ShowXPathAssistentDialogAction() {
		this(null);
	}
	
	public ShowXPathAssistentDialogAction(Component parent) {
		// The two modifier masks are distinct bits, so adding them gives the same value as OR-ing
		// them: Shift plus Alt together.
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_DOWN_MASK + KeyEvent.ALT_DOWN_MASK));
		setName(getLangString("ShowXPathAssistentDialogAction.OpenEditor"));
		this.parent = parent;
    }

	@Override
    protected String getLangString(String key) {
		return bundle.getString(key);
    }

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		XPathAssistantDialog.openNonModalDialog(getParent());
	}

	/**
	 * Resolved on each perform call; the focus owner can be null when no component in this context
	 * has focus, and that null is then passed on to the dialog.
	 */
	private Component getParent () {
		if (parent != null) {
			return parent;
		}		
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}
}
