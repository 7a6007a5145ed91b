package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Subclasses decide which error is next. perform only forwards to selectNextError and lets its
 * VelnonexException propagate.
 */
public abstract class SelectNextErrorAction extends AbstractToolsetAction {

	public SelectNextErrorAction() {
		super(BasePanel.getLangString("ShowNextErrorMessage"));
	}
	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		selectNextError();
	}
	
	public abstract void selectNextError() throws VelnonexException;
	
}
