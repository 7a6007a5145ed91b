package com.velnonex.ibis.server.repository;

import com.velnonex.ibis.server.versioning.TagChangeEvent;
import com.velnonex.ibis.server.versioning.TagChangeListener;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * listens for changes of the tag entity
 *
 */
class IBISTagChangeListener implements TagChangeListener {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISTagChangeListener.class);

    private final RepositoryHandler handler;

    public IBISTagChangeListener(RepositoryHandler handler) {
        this.handler = handler;
    }

    public void tagChanged(TagChangeEvent event) {
        if (event.getUser() == null) {
            //we can't sync without knowing a user (at the moment,
            //   we just sync the tags for the user they were changed for)
            return;
        }
        IBISWorkspaceHandler wsh = null;
        try {
            // Only tag deletions, where the old value is set and the new value is null, are acted
            // on. Other changes leave the repository untouched.
            if (event.getOldValue() != null && event.getNewValue() == null) {
                Tracer.debug("Delete tag " + event.getOldValue());
                // The tag is removed from the event user's node in a root session. Failures are
                // only traced, and the finally block logs the session off.
                wsh = this.handler.loginIBIS("root");
                wsh.removeTag(wsh.getUserNode(event.getUser()), event.getOldValue());

            }

        } catch (Exception ex) {
            Tracer.error(ex);
        } finally {
            if (wsh != null) {
                wsh.logoff();
            }
        }
    }
}
