/*
 * Shows the key manager log as a colour-coded monitor table and lets a user change, schedule or
 * delete key updates for server modules from a right-click menu. lazyConstructor builds the pane,
 * hooks mouse and context-menu-key triggers, subscribes to "KeyManagerEvent" and registers for
 * "TOOLSET_SHUTDOWN", when the current view is written to a per-user file. Each action reads
 * module type, name and property from the selected row through getValue. updateKey loads the
 * module's active properties from the server, edits them in a dialog and sends them back through
 * doChangesOnServer. doChangesOnServer reloads the table in its finally block, so the log is
 * refreshed after each attempt.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.admin.monitor.table.renderer.ColorLevelCell;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.actions.EditTechnicalModuleAction;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StartTimePanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ShowModuleInServerTreeAction;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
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
import java.io.StringReader;
import java.util.Calendar;
import java.util.Optional;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * keyManagerLogPane and monitorTable stay null until lazyConstructor runs, and reloadPanelData,
 * eventOccurred and every popup action dereference them.
 */
public class KeyManagerPanel extends LazyTabbedPaneComponent implements ObservationObserver, TabWithIcon {

	private static final IBISTracer TRACER = IBISTracer.getTracer(KeyManagerPanel.class);
	
	/**
	 * the LOG_ID used to identify this monitor view
	 */
	private static final String LOG_ID = "keyManagerLog";
	
	/**
	 * Row colours for levels 0, 1 and 2, set in lazyConstructor; level 2 is also the only level
	 * DeleteKeyAction accepts.
	 */
	private static final Color ERROR_COLOR = new Color(255,200,200);
	private static final Color WARNING_COLOR = new Color(255,255,200);
	private static final Color UPDATE_COLOR = new Color(200, 200, 255);
	
	private static final String UNDERSCORE = "_";
	
	/**
	 * Column names of the monitor table model, read from the selected row by getValue(String).
	 */
	private static final String MODULE_TYPE = "is_type";

	private static final String MODULE_NAME = "is_name";
	
	private static final String PROPERTY_NAME = "is_propertyName";

	/**
	 * Message key passed to showErrorByKey for every error shown to the user.
	 */
	private static final String ERROR_KEY = "IError";
	
	private MonitorPane keyManagerLogPane;
	
	private MonitorTable monitorTable;

	/**
	 * The five action fields are created on the first popup by their getters and then reused for
	 * later menus.
	 */
	private ModifyKeyAction modifyKeyAction;

	private ModifyKeyLaterAction modifyKeyLaterAction;

	private DeleteKeyAction deleteKeyAction;

	private EditModuleEditor editModuleEditor;

	private ShowServerModule showServerModule;
	
	/**
	 * No UI is built here; the pane and table are created in lazyConstructor.
	 */
	public KeyManagerPanel(){
		TRACER.debug("KeyManagerPanel()");
	}

	/**
	 * Adding the tab depends only on the "Connection Manager" use right; canAddTab delegates here.
	 */
	public static boolean canAdd(){
		return CurrentUser.hasUseRight("Connection Manager");
	}
	
	@Override
	public boolean canAddTab(){
		return canAdd();
	}
	
	@Override
	public String getTabPaneTitle() {
		return getLangString("KeyManager");
	}
	
	/**
	 * Called after every server modification and on auto-refresh events, so it must only run once
	 * lazyConstructor has created the pane.
	 */
	@Override
	protected void reloadPanelData() {
		super.reloadPanelData();
		
		keyManagerLogPane.reload();
	}
	
	@Override
	public String getHelpIdentifier(){
		return "Monitoring.KeyManager";
	}

	@Override
	protected void lazyConstructor() {
		TRACER.debug("lazyConstructor()");
		
		// The directory must exist before the pane uses it as its view directory and before the
		// shutdown handler writes the view file into it.
		ensureViewDirectory();
		
		setLayout(new BorderLayout());
		
		// The trailing separator makes the pane's view directory a directory prefix rather than a
		// bare name.
		keyManagerLogPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView()+ File.separator);
		monitorTable= keyManagerLogPane.getMonitorTable();
		
