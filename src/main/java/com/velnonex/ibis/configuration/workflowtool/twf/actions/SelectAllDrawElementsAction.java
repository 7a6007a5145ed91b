/*
 * Provides the Select All command for a diagram surface, bound to the keystroke read from the key
 * mapping resources under "SelectAll". It is enabled only when the base checks pass and the
 * surface is one of the listed diagram editors, and running it asks that surface to select all of
 * its elements.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramEdit;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapEdit;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class SelectAllDrawElementsAction extends AbstractToolsetAction {
	  /**
	   * Resolved once when the class loads, so every instance shares the same accelerator.
	   */
	  public static final KeyStroke KEY_STROKE = KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("SelectAll"));

	  private final DrawSurface drawSurface;
	
	public SelectAllDrawElementsAction(DrawSurface drawSurface) {
		super(BasePanel.getLangString("SelectAll"));
	    setAcceleratorKey(KEY_STROKE);
	    this.drawSurface = drawSurface;
	}
	
    @Override
    public boolean canUseAction() {
    	if (super.canUseAction()) {
    		return isEditableDrawSurface(drawSurface);
    	}
    	else {
    		return false;
    	}
    }    

	/**
	 * Returns true for the process map, organigram, constraints diagram, system diagram, BPD and
	 * draw panel editors; any other surface, including null, gives false because instanceof is
	 * false for null.
	 */
	private boolean isEditableDrawSurface(DrawSurface drawSurface) {
		if (drawSurface instanceof ProcessMapEdit) {
			return true;
		}else if (drawSurface instanceof OrganigramEdit) {
			return true;
		}else if (drawSurface instanceof ConstraintsDiagramEdit) {
			return true;
		}else if (drawSurface instanceof SystemDiagramEdit) {
			return true;
		}else if (drawSurface instanceof BPDEdit) {
			return true;
		}else if (drawSurface instanceof DrawPanel) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		drawSurface.selectAll();
	}
	
}
