/*
 * Drives the reporting tab: a split pane with a report tree and a report view, backed by a list of
 * report configs loaded from the server's report modules and a cache of calculated report data.
 * showReport and showReportFolder clear pending work, cancel any running fetch, lay out view items
 * and start a background thread that fetches data through getReportData and renders it with
 * updateReport. Wizards, the properties dialog, paste and delete write changes back with
 * publishReportToServer or removeReportFromServer, which on success set a flag so the next
 * modules-reloaded event does not reload the tree. A drill-down stack of report IDs and conditions
 * is shared by the drill methods and getReportData, which copies its conditions into each config
 * before fetching. lazyConstructor must run before any method that uses the tree or the view.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.globalsearch.GlobalSearchNavigation;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.module.DefaultModulesWriter;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.statistic.configdialog.NewReportWizard;
import com.velnonex.ibis.configuration.statistic.configdialog.ReportConfigDialog;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverSplitButton;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.LazyPanel;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.ReportGeneratorOptions;
import com.velnonex.ibis.configuration.utils.options.StatisticPanelOptions;
import com.velnonex.ibis.configuration.workflowtool.DesignerLanguageUtil;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.ReportResult;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Queue;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ChartBuilder;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;
import com.velnonex.ibis.utils.charts.drilldown.DrillDownData;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jfree.chart.JFreeChart;

/**
 * main panel of the Statistic plugin
 * 
 */
@SuppressWarnings("rawtypes")
public class StatistikPanel extends LazyPanel implements I_IBISClientPluginInterface, I_EventBasePanel, ObservationObserver, I_SupportsHelp, GlobalSearchNavigation, TabWithIcon {

	//the logger
	private static final IBISTracer TRACER = IBISTracer.getTracer(StatistikPanel.class);
	/**
	 * Key passed to getLangString, so the tab title is the translated text for this key rather
	 * than the literal word.
	 */
	private static final String PLUGIN_NAME = "Statistics";
	/**
	 * Observation subject registered in lazyConstructor and fired by refresh; eventOccurred treats
	 * any subject other than shutdown and language change as this reload and re-reads all reports
	 * unless ignoreNextEvent is set.
	 */
	private static final String REPORTS_REFRESH = "SERVER_MODULES_RELOADED_EVENT";
	/**
	 * Static and overwritten each time lazyConstructor runs the Reporting feature check; when
	 * false the tree decorator is disabled.
	 */
	public static boolean reportingAvailable = false;
	/**
	 * Static, so all panel instances share the styles last read by getAllStyleTemplatesFromServer;
	 * null until that method first runs.
	 */
	private static List<TableStyle> myTableStyleTemplates;
	private ReportTree reportTree;
	private ReportView reportView;
	private IBISJSplitPane mainSplitPane;
	/**
	 * currentUser, currentFolder and currentReportID describe what the view shows; an empty
	 * currentReportID means folder mode, and refresh and initializeToolBar choose between
	 * showReport and showReportFolder from these three fields.
	 */
	private String currentUser = "";
	private String currentFolder = "";
	private String currentReportID = "";
	/**
	 * Filled by copyReport with the copied report first and its descendants after it; null until
	 * the first copy, which keeps isPasteChartPossible false.
	 */
	private transient List<ReportConfig> clipboardReports = null;
	/**
	 * Replaced by a newly loaded list in lazyConstructor, on reload events and on every
	 * getReportConfig call.
	 */
	private transient List<ReportConfig> allReports;
	/**
	 * Cache of calculated data looked up by report ID with a linear search; getReportData replaces
	 * an entry when refreshFromDB is set.
	 */
	private transient List<ReportData> allReportDatas;
	/**
	 * Drill-down stack: index 0 is the report where drilling started, with a null condition; each
	 * later entry is a target report together with the condition that led to it.
	 */
	private final List<DrillDownData> currentDrillDown = new ArrayList<DrillDownData>();
	/**
	 * ID of the server job being fetched, set just before the request and reset to null in a
	 * finally block; cancelReportCalculation does nothing while it is null.
	 */
	private String currentJob;
	/**
	 * FIFO of report IDs still to calculate for a folder view; showReport and showReportFolder
	 * clear it, so an older worker thread finds no more work after its current item.
	 */
	private final Queue calculationJobs = new Queue();

	/**
	 * Set after each successful publish or removal so the modules-reloaded event caused by the
	 * panel's own upload does not reload the tree; it is a single boolean, so one event is skipped
	 * however many uploads set it.
	 */
	private boolean ignoreNextEvent = false;
	/**
	 * null stands for the default designer language; setLanguage maps the default language to
	 * null.
	 */
	private String language = null; //default is null == default language

	
	/**
	 * constructor. 
	 * the GUI components are created lazily in lazyConstructor().
	 */
	public StatistikPanel() {
		TRACER.debug("StatistikPanel()");
	}

	@Override
	public String getPluginName() {
		return getLangString(PLUGIN_NAME);
	}

	@Override
	public String getImageName() {
		return "22x22/colored/tabbar_reporting_22.png";
	}

	@Override
	public boolean isModuleEditorPlugin() {
		return false;
	}

	@Override
	public void initialize() {
		TRACER.debug("initialize()");
	}

	@Override
	public void restoreWorkSpace() {
		TRACER.debug("restoreWorkSpace()");
	}

	/**
	 * Reads the report ID stored in the workspace option and, if it still resolves to a config,
	 * refreshes its tree entry and shows it with a forced recalculation; an unknown ID does
	 * nothing.
	 */
	void showLastDisplayedChart() {

		TRACER.debug("showLastDisplayedChart: ");

		String lastDisplayedChart = WorkSpace.getStringProperty(StatisticPanelOptions.LastDisplayedChart);
		// and show it
		ReportConfig config = getReportConfig(lastDisplayedChart);
		if (config != null) {
			// When called from lazyConstructor currentUser is still the empty initial value, so
			// the report is recorded as shown for an empty user.
			reportTree.udpateReport(config);
			showReport(currentUser, lastDisplayedChart, true);
		}
	}

