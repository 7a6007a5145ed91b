/*
 * Provides the user-manager tab: on first use it builds a UsersPanel and routes toolbar and menu
 * commands to the actions of that panel's tree. It also keeps a static, lazily filled cache of the
 * server's user list, and loads or stores the profile XML through the blocking client. Server
 * "UserEvent" events from other clients, and the REFRESH and TOOLSET_SHUTDOWN observer subjects,
 * lead to work on the Swing thread. A full reload runs the base reload first, then the user list,
 * then the profile engine, and refreshes the panel last, so the panel always shows the newly
 * downloaded data.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ClientProfileEngine;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.UserConfigOptions;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Manages users, user groups and the user profiles.
 */
public class UserConfigPanel extends LazyTabbedPaneComponent implements I_IBISClientPluginInterface, ObservationObserver, TabWithIcon {

	private static final IBISTracer TRACER = IBISTracer.getTracer(UserConfigPanel.class);
	
	/**
	 * actionPerformed publishes this subject and lazyConstructor subscribes this panel to it, so a
	 * "Refresh" command comes back through eventOccurred.
	 */
	public static final String REFRESH = "REFRESH";
	
	private static final String PLUGIN_NAME = "BusinessPartnerManager";

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.utils.TabWithIcon#getTabIconFileName()
	 */
	@Override
	public Character getTabIconFileName() {
		return '\uf4fe';
	}
	
	/**
	 * actionPerformed compares these against the event's source text. Some pairs share one tree
	 * action: rename and modification both use the edit action, group deletion and unregistration
	 * both use the delete action, and activate and deactivate both use the activate action.
	 */
	private static final String CMD_NEW_USER_GROUP = "NewUserGroup";
	private static final String CMD_DELETE_USER_GROUP = "DelUserGroup";
	private static final String CMD_RENAME_USER_GROUP = "RenUserGroup";
	
	private static final String CMD_USER_CHANGE_PASSWORD = "ChangePassword";
	private static final String CMD_USER_REGISTRATION = "UserRegistration";
	private static final String CMD_LDAP_USER_IMPORT_REGISTRATION = "LDAPUserImport";
	private static final String CMD_USER_UNREGISTRATION = "UserUnregistration";
	private static final String CMD_USER_MODIFICATION = "UserModification";
	private static final String CMD_UPDATE_USER_PROCESS_ROLE = "UserRoleModification";
	private static final String CMD_USER_ACTIVATE = "UserActivate";
	private static final String CMD_USER_DEACTIVATE = "UserDeactivate";
	private static final String CMD_UPDATE_ADDITIONAL_USER_GROUPS = "AdditionalUserGroupsModification";
	
	/**
	 * The cached user list, loaded lazily from the server.
	 */
	private static List<IBISUserEntity> userList = null;

	/**
	 * The users list panel.
	 */
	private UsersPanel usersPanel;
	
	/**
	 * The user menu action.
	 */
	private IBISJMenuItem menuUserExport;

	/**
	 * The user group menu action.
	 */
	private IBISJMenuItem menuGroupExport;
	
	/**
	 * Constructor
	 */
	public UserConfigPanel() {
		// Registers this instance with BasePanel as soon as it is created, before lazyConstructor
		// has built any UI.
		BasePanel.setUserPanel(this);
	}

	public static boolean canAdd() {
		// Whether the tab is offered depends only on the current user's "User Manager" use right;
		// canAddTab delegates here.
		return CurrentUser.hasUseRight("User Manager");
	}

	@Override
	public boolean canAddTab() {
		return canAdd();
	}

	@Override
	public String getTabPaneTitle() {
		return getPluginName();
	}

	@Override
	protected void reloadPanelData() {
		TRACER.debug("reloadPanelData()");
		
		// The order matters: the panel refresh must come after both downloads so that it reads the
		// new user list and profile engine.
		super.reloadPanelData();
		reloadUsersFromServer();
		reloadProfileEngine();
		getUsersPanel().refresh();
	}

	@Override
	public void initialize() {
		if (TRACER.isDebugEnabled())
			TRACER.debug("initialize()");
	}

	@Override
	public void restoreWorkSpace() {
		if (TRACER.isDebugEnabled())
			TRACER.debug("restoreWorkSpace()");
	}

	@Override
	public String getPluginName() {
		return getLangString(PLUGIN_NAME);
	}

	@Override
	public String getImageName() {
		return null;
	}

