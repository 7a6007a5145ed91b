/*
 * Tags the version selected on repository tree nodes. The action is enabled only when nodes are
 * selected. doTagResource adds the tag through a blocking client, using the selected version's
 * object path and version name, and then fetches events at once. The tag list is read from the
 * first selected node. actionPerformed checks canPerform again, shows VelnonexException by its
 * error key and sends other exceptions to the instant-messaging dialog.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryVersion;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithVersionAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * abstract class for Tagging a repository tree node with an existing version
 * 
 *
 */
public abstract class RepositoryTaggingWithVersionAction extends AbstractTaggingWithVersionAction {

    @Override
    public boolean canPerform() {
    	// Both the inherited check and a non-empty node selection are required.
    	return super.canPerform() && isSetRepositoryNodes();
	}

	/**
     * check if there are selected treeNodes
     * 
     * @return true if there are selected treeNodes
     */
    private boolean isSetRepositoryNodes() {
        // A null list and an empty list both count as no selection.
        return ((getSelectedRepositoryTreeNodes()) != null && (!getSelectedRepositoryTreeNodes().isEmpty()));
    }

    /**@return a {@link List} of selected {@link RepositoryTreeNode}s*/
    protected abstract List<RepositoryTreeNode> getSelectedRepositoryTreeNodes();

    @Override
    public void doTagResource(final String tagName) throws VelnonexException {
        // Built with the current user's name, client UID and additional user group.
        final RepositoryClient client = new RepositoryClient(
                IBISClient.getBlockingInstance(),
                CurrentUser.getName(),
                CurrentUser.getClientUID(),
                CurrentUser.getUsedAdditionalUserGroup());
        
        // The object path and the version name both come from the selected version, which is
        // fetched twice, so both calls must return the same version.
        client.addTag(getSelectedRepositoryVersion().getObject().getPath(), tagName, getSelectedRepositoryVersion().getName());
        // Events are fetched right after tagging so the new tag shows without waiting for the next
        // poll.
        IBISEventWorkerThread.getInstance().getEventsImmediately();
    }

    /**
     * @return the selected subVersion
     */
    protected abstract RepositoryVersion getSelectedRepositoryVersion();
    
    @Override
    public void actionPerformed(final ActionEvent event) {
        try {
            // canPerform is checked again at run time; if it fails, the event is silently ignored.
            if (canPerform()) {
                perform(event);
            }
        } catch (final VelnonexException ex) {
            // Domain errors are shown by their error key.
            IBISMessage.getInstance().showErrorByKey(ex.getErrorKey(), ex);
        } catch (final Exception ex) {
            // With a null event, the message cannot name the action command and falls back to a
            // generic text.
            final String didacticError = event != null ? 
                    "Could not perform the action " + event.getActionCommand() + "."
                  : "Could not perform an action." ;
            InstantMessagingDialog.addToolsetException(didacticError, ex);
        }
    }
    
    @Override
    protected TagList getTagList() {
    	// Only the first selected node supplies the tag list. canPerform guarantees at least one
    	// node.
    	return RepositoryTreeUtil.getTaglist(getSelectedRepositoryTreeNodes().get(0));
    }

    @Override
    protected String getDialogDescription() {
    	return getLangString("Tagging.CreateTag.dialog.description.version");
    }
}
