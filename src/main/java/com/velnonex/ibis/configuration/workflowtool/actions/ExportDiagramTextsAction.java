/*
 * Action that opens the wizard for exporting diagram labels, optionally passing a list of diagram
 * names to preselect.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.labels.diagram.ExportBPDDiagramLabelsWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public class ExportDiagramTextsAction extends AbstractToolsetAction {
	/**
	 * Stays null unless the list constructor is used, and is handed to the wizard unchanged.
	 */
	private List<String> preselectDiagramNames = null;
	
	public ExportDiagramTextsAction() {
		super(BasePanel.getLangString("DiagramLabelsExport"));
	}
	
	/**
	 * Does not pass the label string upward, so the superclass no-argument constructor runs
	 * instead.
	 */
	public ExportDiagramTextsAction(List<String> preselectDiagramNames)
	{
		this.preselectDiagramNames= preselectDiagramNames;
	}

	public void perform(ActionEvent e) throws VelnonexException {
		ExportBPDDiagramLabelsWizard wizard = new ExportBPDDiagramLabelsWizard(preselectDiagramNames);
		wizard.showWizard();
	}

}