	@Override
	public boolean isModuleEditorPlugin() {
		return false;
	}

	/**
	 * @return The part of the web help url
	 */
	public String getHelpIdentifier() {
		return "Configuration.User";
	}

	@Override
	public void lazyConstructor() {
		TRACER.debug("lazyConstructor()");

		setLayout(new BorderLayout(10, 10));
		
		// Runs once, on first use. The selection listener keeps the export menu items in step with
		// the tree, and the subscriptions feed receiveEventList and eventOccurred.
		usersPanel = new UsersPanel();
		usersPanel.getTree().addTreeSelectionListener(event -> updateMenuItems(usersPanel.getTree().getSelectedNode()));
		
		add(usersPanel, BorderLayout.CENTER);
			
		IBISEventWorkerThread.getInstance().subscribe(this, "UserEvent");
		ObservationManager.register("TOOLSET_SHUTDOWN", this);
		ObservationManager.register(REFRESH, this);
	}
	
	
	/**
	 * Export is not allowed for the root user or the administrative user group
	 * 
	 * @param node
	 */
	private void updateMenuItems(UserTreeNode node) {
		// Both items are disabled first and re-enabled only when the selection holds nodes of the
		// matching kind. The root and admin checks look only at the node passed in, which is the
		// tree's selected node, not at every selected node.
		final boolean userMode = !getUsersPanel().getTree().getSelectedUserNodes().isEmpty();
		final boolean userGroupMode = !getUsersPanel().getTree().getSelectedGroupNodes().isEmpty();
		
		// Either item may be null, in which case it is skipped.
		if (menuUserExport != null) {
			menuUserExport.setEnabled(false);
			if (userMode) {
				menuUserExport.setEnabled(!UsersTree.isRootUser(node));
			}
		}
		
		if (menuGroupExport != null) {
			menuGroupExport.setEnabled(false);
			if (userGroupMode) {
				menuGroupExport.setEnabled(!UsersTree.isAdminUserGroup(node));
			}
		}
	}

	@Override
	public void initializeToolBar(IBISJToolBar toolBar) {
		super.initializeToolBar(this, toolBar);
	}

	public boolean isDirty() {
		return false;
	}

	public void save() {
	}
	
	/**
	 * @return The {@link UsersPanel}
	 */
	public UsersPanel getUsersPanel() {
		// Forces lazy construction, so callers such as reloadPanelData, actionPerformed and
		// eventOccurred never receive a null panel.
		if (!isLazyConstructorCalled()) {
			callLazyConstructor();
		}
		return usersPanel;
	}

	/**
	 * Download the user list from the server.
	 */
	public synchronized static void reloadUsersFromServer() {
		
		TRACER.debug("reloadUsersFromServer()");
		
		// Empties the old list in place before replacing it, so any caller still holding that list
		// object sees it emptied rather than stale.
		if (userList != null) {
			userList.clear();
		}
		userList = downloadUserListFromServer();
	}

	public static void forceUserListReload() {
		TRACER.debug("forceUserListReload()");
		// Only drops the cache; the next getUserList call downloads again. eventOccurred calls
		// this at toolset shutdown.
		userList = null;
	}

	public synchronized static List<IBISUserEntity> getUserList() {
		TRACER.debug("getUserList()");
		// Downloads on first use, or after forceUserListReload has cleared the cache.
		if (userList == null) { // lazy assoiciation
			userList = downloadUserListFromServer();
		}
		return userList;
	}

	private static List<IBISUserEntity> downloadUserListFromServer() {
		TRACER.debug("downloadUserListFromServer()");
		try {
			return IBISClient.getBlockingInstance().getUserList(CurrentUser.getName());
		} catch (Exception e) {
			// Any failure becomes an empty list. getUserList then caches that empty list, so
			// lookups report no users and no retry happens until reloadUsersFromServer or
			// forceUserListReload is called.
			TRACER.info("Exception in downloadUserListFromServer() ignored", e);
			return new ArrayList<>(0);
		}
	}

