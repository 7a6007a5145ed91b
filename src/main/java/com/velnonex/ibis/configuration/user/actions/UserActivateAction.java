/*
 * Toggles selected users between active and inactive in a UsersTree. updateActionName sets the
 * label and icon from the selected node. perform reads that label to choose the direction, so the
 * label must be current before perform runs. Each entity is changed locally and sent to the server
 * as XML through modifyObject. On failure the change is reverted and an error is shown; on success
 * the user panel is refreshed later on the event thread. canPerform rejects selections holding a
 * non-user node, the root user, the current user or any federation user.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public abstract class UserActivateAction extends AbstractToolsetAction {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserActivateAction.class);
    /**
     * Both icons are loaded once for the class from ImageServer, each by a one-character key.
     */
    private final static Icon ACTIVATE_ICON = ImageServer.getInstance()
            .getImageIcon(Character.toString('\ue058'));
    private final static Icon DEACTIVATE_ICON = ImageServer.getInstance()
            .getImageIcon(Character.toString('\uf502'));

    public UserActivateAction() {
        super(BasePanel.getLangString("UserActivate"), ACTIVATE_ICON);
    }

    @Override
    public void perform(ActionEvent e)
            throws VelnonexException {

        List<UserTreeNode> nodes = getBaseTree().getSelectedNodes();
        // The direction comes from the displayed name. Example: if updateActionName found the
        // selected user active, the name is UserDeactivate, and every selected user is deactivated
        // whatever its own state.
        boolean activate = getValue(Action.NAME).equals(getLangString("UserActivate"));
        for (UserTreeNode node : nodes) {
            IBISUserEntity userEntity = node.getUserEntity();
            if (activate) {
                activate(userEntity);
            }
            else {
                deactivate(userEntity);
            }
        }
    }

    /**
     * activate user
     * 
     * @param userEntity
     */
    private void activate(IBISUserEntity userEntity) {
        String userName = userEntity.getUserName();
        try {
            // getBlockingInstance is used here. If it gives null, nothing is sent and the entity
            // stays unchanged, yet the refresh below still runs.
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            if (client != null) {
                userEntity.activate();
                client.modifyObject(CurrentUser.getName(), userName, "user###"
                        + CurrentUser.getClientUID(), userName, userEntity.toXMLString());
            }

        }
        catch (Exception e) {
            // Sets the entity back to inactive after a failure; the return skips the refresh.
            userEntity.deactivate();
            Tracer.error("activate()", e);
            IBISMessage.getInstance().showErrorByKey("UserActivateFailed", e);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                BasePanel.getUserPanel().refresh();
                getBaseTree().showUserNode(userName);
            }
        });
    }

    /**
     * deactivate user
     * 
     * @param userEntity
     */
    private void deactivate(IBISUserEntity userEntity) {
        final String userName = userEntity.getUserName();
        // Unlike activate, there is no null check here. A null client makes modifyObject throw
        // inside the try, so the catch reactivates the entity and reports the failure.
        I_IBISClientInterface client = IBISClient.getInstance();
        try {
            userEntity.deactivate();
            client.modifyObject(CurrentUser.getName(), userName, "user###"
                    + CurrentUser.getClientUID(), userName, userEntity.toXMLString());
            // The refresh is queued only after modifyObject returns without an exception.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    BasePanel.getUserPanel().refresh();
                    getBaseTree().showUserNode(userName);

                }
            });
        }
        catch (Exception ex) {
            userEntity.activate();
            Tracer.error("deactivate()", ex);
            IBISMessage.getInstance().showErrorByKey("UserDeactivateFailed", ex);
        }
    }

    @Override
    public boolean canPerform() {
        if (!super.canPerform()) {
            return false;
        }

        List<UserTreeNode> nodes = getBaseTree().getSelectedNodes();
        // An empty selection disables the action before the node checks run.
        if (nodes.isEmpty()) {
            return false;
        }

        return UsersTree.containsOnlyUserNodes(nodes)
                && !UsersTree.isRootUser(nodes)
                && !UsersTree.isCurrentUser(nodes)
                && !isFederationUser();
    }

    /**
     * @return true if any selected node is a user and that user has login token from a federation
     *         provider
     */
    private boolean isFederationUser() {
        // True if any selected user node has an entity that is a federation user.
        for (UserTreeNode node : getBaseTree().getSelectedNodes()) {
            // Null and group nodes are skipped; a user node here must carry a non-null entity.
            if (null != node && node.isUser() && node.getUserEntity().isFederationUser()) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return the users tree this action works on
     */
    public abstract UsersTree getBaseTree();

    /**
     * No selection, a group node, or a user that is inactive or has no entity falls back to the
     * activate label and icon.
     */
    public void updateActionName() {
        UserTreeNode selectedNode = getBaseTree().getSelectedNode();
        if (selectedNode != null && selectedNode.isUser()) {
            IBISUserEntity user = selectedNode.getUserEntity();
            if (user != null && user.isActive()) {
                setName(BasePanel.getLangString("UserDeactivate"));
                setIcon(DEACTIVATE_ICON);
                return;
            }
        }
        setName(BasePanel.getLangString("UserActivate"));
        setIcon(ACTIVATE_ICON);
    }
}
