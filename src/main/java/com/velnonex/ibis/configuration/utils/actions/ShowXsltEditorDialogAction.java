/*
 * Toolset action bound to Shift+Alt+X that opens the XSLT editor through a static open call and
 * logs how long that call took. Only users who may edit technical workflows, through their own
 * user, user group or super user group, can use it. When constructed with a parent, it builds one
 * editor dialog right away and discards it, so the editor is initialized before its first real
 * opening.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.workflowtool.dialogs.XSLTEditorNonModalDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action to show the XSL transformation editor dialog.
 */
public class ShowXsltEditorDialogAction extends AbstractToolsetAction {

	private final transient ResourceManager bundle = ResourceManager.getInstance(ShowXsltEditorDialogAction.class, "actions");
	
	private final Component parent;
	
	/**
	 * Shared tracer that receives the timing output written in perform.
	 */
	private final static IBISTracer TRACER = IBISTracer.getTracer(ShowXsltEditorDialogAction.class);
	
	public ShowXsltEditorDialogAction() {
		this(null);
	}
	
	public ShowXsltEditorDialogAction(Component parent) {
		super("");
		this.setAcceleratorKey(KeyStroke.getKeyStroke(
                KeyEvent.VK_X, KeyEvent.SHIFT_DOWN_MASK + KeyEvent.ALT_DOWN_MASK));
		setName(getLangString("ShowXsltEditorDialogAction.OpenEditor"));
		this.parent = parent;
		// forces the initialization of the xslt editor
		if(parent!=null){
			// The instance is not kept, so only the side effects of its construction matter; the
			// no-argument constructor skips this step because the parent is null.
			new XSLTEditorNonModalDialog(parent);
		}
	}	

	@Override
    protected String getLangString(String key) {
		return bundle.getString(key);
    }

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && canEditTechnicalDiagram();
	}
	
	private boolean canEditTechnicalDiagram() {
		// Any one of the three scopes granting edit rights on "technical" workflows is enough, and
		// the checks stop at the first one that passes.
		return CurrentUser.canEditWorkflowsInHisUser("technical") ||
			CurrentUser.canEditWorkflowsInHisUserGroup("technical") ||
			CurrentUser.canEditWorkflowsInHisSuperUserGroup("technical");
	}
	
	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Wall-clock milliseconds around the open call; for example, a start of 1000 and an end of
		// 1250 log a duration of 250.
		Long start=System.currentTimeMillis();
		XSLTEditorNonModalDialog.openDialog(getParent());
		Long end=System.currentTimeMillis();
		TRACER.debug("Time taken in xslteditorDialogAction::"+(end-start));
	}
	
	private Component getParent () {
		if (parent != null) {
			return parent;
		}
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}

}