	/**
	 * @param userName
	 * @return true if the given user from the parameter exists in the user list, false otherwise.
	 */
	public static boolean checkIfUserExists(String userName) {

		TRACER.debug("checkIfUserExists(userName=" + userName + ")");

		// Linear scan of the cached list with a case-insensitive match. userName must not be null,
		// because equalsIgnoreCase is called on it.
		List<IBISUserEntity> userList = getUserList();

		for (IBISUserEntity userEntity : userList) {
			if (userName.equalsIgnoreCase(userEntity.getUserName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param userName
	 * @return The {@link IBISUserEntity} for the given user from the parameter or null, if user does not exist.
	 */
	public static IBISUserEntity getUserEntity(String userName) {

		TRACER.debug("getUserEntity(userName=" + userName + ")");

		List<IBISUserEntity> userList = getUserList();

		// Returns the first case-insensitive match, so "ADMIN" finds the entry named "admin".
		for (IBISUserEntity userEntity : userList) {
			if (userName.equalsIgnoreCase(userEntity.getUserName())) {
				return userEntity;
			}
		}
		return null;
	}

	/**
	 * Save the profile.xml on server.
	 * 
	 * @return true, if everything worked fine, false otherwise.
	 */
	public static boolean saveProfilesOnServer () {
		TRACER.debug("saveProfilesOnServer()");
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		
		if (client != null) {
			try {
				// read XML String as input stream
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// Serializes the current profile engine into memory and wraps the bytes as an
				// input stream for the upload. Returns false when there is no client, or after
				// showing an error dialog on failure.
				myProfileEngine.writeProfiles(outStream);
				ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
				// upload profiles XML to server
				client.uploadFileUncompressed(CurrentUser.getName(), "profile.xml", "profile###"+ CurrentUser.getClientUID(), inStream);
				return true;
			}
			catch(Exception ex) {
				TRACER.error("saveProfilesOnServer(): Could not save the user profiles on the server.", ex);
				IBISMessage.getInstance().showErrorByKey(getLangString("ExceptionCaught"), "SavingRoleFailed", ex);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Reloads the profil engine from the server.
	 */
	public static void reloadProfileEngine () {
		TRACER.debug("reloadProfileEngine()");
		
	    try {
	    	//try to get profil.xml from server
	    	I_IBISClientInterface client = IBISClient.getBlockingInstance();
	    	if (client != null) {
	    		// download xml as String
	    		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    		// Downloads the profile XML into memory and decodes it with the server encoding.
	    		client.downloadFileUncompressed(CurrentUser.getName(), "profile.xml", "profile", outStream);
	    		outStream.flush();
	    		outStream.close();
		    	String profileXMLString = outStream.toString(ServerConfiguration.getServerEncoding());
				if (TRACER.isDebugEnabled())
					TRACER.debug("Read profileXMLString = " + profileXMLString);
		    	//create a new profile engine from profil.xml string
		    	ClientProfileEngine newProfileEngine = new ClientProfileEngine();
		    	newProfileEngine.setProfilesFromXMLString(profileXMLString);
		    	// The shared engine is replaced only after the new one has parsed its XML. A
		    	// failed download or parse therefore keeps the previous engine and only logs the
		    	// error; a null client changes nothing.
		    	myProfileEngine = newProfileEngine;
	    	}
		}
		catch (Exception e) {
			TRACER.error("Could not reload the profile engine.", e);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent event) {
		
		final String sourceText = getSourceText(event);
		// "Refresh" is sent synchronously to every REFRESH observer, this panel included, which
		// schedules its own refresh through invokeLater. Unmatched commands fall through to the
		// base class.
		if("Refresh".equals(sourceText)) {
			
			ObservationManager.notifySync(REFRESH);
			
		} else if (CMD_USER_REGISTRATION.equals(sourceText)) {

			getUsersPanel().getTree().getAppendNodeAction().actionPerformed(event);
		}
		else if (CMD_NEW_USER_GROUP.equals(sourceText)) {

			getUsersPanel().getTree().getAppendUserGroupAction().actionPerformed(event);
		}
		else if (CMD_USER_MODIFICATION.equals(sourceText)) {

			getUsersPanel().getTree().getEditSelectedNodeAction().actionPerformed(event);
		}
		else if (CMD_RENAME_USER_GROUP.equals(sourceText)) {

			getUsersPanel().getTree().getEditSelectedNodeAction().actionPerformed(event);
		}
		else if (CMD_USER_UNREGISTRATION.equals(sourceText)) {

			getUsersPanel().getTree().getDeleteSelectedNodesAction().actionPerformed(event);
		}
		else if (CMD_DELETE_USER_GROUP.equals(sourceText)) {

			getUsersPanel().getTree().getDeleteSelectedNodesAction().actionPerformed(event);
		}
		else if (CMD_USER_CHANGE_PASSWORD.equals(sourceText)) {

			getUsersPanel().getTree().getChangePasswordAction().actionPerformed(event);
		}
		else if (CMD_UPDATE_USER_PROCESS_ROLE.equals(sourceText)) {

			getUsersPanel().getTree().getUpdateUserProcessRoleAction().actionPerformed(event);
		}
		else if (CMD_USER_DEACTIVATE.equals(sourceText)) {

			// Deactivate and activate pass the same event to one shared action object.
			getUsersPanel().getTree().getActivateUserAction().actionPerformed(event);
		}
		else if (CMD_USER_ACTIVATE.equals(sourceText)) {

			getUsersPanel().getTree().getActivateUserAction().actionPerformed(event);
		}
		else if (CMD_UPDATE_ADDITIONAL_USER_GROUPS.equals(sourceText)) {

			getUsersPanel().getTree().getUpdateAdditionalUserGroupsAction().actionPerformed(event);
		}
		else {
			if (TRACER.isDebugEnabled())
				TRACER.debug("actionPerformed not here implemented, call base class");
			super.actionPerformed(event);
		}
	}	
		
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface#receiveEventList(java.util.Vector)
	 */
	public void receiveEventList(Vector<EventData> eventList) {
		TRACER.debug("receiveEventList(...)");

		for (EventData eventData : eventList) {

			// Skips events that are not user events, and events whose client id is "-1" or this
			// client's own UID, so this client's own changes do not cause a reload.
			if (!eventData.isEventType("UserEvent")) {
				if (TRACER.isDebugEnabled())
					TRACER.debug(eventData.getEventType() + " ignored here ...");
				continue;
			}
			else if ("-1".equals(eventData.getClientId()) || CurrentUser.isMyClientUID(eventData.getClientId())) {
				if (TRACER.isDebugEnabled())
					TRACER.debug("My own events are ignored here (events client uid:" + eventData.getClientId() + ")...");
				continue;
			}

			// additionalInfo must not be null, since equalsIgnoreCase is called on it.
			String additionalInfo = eventData.getAdditionalEventData();

			boolean objectExists = false;

			// For role events objectExists stays false. As a result a role creation always
			// reloads, while a role deletion or any other role event is skipped.
			if (additionalInfo.equalsIgnoreCase("userRole") || additionalInfo.equalsIgnoreCase("processRole")) {
				// role events are not checked against the user list
			}
			else {
				// user event
				if (TRACER.isDebugEnabled())
					TRACER.debug("Update for user received");
				objectExists = checkIfUserExists(eventData.getObjectName());
			}

			if (TRACER.isDebugEnabled())
				TRACER.debug("objectExists=" + objectExists);

			// A creation reloads only if the user is not yet cached. For example, another client
			// creating "bob" reloads the panel, while a "bob" that is already in the list is
			// skipped.
			if (eventData.isEventInfo("ObjectCreation")) {

				if (objectExists) {
					continue;
				}

				SwingUtilities.invokeLater(this::reloadPanelData);
			}
			else if (eventData.isEventInfo("ObjectDeletion")) {

				// A deletion reloads only if the user is still cached; for other event infos, a
				// user not in the cached list is skipped the same way.
				if (!objectExists) {
					continue;
				}

				SwingUtilities.invokeLater(this::reloadPanelData);
			}
			else {

				if (!objectExists) {
					continue;
				}

				SwingUtilities.invokeLater(this::reloadPanelData);
			}

			// Only the first event that schedules a reload is acted on, so one batch triggers at
			// most one reload.
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.utils.observer.ObservationObserver#eventOccurred(java.lang.String, java.lang.Object)
	 */
	public void eventOccurred(final String subject, final Object object) {
		
		// subject must not be null. At shutdown the divider position is saved to the workspace,
		// then the cached user list is dropped so the next use downloads it again.
		if (subject.equals("TOOLSET_SHUTDOWN")) {

			// saving divider location of the group tree and the details panel
			WorkSpace.setIntegerProperty(UserConfigOptions.DividerLocationUsers, getUsersPanel().getSplitPaneDividerLocation());
			
			forceUserListReload();
		}
		else if(subject.equals(REFRESH)) {
			
			// REFRESH may arrive on any thread, so the refresh is deferred to the Swing event
			// thread.
			SwingUtilities.invokeLater(this::refresh);
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.utils.TabWithIcon#getComponentName()
	 */
	@Override
	public String getComponentName() {
		return "UserManager";
	}


}
