/*
 * Holds the arguments for renaming a user or user group and runs the rename through a new
 * UserRenamer when call is invoked, returning null as the Void result. The constructor only stores
 * its five arguments and writes a trace when debug is on, with no check of the names.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

public class RenameUserOrUserGroupCallable extends AbstractClusterLockCallable<Void>{

	private static final IBISTracer Tracer = IBISTracer.getTracer(RenameUserOrUserGroupCallable.class);
	
	private final String suParentUserName;
	private final ModelChangeContext context;
	private final String oldUserOrGroupName;
	private final String newUserOrGroupName;

	/**
	 * This class never reads newUser; it is only passed on with the two names.
	 */
	private final IBISUserEntity newUser;

	public RenameUserOrUserGroupCallable(final String suParentUserName,
			final ModelChangeContext context, final String oldUserOrGroupName,
			final String newUserOrGroupName, final IBISUserEntity newUser) {

		if (Tracer.isDebugEnabled()){
			Tracer.debug("RenameUserOrUserGroupCallable:");
		}
		this.suParentUserName = suParentUserName;
		this.context = context;
		this.oldUserOrGroupName = oldUserOrGroupName;
		this.newUserOrGroupName = newUserOrGroupName;
		this.newUser = newUser;
	
	}

	@Override
	public Void call() throws Exception {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("RenameUserOrUserGroupCallable.call:begin");
		}
		
		UserRenamer userRenamer = new UserRenamer();
		userRenamer.renameUserOrUserGroup(suParentUserName, context, oldUserOrGroupName, newUserOrGroupName, newUser);
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("RenameUserOrUserGroupCallable.call:end");
		}
		
		// Nothing here catches an exception from the renamer, so a failed rename leaves call
		// before the end trace and the caller gets the exception.
		return null;
	}

}
