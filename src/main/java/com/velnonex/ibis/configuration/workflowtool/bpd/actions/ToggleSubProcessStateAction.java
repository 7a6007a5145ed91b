/*
 * Flips the expanded or collapsed state of the collapsible element that owns the clicked state
 * marker, then repaints it.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcessStateChild;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ToggleSubProcessStateAction extends AbstractToolsetAction {
	private DrawSurface drawSurface;
	private SubProcessStateChild subProcessStateChild;

	public ToggleSubProcessStateAction(DrawSurface drawSurface, SubProcessStateChild subProcessStateChild) {
		this.drawSurface = drawSurface;
		this.subProcessStateChild = subProcessStateChild;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
			CollapsibleDrawElement subProcess = subProcessStateChild.getParent();
			// Inverts the current state; no undo edit is recorded.
			subProcess.setExpanded(subProcess.isExpanded()==true?false:true);
			// Only the parent element is repainted, not the whole surface.
			drawSurface.repaintDrawElement(subProcess);
	}

}
