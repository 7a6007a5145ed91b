/*
 * Deletes a user or user group through a new UserDeleter when call runs. It passes on the event
 * type to report and whether references and repository files are removed as well. The shorter
 * constructor fixes the event type to USER_DELETED and delegates to the full one, which only
 * stores the values. Nothing here sets thread-local data or checks for blocks.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.user.UserChangeEvent.EventType;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

public class DeleteUserCallable extends AbstractClusterLockCallable<Void> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteUserCallable.class);
	
	private final String suParentUserName;
	/**
	 * A single field holds either a user or a group, and UserDeleter receives it as it is.
	 */
	private final IBISUserEntity userOrGroupToBeDeleted;
	private final ModelChangeContext context;
	private final EventType eventType;
	private final boolean deleteReferences;
	private final boolean deleteRepoFiles;
	
    public DeleteUserCallable(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted, ModelChangeContext context,
    		boolean deleteReferences, boolean deleteRepoFiles) {
        // Defaults the event type to USER_DELETED; callers that need a different event type use
        // the six-argument constructor.
        this(suParentUserName, userOrGroupToBeDeleted, context, EventType.USER_DELETED, deleteReferences, deleteRepoFiles);
    }
	
    public DeleteUserCallable(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted, ModelChangeContext context,
    		EventType eventType, boolean deleteReferences, boolean deleteRepoFiles) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteUserCallable:");
        }

        this.suParentUserName = suParentUserName;
        this.userOrGroupToBeDeleted = userOrGroupToBeDeleted;
        this.context = context;
        this.eventType = eventType;
        this.deleteReferences = deleteReferences;
        this.deleteRepoFiles = deleteRepoFiles;
	}

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteUserCallable.call:begin");
        }

        // A new deleter is created each time call runs.
        UserDeleter userDeleter = new UserDeleter();
        
        // The two booleans sit next to each other, so their order here must match
        // deleteUserOrUserGroup's parameters.
        userDeleter.deleteUserOrUserGroup(this.suParentUserName, this.userOrGroupToBeDeleted, this.context, 
        		this.eventType, this.deleteReferences, this.deleteRepoFiles);
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteUserCallable.call:end");
        }

        return null;
    }

	
	
}
