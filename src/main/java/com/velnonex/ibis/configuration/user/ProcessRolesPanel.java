/*
 * Shows the process roles and the users assigned to each of them in a tree tab whose components
 * are built only on first use. lazyConstructor lays out the tree, fills it through
 * reloadPanelData, tries to select the root's first child, then subscribes to "UserEvent" events
 * and registers for "TOOLSET_SHUTDOWN". reloadPanelData clears the tree model and rebuilds it from
 * role names and the matching users in the user list, keeping the previous tree state.
 * receiveEventList queues a reload on the Swing event thread for user events from other clients
 * that change the set of roles. getTree runs the lazy constructor if it has not run yet, so any
 * caller that touches the tree forces construction.
 */
package com.velnonex.ibis.configuration.user;

import com.google.common.collect.ImmutableSet;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

@SuppressWarnings("serial")
public class ProcessRolesPanel extends LazyTabbedPaneComponent
		implements ObservationObserver {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ProcessRolesPanel.class);

	private IBISJSplitPane splitPane;

	private ProcessRolesTree processRolesTree;

	public ProcessRolesPanel() {
		// The constructor only registers this instance with BasePanel as the process role panel;
		// the tree and layout do not exist until lazyConstructor runs.
		BasePanel.setProcessRolePanel(this);
	}

	public static boolean canAdd() {
		// The tab is offered only to users holding the "User Manager" use right; canAddTab
		// delegates here.
		return CurrentUser.hasUseRight("User Manager");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#
	 *      canAddTab()
	 */
	@Override
	public boolean canAddTab() {
		return canAdd();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#
	 *      getTabPaneTitle ()
	 */
	public String getTabPaneTitle() {
		return getLangString("ProcessRoleManager");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#
	 *      getHelpIdentifier ()
	 */
	public String getHelpIdentifier() {
		return "Configuration.User";
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#reloadPanelData()
	 */
	@Override
	protected void reloadPanelData()
    {
        TRACER.debug("reloadPanelData()");
        super.reloadPanelData();

        // The state is saved before the nodes are deleted so that restoreTreeState can reapply it
        // after the rebuild; without this every reload would lose the user's expanded and selected
        // nodes.
        TreeState state = TreeUIUtil.saveTreeState(getTree());

        try
        {
            getTree().getTreeModel().deleteAllNodes();

            // Always true here, so every role node is added together with its user children.
            boolean needNodeChildren = true;

            Set<String> allProcessRoles;

            // When ProcessRolesTree allows actions, the role names come from the profile engine;
            // otherwise the portal's process roles are used.
            if (ProcessRolesTree.canActionBePerformed())
            {
                // use the process profiles of the profile engine, otherwise
                // fall back to the portal process roles
                allProcessRoles = BasePanel.myProfileEngine.getProcessProfileNames();
            }
            else
            {
                // Copying into an ImmutableSet lets both branches yield a Set; duplicate portal
                // role names collapse to one node and the portal's order is kept.
                allProcessRoles = ImmutableSet.copyOf(PortalUtil.getPortalProcessRoles());
            }

            if (TRACER.isDebugEnabled())
            {
                TRACER.debug("allProcessRoles.size() = " + allProcessRoles.size());
            }

            for (String processRoleName : allProcessRoles)
            {
                if (TRACER.isDebugEnabled())
                {
                    TRACER.debug("Found processRoleName = " + processRoleName);
                }

                // getUsers scans the whole user list for each role, so the cost grows with the
                // number of roles times the number of users.
                getTree().addProcessRole(processRoleName, getUsers(processRoleName), needNodeChildren);
            }

            // The model is reloaded once, after all roles have been added, so the view sees the
            // finished tree in one step.
            getTree().getTreeModel().reload();
        }
        catch (Exception e)
        {
            // Any failure while loading is logged and reported with the "MissingPortalConfig"
            // message; the tree keeps the nodes added before the failure, and the state restore
            // below still runs.
            TRACER.error("Exception caught ... " + e.getMessage(), e);
            IBISMessage.getInstance().showErrorByKey("MissingPortalConfig", e);
        }

        TreeUIUtil.restoreTreeState(getTree(), state);

        // If the restored state selected nothing, for example on the first load, showTreeNode is
        // called so that the tree still presents a node.
        if (getTree().getSelectedNodeCount() == 0)
        {
            getTree().showTreeNode();
        }
    }

 	/**
 	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#
	 * lazyConstructor()
	 */
	@Override
	protected void lazyConstructor() {
		// The order matters: the tree must exist before prepareComponents reloads the data into
		// it, and event subscriptions come last, once the tree is filled.
		initializePanel();

		prepareComponents();

		// Subscriptions for "UserEvent" and "TOOLSET_SHUTDOWN" are set up here; eventOccurred does
		// nothing, so only receiveEventList reacts.
		IBISEventWorkerThread.getInstance().subscribe(this, "UserEvent");
		ObservationManager.register("TOOLSET_SHUTDOWN", this);

		return;
	}

	/**
	 * Prepares/Initializes the components of this panel.
	 */
	private void prepareComponents() {
		reloadPanelData();

		try
	     {
			// When there are no roles, the first-child lookup or the selection fails, and the
			// empty catch leaves the tree without a selection.
			RoleTreeNode rootRoleTreeNode = getTree().getRootNode();
			RoleTreeNode firstChild =
					(RoleTreeNode) rootRoleTreeNode.getFirstChild();
			TreeUIUtil.selectAndScrollTo(getTree(), firstChild);
	     }
	     catch(Exception exc)
	     {
	        //do nothing ... no process roles to select
	     }

	}

	/**
	 * Initializes/Prepares the components/layout of this panel.
	 */
	private void initializePanel() {
		setLayout (new BorderLayout());

        processRolesTree = new ProcessRolesTree();
        // Every selection change goes through TreeSelectionHandler, which relabels the delete
        // action and enables Save.
        processRolesTree.getSelectionModel().addTreeSelectionListener(
                new TreeSelectionHandler());

        add(new TreeDecorator(processRolesTree), BorderLayout.CENTER);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#save()
	 */
	public void save() {
		TRACER.debug("save()");

		// The save is done through UserConfigPanel; the synchronous "TOOLSET_RESTART" notice, with
		// UserConfigPanel.class as subject, is sent only when saveProfilesOnServer returns true.
		if (UserConfigPanel.saveProfilesOnServer()) {
			ObservationManager.notifySync("TOOLSET_RESTART", UserConfigPanel.class);
		}

		return;
	}

	/**
	 * Handles the selection of {@link RoleTreeNode}s in the
	 * {@link ProcessRolesTree}.
	 */
	class TreeSelectionHandler implements TreeSelectionListener {

		/**
		 * {@inheritDoc}
		 *
		 * @see javax.swing.event.TreeSelectionListener
		 *      #valueChanged(javax.swing.event.TreeSelectionEvent)
		 */
		@Override
		public void valueChanged(final TreeSelectionEvent e) {
			// The event itself is not used; the handler reads the tree's current selected node,
			// which is null when the selection was cleared, and show then does nothing.
			show(getTree().getSelectedNode());

			return;
		}

		/**
		 * Shows the given {@link RoleTreeNode} in the panel.
		 *
		 * @param node
		 *            the {@link RoleTreeNode} to show.
		 */
		private void show(final RoleTreeNode node) {
			if (node != null) {
				updateActions(node);
				setSaveInToolbarAndMenuEnabled();
			}

			return;
		}

		/**
		 * Updates the name of the delete action depending on the type of the
		 * selected node.
		 *
		 * @param node
		 *            The node whose actions to update.
		 */
		private void updateActions(final RoleTreeNode node) {
			// For the root node the action label stays unchanged; a user node is labelled as
			// releasing the user from the role, and any other node as deleting the role.
			if (!node.isRoot()) {
				if (node.isUser()) {
					getTree().getDeleteSelectedNodesAction().putValue(
							Action.NAME,
							BasePanel.getLangString("ReleaseUserFromProcessRole"));
				} else {
					getTree().getDeleteSelectedNodesAction().putValue(
							Action.NAME,
							BasePanel.getLangString("DeleteProcessRole"));
				}
			}

			return;
		}

		/**
		 * Enables the access to the "save"- functionality in the toolbar
		 * when the panel is visible.
		 */
		private void setSaveInToolbarAndMenuEnabled() {
			TRACER.debug("setSaveInToolbarAndMenuEnabled(status="+ false + ")");
			// Save is enabled only while the panel is visible; nothing in this handler disables it
			// again.
			if (isVisible()) {
				BasePanel.setToolbarButtonEnabled(true, getCurrentToolBar(), new String[] {"Save"});
			}

			return;
		}
	}

	/**
	 * @return the tree
	 */
	public ProcessRolesTree getTree() {
		// Because this getter calls the lazy constructor, methods such as checkIfRoleExists and
		// reloadPanelData build the whole panel if it has not been shown yet.
		if (!isLazyConstructorCalled())
	     {
	        callLazyConstructor();
	     }

		return this.processRolesTree;
	}

	/**
	 * Returns the names of the users assigned to the given process role.
	 *
	 * @param processRoleName the process role
	 * @return the user names
	 */
	private List<String> getUsers(String processRoleName)
	{
		List<String> result = new ArrayList<String>();
		
		// The match is exact and case-sensitive, and a user's name is added once for each equal
		// entry in that user's process role list.
		List<IBISUserEntity> userEntityList = UserConfigPanel.getUserList();
		for (IBISUserEntity userEntity : userEntityList)
		{
			//get list of process roles
			for (String userProcessRole : userEntity.getProcessRoles())
			{
				if (userProcessRole.equals(processRoleName))
				{
					result.add(userEntity.getUserName());
				}
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#
	 *      actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent event) {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("actionPerformed(event=" + event + ")");
		}

		String sourceText = getSourceText(event);

		// "Refresh" rebuilds the tree and then synchronously notifies "REFRESH" observers; any
		// other action text goes to the base class.
		if ("Refresh".equals(sourceText)) {
			reloadPanelData();
			ObservationManager.notifySync("REFRESH");
		} else {
			TRACER.debug("actionPerformed not here implemented, "
							+ "call base class");
			super.actionPerformed(event);
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.observer.ObservationObserver
	 *      #eventOccurred(java.lang.String, java.lang.Object)
	 */
	public void eventOccurred(String servicePath, Object subject) {
		// nothing to do ...
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.observer.ObservationObserver
	 *      #receiveEventList(java.util.Vector)
	 */
	public void receiveEventList(Vector<EventData> eventList) {

		TRACER.debug("receiveEventList(...)");

		Iterator<EventData> iter = eventList.iterator();
		EventData eventData = null;

		while (iter.hasNext()) {
			eventData = iter.next();

            //only interested in UserEvents
            if (!eventData.isEventType("UserEvent"))
            {
                if (TRACER.isDebugEnabled())
                {
                    TRACER.debug(eventData.getEventType() + " ignored here ...");
                }

                continue;
            }

            // Ignore own events and events with client uid "-1" ...
            if ("-1".equals(eventData.getClientId()) ||
                    CurrentUser.isMyClientUID(eventData.getClientId()))
            {
                if (TRACER.isDebugEnabled())
                {
                    TRACER.debug("My own events are ignored here (events "
                            + "client uid:" + eventData.getClientId() + ")...");
                }

                continue;
            }

            String additionalInfo = eventData.getAdditionalEventData();
            boolean objectExists  = false;

            // objectExists is computed only when the additional data is "processRole" in any case;
            // for all other events it stays false, so of those only creation events can cause a
            // reload.
            if (additionalInfo.equalsIgnoreCase("processRole"))
            {
                if (TRACER.isDebugEnabled())
                {
                    TRACER.debug("Update for process role received");
                }

                objectExists = checkIfRoleExists(additionalInfo,
                                    eventData.getObjectName());
            }

            if (TRACER.isDebugEnabled())
            {
                TRACER.debug("objectExists=" + objectExists);
            }


			// A creation reloads only if the role is not yet in the tree, while a deletion or any
			// other event reloads only if it is. Example: a deletion event for role "Audit" shown
			// in the tree gives objectExists true and a reload, and a creation event for "Audit"
			// is skipped.
			if (eventData.isEventInfo("ObjectCreation"))
            {
               if (objectExists)
               {
                   // don't reload if object already exists ...
                   continue;
               }

               // The reload is queued on the Swing event thread, and break stops the loop because
               // one reload covers any remaining events in the list.
               SwingUtilities.invokeLater(this::reloadPanelData);
               break;
            }
            else if (eventData.isEventInfo("ObjectDeletion"))
            {
                if (!objectExists)
                {
                    // don't reload if object does not exist ...
                    continue;
                }

                SwingUtilities.invokeLater(this::reloadPanelData);
                break;
            }
            else
            {
                if (!objectExists)
                {
                    // don't reload if object does not exist ...
                    continue;
                }

                // Reload for all other events ...
                SwingUtilities.invokeLater(this::reloadPanelData);
                break;
            }
		}

		return;
	}

	/**
	 * Checks if the given role exists.
	 *
	 * @param additionalInfo
	 *            The additional info (processRole,...)
	 * @param roleName
	 *            The role name
	 *
	 * @return true/false True if the role exists.
	 */
	private boolean checkIfRoleExists(String additionalInfo, String roleName) {

	     if (!additionalInfo.equalsIgnoreCase("processRole"))
	     {
	         return false;
	     }

	     List<String> roles = getTree().getProcessRoles();
	     Iterator<String> iter = roles.iterator();

	     String processRoleName = null;

	     while (iter.hasNext())
	     {
	         processRoleName = iter.next();

	        // Names are compared ignoring case against the roles currently in the tree, so for
	        // this check "audit" and "Audit" count as the same role.
	        if (roleName.equalsIgnoreCase(processRoleName))
	        {
	            return true;
	        }
	    }

	    return false;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent#
	 * getComponentName()
	 */
	public String getComponentName() {
		// The fixed name "ProcessRoles" identifies this component.
		return "ProcessRoles";
	}

}