	@Override
	public String getHelpIdentifier() {
		return "Reporting";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void lazyConstructor() {
		// Builds the UI and loads data on first display; the tree and view are created before
		// reloadReportTree and showLastDisplayedChart use them, and style templates are loaded
		// before any report is rendered.
		TRACER.debug("lazyConstructor()");
		// Evaluated on every call and also sets the static flag read outside this class.
		reportingAvailable = CurrentUser.checkIfFeatureIsAvailable("Reporting");
		
		// Set before any report is loaded so tree labels and chart texts use the current designer
		// language.
		setLanguage(DesignerLanguageUtil.getUsedLanguage());
		
		setLayout(new BorderLayout(10, 10));
		// Both lists start empty; allReports is replaced a few lines below by the server load.
		allReports = new ArrayList<ReportConfig>();
		allReportDatas = new ArrayList<ReportData>();

		reportTree = new ReportTree(this);

		JScrollPane chartViewScrollPane = new JScrollPane();
		chartViewScrollPane.setBorder(BorderFactory.createEmptyBorder());
		reportView = new ReportView(1, this, chartViewScrollPane);
		chartViewScrollPane.getViewport().add(reportView, null);
		chartViewScrollPane.setBackground(Colors.backgroundColor);

		final TreeDecorator decorator = new TreeDecorator(reportTree);
		// Without the Reporting feature the tree is still shown, but its decorator is disabled.
		if (!reportingAvailable) {
			decorator.setEnabled(false);
		}

		mainSplitPane = IBISComponentFactory.createHorizontalSplitPane(decorator, chartViewScrollPane).withName("Main");
		// The divider position comes from the workspace and is written back on TOOLSET_SHUTDOWN in
		// eventOccurred.
		mainSplitPane.setDividerLocation(WorkSpace.getIntegerProperty(ReportGeneratorOptions.DividerLocationTreeAndEditor));
		mainSplitPane.setOpaque(false);
		add(mainSplitPane, BorderLayout.CENTER);

		//load all Styles from Server
		getAllStyleTemplatesFromServer();
		//get all reports from Server
		allReports = getAllReportsFromServer();
		//reload the report tree with all loaded reports
		reloadReportTree();

		showLastDisplayedChart();

		// Three subjects feed eventOccurred: the modules-reloaded subject, toolset shutdown and
		// designer language change.
		ObservationManager.register(REPORTS_REFRESH, this);
		ObservationManager.register("TOOLSET_SHUTDOWN", this);
		ObservationManager.register("DesignerLanguageChanged", this);
	}
	
	@Override
	public void navigateToResultLocation(GlobalSearchResult searchResult) {
		// The result is cast to ReportResult, so only report results may be passed; the first call
		// selects the node in the tree, the second passes the result name as the user argument
		// without a forced refresh, so it does nothing when currentUser equals that name and the
		// same report is current.
		String selectedReportName = searchResult.getName();
		TRACER.debugf(" Search for %s in ReportTree ", selectedReportName);
		
		ReportResult reportResult = (ReportResult) searchResult;
		
		//selecting the report in the tree
		this.showReport(reportResult.getReportID());
		
		//simulating double clicking to show the report
		this.showReport(reportResult.getName(), reportResult.getReportID(), false);
	}
	
	/**
	 * delete data of drill down history
	 */
	public void deleteDrillDownData() {
		// After clearing, the next doDrillDown starts a new stack with its source report as base.
		this.currentDrillDown.clear();
	}

	/**
	 * show parent report (parent of drilldown)
	 */
	public void doDrillUp() {
		// Pops the current level and shows the new top, so at least two entries are needed.
		// Example: stack [A, B(c1), C(c2)] becomes [A, B(c1)] and B is shown with only c1 applied
		// by getReportData.
		this.currentDrillDown.remove(this.currentDrillDown.size() - 1);
		final DrillDownData data = this.currentDrillDown.get(this.currentDrillDown.size() - 1);
		final ReportConfig config = this.getReportConfig(data.getReportID());
		// The forced recalculation goes through getReportData and so through
		// addDrillDownConditions with the shortened stack.
		this.showReport(config.getOwner(), data.getReportID(), true);
	}

	/**
	 * 
	 * @param sourceReportID
	 * @param targetReportID
	 * @param condition
	 */
	public void doDrillDown(String sourceReportID, String targetReportID, ConditionElement condition) {
		TRACER.debug("doDrillDown");

		// On the first drill the source is pushed as base with no condition, so isDrillUpPossible
		// (which skips index 0) is false for it and no filter is added for it. Example: drilling A
		// to B with c1 on an empty stack gives [A(null), B(c1)].
		if (this.currentDrillDown.isEmpty()) {
			final DrillDownData data = new DrillDownData(sourceReportID, null);
			this.currentDrillDown.add(data);
		}
		final DrillDownData data = new DrillDownData(targetReportID, condition);
		this.currentDrillDown.add(data);
		// The target ID must resolve to a config; its owner is passed as user and the view is
		// forced to recalculate.
		final ReportConfig config = this.getReportConfig(targetReportID);
		this.showReport(config.getOwner(), targetReportID, true);
	}

	private void addDrillDownConditions(ReportConfig config) {
		// Clears first so repeated fetches do not stack up conditions, then adds the conditions of
		// every level, so deeper levels combine all filters on the path; the null base condition
		// is skipped. This runs for whichever report is fetched, so while the stack is non-empty
		// every fetched report gets these filters.
		config.getDataConfig().getDrillDownConditionElements().clear();
		for (final DrillDownData drillDownData : this.currentDrillDown) {
			if (drillDownData.getCondition() != null) {
				config.getDataConfig().getDrillDownConditionElements().add(drillDownData.getCondition());
			}
		}
	}

	/**
	 * returns true if drill up is possible for specified report
	 * 
	 * @param reportID
	 * @return
	 */
	public boolean isDrillUpPossible(String reportID) {
		// Starts at 1 because index 0 is the base report, which has no level above it. Example:
		// stack [A, B] returns true for B and false for A.
		for (int i = 1; i < this.currentDrillDown.size(); i++) {
			final DrillDownData drillDownData = this.currentDrillDown.get(i);
			if (drillDownData.getReportID().equals(reportID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * returns true if drill down is possible for specified report
	 * 
	 * @param reportID
	 * @return
	 */
	public boolean isDrillDownPossible(final String reportID) {
		// Drill-down is offered when at least one loaded report names this ID as its parent,
		// compared case-insensitively by getSubReports.
		final List<ReportConfig> subReports = this.getSubReports(reportID);
		return !subReports.isEmpty();
	}

	
	public static List<TableStyle> getTableStyleTemplates() {
		// Returns the shared list reference; getAllStyleTemplatesFromServer assigns a new list, so
		// a caller holding an older reference keeps the old styles.
		return myTableStyleTemplates;
	}
	
	void getAllStyleTemplatesFromServer() {
		TRACER.debug("getAllStyleTemplatesFromServer()");
		// The list is replaced before downloading, so after a VelnonexException it holds only what
		// was added before the error, which is nothing if the download failed.
		myTableStyleTemplates = new ArrayList<TableStyle>();
		//parse xml
		I_IBISClientInterface client = IBISClient.getInstance();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try{
			// The file is downloaded into memory; each TableStyle element directly under the
			// ReportStyles root becomes one template, in document order.
			client.downloadFile(CurrentUser.getName(), "styles.xml", "config.report", out);

			Document doc = XmlUtil.getDocument(out.toByteArray());
			List<Node> tableStyles = doc.selectNodes("/ReportStyles/TableStyle");
			for(Node tableStyle : tableStyles){
				Element element = (Element) tableStyle;
				TableStyle style = new TableStyle(element);
				myTableStyleTemplates.add(style);
			}
			// Logs the whole styles document at debug level.
			TRACER.debug(doc.asXML());
		}catch(VelnonexException ex){
			// Failures are only logged at debug level; no message is shown to the user.
			TRACER.debug(ex);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static List<ReportConfig> getAllReportsFromServer() {
		// Static so the report list can be loaded without a panel. Special users get every user
		// group's reports, owned by that group; others get their own reports (owner is the user
		// name), their group's and, when it differs, their super group's. Each module's stored XML
		// properties become a ReportConfig whose ID is the module name; configs with an empty name
		// are dropped.
		TRACER.debug("getAllReportsFromServer()");

		List<ReportConfig> result = new ArrayList<ReportConfig>();

		final ModuleDataSelector reportModulesSelector = ModuleSelectorFactory
				.moduleDatasOfType("report");

		ArrayList<ModuleData> modulesUser = ServerModules.getInstance()
				.getUserModuleData(reportModulesSelector);
		ArrayList<ModuleData> modulesGroup = ServerModules.getInstance()
				.getUserGroupModuleData(reportModulesSelector);
		// Stays empty when group and super group are the same, so the super-group loop adds
		// nothing and group reports are not loaded twice.
		ArrayList<ModuleData> modulesSuperGroup = new ArrayList<ModuleData>();
		if (!CurrentUser.getGroup().equals(CurrentUser.getSuperGroup())) {
			modulesSuperGroup = ServerModules.getInstance()
					.getSuperUserGroupModuleData(reportModulesSelector);
		}
		// Fetched only for special users; if it stays null even a special user takes the per-user
		// branch below.
		ArrayList<ArrayList<ModuleData>> modulesUserGroupList = null;

		if (CurrentUser.isSpecialUser()) {
			modulesUserGroupList = ServerModules.getInstance()
					.getGroupModuleDataList(reportModulesSelector);
		}

		I_IBISClientInterface client = IBISClient.getInstance();

		try {
			// special users load the reports of all usergroups
			if (CurrentUser.isSpecialUser() && modulesUserGroupList != null) {
				// The module lists and this group-name list are matched by position. Example: with
				// groups [G1, G2], modules of the second list are read from G2's storage and owned
				// by G2.
				final List<String> usergroupList = ServerWorkflows.getInstance().getUserGroupsList();
				int i = 0;
				for (ArrayList<ModuleData> moduleDataList : modulesUserGroupList) {
					for (ModuleData moduleData : moduleDataList) {
						String name = moduleData.getModuleName();
						TRACER.debug("ReportModule for all usergroup:" + name);
						// Each module's properties are stored as the module name plus ".xml"; the
						// module name also becomes the report ID.
						String moduleName = name + ".xml";

						// The object type selects the storage area of that group; the user's own
						// area is addressed below by passing an empty group.
						String objectType = ModuleHelper
								.getObjectType4Properties(usergroupList.get(i));
						final String fileString = client.getObject(
								CurrentUser.getName(), moduleName, objectType);
						final ModulePropertyHandler handler = new ModulePropertyHandler();
						// A null file means no stored properties, and the module is skipped.
						if (null != fileString) {
							handler.read(new StringReader(fileString));
							final ReportConfig config = new ReportConfig(handler);
							if (!"".equals(config.getName())) {
								config.setOwner(usergroupList.get(i));
								config.setID(name);
								result.add(config);
							}
						}
					}
					// i advances once per group list, not per module, which keeps the positional
					// pairing with usergroupList.
					i++;
				}
			} else {// otherwise only the reports of the user, the group and the super group are loaded
				if (modulesUser != null) {
					for (ModuleData moduleData : modulesUser) {
						String name = moduleData.getModuleName();
						TRACER.debug("ReportModule for User:" + name);
						String moduleName = name + ".xml";

						// The empty group matches publishReportToServer, which publishes with an
						// empty group when the owner is the current user.
						String objectType = ModuleHelper
								.getObjectType4Properties("");
						final String fileString = client.getObject(
								CurrentUser.getName(), moduleName, objectType);
						final ModulePropertyHandler handler = new ModulePropertyHandler();
						if (null != fileString) {
							handler.read(new StringReader(fileString));
							final ReportConfig config = new ReportConfig(handler);
							if (!"".equals(config.getName())) {
								config.setOwner(CurrentUser.getName());
								config.setID(name);
								result.add(config);
							}
						}
					}
				}
				if (modulesGroup != null) {
					for (ModuleData moduleData : modulesGroup) {
						String name = moduleData.getModuleName();
						TRACER.debug("ReportModule for Group:" + name);
						String moduleName = name + ".xml";

						String objectType = ModuleHelper
								.getObjectType4Properties(CurrentUser
										.getGroup());
						final String fileString = client.getObject(
								CurrentUser.getName(), moduleName, objectType);
						final ModulePropertyHandler handler = new ModulePropertyHandler();
						if (null != fileString) {
							handler.read(new StringReader(fileString));
							final ReportConfig config = new ReportConfig(handler);
							if (!"".equals(config.getName())) {
								config.setOwner(CurrentUser.getGroup());
								config.setID(name);
								result.add(config);
							}
						}
					}
				}
				if (modulesSuperGroup != null) {
					for (ModuleData moduleData : modulesSuperGroup) {
						String name = moduleData.getModuleName();
						TRACER.debug("ReportModule for SuperGroup:" + name);
						String moduleName = name + ".xml";

						String objectType = ModuleHelper
								.getObjectType4Properties(CurrentUser
										.getSuperGroup());
						final String fileString = client.getObject(
								CurrentUser.getName(), moduleName, objectType);
						final ModulePropertyHandler handler = new ModulePropertyHandler();
						if (null != fileString) {
							handler.read(new StringReader(fileString));
							final ReportConfig config = new ReportConfig(handler);
							if (!"".equals(config.getName())) {
								config.setOwner(CurrentUser.getSuperGroup());
								config.setID(name);
								result.add(config);
							}
						}
					}
				}
			}
		} catch (final Exception ex) {
			// Any exception stops loading the remaining modules; an error is shown and the configs
			// collected so far are still returned.
			TRACER.error(ex);
			IBISMessage.getInstance().showError(ex);
		}
		return result;
	}

	void reloadReportTree() {
		TRACER.debug("reloadReportTree()");
		// Rebuilds the tree from allReports as it is; callers replace allReports first when they
		// want the server state.
		reportTree.reloadTree(getReports());
	}

	/**
	 * add common report based actions to popup menu
	 * 
	 * @param popup
	 * @param reportID
	 */
	public void addCommonReportActions(ISPopupMenu popup, String reportID) {

		// Edit actions appear only when no view item exists for the report or its item has a final
		// status; while it is calculating only Cancel is offered, and for any other status nothing
		// is added.
		boolean defaultEditMenu = false;
		// while a report is calculating, no edit actions are offered
		final ReportViewItem item = this.reportView.getReportViewItem(reportID);

		if (item == null) {
			// no view item found, so we enable all actions
			defaultEditMenu = true;
		} else if (this.canBeCanceled(reportID)) {
			// cancelReportCalculation takes no report ID; it acts on the single current job of
			// this panel.
			final IBISJMenuItem mItem = new IBISJMenuItem(BasePanel.getLangString("Cancel"));
			mItem.addActionListener(e -> {
				TRACER.debug("actionPerformedchar: ");
				cancelReportCalculation();
			});
			popup.add(mItem);
		} else if (item.getStatus().equals("stateFinised") || item.getStatus().equals("stateError") || item.getStatus().equals("stateCanceled")) {
			// we finished calculation, so we enable all actions
			defaultEditMenu = true;
		}

		if (defaultEditMenu) {
			// Drill-up is listed only for reports above the base level of the drill-down stack,
			// followed by a separator.
			if (isDrillUpPossible(reportID)) 
			{
				IBISJMenuItem mItem = new IBISJMenuItem(BasePanel.getLangString("ChartDrillupTo"));
				mItem.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
				mItem.addActionListener(e -> doDrillUp());
				mItem.setEnabled(isDrillUpPossible(reportID));
				popup.add(mItem);
				popup.addSeparator();
			}
	
			// The remaining items are always added but disabled when their check fails; the edit,
			// cut, copy and paste checks all need ReportTreeUtils.canEdit on the report's tree
			// node.
			IBISJMenuItem mItem = new IBISJMenuItem(BasePanel.getLangString("ChartNewDrilldown"));
			mItem.addActionListener(e -> newSubReport(reportID));
			mItem.setEnabled(isDrillDownPossible(reportID));
			popup.add(mItem);
			
			mItem = new IBISJMenuItem(BasePanel.getLangString("ChartPropertiesChart"));
			mItem.addActionListener(e -> editChartProperties(reportID, false));
			mItem.setEnabled(isEditChartPropertiesPossible(reportID));
			popup.add(mItem);
	
			popup.addSeparator();
			mItem = new IBISJMenuItem(BasePanel.getLangString("ChartCut"));
			mItem.addActionListener(e -> cutChart(reportID));
			mItem.setEnabled(isCutChartPossible(reportID));
			popup.add(mItem);
	
			mItem = new IBISJMenuItem(BasePanel.getLangString("ChartCopy"));
			mItem.addActionListener(e -> copyReport(reportID));
			mItem.setEnabled(isCopyChartPossible(reportID));
			popup.add(mItem);
	
			mItem = new IBISJMenuItem(BasePanel.getLangString("ChartPaste"));
			mItem.addActionListener(e -> pasteChartCalled(reportID));
			mItem.setEnabled(isPasteChartPossible(reportID));
			popup.add(mItem);
		}
	}

	private void pasteChartCalled(String reportID) {
		// call the paste action
		final List<ReportConfig> configs = this.pasteReport(reportID);

		if (configs != null) {
			for (ReportConfig reportConfig : configs) {
				// add hierarchical added reports into the tree
				this.reportTree.addReportsHierarchical(reportConfig);
			}
		}
		// Expands the tree's current selection path so pasted children under it become visible.
		final TreePath p = this.reportTree.getSelectionPath();
		this.reportTree.expandPath(p);
		final ReportConfig config = this.getReportConfig(reportID);
		this.showReport(config.getOwner(), config.getID(), true);
	}

	/**
	 * Copy, cut and property editing share one rule: the report's tree node must be editable per
	 * ReportTreeUtils.canEdit.
	 */
	private boolean isCopyChartPossible(String reportID) {
		return ReportTreeUtils.canEdit(getReportTreeNode(reportID));
	}

	private boolean isCutChartPossible(String reportID) {
		return ReportTreeUtils.canEdit(getReportTreeNode(reportID));
	}

	private boolean isEditChartPropertiesPossible(String reportID) {
		return ReportTreeUtils.canEdit(getReportTreeNode(reportID));
	}

	public boolean isPasteChartPossible(String reportID) {
		// Needs both a non-empty clipboard and an editable target node.
		return isPasteChartPossible() && ReportTreeUtils.canEdit(getReportTreeNode(reportID));
	}

	public boolean isPasteChartPossible() {
		return (clipboardReports != null && !clipboardReports.isEmpty());
	}

	/**
	 * returns a list of all direct sub reports for the specified chart ID
	 * 
	 * @param reportID
	 * @return
	 */
	public List<ReportConfig> getSubReports(String reportID) {
		// Top-level reports (null parent) never match, and matching ignores case. Example: a
		// report with parent ID "abc" is returned for "ABC"; results keep allReports order.
		final List<ReportConfig> subReports = new ArrayList<ReportConfig>();
		for (ReportConfig reportConfig : allReports) {
			if (reportConfig.getParentID() != null) {
				if (reportConfig.getParentID().equalsIgnoreCase(reportID)) {
					subReports.add(reportConfig);
				}
			}
		}

		return subReports;
	}

	/**
	 * adds all sub reports recursively to the given list, sub reports of a report are added before the report itself
	 * 
	 * @param reportID
	 * @param allSubReports
	 */

	private void getAllSubReports(String reportID, List<ReportConfig> allSubReports) {
		// Depth-first post-order: each child's descendants are appended before the child, and the
		// given report itself is not added. Example: A has child B and B has child C; calling with
		// A appends [C, B].
		final List<ReportConfig> subReports = getSubReports(reportID);
		if (subReports.isEmpty()) {
			return;
		}
		for (ReportConfig reportConfig : subReports) {
			getAllSubReports(reportConfig.getID(), allSubReports);
			allSubReports.add(reportConfig);
		}
	}

	/**
	 * creates a new sub report of the given report with the report wizard and shows it.
	 * 
	 * @param reportID
	 */

	public void newSubReport(String reportID) {

		TRACER.debug("newSubReport(" + reportID + ")");

		// The new config takes owner and folder from the parent and records it as parent so
		// getSubReports finds it; the parent ID must resolve to a config. The ID is created only
		// when the wizard finishes.
		final ReportConfig parentConfig = this.getReportConfig(reportID);
		final ReportConfig config = new ReportConfig();
		config.setOwner(parentConfig.getOwner());
		config.setParentID(reportID);
		config.setReportFolder(parentConfig.getReportFolder());

		final JFrame frame = BasePanel.myIBISConfigurationSuite.getParentFrame();
		final NewReportWizard wizard = new NewReportWizard(frame, config) {
			@Override
			protected String getWizardTitle() {
				return BasePanel.getLangString("ReportDataCollectorDialogTitle");
			}

			@Override
			protected void finishWizard() {
				// The config is added locally, inserted into the tree and selected, then published
				// and shown; a successful publish sets ignoreNextEvent so the following reload
				// event does not rebuild the tree.
				config.setID(config.createID());
				StatistikPanel.this.allReports.add(config);
				final ReportTreeNode reportNode = StatistikPanel.this.reportTree.addReport(config);
				// addReport can return null, and then the selection is left unchanged.
				if (reportNode != null) {
					StatistikPanel.this.reportTree.getSelectionModel().setSelectionPath(new TreePath(reportNode.getPath()));
					StatistikPanel.this.reportTree.expandPath(StatistikPanel.this.reportTree.getSelectionPath());
				}

				StatistikPanel.this.publishReportToServer(config);
				StatistikPanel.this.showReport(config.getOwner(), config.getID(), true);
			}
		};
		wizard.showWizard();
	}

	/**
	 * Returns cached data unless refreshFromDB is set or nothing is cached for the ID; drill-down
	 * conditions are copied into the config first so the request reflects the current stack.
	 * Returns null for an unknown ID or when the server gives no data or fails; a
	 * VelnonexException from parsing the reply propagates.
	 */
	public ReportData getReportData(String reportID, boolean refreshFromDB) throws VelnonexException {

		TRACER.debug("getReportData: ");

		final ReportConfig config = this.getReportConfig(reportID);

		if (config != null) {
			addDrillDownConditions(config);
			int reportDataIndex = -1;
			// The loop does not stop at a match, so if several entries share the ID the last one
			// is used.
			for (int i = 0; i < this.allReportDatas.size(); i++) {
				final ReportData reportData = this.allReportDatas.get(i);
				if (reportData.getReportID().equals(reportID)) {
					reportDataIndex = i;
				}
			}
			ReportData data = null;
			if (reportDataIndex == -1) {
				data = getReportDataFromServer(config);
				if (data != null) {
					this.allReportDatas.add(data);
				}

				return data;
			} else if (refreshFromDB) {
				data = getReportDataFromServer(config);

				// The old entry is removed even when the new fetch returns null, so a failed
				// refresh leaves nothing cached for this report.
				this.allReportDatas.remove(reportDataIndex);
				if (data != null) {
					this.allReportDatas.add(data);
				}

				return data;
			} else {
				return this.allReportDatas.get(reportDataIndex);
			}
		}

		return null;
	}

	private ReportData getReportDataFromServer(ReportConfig config) throws VelnonexException {
		TRACER.debug("getReportDataFromServer: ");

		IBISPropertyHandler props;
		final I_IBISClientInterface client = IBISClient.getInstance();

		props = new IBISPropertyHandler();
		config.store(props);

		// create a unique jobID to be able to cancel the execution
		String jobID = new UID().toString();
		props.setProperty("jobID", jobID);

		String reportDataStr = null;

		this.currentJob = jobID;

		try {
			reportDataStr = client.getObject(CurrentUser.getName(), props.saveToString(), "chart_data");
		} catch (final VelnonexException ex) {
			TRACER.debug(ex);
			IBISMessage.getInstance().showError(ex);
			return null;
		} finally {
			// Reset on success and failure alike so a later cancel never sees a finished job.
			this.currentJob = null;
		}
		// An empty reply means no data; callers treat the resulting null by marking the item
		// "stateCanceled".
		if (reportDataStr.equals("")) {
			return null;
		}
		Document doc = XmlUtil.getDocument(new StringReader(reportDataStr));
		return new ReportData(config, doc);
	}

	public void cancelReportCalculation() {
		TRACER.debug("cancelReportCalculation: ");

		// The request below carries neither job ID nor report ID, only the
		// "cancelReportCalculation" operation name, so this check merely avoids sending it while
		// no fetch runs here.
		if (this.currentJob == null) {
			TRACER.debug("no running job found");
			return;
		}

		// Uses the client variant that ignores connection errors; a VelnonexException from the
		// request still shows an error dialog.
		final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
		try {
			TRACER.debug("cancel report calculation");
			client.modifyObject(CurrentUser.getName(), null, "cancelReportCalculation", "", "");
		} catch (final VelnonexException ex) {
			TRACER.debug(ex);
			IBISMessage.getInstance().showError(ex);
			return;
		}
	}

	public void deleteFolder(String user, String folder) {
		TRACER.debug("deleteFolder(" + user + "," + folder + ") BEGIN");
		// Deletes each top-level report of this owner in the folder or a subfolder; the "/"
		// separator makes folder "a" match "a" and "a/b" but not "ab". Sub-reports go with their
		// parents in deleteReport, hence the null-parent filter, and candidates are collected
		// first because deleteReport changes allReports.
		final List<ReportConfig> toBeDeleted = new ArrayList<ReportConfig>();
		for (ReportConfig reportConfig : this.allReports) {
			TRACER.debug("REPORT:" + reportConfig.getOwner() + ":" + reportConfig.getID());
			TRACER.debug("FOLDER:" + reportConfig.getReportFolder());
			if ((user.equals(reportConfig.getOwner())) && (reportConfig.getParentID() == null) && ((reportConfig.getReportFolder().startsWith(folder + "/")) || (reportConfig.getReportFolder().equals(folder)))) {
				TRACER.debug("delete report:" + reportConfig.getName());
				toBeDeleted.add(reportConfig);
			}
		}
		for (ReportConfig reportConfig : toBeDeleted) {
			this.deleteReport(reportConfig.getID(), false);
		}

		// The view is cleared afterwards, whatever deleteReport displayed for each removed report.
		this.reportView.clear();
		TRACER.debug("deleteFolder END");
		
	}

	public void exportFolder(String user, String folder) {
		TRACER.debug("exportFolder(" + user + "," + folder + ") BEGIN");
		// Unlike deleteFolder, sub-reports are included and folder "/" selects all of the owner's
		// reports. Example: exporting owner "u" at "/" proposes the file name "u", while folder
		// "a/b" proposes "a/b".
		final List<ReportConfig> toBeExported = new ArrayList<ReportConfig>();
		for (ReportConfig reportConfig : this.allReports) {
			TRACER.debug("REPORT:" + reportConfig.getOwner() + ":" + reportConfig.getID());
			TRACER.debug("FOLDER:" + reportConfig.getReportFolder());
			if ((user.equals(reportConfig.getOwner()))) {
				if ((reportConfig.getReportFolder().startsWith(folder + "/")) || (reportConfig.getReportFolder().equals(folder)) || folder.equals("/")) {
					TRACER.debug("export report:" + reportConfig.getName());
					toBeExported.add(reportConfig);
				}
			}
		}
		
		// if we are on root level (user level) we already know the
		// user name so we can use it as export term
		
		String name = folder;
		if (name.equals("/")) {
			name = user;
		}
		
		this.export(toBeExported, name);
	}

	/**
	 * gives the reports IDs which are concatenated with the delimiter @@@
	 * 
	 * @param user
	 * @param folder
	 * @return the report IDs which are concatenated with the delimiter @@@
	 */
	public String findFileName(String user, String folder) {
		// Selects reports with the same owner and folder rules as exportFolder and joins their IDs
		// with "@@@", with no separator before the first. Example: IDs r1 and r2 give "r1@@@r2";
		// no match gives an empty string.
		final StringBuilder reportNameList = new StringBuilder();
		final List<ReportConfig> toBeExported = new ArrayList<ReportConfig>();
		for (ReportConfig reportConfig : this.allReports) {
			if ((user.equals(reportConfig.getOwner()))) {
				if ((reportConfig.getReportFolder().startsWith(folder + "/")) || (reportConfig.getReportFolder().equals(folder)) || folder.equals("/")) {
					TRACER.debug("export report:" + reportConfig.getName());
					toBeExported.add(reportConfig);
				}
			}
		}
		try {
			for (ReportConfig reportConfig : toBeExported) {
				if (reportNameList.length() > 0) {
					reportNameList.append("@@@");
				}
				reportNameList.append(reportConfig.getID());
			}
		} catch (Exception ex) {
			TRACER.error("");
		}
		return reportNameList.toString();
	}

	private void export(final List<ReportConfig> reportList, String exportFileName) {
		TRACER.debug("to exported reports" + reportList);
		// The extension is ".report" for zero or one report and ".reports" for more; a null file
		// from the dialog means the user cancelled.
		String fileExtension = ".reports";
		if (reportList.size() < 2) {
			fileExtension = ".report";
		}
		final File file = this.showExportDialog(this.getLangString("ChartExport.Chooser.Title"), exportFileName, fileExtension);

		if (file == null) {
			// user pressed cancel
			return;
		}

		final I_IBISClientInterface client = IBISClient.getInstance();
		if (client != null) {
			// The chosen file receives the server's "module_export" download for the "@@@"-joined
			// ID list; try-with-resources closes the stream, and with a null client nothing is
			// downloaded.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				final StringBuilder reportNameList = new StringBuilder();
				for (ReportConfig reportConfig : reportList) {
					if (reportNameList.length() > 0) {
						reportNameList.append("@@@");
					}
					reportNameList.append(reportConfig.getID());
				}

				client.downloadFile(CurrentUser.getName(), reportNameList.toString(), "module_export", fos);
			} catch (Exception ex) {
				TRACER.error("could not export the module from the server.", ex);
				IBISMessage.getInstance().showErrorByKey("InternalErrorModuleExport", ex);
			}
		}
		TRACER.debug("exportFolder END");
	}

	public void editPortalRoles(String reportID) {

		TRACER.debug("editPortalRoles");
	}

	public void copyReport(String reportID) {
		// Builds the clipboard as the report followed by its descendants in post-order;
		// pasteReport gives only index 0 the new parent, so the report must be first. Example: A
		// with child B and grandchild C gives [A, C, B].
		TRACER.debug("copyReport");
		clipboardReports = new ArrayList<ReportConfig>();
		getAllSubReports(reportID, clipboardReports);
		if (TRACER.isDebugEnabled()) {
			for (ReportConfig reportConfig : clipboardReports) {
				TRACER.debug("SUB:" + reportConfig.getID());
			}
		}

		clipboardReports.add(0, getReportConfig(reportID));
	}

	public void cutChart(String chartID) {
		// Copies and then deletes without asking; the clipboard keeps the config objects taken
		// before deletion, so they can still be cloned on paste.
		this.copyReport(chartID);
		this.deleteReport(chartID, false);
	}

	public List<ReportConfig> pasteReport(final String reportID) {
		// Pastes under the given report, into that report's owner and folder.
		TRACER.debug("pasteReport(" + reportID + ")");
		final ReportConfig config = this.getReportConfig(reportID);
		return pasteReport(config.getOwner(), config.getReportFolder(), reportID);
	}

	public List<ReportConfig> pasteReport(String user, String folder, String parentReportID) {
		// Clones every clipboard config, gives each a new ID and rewires parent IDs inside the
		// copied set, so the copy is a separate tree and the clipboard can be pasted again.
		// Returns null without publishing when there is no clipboard or cloning fails.
		TRACER.debug("pasteReport(" + user + "," + folder + ")");
		if (clipboardReports != null) {
			final List<ReportConfig> newReports = new ArrayList<ReportConfig>();
			try {
				for (ReportConfig reportConfig : clipboardReports) {
					newReports.add((ReportConfig) reportConfig.clone());
				}
			} catch (CloneNotSupportedException e) {
				TRACER.debug("pasteReport: " + e);
				return null;
			}

			// Before a clone's ID changes, every clone pointing at its old ID is redirected to the
			// new one, matching case-insensitively as getSubReports does. Example: clones A (id a)
			// and B (parent a); A gets a new id a2 and B's parent becomes a2.
			for (int i = 0; i < newReports.size(); i++) {
				final ReportConfig reportConfig = newReports.get(i);
				final String oldID = reportConfig.getID();
				final String newID = reportConfig.createID();

				for (ReportConfig tempConfig : newReports) {
					if (tempConfig.getParentID() != null) {
						if (tempConfig.getParentID().equalsIgnoreCase(oldID)) {
							tempConfig.setParentID(newID);
						}
					}
				}
				reportConfig.setID(newID);
				// All copies move to the target owner and folder, whatever they had before.
				reportConfig.setOwner(user);
				reportConfig.setReportFolder(folder);

			}

			final ReportConfig rootConfig = newReports.get(0);
			// Only the root is attached to the paste target; a null parentReportID leaves it
			// top-level.
			rootConfig.setParentID(parentReportID);

			final List<String> folderRoles = new ArrayList<String>();
			// The root takes the folder portal roles of the first existing report with the same
			// owner and folder; if there is none it keeps its own roles.
			for (ReportConfig reportConfig : this.allReports) {
				if (reportConfig.getReportFolder().equals(folder) && reportConfig.getOwner().equals(user)) {
					final List<String> roles = reportConfig.getReportFolderPortalProcessRoles();
					folderRoles.addAll(roles);
					rootConfig.setReportFolderPortalProcessRoles(folderRoles);
					break;
				}
			}

			// Each copy is added locally and published one by one; a failed publish shows an error
			// but the copy stays in allReports.
			for (ReportConfig reportConfig : newReports) {
				this.allReports.add(reportConfig);
				this.publishReportToServer(reportConfig);
			}
			return newReports;
		}
		return null;
	}

	public boolean deleteReport(String reportID, boolean askUser) {
		// Removes descendants deepest first, in the post-order of getAllSubReports, then the
		// report itself, each from the list, the server and the tree. Returns false when the user
		// declines or the ID is unknown.
		TRACER.debug("deleteReport(" + reportID + ")");
		// getReportConfig also reloads allReports from the server, so the removals below act on
		// that fresh list.
		final ReportConfig toBeRemoved = getReportConfig(reportID);

		if (askUser) {
			final int returnCode = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ChartDeleteChartWarningQuestion", toBeRemoved.getTranslatableName().getText(this.language)));
			if (returnCode != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		if (toBeRemoved != null) {
			TRACER.debug("report deleted: " + toBeRemoved.getName());
			final List<ReportConfig> subReports = new ArrayList<ReportConfig>();
			getAllSubReports(reportID, subReports);
			for (ReportConfig reportConfig : subReports) {
				allReports.remove(reportConfig);
				this.removeReportFromServer(reportConfig);
				reportTree.deleteReport(reportConfig.getID());
			}
			allReports.remove(toBeRemoved);
			this.removeReportFromServer(toBeRemoved);
			reportTree.deleteReport(reportID);
			// currentFolder is empty while a single report is shown, so deleting a report shown on
			// its own clears the view; a report in the shown folder causes that folder to be
			// redrawn.
			if ((toBeRemoved.getOwner().equals(this.currentUser)) && (toBeRemoved.getReportFolder().equals(this.currentFolder))) {
				this.showReportFolder(this.currentUser, this.currentFolder, true);
			} else {
				this.reportView.clear();
			}

			return true;
		}
		return false;
	}

	public ReportConfig newReport(final String user, String folder) {
		// Opens the wizard for a top-level report in the given owner and folder; returns the
		// config, or null if the wizard was cancelled. Unlike newSubReport, finishing does not add
		// the report to the tree.
		TRACER.debug("newReport(" + user + "," + folder + ")");
		final ReportConfig config = new ReportConfig();
		config.setOwner(user);
		config.setReportFolder(folder);

		ReportConfig configInSameFolder = null;
		// The first loaded report in the same folder path supplies the portal roles, matched by
		// folder only, regardless of owner; the roles are copied into a new list.
		for (ReportConfig reportConfig : allReports) {
			if (reportConfig.getReportFolder().equals(folder)) {
				configInSameFolder = reportConfig;
				break;
			}
		}

		if (configInSameFolder != null) {
			final List<String> srcRoles = configInSameFolder.getReportFolderPortalProcessRoles();
			final List<String> targetRoles = new ArrayList<String>(srcRoles);
			config.setReportFolderPortalProcessRoles(targetRoles);
		}

		final NewReportWizard wizard = new NewReportWizard(BasePanel.myIBISConfigurationSuite.getParentFrame(), config) {
			@Override
			protected String getWizardTitle() {
				return BasePanel.getLangString("ChartNewDialogTitle");
			}

			@Override
			protected void finishWizard() {
				config.setID(config.createID());
				StatistikPanel.this.allReports.add(config);
				StatistikPanel.this.publishReportToServer(config);
				StatistikPanel.this.showReport(user, config.getID(), true);
			}
		};
		wizard.showWizard();
		if (wizard.isCanceled()) {
			return null;
		}
		return config;
	}

	public ReportConfig getReportConfig(String reportID) {
		// An empty user lets a report of any owner match.
		return getReportConfig("", reportID);
	}

	public ReportConfig getReportConfig(String user, String reportID) {
		// Each lookup first replaces allReports with a complete server load, so every call is a
		// server round trip and the local list is rebuilt from stored configs. The first config
		// with the ID (and, when user is set, that owner) is returned after the tree updates its
		// type; null if none matches.
		this.allReports = getAllReportsFromServer();
		
		for (ReportConfig reportConfig : allReports) {
			if (reportConfig.getID().equals(reportID) ) { 
				if (StringUtil.isSet(user) ) {
					if (user.equals(reportConfig.getOwner())) {
					reportTree.updateReportType(reportConfig);
					return reportConfig;
					}
				} else {
					reportTree.updateReportType(reportConfig);
					return reportConfig;
				}	
			}
		}
		return null;
	}

	public void editChartProperties(final String chartID, boolean showPortalRolesAsDefault) {
		// Unknown IDs return silently; on confirm the config is published, re-shown with a forced
		// refresh and its tree entry updated.
		final ReportConfig config = this.getReportConfig(chartID);

		if (config == null) {
			return;
		}
		
		final List<ReportConfig> userCharts = new ArrayList<ReportConfig>();

		for (ReportConfig tmpConfig : this.allReports) {
			if (tmpConfig.getOwner().equals(config.getOwner())) {
				userCharts.add(tmpConfig);
			}
		}

		final ReportConfigDialog dialog = new ReportConfigDialog(this, config, showPortalRolesAsDefault);
		
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		// setSize after pack replaces the packed size with 740 by 610 pixels.
		dialog.setSize(740, 610);
		dialog.setVisible(true);

		// Cancelling returns before publishing, so nothing reaches the server.
		if (dialog.isCanceled()) {
			return;
		}
		
		this.publishReportToServer(config);

		if ((config.getOwner().equals(this.currentUser)) && (config.getReportFolder().equals(this.currentFolder))) {
			this.showReport(config.getOwner(), config.getID(), true);
		} else {
			this.showReport(config.getOwner(), config.getID(), true);
		}

		reportTree.udpateReport(config);

	}
		

	public synchronized void showReport(String user, String reportID, boolean forceRefresh) {
		// Synchronized with showReportFolder so view switches do not interleave. Work is skipped
		// only when the same user and report are shown and no refresh is forced; otherwise queued
		// folder jobs are dropped, any running fetch is cancelled, the report becomes current with
		// the folder cleared, and a thread refetches its data.
		TRACER.debug("showReport(user=" + user + ", reportID=" + reportID + ", forceRefresh=" + forceRefresh + ")");

		if (this.currentUser.equals(user) && this.currentReportID.equals(reportID) && !forceRefresh) {

			TRACER.debug("no report view item found!");
		} else {
			this.calculationJobs.clear();
			this.cancelReportCalculation();

			this.currentUser = user;
			this.currentFolder = "";
			this.currentReportID = reportID;

			final List<ReportConfig> reports = new ArrayList<ReportConfig>();
			final ReportConfig config = this.getReportConfig(reportID);

			reports.add(config);

			this.reportView.showReports(reports);

			final ReportViewItem currentItem = this.reportView.getReportViewItem(reportID);
			if (currentItem != null) {

				// The fetch runs off the event thread; status changes are made from this worker,
				// and updateReport moves only the revalidation onto the event thread.
				new Thread(() -> {
					try {
						currentItem.setStatus("stateCalculating");

						final ReportData data = StatistikPanel.this.getReportData(reportID, true);

						if (data != null) {
							currentItem.setStatus("stateFinised");
							// updateReport reads the data again with refreshFromDB false, so it
							// uses the entry just cached.
							StatistikPanel.this.updateReport(reportID, currentItem);
						} else {
							currentItem.setStatus("stateCanceled");
						}
					} catch (final Exception ex) {
						// Errors are only logged; an exception during the fetch leaves the item in
						// "stateCalculating".
						TRACER.error(ex);
					}

				}).start();

			}
		}
	}

	public synchronized void showReportFolder(String user, String folder, boolean forceRefresh) {
		TRACER.debug("showReportFolder:(" + user + "," + folder + ")");
		// Cleared before the unchanged-view check, so even an early return leaves the panel in
		// folder mode.
		this.currentReportID = "";

		if (this.currentUser.equals(user) && this.currentFolder.equals(folder) && !forceRefresh) {
			return;
		}

		this.calculationJobs.clear();
		this.cancelReportCalculation();

		final List<ReportConfig> charts = new ArrayList<ReportConfig>();

		// Lists the owner's top-level named reports of exactly this folder, not subfolders, from
		// allReports as it is; only later getReportConfig calls in the worker reload it.
		for (ReportConfig chartConfig : allReports) {
			if (chartConfig.getOwner().equals(user)) {
				if (chartConfig.getReportFolder().equals(folder)) {
					if ((chartConfig.getParentID() == null) && (!"".equals(chartConfig.getName()))) {
						charts.add(chartConfig);
					}
				}
			}
		}

		this.currentUser = user;
		this.currentFolder = folder;

		// Sorting uses ReportConfig's natural order; view order and calculation order both follow
		// it.
		Collections.sort(charts);
		this.reportView.showReports(charts);

		// Enqueued after showReports has created the view items, so the worker can find an item
		// for each ID.
		for (ReportConfig chartConfig : charts) {
			this.calculationJobs.enqueue(chartConfig.getID());
		}

		new Thread(() -> {
			try {
				String chartID;
				// Runs until the queue is empty; a later showReport or showReportFolder clears the
				// queue, which ends this loop after the current item while a new worker takes
				// over.
				while ((chartID = (String) StatistikPanel.this.calculationJobs.dequeue()) != null) {
					final ReportViewItem currentItem = StatistikPanel.this.reportView.getReportViewItem(chartID);
					if (currentItem != null) {
						currentItem.setStatus("stateCalculating");
						final ReportData data = StatistikPanel.this.getReportData(chartID, true);
						if (data != null) {
							currentItem.setStatus("stateFinised");
							StatistikPanel.this.updateReport(chartID, currentItem);
						} else {
							currentItem.setStatus("stateCanceled");
						}
					}
				}
			} catch (final Exception ex) {
				// One exception ends the whole loop, leaving the remaining queued reports
				// uncalculated.
				TRACER.error(ex);
			}
		}).start();
	}

	private void updateReport(final String chartID, final ReportViewItem reportViewItem) throws VelnonexException {
		// Chart items get a chart built in the panel's language plus a table model when the config
		// asks for a data table; table items get only the table model. After revalidation the
		// config is published again, which on success also sets ignoreNextEvent.
		TRACER.debug("updateReport(" + chartID + ", reportViewItem=...)");
		final ReportConfig config = this.getReportConfig(chartID);

		// With refreshFromDB false the entry cached by the caller's fetch is returned; only if
		// nothing is cached is the server asked again.
		final ReportData data = getReportData(config.getID(), false);

		if (data == null) {
			reportViewItem.setStatus("stateCanceled");
			return;

		}
		// The two instanceof checks are independent, so an item of neither type gets no content
		// but still causes a repaint and a publish.
		if (reportViewItem instanceof ChartViewItem) {
			final ChartViewItem currentItem = (ChartViewItem) reportViewItem;
			final ChartBuilder builder = new ChartBuilder();
			final JFreeChart chart = builder.createChart(config, data, language);
			chart.setBackgroundPaint(Color.white);

			currentItem.setStatus("stateFinised");
			
			// set the chart data into the view
			if (!config.isShowDataTable()) {
				currentItem.setChart(chart, null);
			} else {
				// Series names are resolved in the panel's current language, where null means the
				// default language.
				String groupName = config.getGroupTitle();
				final ReportDataTableModel m = new ReportDataTableModel(data, groupName, ShowValueElement.getSeriesNames(config.getDataConfig().getShowValueElements(), language), config);
				currentItem.setChart(chart, m);
			}
		}

		if (reportViewItem instanceof TableViewItem) {
			final TableViewItem currentItem = (TableViewItem) reportViewItem;
			String groupName = config.getGroupTitle();
			TRACER.debug("Locale:" +  Locale.getDefault().getDisplayName());
			final ReportDataTableModel m = new ReportDataTableModel(data, groupName, ShowValueElement.getSeriesNames(config.getDataConfig().getShowValueElements(), language), config);
			currentItem.setTable(m);
		}

		// Both paths run invalidate, validate and repaint; the worker threads that call this
		// method take the invokeLater path.
		if (SwingUtilities.isEventDispatchThread()) {
			this.reportView.invalidate();
			this.reportView.validate();
			this.reportView.repaint();
		} else {
			SwingUtilities.invokeLater(() -> {
				StatistikPanel.this.reportView.invalidate();
				StatistikPanel.this.reportView.validate();
				StatistikPanel.this.reportView.repaint();
			});
		}

		// The config is written back after every successful render, even when nothing was edited.
		this.publishReportToServer(config);
	}

	/**
	 * will be called if plugin will be displayed. it updates the toolbar information
	 */
	@Override
	public void initializeToolBar(IBISJToolBar toolBar) {
		// Passes this panel as listener, so toolbar actions reach actionPerformed.
		super.initializeToolBar(this, toolBar);
	}

	/**
	 * will be called if plugin will be displayed. it updates the toolbar information
	 */
	@Override
	public void initializeToolBar(ActionListener listener, IBISJToolBar toolBar) {
		super.initializeToolBar(listener, toolBar);
		// Showing the tab refreshes what was last displayed: the single report if one is current,
		// else the folder if one is set; with neither nothing is recalculated.
		if (!this.currentReportID.equals("")) {
			this.showReport(this.currentUser, this.currentReportID, true);
		} else if (!this.currentFolder.equals("")) {
			this.showReportFolder(this.currentUser, this.currentFolder, true);

		}
	}
	
	@Override
	protected void addSaveToolBar(ActionListener listener, IBISJToolBar toolBar, boolean enabled) {
		//Save Button is not necessary for statistic
		super.addSaveToolBar(listener, toolBar, false);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		TRACER.debug("actionPerformed(event=" + event + ")");
		// Only the "Refresh" source text is handled here; every other action goes to the base
		// class.
		final String sourceText = this.getSourceText(event);
		// what to do
		if ("Refresh".equals(sourceText)) {
			this.refresh();
		} else {
			TRACER.debug("actionPerformed not implemented here, call base class");
			super.actionPerformed(event);
		}
	}

	/**
	 * refresh the view of the Statistics panel
	 */
	private void refresh() {
		// Unlike initializeToolBar, this falls back to showReportFolder even when currentFolder is
		// empty.
		if (!this.currentReportID.equals("")) {
			this.showReport(this.currentUser, this.currentReportID, true);
		} else {
			this.showReportFolder(this.currentUser, this.currentFolder, true);
		}
		// Fires the modules-reloaded subject synchronously; this panel itself is registered for
		// that subject in lazyConstructor.
		ObservationManager.notifySync(REPORTS_REFRESH);
	}

	public ReportTreeReportNode getReportTreeNode(String reportId) {
		return this.reportTree.getReportNode(reportId);
	}

	public ReportTreeReportNode showReport(String reportId) {
		// Selects the report's tree node and runs the tree's left-click handling; when no node
		// exists the tree is left untouched and null is returned.
		final ReportTreeReportNode reportTreeNode = this.getReportTreeNode(reportId);
		if (reportTreeNode != null) {
			this.reportTree.selectReportTreeNode(reportTreeNode);
			this.reportTree.doLeftMouseButtonClicked(); 
		}

		return reportTreeNode;
	}

	public List<ReportConfig> getReports() {
		// Returns the live list, not a copy; getReportConfig replaces it on every call.
		return allReports;
	}

	/**
	 * publish the given report module and its properties to the server.
	 * 
	 * @param module
	 *            the report module
	 * @param properties
	 *            the report properties
	 * @param userGroup
	 *            owning user group, empty for the current user
	 * @return true if the module was published
	 */
	private boolean publishReportModule(ModuleData module, IBISPropertyHandler properties, String userGroup) {
		// Two uploads: the report properties as the module name plus ".xml", then the module
		// definition as "module.xml", each name followed by "###" and the client UID and each sent
		// to the group's own area. The module XML is rendered before anything is sent, a failure
		// in the first upload skips the second, and ignoreNextEvent is set only when both succeed.
		TRACER.debug("publishReportModule(...)");
		I_IBISClientInterface client = IBISClient.getInstance();
		if (client == null) {
			return false;
		}
		boolean publishOK;
		try {
			final ByteArrayInputStream inStream = new ByteArrayInputStream(DefaultModulesWriter.getModuleAsXml(module, "Report Generator"));

			client.uploadFileUncompressed(CurrentUser.getName(), module.getModuleName() + ".xml###" + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Properties(userGroup), properties.getInputStream());

			// upload the module definition to the "module.xml" file
			client.uploadFileUncompressed(CurrentUser.getName(), "module.xml###" + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Modules(userGroup), inStream);
			publishOK = true;
			this.ignoreNextEvent = true;
		} catch (Exception e) {
			TRACER.error("error in publishReportModule(...)", e);
			IBISMessage.getInstance().showErrorByKey("InternalErrorPublishModule", new String[] { module.getModuleName() }, e);
			publishOK = false;
		}
		return publishOK;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void receiveEventList(Vector<EventData> eventList) {
		
		TRACER.debug("receiveEventList(...)");
		
		
	}

	public ModuleData createModuleData(ReportConfig config) {

		// The module name is the report ID, the type is "report", with fixed plugin group, plugin
		// name and xml message types; the checkout user comes from
		// CurrentUser.getNameWithHijacker.
		TRACER.debug("createModuleData: ");

		final ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler();
		modulePropertyHandler.setProperty("module_name", config.getID());
		// plugin attributes
		modulePropertyHandler.setProperty("module_plugin_group", "Utilities");
		modulePropertyHandler.setProperty("module_plugin_name", "Report Generator");
		// message types
		modulePropertyHandler.setProperty("module_input_message_type", "xml");
		modulePropertyHandler.setProperty("module_output_message_type", "xml");
		// module comments
		modulePropertyHandler.setProperty("module_comment", "");

		// create a new module data with the modified property handler
		final ModuleData module = new ModuleData(modulePropertyHandler);
		module.setType("report");
		module.setCheckinComment("no comment");
		module.setCheckoutUser(CurrentUser.getNameWithHijacker());

		return module;

	}

	public void publishReportToServer(ReportConfig config) {
		// Reports owned by the current user go to the user's own area with an empty group, any
		// other owner is used as the group name. Example: owner equal to CurrentUser.getName()
		// publishes with group "", owner "G1" with group "G1". Failures are shown by
		// publishReportModule, and its result is not passed on.
		TRACER.debug("publishReportToServer()");

		final ModuleData module = this.createModuleData(config);

		String userGroup = config.getOwner();

		if (CurrentUser.getName().equals(config.getOwner())) {
			userGroup = "";
		}

		IBISPropertyHandler props;
		props = new IBISPropertyHandler();
		config.store(props);

		this.publishReportModule(module, props, userGroup);
	}

	public boolean removeReportFromServer(ReportConfig config) {
		// Uploads the module definition as "module.xml" with file type "delete_user_module", or
		// "delete_user_module_group_" plus the group for group-owned reports. Returns true and
		// sets ignoreNextEvent only when the upload succeeds; false when there is no client.
		TRACER.debug("removeReportFromServer: ");

		boolean returnValue = false;
		final I_IBISClientInterface client = IBISClient.getInstance();
		String userGroup = config.getOwner();

		if (CurrentUser.getName().equals(config.getOwner())) {
			userGroup = "";
		}

		if (client == null) {
			return returnValue;
		}

		final ModuleData module = createModuleData(config);
		try {
			final ByteArrayInputStream inStream = new ByteArrayInputStream(DefaultModulesWriter.getModuleAsXml(module, "Report Generator"));
			String fileType = "delete_user_module";
			if ((userGroup != null) && (!userGroup.equals(""))) {
				fileType = "delete_user_module_group_" + userGroup;
			}
			client.uploadFileUncompressed(CurrentUser.getName(), "module.xml", fileType, inStream);
			returnValue = true;
			this.ignoreNextEvent = true;
		} catch (Exception ex) {
			TRACER.error(ex);
			IBISMessage.getInstance().showErrorByKey("InternalErrorDeleteUserModule", ex);
		}
		return returnValue;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(final String language) {
		// Normalises the default language to null, so null means the default language wherever
		// language is passed to charts, names and series.
		this.language = DesignerLanguageUtil.isDefaultLanguage(language) ? null : language;
	}
	
	@Override
	public void eventOccurred(String subject, Object object) {
		// Shutdown saves the divider position; a language change updates each tree entry and
		// refreshes the view; any other subject reloads all reports and the tree, except that one
		// event is swallowed after this panel's own publish or delete. Example: after a successful
		// publishReportToServer, the next reload event only resets the flag.
		TRACER.debug("eventOccurred(" + subject + "," + object + ")");

		if (subject.equals("TOOLSET_SHUTDOWN")) {
			WorkSpace.setIntegerProperty(ReportGeneratorOptions.DividerLocationTreeAndEditor, mainSplitPane.getDividerLocation());
		} else if (subject.equals("DesignerLanguageChanged")) {
			// The event object must be the new language as a String.
			setLanguage((String)object);
			for (ReportConfig config : allReports) {
				reportTree.udpateReport(config);
			}
			refresh();
		} else {
			if (this.ignoreNextEvent) {
				this.ignoreNextEvent = false;
			} else {
				allReports = getAllReportsFromServer();
				reloadReportTree();
			}
		}
	}

	public void exportReport(String reportID) {
		//EXPORT THE REPORT AND ALL SUBREPORTS
		TRACER.debug("exportReport(" + reportID + ")");
		// Exports the report first, followed by its descendants in post-order, and proposes its
		// translated name in the panel's language as file name.
		final ReportConfig config = this.getReportConfig(reportID);
		final List<ReportConfig> toBeExported = new ArrayList<ReportConfig>();
		toBeExported.add(config);
		this.getAllSubReports(reportID, toBeExported);
		this.export(toBeExported, config.getTranslatableName().getText(this.language));
	}

	/**
	 * gives the reports ID including all subreports which are concatenated with the delimiter @@@
	 * 
	 * @param reportID
	 * @return the report IDs which are concatenated with the delimiter @@@
	 */
	public String findFileName(String reportID) {
		// Uses the same ID order as exportReport, so the string equals the ID list export requests
		// for this report. Example: A with child B gives "A@@@B".
		final StringBuilder reportNameList = new StringBuilder();
		final ReportConfig config = this.getReportConfig(reportID);
		final List<ReportConfig> toBeExported = new ArrayList<ReportConfig>();
		toBeExported.add(config);
		this.getAllSubReports(reportID, toBeExported);
		try {
			for (ReportConfig reportConfig : toBeExported) {
				if (reportNameList.length() > 0) {
					reportNameList.append("@@@");
				}
				reportNameList.append(reportConfig.getID());
			}
		} catch (Exception e) {
		}
		return reportNameList.toString();
	}

	/**
	 * 
	 * @param reportFolder
	 * @param reports
	 * @return the portal process roles of the first report
	 */
	static List<String> getSelectedReportGroupProcessRoles(String reportFolder, List<ReportConfig> reports) {
		TRACER.debug("getSelectedReportGroupProcessRoles");

		if (reports.isEmpty()) {
			return new ArrayList<String>();
		}
		return reports.get(0).getPortalProcessRoles();
	}

	/**
	 * 
	 * @param report
	 * @param reports
	 * @return the portal process roles of the report which all reports of its folder have
	 */
	static List<String> getSelectedReportGroupProcessRoles(ReportConfig report, List<ReportConfig> reports) {
		TRACER.debug("getSelectedReportGroupProcessRoles");

		if (reports.isEmpty()) {

			return new ArrayList<String>();
		}

		// Starts from a copy of the report's roles and removes each role missing from any report
		// in the same folder, giving the intersection over that folder; reports in other folders
		// are ignored. Example: roles [r1, r2] and another folder report with [r1] give [r1].
		final List<String> roles = new ArrayList<String>(report.getPortalProcessRoles());

		// first: compute the minimal set of portal roles, which belongs to all
		// reports of this report group
		for (String s : roles) {
			TRACER.debug("roles:" + s);
		}

		// Removals are collected outside the role loop because removing from roles while iterating
		// it would throw ConcurrentModificationException; roles removed earlier are simply removed
		// again with no effect.
		final List<String> deleteRoles = new ArrayList<String>();
		for (ReportConfig reportConfig : reports) {
			TRACER.debug("check:" + reportConfig.getName());
			if (reportConfig.getReportFolder().equals(report.getReportFolder())) {
				final List<String> reportRoles = reportConfig.getPortalProcessRoles();

				for (String role : roles) {
					if (!reportRoles.contains(role)) {
						deleteRoles.add(role);
					}
				}

				for (String s : deleteRoles) {
					TRACER.debug("remove role:" + s);
					roles.remove(s);
				}
			}
		}

		return roles;
	}

	@Override
	public String getComponentName() {
		return "Statistic";
	}


	@Override
	protected void addRefreshToolBar(ActionListener listener, JToolBar toolBar) {
		// After the base class builds the refresh split button, an "AutoRefreshOff" item is added
		// and selected and the "AutoRefreshOn" item is removed, so no automatic refresh can be
		// chosen.
		super.addRefreshToolBar(listener, toolBar);
		
		//Auto Refresh is always off
		RolloverSplitButton refreshSplitButton = getRefreshSplitButton();
		IBISJMenuItem autoRefreshOff = IBISToolBarHelper.getInstance().getJMenuItem(IconConstants.TOOLBAR_REFRESH, 
						getLangString("AutoRefreshOff"),
						getLangString("Refresh.AutoRefresh.Off"), 
						"Refresh", listener);
		
		refreshSplitButton.addItem(autoRefreshOff);
		refreshSplitButton.setSelectedItem(getLangString("AutoRefreshOff"));
		refreshSplitButton.removeItem(getLangString("AutoRefreshOn"));
			
	}
	
	public boolean canBeCanceled(String reportID) {
		// True only while the report's view item has status "stateCalculating"; a report without a
		// view item cannot be cancelled.
		final ReportViewItem item = this.reportView.getReportViewItem(reportID);
		return item != null && item.getStatus().equals("stateCalculating");
	}
	
	/**
	 * the Icon for the tabbed pane
	 */
	@Override
	public Character getTabIconFileName() {
		return '\uf080';
	}

}
