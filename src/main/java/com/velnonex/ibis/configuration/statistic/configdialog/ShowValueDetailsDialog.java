/*
 * Edits the settings of one ShowValueElement in a dialog whose layout depends on the report type.
 * For Dialchart, Pie, Pie3D and Ring, compared without case, it shows only a
 * ShowValueDetailsPanel. Any other type gets tabs holding that panel plus a
 * ShowValueColumnFormatPanel. storeConfig writes the panels' values into a given element, and
 * validation checks only the general panel.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Frame;

import javax.swing.JComponent;

public class ShowValueDetailsDialog extends AbstractDialog{

	private ShowValueDetailsPanel generalPanel;

	private ShowValueColumnFormatPanel columnFormatPanel;

	private ShowValueElement element;

	private IBISJTabbedPane tabPane;

	private String reportType;



	public ShowValueDetailsDialog(Frame owner,
			ShowValueElement elem,
			String reportType) {
		super(owner);
		this.element = elem;
		// Both fields are set before buildDialog is called because createInputPane reads them.
		this.reportType = reportType;
		buildDialog();
	}

	public void storeConfig(ShowValueElement elem) {
		generalPanel.storeConfig(elem);
		// columnFormatPanel stays null for the four single-panel report types, so then only the
		// general panel stores its values.
		if (this.columnFormatPanel != null)
			this.columnFormatPanel.storeConfig(elem);
	}

	@Override
	protected String getDialogTitle() {
		return BasePanel.getLangString("ChartShowValueDetailsDialogTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return generalPanel;
	}

	@Override
	protected boolean validateDialog() {
		// Column-format input is not checked here; only the general panel's data decides the
		// result.
		return generalPanel.validateData();
	}

	@Override
	protected JComponent createInputPane() {
		if (reportType.equalsIgnoreCase("Dialchart") ||
				reportType.equalsIgnoreCase("Pie") ||
				reportType.equalsIgnoreCase("Pie3D") ||
				reportType.equalsIgnoreCase("Ring"))
		{
			generalPanel = new ShowValueDetailsPanel(element, reportType);
			return generalPanel;
		} else {
			tabPane = IBISComponentFactory.createTabbedPane().withName("Options");
			this.generalPanel = new ShowValueDetailsPanel(element, reportType);
			tabPane.addTab(BasePanel.getLangString("ChartDlgGeneralPanelTitle"), generalPanel);

			columnFormatPanel = new ShowValueColumnFormatPanel(element, reportType);
			tabPane.addTab(BasePanel.getLangString("ChartDlgFormating"), columnFormatPanel);


			return tabPane;
		}
	}

	@Override
	public String getComponentName() {
		return "ShowValueDetails";
	}
}
