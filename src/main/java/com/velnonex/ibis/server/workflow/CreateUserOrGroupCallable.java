/*
 * Creates a user or a group while the cluster lock is held. The constructor stores the name, the
 * serialized form and the createUser flag, and call passes them to a new UserCreator and returns
 * null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class CreateUserOrGroupCallable extends AbstractClusterLockCallable<Void> {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CreateUserOrGroupCallable.class);


	private final String suParentUserName;
	private final ModelChangeContext context;
	private final String userOrGroupName;
	private final String serializedUserOrGroup;
	/**
	 * Chooses between creating a user and creating a group in UserCreator.
	 */
	private final boolean createUser;

	public CreateUserOrGroupCallable(String suParentUserName, ModelChangeContext context,
			String userOrGroupName, String serializedUserOrGroup, boolean createUser) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateUserOrGroupCallable:");
		}
		this.suParentUserName = suParentUserName;
		this.context = context;
		this.userOrGroupName = userOrGroupName;
		this.serializedUserOrGroup = serializedUserOrGroup;
		this.createUser = createUser;
	}

	@Override
	public Void call() throws Exception {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateUserOrGroupCallable.call:begin");
		}

		UserCreator userCreator = new UserCreator();
		// The final argument is fixed to false here; callers cannot change it.
		userCreator.createUserOrGroup(suParentUserName,
				context, userOrGroupName, serializedUserOrGroup, createUser, false);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateUserOrGroupCallable.call:end");
		}
		return null;
	}
}
