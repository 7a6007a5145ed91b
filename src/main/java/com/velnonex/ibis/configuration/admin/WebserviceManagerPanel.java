/*
 * Shows the webservice manager monitor in a tab whose GUI is built on the first reloadPanelData
 * call through lazyConstructor, after which each reload refreshes the MonitorPane. A right click
 * or the context-menu key on the table opens a popup holding one retry action, enabled only when
 * the status column of the first selected row reads "Faulty" and not the localized not-active
 * text. Performing that action sends one retryFaultyWebservice modify call per selected row and
 * then reloads. On the toolset shutdown event the current table view is saved to a file named from
 * the view directory, the user name and the monitor type.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Panel which shows the webservice manager monitor
 */
public class WebserviceManagerPanel extends LazyTabbedPaneComponent implements ObservationObserver {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(WebserviceManagerPanel.class);
	private static final String LOG_ID = "webserviceManager";
	/**
	 * Background colour for rows of color level 0, applied in lazyConstructor.
	 */
	private static final Color ERROR_COLOR = new Color(255, 200, 200);
	private static final String UNDERSCORE = "_"; 
	
	/**
	 * Stays null until lazyConstructor runs, so reloadPanelData uses it to decide whether the GUI
	 * still has to be built.
	 */
	private MonitorPane monitorPane;
	private MonitorTable monitorTable;
	/**
	 * Created on first use by getActivateDeactivateAction and then reused for every popup.
	 */
	private RetryFaultyWebserviceAction activateDeactivateAction;

	/**
	 * Creates a new Webservice Manager panel without initializing the GUI.
	 * 
	 */
	public WebserviceManagerPanel() {
		TRACER.debug("WebserviceManagerPanel()");
	}
	
	/**
	 * Checks whether the current user is allowed to add a panel
	 * 
	 * @return Whether the current user has "use" rights
	 */
	public static boolean canAdd(){
		// Static so the right can be checked before a panel is constructed; canAddTab delegates
		// here.
		return CurrentUser.hasUseRight("WebserviceManager"); 
	}
	@Override
	public boolean canAddTab(){
		return canAdd(); 
	}
	
	@Override
	public String getTabPaneTitle(){
		return getLangString("WebserviceManager"); 
	}
	/**
	 *{@inheritDoc}
	 */
	@Override
	protected void reloadPanelData(){
		super.reloadPanelData();
		// The first reload builds the GUI, so the pane exists before reload is called on it.
		if (monitorPane == null) {
			lazyConstructor();
		}
		if (monitorPane != null) {
			monitorPane.reload();
		}	
	}
	
	@Override
	public String getHelpIdentifier() {
		return "Monitoring.WebserviceManager";
	}
	
	@Override
	protected void lazyConstructor() {
		TRACER.debug("lazyConstructor()");
		

		// Creates the view directory if it is absent before its path is handed to the MonitorPane;
		// mkdir creates only the last path level and its result is not checked.
		ensureViewDirectory();
		
		setLayout(new BorderLayout());

		//create the monitor pane
		monitorPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView() + File.separator);
		
		monitorTable = monitorPane.getMonitorTable();
		monitorTable.setColorLevel(0, ERROR_COLOR);
		
		monitorTable.getMonitorTableModel().getMonitorHelper().setTranslatePrefix("Webservice");
		
