/*
 * Tabbed dialog that edits a ReportConfig. It has General, Data and Options tabs, and a process
 * roles tab when a process user server is available and the report has no parent. The Options tab
 * shows either the chart options panel or the table panel, depending on the major report type, and
 * it is swapped when the general panel fires a chart type change, which is also passed on to the
 * data and option panels. validateDialog checks the tabs in order and writes into the config only
 * after every check has passed. Ctrl+C copies the report ID to the system clipboard.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ReportConfigDialog extends AbstractDialog {
	
	private ReportConfig myConfig;

	private GeneralConfigPanel myGeneralConfigPanel;
	private DataConfigPanel myDataConfigPanel;
	private OptionConfigPanel myOptionConfigPanel;
	private TableConfigPanel myTableConfigPanel;
	private PortalProcessRolesConfigPanel myPortalProcessRolesPanel;

	private static final IBISTracer Tracer = IBISTracer.getTracer(ReportConfigDialog.class);

	private IBISJTabbedPane myTabPane;
	
	/**
	 * Key that links the Ctrl+C entry in the InputMap to CopyIDAction in the ActionMap.
	 */
	private static String ACTION_COPY_ID = "copyID";

	public ReportConfigDialog(Component owner, ReportConfig config, boolean showPortalRolesAsDefault) {
		super(owner);
		myConfig = config;

		// Runs before the listener and the key bindings are added, since they use
		// myGeneralConfigPanel, which createInputPane creates.
		buildDialog();
		
		myGeneralConfigPanel.addPropertyChangeListener(this::generalConfigPanelPropertyChanged);

		ActionMap actionMap = myGeneralConfigPanel.getActionMap();
		actionMap.put(ACTION_COPY_ID, new CopyIDAction(config.getID()));

		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+C work anywhere in the dialog. A focused component
		// with its own Ctrl+C binding, such as a text field, handles the key first.
		InputMap inputMap = myGeneralConfigPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke ctrlC = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		inputMap.put(ctrlC, ACTION_COPY_ID);

		if(showPortalRolesAsDefault) {
			myTabPane.setSelectedIndex(3);
		}
	}

	/**
	 * Holds the ID passed in when the dialog was built, so later changes to the config's ID are
	 * not reflected.
	 */
	protected class CopyIDAction extends AbstractAction {

		private String reportID;

		public CopyIDAction(String reportID) {
			this.reportID = reportID;
		}

		public void actionPerformed(ActionEvent e) {
			Tracer.log("copyIDToClipboard()");

			Clipboard board = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection sel = new StringSelection(reportID);
			board.setContents(sel, null);
		}
	}

	private void generalConfigPanelPropertyChanged(PropertyChangeEvent evt) {
		Tracer.log("generalConfigPanelPropertyChanged: ");
		if (evt.getPropertyName().equals("property_charttype_changed")) {
			if (myDataConfigPanel != null) {
				myDataConfigPanel.reportTypeChanged((String) evt.getNewValue());
			}
			if (myOptionConfigPanel != null) {
				myOptionConfigPanel.reportTypeChanged((String) evt.getNewValue());
			}
			// Index 2 is always the Options tab, so removing it and inserting the chosen panel at
			// 2 keeps the order General, Data, Options and then roles.
			myTabPane.removeTabAt(2);
			if (ReportConfig.getMajorType((String) evt.getNewValue()).equals(ReportConfig.ReportMajorType.CHART)) {
				myTabPane.insertTab(BasePanel.getLangString("ChartDlgOptionPanelTitle"),
					null, myOptionConfigPanel, null, 2);
			} else {
				myTabPane.insertTab(BasePanel.getLangString("ChartDlgOptionPanelTitle"), null, myTableConfigPanel,
					null, 2);
			}
		}
		
	}
	
	protected String getDialogTitle() {
		return BasePanel.getLangString("ChartDlgConfigOfChartTitle");
	}

	protected String getDialogDescription() {
		return null;
	}

	protected JComponent getFirstFocusComponent() {	
		return myGeneralConfigPanel;
	}

	/**
	 * Checks General, then Data, then Options. The first failure shows a warning, selects that tab
	 * and returns false before anything is stored. Only the Options or the table panel is stored,
	 * chosen by the major type.
	 */
	protected boolean validateDialog() {
		
		
		String errorMessage = myGeneralConfigPanel.validateData();
		if (errorMessage != null) {
			IBISMessage.getInstance().showWarning(this, errorMessage);
			myTabPane.setSelectedIndex(0);
			return false;
		}
		
		errorMessage = myDataConfigPanel.validateData();
		if (errorMessage != null) {
			IBISMessage.getInstance().showWarning(this, errorMessage);
			myTabPane.setSelectedIndex(1);
			return false;
		}

		errorMessage = myOptionConfigPanel.validateData();
		if (errorMessage != null) {
			IBISMessage.getInstance().showWarning(this, errorMessage);
			myTabPane.setSelectedIndex(2);
			return false;
		}
		
		myGeneralConfigPanel.storeConfig(myConfig);
        myDataConfigPanel.storeConfig(myConfig);
        if (myConfig.getMajorType().equals(ReportConfig.ReportMajorType.CHART)) {
           myOptionConfigPanel.storeConfig(myConfig);
        } else {
           myTableConfigPanel.storeConfig(myConfig);
        }

		// The same condition as in createInputPane, so the roles panel exists whenever it is
		// stored here.
		if (ServerConfiguration.isProcessUserServerAvailable()
				&& myConfig.getParentID() == null) {
			myPortalProcessRolesPanel.storeConfig(myConfig);
		}
		
		return true;
	}

	protected JComponent createInputPane() {
		myTabPane = IBISComponentFactory.createTabbedPane().withName("Options");
		myGeneralConfigPanel = new GeneralConfigPanel(myConfig);
		myDataConfigPanel = new DataConfigPanel(myConfig, myGeneralConfigPanel.getCurrentReportType());
		myOptionConfigPanel = new OptionConfigPanel(myConfig, myGeneralConfigPanel.getCurrentReportType());
		myTableConfigPanel = new TableConfigPanel(myConfig);
		myTabPane.addTab(BasePanel.getLangString("ChartDlgGeneralPanelTitle"), myGeneralConfigPanel);
		myTabPane.addTab(BasePanel.getLangString("ChartDlgDataPanelTitle"), myDataConfigPanel);
		if (myConfig.getMajorType().equals(ReportConfig.ReportMajorType.CHART)) {
			myTabPane.addTab(BasePanel.getLangString("ChartDlgOptionPanelTitle"), myOptionConfigPanel);
		} else {
			myTabPane.addTab(BasePanel.getLangString("ChartDlgOptionPanelTitle"),
				myTableConfigPanel);
		}
		// The roles tab is added only for top-level reports when a process user server is
		// available. If fetching the roles fails, the error is logged and the tab shows an empty
		// list.
		if (ServerConfiguration.isProcessUserServerAvailable()
		    && myConfig.getParentID() == null) {
			List<String> portalProcessRoles = new ArrayList<String>();
			try {
				portalProcessRoles = PortalUtil.getPortalProcessRoles();
			} catch (VelnonexException ex) {
				Tracer.log(ex);
			}
			myPortalProcessRolesPanel = new PortalProcessRolesConfigPanel(portalProcessRoles, myConfig);
			myTabPane.addTab(BasePanel.getLangString("AssignProcessRoles.dialog.title"), myPortalProcessRolesPanel);		
		}
				
		
		return myTabPane;
	}
	
	public String getComponentName() {
		return "ReportConfig";
	}
}
