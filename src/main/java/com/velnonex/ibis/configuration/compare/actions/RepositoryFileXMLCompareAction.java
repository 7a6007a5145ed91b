/*
 * A toolbar action that opens the window comparing the content of one repository file on the
 * source and target sides. It stores the result table, both repository paths and the compare
 * input. perform passes them to CompareRepositoryUtil, with the table's parent as the window's
 * owner.
 */
package com.velnonex.ibis.configuration.compare.actions;

import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareRepositoryUtil;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class RepositoryFileXMLCompareAction extends AbstractToolsetAction  {

	private final CompareResultTable compareResultTable;
	private final String sourceRepositoryPath;
	private final String targetRepositoryPath;
	private final CompareInputData compareInputData;

	public RepositoryFileXMLCompareAction(CompareResultTable compareResultTable, String sourceRepositoryPath, String targetRepositoryPath, CompareInputData compareInputData) {
		this.compareResultTable = compareResultTable;
		this.sourceRepositoryPath = sourceRepositoryPath;
		this.targetRepositoryPath = targetRepositoryPath;
		this.compareInputData = compareInputData;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// The paths are the ones given at construction; the action never reads the current table
		// selection.
		CompareRepositoryUtil.getCompareRepositoryFileContentWindow(compareResultTable.getParent(), sourceRepositoryPath, targetRepositoryPath, compareInputData);
	}
}
