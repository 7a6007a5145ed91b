/*
 * Mirrors user entity changes into the repository's user nodes through a root workspace session
 * that is opened per event and logged off in finally once obtained. An event with only a new value
 * creates a node unless one exists. An event with only an old value deletes the node if found. An
 * event with both values renames the node when the user name changed and no node already has the
 * new name. Errors of any kind are traced and never propagate to the event source.
 */
package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.server.user.UserChangeListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import javax.jcr.Node;

/**
 * listens for changes of the user entity
 *
 */
class IBISUserChangeListener implements UserChangeListener {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISUserChangeListener.class);

    private final RepositoryHandler handler;

    public IBISUserChangeListener(RepositoryHandler handler) {
        this.handler = handler;
    }

    public void userChanged(UserChangeEvent event) {
        IBISWorkspaceHandler wsh = null;
        try {
            wsh = this.handler.loginIBIS("root");

            if (event.getOldValue() == null && event.getNewValue() != null) {
                //fresh user: copy user to repository
                Tracer.debug("Create node " + event.getNewValue().getUserName());
                // The user or user group is looked up again by name through the user engine, and
                // that entity, not the event value, is passed to createUserNode.
                IBISUserEntity user = this.handler.getUserEngine().getUserOrUserGroupWithCheck(event.getNewValue().getUserName());
                Node node = wsh.getUserNode(user.getUserName());
                if (node != null) {
                    Tracer.debug("Node already exists - skip");
                    // Returning here still runs the finally block, so the root session is logged
                    // off.
                    return;
                }
                wsh.createUserNode(user);
            } else if (event.getOldValue() != null && event.getNewValue() == null) {
                Tracer.debug("Delete node " + event.getOldValue().getUserName());
                String user = event.getOldValue().getUserName();
                IBISNode node = wsh.getUserNode(user);
                if (node != null) {
                    wsh.deleteUserNode(node);
                    return;
                }

                Tracer.debug("User node not found - skip");
            } else {
                // This else also covers an event with both values null, which this check turns
                // into a no-op.
                if (event.getOldValue() != null && event.getNewValue() != null) {
                    Tracer.debug("User modified: " + event.getOldValue().getUserName());
                    // Only a change of user name affects the repository; other modifications are
                    // traced and otherwise ignored.
                    if (!event.getOldValue().getUserName().equals(event.getNewValue().getUserName())) {
                        String user = event.getOldValue().getUserName();
                        IBISNode node = wsh.getUserNode(user);
                        if (node != null) {
                            //check user name clash in jackrabbit: only rename if no node with the new name exists
                            if (wsh.getUserNode(event.getNewValue().getUserName()) == null) {
                                wsh.renameUserNode(node, event.getNewValue().getUserName());
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Throwable is caught so that even errors from repository calls are traced instead of
            // reaching the code that fired the event.
            Tracer.error(ex);
        } finally {
            if (wsh != null) {
                wsh.logoff();
            }
        }
    }
}
