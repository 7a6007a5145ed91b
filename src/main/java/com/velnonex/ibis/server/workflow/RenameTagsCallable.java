/*
 * Carries the arguments of a tag rename so the work can run as an AbstractClusterLockCallable. The
 * constructor only stores its four arguments, and call hands them unchanged to a new TagRenamer
 * and returns null as the Void result.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class RenameTagsCallable extends AbstractClusterLockCallable<Void>{
	private static final IBISTracer Tracer = IBISTracer.getTracer(RenameTagsCallable.class);
	
	private final String suParentUserName;
	private final ModelChangeContext context;
	private final String userOrUserGroupName;
	/**
	 * Kept as one String; this class does not split or check it.
	 */
	private final String tagList;
	
	public RenameTagsCallable(final String suParentUserName,
			final ModelChangeContext context, final String userOrUserGroupName,
			final String tagList){
		
		this.suParentUserName = suParentUserName;
		this.context = context;
		this.userOrUserGroupName = userOrUserGroupName;
		this.tagList = tagList;
	}

	@Override
	protected Void call() throws Exception {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("RenameTagsCallable.call()");
		}
		
		// A new TagRenamer is made on each call, so no renamer instance is shared between runs.
		TagRenamer tagRenamer = new TagRenamer();
		tagRenamer.renameTags(suParentUserName, context, userOrUserGroupName, tagList);
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("RenameTagsCallable.call() end");
		}

		return null;
	}

}
