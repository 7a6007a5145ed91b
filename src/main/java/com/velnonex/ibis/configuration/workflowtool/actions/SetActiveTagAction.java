/*
 * Lets the user choose which tag in a user or user-group root folder's tag list is active on the
 * server. canUseAction allows only a single selected root folder, and requires management rights
 * plus the tag_setasactive versioning right. perform loads the owner's tag list from
 * ServerTaglists and opens SetActiveTagDialog, which lists each tag with its description, release
 * state and active flag. It then compares the choice with the current active tag. Clearing the
 * selection removes an existing active tag, and picking a different tag sets it. Either change
 * broadcasts DEACTIVATE_WATCHMODE before server events are fetched.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.versioning.Revision;
import com.velnonex.ibis.configuration.versioning.SelectTagTable;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Action to set a tag as the active tag.
 */
public class SetActiveTagAction extends AbstractToolsetAction {
    private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowTaggingAction.class);

    private final ServerWorkflowTree workflowTree;

    public SetActiveTagAction(ServerWorkflowTree workflowTree) {
        super(BasePanel.getLangString("Tagging.SetActiveTag.MenuEntry"));
        this.workflowTree = workflowTree;
    }

    public ServerWorkflowTree getWorkflowTree() {
        return workflowTree;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // The folder's owner name is the key for both the tag list lookup and the server calls
        // below.
        WorkflowTreeNode workflowTreeNode = getWorkflowTree().getSelectedNode();
        String userOrUserGroupName = workflowTreeNode.getOwnerName();
        TagList tagList = ServerTaglists.getInstance().getTaglist(userOrUserGroupName);
        // With no tag list, or a list without tag names, only an information message is shown and
        // no dialog opens.
        if (tagList == null || !tagList.hasTagNames()) {
            IBISMessage.getInstance().showInformation(getLangString("Tagging.SetActiveTag.errors.NoTags"));
            return;
        }

        // perform never calls pack, so the fixed size set in the dialog constructor stays.
        SetActiveTagDialog dialog = new SetActiveTagDialog(getWorkflowTree(), tagList);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            // The result is null when the user confirmed with no row selected.
            String newActiveTagName = dialog.getActiveTagName();
            TRACER.debug("new active tag:" + newActiveTagName);
            // Set only when a change is actually sent, so confirming the already active tag leaves
            // watch modes untouched.
            boolean deactivateWatchModes = false;
            // Clearing the selection removes the active tag only if one is set; if none is set,
            // nothing is sent.
            if (newActiveTagName == null) {
                if (tagList.isActiveTagNameSet()) {
                    deactivateWatchModes = true;
                    VersioningClient.removeActiveTag(userOrUserGroupName);
                }
            } else if (!newActiveTagName.equals(tagList.getActiveTagName())) {
                // selected tag is new: need to send to the server
                deactivateWatchModes = true;
                VersioningClient.setAsActiveTag(userOrUserGroupName, newActiveTagName);
            }
            if (deactivateWatchModes) {
                // deactivate the watch mode of all diagrams
                ObservationManager.notifySync("DEACTIVATE_WATCHMODE");
            }
            // wait for updating
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        }
    }

    @Override
    public boolean canUseAction() {
        if (super.canUseAction() && getWorkflowTree().getSelectedNodeCount() == 1) {
            WorkflowTreeNode node = getWorkflowTree().getSelectedNode();
            // Only root user or user-group folders carry a tag list that can be activated.
            return node.isRootUserOrUsergroupFolder() && hasRights(node);
        }
        return false;
    }

    private boolean hasRights(WorkflowTreeNode node) {
        return BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)
                && CurrentUser.hasVersioningUseRight("tag_setasactive", node);
    }

    private static class SetActiveTagDialog extends AbstractDialog {
        private static final int DIALOG_WIDTH = 450;
        private static final int DIALOG_HEIGHT = 320;

        private final TagList tagList;
        /**
         * Assigned in createInputPane; getFirstFocusComponent and getActiveTagName read it
         * afterwards.
         */
        private SelectTagTable selectTagTable;

        public SetActiveTagDialog(Component parent, TagList tagList) {
            super(parent);
            this.tagList = tagList;
            buildDialog();
            setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("Tagging.SetActiveTag.dialog.title");
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("Tagging.SetActiveTag.dialog.description");
        }

        @Override
        protected JComponent getFirstFocusComponent() {
            return selectTagTable;
        }

        @Override
        protected boolean validateDialog() {
            // Every state is accepted, including no selection, because no selection means clearing
            // the active tag.
            return true;
        }

        @Override
        protected JComponent createInputPane() {
            selectTagTable = new SelectTagTable(false);
            if (tagList.hasTagNames()) {
                for (String existingTagName : tagList.getTagNames()) {
                    // The release state is looked up by tag name, and the last argument marks the
                    // row of the currently active tag.
                    selectTagTable.addEntry(existingTagName, tagList.getDescriptionOfTag(existingTagName), tagList.getTagReleaseStates().get(existingTagName), existingTagName.equals(tagList.getActiveTagName()));
                }
            }
            // Preselects the current active tag, so confirming without changes leads perform to
            // send nothing. With no active tag, null is passed.
            selectTagTable.setSelectedTagName(tagList.getActiveTagName());

            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(new TableDecorator(selectTagTable), BorderLayout.CENTER);
            return panel;
        }

        public String getActiveTagName() {
            int idx = selectTagTable.getSelectedRow();
            // A selected row of -1 means nothing is selected, which perform treats as removing the
            // active tag.
            if (idx == -1) {
                return null;
            }
            return selectTagTable.getSelectedTagNames().get(0);
        }

        @Override
        public String getComponentName() {
            return "SetActiveTag";
        }
    }
}
