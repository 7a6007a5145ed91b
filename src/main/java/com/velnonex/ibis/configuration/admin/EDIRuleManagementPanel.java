/*
 * Shows the EDI rules stored on the server as a table inside a tab that is built lazily.
 * lazyConstructor creates the layout and the table with extra toolbar actions. It then fills the
 * table by downloading the rule overview list and subscribes the panel to "EDIRulesEvent" events.
 * Incoming events and reloadPanelData both refill the table through fillTable, which clears the
 * rows, reloads them and restores the previous selection. The auto refresh flag is kept in the
 * WorkSpace properties and decides whether incoming events trigger a reload.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.monitor.edi.EDIRuleManagementResourceBundle;
import com.velnonex.ibis.configuration.admin.monitor.edi.EDIRuleManagementTable;
import com.velnonex.ibis.configuration.admin.monitor.edi.EDIRuleManagementTableModel;
import com.velnonex.ibis.configuration.admin.monitor.edi.EDIRuleManagementTableRow;
import com.velnonex.ibis.configuration.ruleeditor.EDIRuleDownloader;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDIRuleManagementPanel extends LazyTabbedPaneComponent implements TabWithIcon {

	private final EDIRuleManagementResourceBundle bundle;
	/**
	 * Assigned in createContentPanel, so it is null until lazyConstructor has run; fillTable and
	 * the toolbar actions depend on that order.
	 */
	private EDIRuleManagementTable table;
	private final Logger logger = LoggerFactory.getLogger(EDIRuleManagementPanel.class);

	/**
	 * Creates a new {@link EDIRuleManagementPanel}.
	 */
	public EDIRuleManagementPanel() {
		bundle = new EDIRuleManagementResourceBundle();
	}

	/**
	 * <p>
	 * Tells the container whether this tab can be added.
	 * </p>
	 * 
	 * @return true, if the current user has the EDI rule management right, false otherwise
	 */
	public static boolean canAdd() {
		// Static so the container can check the right before any instance exists; canAddTab
		// delegates here so both checks stay the same.
		return CurrentUser.hasUseRight("edi_rule_management");
	}

	/**
	 * <p>
	 * Decides, whether the current tabbed pane can be shown
	 * </p>
	 * 
	 * @return true, if the tab can be added, false otherwise
	 */
	@Override
	public boolean canAddTab() {
		return EDIRuleManagementPanel.canAdd();
	}

	/**
	 * gets the name of the tab pane
	 */
	@Override
	public String getTabPaneTitle() {
		return bundle.getLangString("Tab.Title");
	}

	@Override
	public void save() {
		// currently not needed
	}

	/**
	 * Returns the identifier of the Topic that is needed to show the appropriate help page from the IBIS Suite Help
	 * 
	 * @return The topic ID of this plugin
	 */
	@Override
	public String getHelpIdentifier() {
		return "Monitoring.EDIRuleManagement";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void receiveEventList(Vector<EventData> eventList) {
		logger.debug("receiveEventList(...)");
		// The loop stops at the first "EDIRulesEvent" while auto refresh is on, so a batch holding
		// several such events causes only one reload; with auto refresh off, no event in the batch
		// reloads anything.
		for (EventData eventData : eventList) {
			if (eventData.isEventType("EDIRulesEvent") && WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshEDIRulesManagement)) {
				reloadPanelData();
				break;
			}
		}
	}

	@Override
	protected void lazyConstructor() {
		setLayout(new BorderLayout(10, 10));

		add(createContentPanel(), BorderLayout.CENTER);

		// Must come after createContentPanel has set table; the subscription then routes later
		// rule events to receiveEventList.
		fillTable();
		IBISEventWorkerThread.getInstance().subscribe(this, "EDIRulesEvent");
	}

	private Component createContentPanel() {
		table = new EDIRuleManagementTable();
		// The anonymous decorator keeps the default append and edit buttons and adds the table's
		// add-folder action, a separator and the download action behind them.
		TableDecorator decorator = new TableDecorator(table) {

			@Override
			protected void addAppendEditActionToToolBar(IBISJToolBar toolBar) {
				super.addAppendEditActionToToolBar(toolBar);
				toolBar.addOrNotActionButton(EDIRuleManagementPanel.this.table.getAddEDIRuleFolderAction(), "AddRuleFolder");
				addToolBarSeparator(toolBar);
				toolBar.addOrNotActionButton(EDIRuleManagementPanel.this.table.getDownloadEDIRuleAction(), "DownloadRule");
			};

		};
		decorator.setShowStatusBar(true);
		DialogPanel panel = new DialogPanel(new BorderLayout(10, 10));
		panel.add(decorator, BorderLayout.CENTER);
		return panel;
	}

	private List<EDIRuleManagementTableRow> loadEDIRules() throws VelnonexException {
		EDIRuleDownloader downloader = new EDIRuleDownloader();
		// Each EDIRuleDetails from the server becomes one table row through convertIntoTableRow;
		// Stream.toList returns an unmodifiable list, which is only passed on to appendRows.
		return downloader.downloadEDIRuleOverviewListFromServer().stream().map(this::convertIntoTableRow).toList();
	}

	private EDIRuleManagementTableRow convertIntoTableRow(EDIRuleDetails ediRule) {
		return new EDIRuleManagementTableRow(ediRule.getStandard(), ediRule.getFileName(), ediRule.getRelease(), ediRule.getAgency(), ediRule.getVersion(), ediRule.getAssociationAssigned(), ediRule.getQualifier(), ediRule.getSchema(), ediRule.getModifiedBy(), ediRule.getModifiedTime());
	}

	private void fillTable() {
		// The selection index is saved before the rows are deleted, so the finally block can
		// restore it whether or not loading succeeds.
		int selectedRow = table.getSelectedRow();
		table.getBaseTableModel().deleteAllRows();

		try {
			List<EDIRuleManagementTableRow> ediRules = loadEDIRules();
			((EDIRuleManagementTableModel) table.getModel()).appendRows(ediRules);
		} catch (VelnonexException e) {
			// On failure the error is only logged, and the table stays empty because its rows were
			// already deleted.
			logger.error("Error while getting EDI rules", e);
		} finally {
			table.setSelectedRow(selectedRow);
		}
	}

	@Override
	public boolean isAutoRefreshEnabled() {
		// Falls back to false when the property has never been set.
		return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshEDIRulesManagement.getName(), false);
	}

	@Override
	public void setAutoRefreshEnabled(boolean enabled) {
		WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshEDIRulesManagement, enabled);
	}

	@Override
	public boolean isAutoRefreshSelectable() {
		return true;
	}

	@Override
	protected void reloadPanelData() {
		// Runs the inherited reload first, then downloads the rules again and refills the table.
		super.reloadPanelData();
		fillTable();
	}

	@Override
	public String getComponentName() {
		return "EDIRuleManagement";
	}

	@Override
	public Character getTabIconFileName() {
		return '\uf546';
	}
}
