/*
 * Dialog that hosts a GroupByCategorySortPanel for one group-by element, built from the element,
 * the names of the shown values and the report config kept by the constructor. Title, description,
 * first focus, validation and storing all delegate to that panel or to localized strings.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JComponent;

public class GroupByCategorySortDialog extends AbstractDialog{

	GroupByElement myElement;
	GroupByCategorySortPanel myPanel;
	Vector myShowValueElementsNames;
	ReportConfig myConfig;
	public GroupByCategorySortDialog(Frame owner, GroupByElement elem, Vector showValueElementsNames, ReportConfig reportConfig){
		super(owner);
		myElement = elem;
		myShowValueElementsNames = showValueElementsNames;
		myConfig = reportConfig;
		buildDialog();
	}
	/**
	 * Writes the panel's current choices into elem, which need not be the element the dialog was
	 * opened with.
	 */
	public void storeConfig(GroupByElement elem){
		myPanel.storeConfig(elem);
	}
	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("ChartGroupByCategorySortDialogTitle");
	}
	@Override
	protected String getDialogDescription() {
		return BasePanel.getLangString("ChartGroupByCategorySortDialogDescription");
	}
	@Override
	protected JComponent getFirstFocusComponent() {
		return myPanel;
	}

	@Override
	protected boolean validateDialog() {
		return myPanel.validateData();
	}

	@Override
	protected JComponent createInputPane() {
		// This is the only place myPanel is set; storeConfig, validateDialog and
		// getFirstFocusComponent use it afterwards.
		this.myPanel = new GroupByCategorySortPanel(this.myElement, this.myShowValueElementsNames, this.myConfig);
		return this.myPanel;
	}

	@Override
	public String getComponentName() {
		return "GroupByCategorySort";
	}

}
