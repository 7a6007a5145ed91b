/*
 * Builds a split view with a role tree on the left and an authorisation tree on the right, used to
 * view and edit the use rights of the role shown on the right. Selecting a role resets the
 * template combo box to None, enables it unless the role is "System Administrator", and loads that
 * role's rights. During that load the dirty-marking model listener is detached, and it is attached
 * again afterwards. Choosing a template other than None applies its preset rights to the
 * authorisation tree. save writes the shown role's rights to the profile engine, and "UserEvent"
 * events from other clients schedule a reload that keeps both trees' expansion and selection.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.user.trees.authorization.AuthorisationTree;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.UserConfigOptions;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.AbstractProfileEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class UserRolesPanel extends LazyTabbedPaneComponent implements ObservationObserver, TabWithIcon {

    /**
     * Combo box entry pairing a language key with a rights preset. equals and hashCode are not
     * overridden, so map lookups only match the two shared constants below.
     */
    private static class UserRightTemplate {
        private String templateName = "";

        public UserRightTemplate(final String templateName) {
            this.templateName = templateName;
        }

        /**
         * @return the templateName
         */
        public String getTemplateName() {
            return templateName;
        }

        @Override
        public String toString() {
            // The combo box shows the translated text, not the raw key.
            return BasePanel.getLangString(getTemplateName());
        }
    }

    private static final IBISTracer TRACER = IBISTracer.getTracer(UserRolesPanel.class);
    private static final UserRightTemplate TEMPLATE_NONE = new UserRightTemplate("RightTemplate.None");
    private static final UserRightTemplate TEMPLATE_USER_READONLY = new UserRightTemplate("RightTemplate.ReadOnlyUser");

    /**
     * Maps each template to the rights it grants. None maps to an empty list and is never applied
     * by the item listener. The read-only entry is an Arrays.asList view, so it has a fixed size
     * and is backed by READ_ONLY_RIGHTS.
     */
    private static final Map<UserRightTemplate, List<String>> TEMPLATE_TO_RIGHT_MAP = new HashMap<UserRolesPanel.UserRightTemplate, List<String>>();
    static {
        TEMPLATE_TO_RIGHT_MAP.put(UserRolesPanel.TEMPLATE_NONE, new ArrayList<String>(0));
        TEMPLATE_TO_RIGHT_MAP.put(UserRolesPanel.TEMPLATE_USER_READONLY, Arrays.asList(AbstractProfileEngine.UserProfileRights.READ_ONLY_RIGHTS));
    }

    private IBISJSplitPane splitPane;
    private GradientTitlePanel authorisationTreeTitle;
    private UserRolesTree userRolesTree;
    private AuthorisationTree authorisationTree;
    private transient TreeModelListener authorisationTreeModelListener;
    private IBISJComboBox<UserRightTemplate> roleTemplates;

    /**
     * Static, so the tab can be checked before the panel is built. It needs the "User Manager" use
     * right.
     */
    public static boolean canAdd() {
        return CurrentUser.hasUseRight("User Manager");
    }

    @Override
    public boolean canAddTab() {
        return UserRolesPanel.canAdd();
    }

    @Override
    public String getTabPaneTitle() {
        return getLangString("UserRoleManager");
    }

    @Override
    public String getHelpIdentifier() {
        return "Configuration.User";
    }

    /**
     * Restores the given tree state; if nothing is selected afterwards, falls back to the
     * current user and then to the tree's default node.
     *
     * @param treeState
     */
    private void restoreUserRolesTreeSelection(final TreeState treeState) {
        TreeUIUtil.restoreTreeState(getTree(), treeState);

        if (getTree().getSelectedNodeCount() == 0) {
            // The current user's name is passed on as a role string for the authorisation tree.
            // The second count check then decides whether the tree's default node is shown.
            show(CurrentUser.getName());

            if (getTree().getSelectedNodeCount() == 0) {
                getTree().showTreeNode();
            }
        }
    }

    @Override
    protected void lazyConstructor() {
        // Registers this panel with BasePanel before any child component exists.
        BasePanel.setUserRolePanel(this);
        setLayout(new BorderLayout());

        authorisationTreeTitle = new GradientTitlePanel("");

        final IBISJPanel roleTemplatesPanel = new IBISJPanel(new PropertyLayout(5, 0));
        roleTemplates = createRoleTemplatesComponent();
        // Only SELECTED events act, and None is skipped. This means the reset to None in
        // showDetailsForSelectedNode never overwrites the rights that are loaded for the role.
        roleTemplates.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                UserRightTemplate selectedTemplate = (UserRightTemplate)e.getItem();
                if (!selectedTemplate.equals(TEMPLATE_NONE)) {
                    getAuthorisationTree().applyRolePermissions(TEMPLATE_TO_RIGHT_MAP.get(selectedTemplate));
                }
            }
        });
        roleTemplatesPanel.add(new IBISJLabel(UserRolesPanel.getLangString("RightTemplate") + ":"));
        roleTemplatesPanel.add(roleTemplates);

        authorisationTreeTitle.add(roleTemplatesPanel, "East");

        authorisationTree = new AuthorisationTree();

        final IBISJPanel authorisationPanel = new IBISJPanel(new BorderLayout());
        authorisationPanel.add(authorisationTreeTitle, BorderLayout.NORTH);
        authorisationPanel.add(new TreeDecorator(authorisationTree), BorderLayout.CENTER);

        // Hooks role selection. It resets the combo box first, then disables templates for a null
        // node, the root, or "System Administrator" before showing the node's rights. With a node
        // whose role is "Editors", templates are enabled and the right side shows "Editors".
        userRolesTree = new UserRolesTree() {
            @Override
            public void showDetailsForSelectedNode(final RoleTreeNode node) {
                roleTemplates.setSelectedItem(TEMPLATE_NONE);

                boolean enableTemplates = false;
                if (node != null && !node.isRoot()) {
                    enableTemplates = !node.getRole().equals("System Administrator");
                }

                roleTemplates.setEnabled(enableTemplates);
                UserRolesPanel.this.show(node);
            }
        };

        TreeDecorator treeDecorator = new TreeDecorator(userRolesTree);
        treeDecorator.setShowStatusBar(true);

        splitPane = IBISComponentFactory.createHorizontalSplitPane(treeDecorator, authorisationPanel).withName("Split");
        splitPane.setOpaque(false);

        add(splitPane, BorderLayout.CENTER);

        // Must run after splitPane and both trees exist, because restoreSettings sets the divider
        // and the following calls use the trees.
        prepareComponents();

        // The shutdown notice lets eventOccurred store the divider location. The "UserEvent"
        // subscription is what feeds receiveEventList.
        ObservationManager.register("TOOLSET_SHUTDOWN", this);
        IBISEventWorkerThread.getInstance().subscribe(this, "UserEvent");
    }

    private IBISJComboBox<UserRightTemplate> createRoleTemplatesComponent() {
        IBISJComboBox<UserRightTemplate> cmbRoleTemplates = IBISComponentFactory.<UserRightTemplate>createComboBox().withName("RoleTemplates");

        List<UserRightTemplate> templates = getRoleTemplates();
        for (UserRightTemplate roleTemplate : templates) {
            cmbRoleTemplates.addItem(roleTemplate);
        }

        return cmbRoleTemplates;
    }

    private List<UserRightTemplate> getRoleTemplates() {
        // first one is the default
        List<UserRightTemplate> templates = new ArrayList<UserRolesPanel.UserRightTemplate>(2);
        templates.add(TEMPLATE_NONE);
        templates.add(TEMPLATE_USER_READONLY);
        return templates;
    }

    @Override
    protected void reloadPanelData() {
        super.reloadPanelData();

        // Both states are captured before loadTree rebuilds the trees, since rebuilding would
        // otherwise lose expansion and selection. The role tree restore adds fallbacks, while the
        // authorisation tree restore has none.
        TreeState roleTreeState = TreeUIUtil.saveTreeState(getTree());
        TreeState authorisationTreeState = TreeUIUtil.saveTreeState(getAuthorisationTree());
        getTree().loadTree();
        getAuthorisationTree().loadTree();
        restoreUserRolesTreeSelection(roleTreeState);
        TreeUIUtil.restoreTreeState(getAuthorisationTree(), authorisationTreeState);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        TRACER.debug("actionPerformed(e=" + e + ")");

        String sourceText = getSourceText(e);
        // A refresh reloads this panel and then tells other observers synchronously. Any other
        // action is left to the base class.
        if ("Refresh".equals(sourceText)) {
            reloadPanelData();
            ObservationManager.notifySync("REFRESH");
        } else {
            TRACER.debug("actionPerformed not here implemented, call base class");
            super.actionPerformed(e);
        }
    }

    void show(final RoleTreeNode node) {
        if (node != null) {
            show(node.getRole());
        }
    }

    private void show(final String role) {
        // only show something if there is something ;-)
        if (StringUtil.isSet(role)) {

            // The listener is removed while the role's rights load and is added back afterwards,
            // so loading does not go through it. Removing first also stops the same instance from
            // being registered twice on repeated calls.
            getAuthorisationTree().getTreeModel().removeTreeModelListener(getTreeModelListener());
            updateAuthorisationTree(role);
            getAuthorisationTree().getTreeModel().addTreeModelListener(getTreeModelListener());
        }
    }

    public void updateAuthorisationTree(final String role) {
        // The role name becomes the title. After the rights are loaded, the model is reloaded and
        // the tree is invalidated and repainted so the view shows them.
        authorisationTreeTitle.setTitle(role);
        getAuthorisationTree().updateRolePermissions(role);

        getAuthorisationTree().getTreeModel().reload();
        getAuthorisationTree().invalidate();
        getAuthorisationTree().repaint();
    }

    public AuthorisationTree getAuthorisationTree() {
        return authorisationTree;
    }

    /**
     * @return the tree
     */
    public UserRolesTree getTree() {
        return userRolesTree;
    }

    /**
     * Created once and reused, which lets removeTreeModelListener find the same instance that was
     * added. Only node changes matter, and they mark the panel dirty.
     */
    private TreeModelListener getTreeModelListener() {
        if (authorisationTreeModelListener == null) {

            authorisationTreeModelListener = new TreeModelListener() {

                @Override
                public void treeNodesChanged(TreeModelEvent e) {
                    setDirty(true);
                }

                @Override
                public void treeStructureChanged(TreeModelEvent e) {
                    // not needed here
                }

                @Override
                public void treeNodesRemoved(TreeModelEvent e) {
                    // not needed here
                }

                @Override
                public void treeNodesInserted(TreeModelEvent e) {
                    // not needed here
                }
            };
        }
        return authorisationTreeModelListener;
    }

    @Override
    public void save() {
        // Rights are stored only while a role node is selected. The role written is the one the
        // authorisation tree last loaded.
        if (getTree().getSelectedNodeCount() > 0) {
            myProfileEngine.setUseRights(getAuthorisationTree().getRole(), getAuthorisationTree().getUseAuthorisations());
        }

        // A server save that returns true triggers a synchronous toolset restart notice naming
        // UserConfigPanel.
        if (UserConfigPanel.saveProfilesOnServer()) {
            ObservationManager.notifySync("TOOLSET_RESTART", UserConfigPanel.class);
        }
    }

    /**
     * Method eventOccurred.
     * @param aSubject String
     * @param anObject Object
     */
    @Override
    public void eventOccurred(final String aSubject, final Object anObject) {
        if (aSubject.equals("TOOLSET_SHUTDOWN")) {
            // The divider position is stored so restoreSettings can reuse it the next time the
            // panel is built.
            WorkSpace.setIntegerProperty(UserConfigOptions.DividerLocationUserRoles, splitPane.getDividerLocation());
        }
    }

    @Override
    public String getComponentName() {
        return "UserRoles";
    }

    private void prepareComponents() {
        // First the saved divider is restored, then the panel refreshes, and finally the current
        // user's role is shown on the right.
        restoreSettings();

        refresh();

        show(CurrentUser.getRole());
    }

    private void restoreSettings() {
        splitPane.setDividerLocation(WorkSpace.getIntegerProperty(UserConfigOptions.DividerLocationUserRoles));
    }

    @Override
    public void receiveEventList(final Vector<EventData> eventList) {
        TRACER.debug("receiveEventList(...)");
        // Events that are not of type "UserEvent" are skipped, and so are events from client id
        // "-1" or from this client. Additional info "userRole" checks the role tree, and anything
        // else is treated as a user check.
        for (Iterator<EventData> iter = eventList.iterator(); iter.hasNext();) {
            EventData eventData = iter.next();
            if (!eventData.isEventType("UserEvent")) {
                TRACER.debug(eventData.getEventType() + " ignored here ...");
                continue;
            }

            if ("-1".equals(eventData.getClientId()) || CurrentUser.isMyClientUID(eventData.getClientId())) {
                TRACER.debug("My own events are ignored here (events client uid:" + eventData.getClientId() + ")...");
                continue;
            }

            String additionalInfo = eventData.getAdditionalEventData();
            boolean objectExists;

            if (additionalInfo.equalsIgnoreCase("userRole")) {
                TRACER.debug("Update for user role received");
                objectExists = checkIfRoleExists(additionalInfo, eventData.getObjectName());
            } else {
                TRACER.debug("Update for user received");
                objectExists = UserConfigPanel.checkIfUserExists(eventData.getObjectName());
            }

            TRACER.debug("objectExists=" + objectExists);

            // A creation or deletion, or an existing object, posts a single reload to the Swing
            // event thread and stops the loop, so one reload covers the whole batch. For example,
            // with an own event followed by another client's ObjectDeletion, the first is skipped
            // and the second schedules the reload.
            if (eventData.isEventInfo("ObjectCreation")
                    || eventData.isEventInfo("ObjectDeletion") || objectExists) {
                SwingUtilities.invokeLater(this::reloadPanelData);
                break;
            }
        }
    }

    /**
     * Compares names without regard to case, so "editors" matches "Editors". Any additionalInfo
     * other than "userRole" yields false.
     */
    private boolean checkIfRoleExists(final String additionalInfo, final String roleName) {

        boolean exists = false;
        if (additionalInfo.equalsIgnoreCase("userRole")) {
            List<String> roles = getTree().getUserRoles();
            for (final String tmpRoleName : roles) {
                if (roleName.equalsIgnoreCase(tmpRoleName)) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    @Override
    public Character getTabIconFileName() {
        return '\uf507';
    }
}