		// Opens the popup menu via the context menu key
		monitorTable.addKeyListener(new KeyAdapter(){


			@Override
			public void keyPressed(KeyEvent e) {
				// A key press has no click position, so the mouse position relative to this panel
				// is used; when the mouse is outside the panel getMousePosition returns null and
				// no menu opens.
				if (isPopupTrigger(e)){
					e.consume();
					Point p = WebserviceManagerPanel.this.getMousePosition();
					if (p != null){
						e.consume();
						// Builds a synthetic event with this panel as source, one click and the
						// popup-trigger flag set, so doRightClickAction treats it like a mouse
						// right click.
						MouseEvent evt = new MouseEvent(WebserviceManagerPanel.this, 0, Calendar.getInstance().getTimeInMillis(), e.getModifiersEx(), p.x, p.y, 1, true);
						doRightClickAction(evt);
					}
				} else {
					// All other keys fall through to the adapter's default handling.
					super.keyPressed(e);
				}
				
			}


			private boolean isPopupTrigger(KeyEvent evt) {
				return (evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) ;
			} 	  
		});
		monitorTable.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent evt){
				// Accepts the right button as well as the platform's own popup trigger.
				if (SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger()){
					evt.consume();
					doRightClickAction(evt);
				}
			}
		});
		this.add(monitorPane, BorderLayout.CENTER);

		// Lets eventOccurred save the table view at shutdown; monitorTable and monitorPane are
		// already assigned at this point, which eventOccurred depends on.
		ObservationManager.register("TOOLSET_SHUTDOWN", this);
	}

	@Override
	public void eventOccurred(String subject, Object object) {
		if (TRACER.isDebugEnabled()){
			TRACER.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");	
		}
		
		if (subject.equals("TOOLSET_SHUTDOWN")) {
			// Writes the table view as pretty-printed ISO-8859-1 XML to the file name built by
			// getViewName.
			XmlUtilUI.documentToFile(monitorTable.getView(), getViewName(monitorPane.get_viewDirectory()), true, XmlUtil.createPrettyPrintFormatISO88591());
		}
	}

	private String getViewName( String directory) {
		// For example, directory "d", user "u" and monitor type "t" give "d_u_t".
		return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + monitorPane.get_monitorType(); 
	}
	
	// returns an int-array with the currently selected rows
	private int[] getCurrentlySelectedRows() {
		return monitorTable.getSelectedRows();
	}
	
	private void doRightClickAction(MouseEvent e){
		// set current rows
		int[] selectedRows = getCurrentlySelectedRows();
		
		// necessary for activate/deactivate
		boolean isWorflowActive = true;
		boolean isWSFaulty = false;
		
		int row = 0;
		
		// With nothing selected, the row under the point is selected here so that the retry
		// action, which reads the selected rows, acts on it.
		if(selectedRows.length == 0) {
			// if previously no row was selected (if keyboard-event occurred)
			row = monitorTable.rowAtPoint(e.getPoint());
			// no row at the clicked position
			if (row < 0) {
				return;
			}
			monitorTable.getSelectionModel().setSelectionInterval(row, row);
		} else {
			// if mouse-event happened
			row = selectedRows[0];
		}
		// check the status column of the row
		if(monitorTable.getValueAt(row, 4).equals(BasePanel.getLangString("SchedulerworkflowNotActive"))){
			isWorflowActive = false;
		}
		// Unlike the check above, the "Faulty" status is compared as a literal string.
		if(monitorTable.getValueAt(row, 4).equals("Faulty")) {
			isWSFaulty = true;
		}
		
		// create the menu
		ISPopupMenu popupMenu = createPopupMenu(isWorflowActive, isWSFaulty);
		
		// show menu
		popupMenu.show(e);
	}

	private ISPopupMenu createPopupMenu(boolean isWorflowActive, boolean isWSFaulty ) {
		ISPopupMenu popupMenu = new ISPopupMenu();
		
		IBISJMenuItem retryMenuItem = popupMenu.addActionMenuItem(getActivateDeactivateAction());
		
		// The retry item stays enabled only if the workflow is active and the webservice is
		// faulty.
		if(!isWorflowActive || !isWSFaulty) {
			retryMenuItem.setEnabled(false);
		}
		return popupMenu;
	}

	private void ensureViewDirectory() {
		File path = new File(WorkSpace.getDirectoryInstallMonitorView());
		if (!path.exists()) {
			path.mkdir();
		}
	}
	private AbstractToolsetAction getActivateDeactivateAction() {
		if (activateDeactivateAction == null) {
			activateDeactivateAction = new RetryFaultyWebserviceAction(); 
		}
		return activateDeactivateAction;
	}
	
	private String getModule(int i) {
		return getValue(i, "is_moduleName");
	}
	
	private void retryFaultyWebservice() {
		TRACER.debugf("retryFaultyWebservice");
		int[] selectedRows = monitorTable.getSelectedRows();
		// Every selected row sends its own call with the module from the is_moduleName column and
		// empty attributes; if a call throws, the remaining rows are skipped, the reload does not
		// happen, and the error is shown and logged.
		final String attributes = "";
		final String methodName = "retryFaultyWebservice";
		try {
			for (int i : selectedRows) {
				IBISClient.getInstance().modifyObject(CurrentUser.getName(), getModule(i), methodName, attributes, ""); 
			}
			reloadPanelData();
		} catch (Exception e) {
			IBISMessage.getInstance().showErrorByKey("ProcessCommandFailed", e); 
			TRACER.error("retryFaultyWebservice: ", e); 
		}
	}
	
	private String getValue(int i, String key) {
		// Reads the cell by column key through the table model rather than by column index.
		return monitorTable.getMonitorTableModel().getValueAt(i, key);
	}
	
	
	@Override
	public void receiveEventList(Vector<EventData> events) {
		// events are not monitored by this panel
		TRACER.debug("receiveEventList(...)");
	}
	
	private class RetryFaultyWebserviceAction  extends AbstractToolsetAction {
		public RetryFaultyWebserviceAction() {
			super(BasePanel.getLangString("WebserviceRetryWS")); 
		}
		
		@Override
		public boolean canPerform() {
			// Users with the display-only monitoring right never get the retry action.
			if ( super.canPerform() ) {
				if (isDisplayMonitoringOnly()){
					return false;
				}
				// Refreshes the label from the language strings every time the action is checked.
				updateActionName(); 
				return true;
			}
			return false;
		}
		
		private void updateActionName() {
			setName(getLangString("WebserviceRetryWS")); 
		}
		
		@Override
		public void perform(ActionEvent ae) {
			 retryFaultyWebservice(); 
		}
	}
	
	@Override
	public boolean isAutoRefreshEnabled() {
		// Auto refresh defaults to on when the property has not been set.
		return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshWebserviceManager.getName(), true);
	}

	@Override
	public void setAutoRefreshEnabled(boolean v) {
		WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshWebserviceManager, v);
	}	
	
	private boolean isDisplayMonitoringOnly() {
		return CurrentUser.hasUseRight("monitoring_display_only");
	}
	
	@Override
	public boolean isAutoRefreshSelectable() {
		return true;
	}
	
	@Override
	public boolean isDirty() {
		// Always reports clean, matching the empty save below, since this panel only monitors.
		return false;
	}

	@Override
	public void save() {
		//do nothing
		
	}

	@Override
	public String getComponentName() {
		return "WebserviceManager";
	}
}
