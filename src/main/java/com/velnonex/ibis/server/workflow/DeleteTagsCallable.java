/*
 * Deletes tags for a user or user group by passing its four stored values to a new TagDeleter
 * inside call. Unlike the module and workflow callables beside it, it sets no thread-local user
 * data and runs no block check itself.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class DeleteTagsCallable extends AbstractClusterLockCallable<Void> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteTagsCallable.class);
	
	private final String suParentUserName;
	private final ModelChangeContext context;
	private final String userOrUserGroupName;
	/**
	 * Holds all tags in a single string that is passed to TagDeleter without being split; how the
	 * tags are separated is decided there.
	 */
	private final String tagList;
	
   public DeleteTagsCallable(String suParentUserName, ModelChangeContext context, String userOrUserGroupName, String tagList) {
        this.suParentUserName = suParentUserName;
        this.context = context;
        this.userOrUserGroupName = userOrUserGroupName;
        this.tagList = tagList;
	}

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteTagsCallable.call:begin");
        }
        
        
        TagDeleter tagDeleter = new TagDeleter();
        
        tagDeleter.deleteTags(this.suParentUserName, this.context, this.userOrUserGroupName, this.tagList);
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteTagsCallable.call:end");
        }

        // Nothing is reported back, so the Void result is always null.
        return null;
    }

	
	
}
