/*
 * Shows the audit log as a tab: a MonitorPane holding a MonitorTable, built only when the tab is
 * first constructed through lazyConstructor. That method also wires the right-click and
 * context-menu-key listeners, subscribes to "AuditLogEvent" events and registers for the
 * "TOOLSET_SHUTDOWN" observation. The pane and table fields are set only there, so
 * reloadPanelData, eventOccurred and the popup actions rely on it having run first. Incoming audit
 * events reload the pane when the auto refresh option is on. On shutdown the table view is written
 * to a per-user file in the view directory. The popup offers one action that shows the message of
 * a selected error row.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowErrorMessageAction;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Panel with audit log entries.
 * 
 */
public class AuditLogPanel extends LazyTabbedPaneComponent implements ObservationObserver, TabWithIcon {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AuditLogPanel.class);

	/**
	 * Passed to MonitorPane as its identifier.
	 */
	private static final String LOG_ID = "auditLog";
	/**
	 * Light red background given to color level 0 of the monitor table in lazyConstructor.
	 */
	private static final Color ERROR_COLOR = new Color(255, 200, 200);

	private static final String UNDERSCORE = "_";
	private MonitorPane systemLogPane;
	private MonitorTable monitorTable;
	private ShowErrorMessageAction showErrorMessageAction;

	public AuditLogPanel() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("AuditLogPanel()");
		}
	}

	/**
	 * Static so the right check can run before any panel exists; canAddTab delegates here, so the
	 * tab is offered only to users holding the "Audit Log" use right.
	 */
	static public boolean canAdd() {
		return CurrentUser.hasUseRight("Audit Log");
	}

	@Override
	public boolean canAddTab() {
		return canAdd();
	}

	@Override
	public String getTabPaneTitle() {
		return getLangString("AuditLog");
	}

	/**
	 * Uses systemLogPane, so it must not run before lazyConstructor has created the pane.
	 */
	@Override
	protected void reloadPanelData() {
		super.reloadPanelData();
		systemLogPane.reload();
	}

	@Override
	public String getHelpIdentifier() {
		return "Monitoring.AuditLog";
	}

	@Override
	protected void lazyConstructor() {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("lazyConstructor: ");
		}
		// Makes sure the view directory exists before MonitorPane gets its path and before
		// shutdown writes the view file into it.
		ensureViewDirectory();

		// The path ends with a separator; getViewName appends "_" directly to what
		// get_viewDirectory returns.
		systemLogPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView() + File.separator);

		setLayout(new BorderLayout());

		add(systemLogPane, BorderLayout.CENTER);
		monitorTable = systemLogPane.getMonitorTable();
		monitorTable.setColorLevel(0, ERROR_COLOR);
		
		// Makes the keyboard context-menu key behave like a right click: it builds a MouseEvent at
		// the current mouse position over this panel, marked as popup trigger with click count 1.
		// If the pointer is outside the panel, getMousePosition gives null and no menu is shown.
		monitorTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (isPopupTrigger(e)) {
					// block the event
					e.consume();
					// dispatch right button click
					Point p = getMousePosition();
					if (p != null) {
						e.consume();
						MouseEvent evt = new MouseEvent(AuditLogPanel.this, 0, Calendar.getInstance()
								.getTimeInMillis(), e.getModifiersEx(), p.x, p.y, 1, true);
						doRightClickAction(evt);
					}
				} else {
					super.keyPressed(e);
				}
			}
			private boolean isPopupTrigger(KeyEvent evt) {
				return evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU;
			}
		});

		// A right button click, or any click reported as a popup trigger, opens the popup instead
		// of the normal click handling.
		monitorTable.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
					e.consume();
					doRightClickAction(e);
				} else {
					super.mouseClicked(e);
				}
			}
		});
		// The subscription feeds receiveEventList, and the registration makes eventOccurred
		// receive the shutdown notice.
		IBISEventWorkerThread.getInstance().subscribe(this, "AuditLogEvent");
		ObservationManager.register("TOOLSET_SHUTDOWN", this);
	}

	@Override
	public void eventOccurred(String subject, Object object) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");			
		}
		// On shutdown the current table view is saved as pretty-printed ISO-8859-1 XML under the
		// name built by getViewName.
		if (subject.equals("TOOLSET_SHUTDOWN")) {
			XmlUtilUI.documentToFile(monitorTable.getView(), 
				getViewName(systemLogPane.get_viewDirectory()), true, XmlUtil.createPrettyPrintFormatISO88591());			
		}
	}


	/**
	 * Builds directory + "_" + user name + "_" + monitor type; for example directory "D", user "U"
	 * and type "T" give "D_U_T".
	 */
	private String getViewName(String directory) {
		return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + systemLogPane.get_monitorType();
	}	

	/**
	 * Creates only the last directory level, because mkdir does not create missing parent
	 * directories.
	 */
	private void ensureViewDirectory() {
		File path = new File(WorkSpace.getDirectoryInstallMonitorView());
		if (!path.exists()) {
			path.mkdir();
		}
	}

	/**
	 * With rows 2 and 5 already selected, a right click on row 7 keeps 2 and 5 selected. With
	 * nothing selected, the row under the pointer becomes the only selection.
	 */
	private void doRightClickAction(MouseEvent e) {
		/*
		 * select the row under the mouse only if nothing is selected yet,
		 * so an existing selection is kept
		 */
		int[] selectedRows = monitorTable.getSelectedRows();
		if (selectedRows.length == 0) {
			int row = monitorTable.rowAtPoint(e.getPoint());
			monitorTable.getSelectionModel().setSelectionInterval(row, row);
		}
		// A new menu is built on each click, but it reuses the single cached action from
		// getShowErrorMessageAction.
		ISPopupMenu popupMenu = createPopupMenu();
		popupMenu.show(e);
	}

	private ISPopupMenu createPopupMenu() {
		ISPopupMenu popupMenu = new ISPopupMenu();
		popupMenu.addActionMenuItem(getShowErrorMessageAction());
		return popupMenu;		
	}

	/**
	 * Created once and cached. The action is usable only when exactly one row is selected and its
	 * "is_success" value maps to ProcessStatus.ERROR. It can be performed only if that row's
	 * "is_message" value is also set, and that message is what it shows.
	 */
	private AbstractToolsetAction getShowErrorMessageAction() {
		if (showErrorMessageAction == null) {
			showErrorMessageAction = new ShowErrorMessageAction() {

				@Override
				public boolean canPerform() {
					if( super.canPerform()) {
						return StringUtil.isSet(getRowMessage());
					}
					return false;
				}
				
				@Override
				public boolean canUseAction() {
					if (super.canUseAction() && monitorTable.getSelectedRowCount() == 1) {
						String status = getSelectedStatus();
						if (StringUtil.isSet(status)) {
							return getProcessStatus(status) == ProcessStatus.ERROR;
						}
					}
					return false;
				}

				private ProcessStatus getProcessStatus(String processStatus) {
					return ProcessStatus.getProcessStatus(processStatus);
				}

				@Override
				public String getErrorMessage() {
					return getRowMessage();
				}
			};
		}
		return showErrorMessageAction;
	}

	private String getRowMessage() {
		return getValue(monitorTable.getSelectedRow(), "is_message");
	}

	private String getSelectedStatus() {
		return getValue(monitorTable.getSelectedRow(), "is_success");
	}

	/**
	 * Reads the cell by column name from the table model, so it does not depend on column order.
	 */
	private String getValue(int rowIndex, String columnName) {
		return monitorTable.getMonitorTableModel().getValueAt(rowIndex, columnName);
	}


	@Override
	public void receiveEventList(Vector<EventData> eventList) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("receiveEventList(...)");
		}
		// Stops after the first audit event that causes a reload, so a batch of several such
		// events reloads the pane once. With auto refresh off, the loop runs through the batch
		// without reloading.
		for (EventData eventData : eventList) {
			if (eventData.isEventType("AuditLogEvent")) {
				// reload our data if auto refresh is enabled
				if (WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshAuditLog)) {
					reloadPanelData();
					break;
				}
			}
		}
	}

	/**
	 * The panel only displays log data, so it never reports changes and save has nothing to write.
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void save() {
		// nothing to save
	}

	@Override
	public String getComponentName() {
		return "AuditLog";
	}

	@Override
	public boolean isAutoRefreshEnabled() {
		// Reads the same option that setAutoRefreshEnabled writes, by name, with false when it is
		// unset.
		return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshAuditLog.getName(), false);
	}	

	@Override
	public void setAutoRefreshEnabled(boolean enabled) {
		WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshAuditLog, enabled);
	}

	@Override
	public boolean isAutoRefreshSelectable() {
		return true;
	}
	
	@Override
	public Character getTabIconFileName() {
		return (char)0x0f0a3;
	}	

}
