/*
 * A toolbar action that opens the workflow difference window for one pair of workflows. The
 * constructor fixes the result table, the source and target workflow names and the compare input.
 * perform passes them to CompareDiagramDiffUtil, with the table's parent component as the window's
 * parent.
 */
package com.velnonex.ibis.configuration.compare.actions;

import com.velnonex.ibis.configuration.compare.CompareDiagramDiffUtil;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class DiagramCompareAction extends AbstractToolsetAction  {

	private final CompareResultTable compareResultTable;
	private final String sourceWorkflowName;
	private final String targetWorkflowName;
	private final CompareInputData compareInputData;

	public DiagramCompareAction(CompareResultTable compareResultTable, String sourceWorkflowName, String targetWorkflowName, CompareInputData compareInputData) {
		this.compareResultTable = compareResultTable;
		this.sourceWorkflowName = sourceWorkflowName;
		this.targetWorkflowName = targetWorkflowName;
		this.compareInputData = compareInputData;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// Uses only the values captured at construction, so each action instance always compares
		// the same pair of workflows.
		CompareDiagramDiffUtil.getCompareWorkflowDifferenceWindow(compareResultTable.getParent(), sourceWorkflowName, targetWorkflowName, compareInputData);
	}
}