		//set-up the colors for the log
		monitorTable.setColorLevel(0, ERROR_COLOR);
		monitorTable.setColorLevel(1, WARNING_COLOR);
		monitorTable.setColorLevel(2, UPDATE_COLOR);
		
		monitorTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Either the right button or the platform popup trigger opens the menu; consuming
				// the event keeps other mouse handling from seeing it.
				if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
					e.consume();
					doRightClickAction(e);
				}
				else {
					super.mouseClicked(e);
				}
			}
		});
		// Add key listener to process popup trigger events using key event handling
		monitorTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (isPopupTrigger(e)) {
					e.consume();
					// getMousePosition returns null when the pointer is outside this panel, and
					// then no menu is shown.
					Point p = KeyManagerPanel.this.getMousePosition();
					if (p != null) {
						e.consume();
						//work-around to create a mouse event from scratch
						MouseEvent evt = new MouseEvent(KeyManagerPanel.this,
								0,
								Calendar.getInstance().getTimeInMillis(), e.getModifiersEx(),
								p.x, p.y, 1, true);
						doRightClickAction(evt);						
					}
				}
				else {
					super.keyPressed(e);
				}
			}

			private boolean isPopupTrigger(KeyEvent evt) {
				return evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU;
			}

		});
		add(keyManagerLogPane, BorderLayout.CENTER);		
		
		// receiveEventList is fed "KeyManagerEvent" batches from the worker thread, while
		// eventOccurred receives the shutdown notification.
		IBISEventWorkerThread.getInstance().subscribe(this, "KeyManagerEvent");
		ObservationManager.register("TOOLSET_SHUTDOWN", this);
		
	}
	
	@Override
	public void eventOccurred(String subject, Object object) {
		TRACER.debug("eventOccurred(subject="+ subject +", object=" + object +")");
		
		// On shutdown the table view is saved as pretty-printed ISO-8859-1 XML; every other
		// subject is ignored.
		if (subject.equals("TOOLSET_SHUTDOWN")){
			XmlUtilUI.documentToFile( monitorTable.getView(), getViewName(keyManagerLogPane.get_viewDirectory()), true, XmlUtil.createPrettyPrintFormatISO88591());
		}
	}

	private String getViewName(String directory) {
		// For example, directory "D", user "user1" and monitor type "T" give the file name
		// "D_user1_T", so each user keeps a separate view.
		return directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + keyManagerLogPane.get_monitorType();
	}
	
	/**
	 * Create right click popup menu
	 * @param e popup event 
	 */
	private void doRightClickAction(MouseEvent e) {
		int[] selectedRows = monitorTable.getSelectedRows();
		// An existing selection is kept even when the click lands on another row; only an empty
		// selection is replaced by the row under the pointer, so the actions read from that row.
		if (selectedRows.length == 0) {
			//nothing is selected otherwise
			//we do not have to set the selection
			int row = monitorTable.rowAtPoint(e.getPoint());
			monitorTable.getSelectionModel().setSelectionInterval(row, row);
		}
		ISPopupMenu popupMenu = createPopupMenu();
		popupMenu.show(e);
	}

	/**
	 * Creates menu with actions
	 * @return the popup menu
	 */
	private ISPopupMenu createPopupMenu() {
		// The delete action sits after a separator, apart from the modify and navigation actions.
		ISPopupMenu popupMenu = new ISPopupMenu();
		
		popupMenu.addOrNotActionMenuItem(getModifyKeyAction());
		popupMenu.addOrNotActionMenuItem(getModifyKeyLaterAction());
		popupMenu.addOrNotActionMenuItem(getEditModule());
		popupMenu.addOrNotActionMenuItem(getServerModule());
		popupMenu.addSeparator();
		popupMenu.addOrNotActionMenuItem(getDeleteKeyAction());
		
		return popupMenu;
	}

	private EditModuleEditor getEditModule() {
		// Optional.ofNullable(...).orElseGet creates the action only while the field is null;
		// storing the result makes every later popup reuse the same instance. The three getters
		// below follow the same pattern.
		Supplier<EditModuleEditor> editModuleSupplier = () -> Optional.ofNullable(editModuleEditor)
				.orElseGet(() -> new EditModuleEditor());

		editModuleEditor = editModuleSupplier.get();
        return editModuleEditor;
	}
	
	private ShowServerModule getServerModule() {
		Supplier<ShowServerModule> showServerModuleSupplier = () -> Optional.ofNullable(showServerModule)
				.orElseGet(() -> new ShowServerModule());

		showServerModule = showServerModuleSupplier.get();
        return showServerModule;
	}

	private DeleteKeyAction getDeleteKeyAction() {
		Supplier<DeleteKeyAction> deleteKeyActionSupplier = () -> Optional.ofNullable(deleteKeyAction)
				.orElseGet(() -> new DeleteKeyAction());
		
		deleteKeyAction = deleteKeyActionSupplier.get();
        return deleteKeyAction;
	}
	
	private ModifyKeyLaterAction getModifyKeyLaterAction() {
		Supplier<ModifyKeyLaterAction> modifyKeyLaterActionSupplier = () -> Optional.ofNullable(modifyKeyLaterAction)
				.orElseGet(() -> new ModifyKeyLaterAction());
		
		modifyKeyLaterAction = modifyKeyLaterActionSupplier.get();
        return modifyKeyLaterAction;
	}

	private ModifyKeyAction getModifyKeyAction() {
		Supplier<ModifyKeyAction> modifyKeyActionSupplier = () -> Optional.ofNullable(modifyKeyAction)
				.orElseGet(() -> new ModifyKeyAction());
		
		modifyKeyAction = modifyKeyActionSupplier.get();
        return modifyKeyAction;
	}

	/**
	 * Makes sure, that a directory for saving this view exists.
	 */
	private void ensureViewDirectory(){
		// mkdir creates only the last path element, and its result is not checked.
		File path = new File(WorkSpace.getDirectoryInstallMonitorView());
		if (!path.exists()){
			path.mkdir();
		}		
	}

	/**
	 * Deletes the selected certificate on server.
	 */
	void deleteUpdate(){
		if (TRACER.isDebugEnabled()){
			TRACER.debug("deleteUpdate:");
		}
		
		// Deleting sends no properties: the null handler is sent as an empty string, together with
		// the selected row's module and property names.
		doChangesOnServer("modifyKeyManagerTimeDelete", null, getValue(MODULE_NAME), getValue(PROPERTY_NAME));
	}

	/**
	 * Updates a certificate for an active module.
	 * @param later true if the update should be done later
	 */
	void updateKey(boolean later){
		if (TRACER.isDebugEnabled()){
			TRACER.debug("modify:");
		}
		
		// All three values come from the currently selected row, which is the first selected one
		// when several rows are selected.
		String moduleName = getValue(MODULE_NAME);
		String propertyName = getValue(PROPERTY_NAME);
		String moduleType = getValue(MODULE_TYPE);
		
		TRACER.debug("modify: moduleName = " + moduleName + "propertyName = " + propertyName +
				", moduleType = " + moduleType);

		// This may be null when no client is available or the request fails; the failure has
		// already been shown to the user.
		ModulePropertyHandler propertyHandler = getActiveModulePropertiesFromServer(moduleName);
		
		// The loop repeats only while the dialog is confirmed and the server call fails. For
		// example: confirm, server error, dialog shown again with the already edited handler,
		// cancel, loop ends. A successful call returns false and also ends it.
		boolean repeat = true;
		try {
			while (repeat) {
				repeat = showKeyManagerModifyPanel(propertyHandler, later);
				if (repeat) {
					// The property name is sent empty for modifications; the edited properties
					// travel in the serialized handler instead.
					repeat = doChangesOnServer(later ? "modifyKeyManagerTime" : "modifyKeyManager", propertyHandler, moduleName, "");		
				}
			}
		} catch (Exception e) {
			// Catches anything thrown while preparing, showing or saving the dialog, including
			// failures outside the dialog's own try block.
			IBISMessage.getInstance().showErrorByKey(ERROR_KEY, e);
			TRACER.error("modify: ", e);
		}
	}

	/**
	 * Do the updating or deleting operation on server
	 * @param operation to execute
	 * @param propertyHandler file configuration properties  
	 * @param moduleName name of target module 
	 * @param propertyName name of specific property 
	 * @return true if the call failed, false otherwise
	 */
	private boolean doChangesOnServer(String operation, ModulePropertyHandler propertyHandler, String moduleName, String propertyName) {
		
		if (TRACER.isDebugEnabled()){
			TRACER.debug("doChangesOnServer: operation = " + operation + ", moduleName:" + moduleName + ", propertyHandler = " + propertyHandler);
		}
		
		// Only an exception makes the result true. A missing client skips the call and counts as
		// success.
		boolean endWithError = false;
		try{
			 I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
			 if(client != null){
				 // A null handler is sent as an empty string, as deleteUpdate relies on.
				 String propertyHandlerAsString = "";
				 if (propertyHandler!= null){
					 propertyHandlerAsString = propertyHandler.saveToString();
				 }
				 client.modifyObject(CurrentUser.getName(),
						 moduleName, operation,
						 propertyName, propertyHandlerAsString);
			 }
		}
	     catch (Exception e) {
	    	IBISMessage.getInstance().showErrorByKey(ERROR_KEY, e);
			TRACER.error("Apply change on server failed.", e);
			endWithError = true;
		}
		 finally {
			 // Runs whether the call succeeded, failed or was skipped, so the table always
			 // reflects the server state after an attempt.
			 reloadPanelData();
		}
		return endWithError;
	}

	/**
	 * Gets the configuration for the given module from server
	 * @param moduleName name of target module
	 * @return properties handler from configuration
	 */
	private ModulePropertyHandler getActiveModulePropertiesFromServer(String moduleName) {
		TRACER.debug("getActiveModulePropertiesFromServer()");
		try{
			I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
			if (client == null){
				return null;
			}
			// The server returns the properties as text; they are parsed through a StringReader
			// and wrapped for module property access.
			String propertiesAsString = client.getObject(CurrentUser.getName(), moduleName, "getActiveModuleProperties");
			return new ModulePropertyHandler( new IBISPropertyHandler(new StringReader(propertiesAsString)));
		} catch (Exception ex) {
			// A failure is shown to the user and yields null, the same result as a missing client.
			IBISMessage.getInstance().showErrorByKey(ERROR_KEY, ex);
			TRACER.error("makeCall: ", ex);
		}
		return null;
	}

	/**
	 * Opens a panel to modify the key manager data or update them later.
	 * @param propertyHandler the properties from configuration
	 * @param later true, if the time panel should display a later date
	 * @return true if the panel was closed normally, false if the panel was canceled or not shown
	 */
	private boolean showKeyManagerModifyPanel(ModulePropertyHandler propertyHandler, boolean later) {
		
		if (TRACER.isDebugEnabled()){
			TRACER.debug("showKeyManagerModifyPanel later: " + later + " propertyHandler = " + propertyHandler);
		}

		
		AbstractDialog dialog = null;
		StartTimePanel timePanel = null;
		
		// A time panel exists only for scheduled updates; otherwise null is passed to the dialog
		// and to savePanel. Its start value is the stored "KeysUpdateTime" or, if that is absent,
		// the current time.
		if (later){
			timePanel = new StartTimePanel();
			long time = propertyHandler.getLongProperty("KeysUpdateTime", System.currentTimeMillis());
			timePanel.setValuesFromTimestamp(time);
		}

		try {
			String moduleName = getValue(MODULE_NAME);
			String moduleType = getValue(MODULE_TYPE);
			
			String description = later ? getLangString("KeyManager.UpdateLaterDialog.Description") :  getLangString("KeyManager.UpdateDialog.Description");
			
			if (TRACER.isDebugEnabled()){
				TRACER.debug("showKeyManagerModifyPanel: moduleType = " + moduleType);
			}
			
			// For plugin module types, the plugin's server class is loaded by name and created
			// through its no-argument constructor to list the active keys. The first key whose
			// keystore property matches the selected row picks the dialog; if none matches, dialog
			// stays null and the method returns false.
			if (!moduleType.equals("Remote Connector")){
				Class<?> pClass =
					Class.forName(PluginManager.getInstance().getPluginData(moduleType).getServerJavaClass(),
						true,
						Thread.currentThread().getContextClassLoader());
				I_IBIS_KeymanagerInterface keyManagerImpl =
					(I_IBIS_KeymanagerInterface)pClass.getDeclaredConstructor().newInstance();
				for (Object activeKey: keyManagerImpl.getActiveKeys(propertyHandler)) {
					I_IBIS_KeymanagerInterface.Key key = (I_IBIS_KeymanagerInterface.Key) activeKey;
					if (key.keyStorePropteryName.equals(getValue(PROPERTY_NAME))) {
						// A key with a password property gets the client-authentication panel; a
						// key without one gets the server-authentication dialog with only its
						// alias.
						if (StringUtil.isSet(key.keyPasswordPropteryName)){
							// This keystore property is passed to the panel under the name
							// "SSLKeyRemoteConnector" rather than its own name.
							if ("SSLKeyStoreRemoteConnector".equals(key.keyStorePropteryName)) {
								dialog = new KeyManagerUpdateClientAuthPanel(this, propertyHandler,
									"SSLKeyRemoteConnector", key.keyPasswordPropteryName, key.keyAliasPropertyName, timePanel, 
									moduleType + " " + moduleName, description );
							}
							else {
								dialog = new KeyManagerUpdateClientAuthPanel(this, propertyHandler,
									key.keyStorePropteryName, key.keyPasswordPropteryName, key.keyAliasPropertyName, timePanel,
									moduleType + " " + moduleName, description );
							}
						}
						else{
							dialog = new KeyManagerUpdateServerAuthDialog(this, propertyHandler, 
									key.keyStorePropteryName, key.keyAliasPropertyName, timePanel,
									moduleType + " " + moduleName, description );
						}
						break;
					}
				}
			}
			else{
				// Remote connectors skip the plugin lookup. The trust store row opens the
				// server-authentication dialog without an alias, and any other property opens the
				// client-authentication panel with fixed key and password property names.
				if ("SSLTrustStoreRemoteConnector".equals(getValue(PROPERTY_NAME))){
					dialog = new KeyManagerUpdateServerAuthDialog(this, propertyHandler, "SSLTrustStoreRemoteConnector", null, timePanel, // no alias for remote connector
							moduleType + " " + getLangString("KeyManagerUpdate.Call") + " " + moduleName, description );
				}
				else{
					dialog = new KeyManagerUpdateClientAuthPanel(this, propertyHandler, "SSLKeyRemoteConnector",
							"SSLKeyStorePasswordRemoteConnector", null, timePanel, 
							moduleType + " " + getLangString("KeyManagerUpdate.Call") + " " + moduleName, description );
				}
			}
		}
		catch (Exception ex) {
			// A failed plugin lookup is only logged; dialog stays null and the method returns
			// false, so nothing is sent.
			TRACER.error( "get class for plugin failed: " + getValue(MODULE_TYPE), ex );
		}

		// A false result tells updateKey to stop its loop without contacting the server.
		if (dialog == null || dialog.isCanceled()){
			//If the dialog is canceled, the modification should not be performed
			return false;
		}

		// savePanel writes the entered values and time into propertyHandler, which updateKey then
		// serializes and sends. Only these two dialog types are created above, so the else branch
		// casts to the server-authentication dialog.
		if(dialog instanceof KeyManagerUpdateClientAuthPanel){
			((KeyManagerUpdateClientAuthPanel)dialog).savePanel(propertyHandler, timePanel);
		}else{
			((KeyManagerUpdateServerAuthDialog)dialog).savePanel(propertyHandler, timePanel);
		}
		
		return true;
	}
	
	private String getValue(int rowIndex, String columnName) {
		TRACER.debug("getValue(): row="+rowIndex +", colName=" + columnName);
		return monitorTable.getMonitorTableModel().getValueAt(rowIndex, columnName);
	}
	
	/**
	 * @return level for specific row
	 */
	int getLevel(int row) {
		// The level comes from the "is_validity" cell when it is a ColorLevelCell; any other value
		// counts as level 0.
		Object o = monitorTable.getMonitorTableModel().getValueAt(row, monitorTable.getMonitorTableModel().findColumn("is_validity"));
		if (o instanceof ColorLevelCell) {
			return ((ColorLevelCell)o).getLevel();
		}
		
		return 0;
	}

	private String getValue(String columnName ) {
		// JTable.getSelectedRow gives the first selected row, or -1 when nothing is selected.
		return getValue(monitorTable.getSelectedRow(), columnName );
	}

	/**
	 * Holding this right disables all five popup actions through their canUseAction checks.
	 */
	private boolean isDisplayMonitoringOnly() {
		return CurrentUser.hasUseRight( "monitoring_display_only");
	}

	
	@Override
	public void receiveEventList(Vector<EventData> eventList) {
		TRACER.debug("receiveEventList(...)");
		// At most one reload happens per batch, however many key manager events it holds, and only
		// while auto-refresh is on; other event types are ignored.
		for (EventData eventData : eventList){
			if (eventData.isEventType("KeyManagerEvent")){
				if (WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshKeyManager)){
					reloadPanelData();
					break;
				}
			}
		}
	}

	@Override
	public boolean isDirty() {
		return false;
	}
	
	@Override
	public void save() {
	}

	@Override
	public String getComponentName() {
		return "KeyManager";
	}
	
	
	
	/**
	 * An AbstractToolsetAction for Modifying the Key of a Activated Module
	 */
	private class ModifyKeyAction extends AbstractToolsetAction{
		public ModifyKeyAction() {
			super(BasePanel.getLangString("Modify"));
		}
		
		@Override
		public boolean canUseAction() {
			if (super.canUseAction()){
				return !isDisplayMonitoringOnly();
			}
			return false;
		}
		
		@Override
		public void perform(ActionEvent event) {
			updateKey(false);	
		}

		@Override
		public boolean canPerform() {
			// The type is read from the selected row before the base check; remote and IGUASU
			// connectors cannot be modified from this menu.
			String moduleType = monitorTable.getMonitorTableModel().getValueAt(monitorTable.getSelectedRow(),MODULE_TYPE);
			if (super.canPerform()){
				return !"Remote Connector".equals(moduleType) && !"IGUASU Connector".equals(moduleType);
			}
			return false;
		}

		
	}

	/**
	 * An AbstractToolsetAction for updating in a Activated Module later.
	 */
	private class ModifyKeyLaterAction extends AbstractToolsetAction{
		public ModifyKeyLaterAction() {
			super(BasePanel.getLangString("ModifyLater"));
		}
		
		@Override
		public boolean canUseAction() {
			if (super.canUseAction()){
				return !isDisplayMonitoringOnly();
			}
			return false;
		}
		
		@Override
		public boolean canPerform() {
			//currently doubled, if this is changed over there
			//the change is also needed in the modify action
			String moduleType = monitorTable.getMonitorTableModel().getValueAt(monitorTable.getSelectedRow(),MODULE_TYPE);
			if (super.canPerform()){
				return !"Remote Connector".equals(moduleType) && !"IGUASU Connector".equals(moduleType);
			}
			return false;
		}

		@Override
		public void perform(ActionEvent event) {
			updateKey(true);		
		}
		
	}
	
	private class DeleteKeyAction extends AbstractToolsetAction{
		public DeleteKeyAction() {
			super(BasePanel.getLangString("Delete"));
		}
		
		@Override
		public boolean canPerform() {
			if (super.canPerform()){
				// Only rows whose validity level is 2, the level drawn in UPDATE_COLOR, can be
				// deleted.
				return getLevel(monitorTable.getSelectedRow()) == 2;
			}
			return false;
		}
		
		@Override
		public boolean canUseAction() {
			if (super.canUseAction()){
				return !isDisplayMonitoringOnly();
			}
			return false;
		}

		@Override
		public void perform(ActionEvent event) {
			//Deleting does not need the module properties,
			//so they are not loaded here
			deleteUpdate();
		}
	}
	
	private class EditModuleEditor extends AbstractToolsetAction {

		public EditModuleEditor() {
		    super(BasePanel.getLangString("EditInModuleEditor"));
		}

		@Override
		public boolean canUseAction() {
			if (super.canUseAction()){
				return !isDisplayMonitoringOnly();
			}
			return false;
		}
		
		@Override
		public void perform(ActionEvent event) throws VelnonexException {
			editModuleEditor();
		}

		@Override
		public boolean canPerform() {
			int[] numberOfRows = monitorTable.getSelectedRows();
			int multiSelection = numberOfRows.length;
			
			if (super.canPerform()) {
				return (multiSelection == 1);
			}
			return false;
		}
	}

	private class ShowServerModule extends AbstractToolsetAction {

		public ShowServerModule() {
		    super(BasePanel.getLangString("ShowInModuleEditor"));
		}

		@Override
		public boolean canUseAction() {
			if (super.canUseAction()){
				return !isDisplayMonitoringOnly();
			}
			return false;
		}

		@Override
		public void perform(ActionEvent event) {
			// Shows the selected row's module in the server module tree; like the edit action, it
			// requires exactly one selected row.
			showServerModule();
		}

		@Override
		public boolean canPerform() {
			int[] numberOfRows = monitorTable.getSelectedRows();
			int multiSelection = numberOfRows.length;

			if (super.canPerform()) {
				return (multiSelection == 1);
			}
			
			return false;
		}
	}

	/**
	 * Reads the module name from the selected row; a VelnonexException is logged and shown, while
	 * other exceptions pass to the caller.
	 */
	void editModuleEditor() {
		try {
			int rowIndex = monitorTable.getSelectedRow();
			String moduleName = monitorTable.getMonitorTableModel().getValueAt(rowIndex, MODULE_NAME);

	    	editAndOpenModuleEditor(moduleName);
		} catch (VelnonexException exception) {
		    TRACER.error("Error while editing module" + exception);
		    IBISMessage.getInstance().showErrorByKey(ERROR_KEY, exception);
		    
		}
	}

	private void editAndOpenModuleEditor(String moduleName) throws VelnonexException {
		// The module is looked up by name, and its node in the module editor's server tree is
		// opened for editing.
		ModuleData moduleData = ServerModules.getAnyModuleData(moduleName);

		EditTechnicalModuleAction.editModule(BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleData), false);
	}

	void showServerModule() {
		try {
			int rowIndex = monitorTable.getSelectedRow();
			String moduleName = monitorTable.getMonitorTableModel().getValueAt(rowIndex, MODULE_NAME);

			showServerModuleInEditor(moduleName);
		} catch (VelnonexException exception) {
		    TRACER.error("Error while displaying server module" + exception);
		    IBISMessage.getInstance().showErrorByKey(ERROR_KEY, exception);
		    
		}
	}

	private void showServerModuleInEditor(String moduleName) throws VelnonexException {
		// The module is looked up by name the same way as for editing, then handed to the
		// server-tree display.
		ModuleData moduleData = ServerModules.getAnyModuleData(moduleName);

		ShowModuleInServerTreeAction.show(moduleData);
	}

	@Override
	public boolean isAutoRefreshEnabled() {
		return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshKeyManager.getName(), false);
	}

	@Override
	public void setAutoRefreshEnabled(boolean enabled) {
		WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshKeyManager, enabled);
	}

	@Override
	public boolean isAutoRefreshSelectable() {
		return true;
	}

	@Override
	public Character getTabIconFileName() {
		return '\uf084';
	}
}
