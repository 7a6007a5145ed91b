/*
 * Creates an alias for a user or group while the cluster lock is held. The constructor only stores
 * its arguments, and call passes them unchanged to a new AliasCreator and returns null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class CreateAliasCallable extends AbstractClusterLockCallable<Void> {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CreateAliasCallable.class);

	private final String suParentUserName;


	private final ModelChangeContext context;

	private final String userOrGroupName;

	private final String serializedUserOrGroup;

	/**
	 * Passed as the last argument to createAlias; its meaning is decided there.
	 */
	private final boolean createUser;

	public CreateAliasCallable(String suParentUserName, ModelChangeContext context,
			String userOrGroupName, String serializedUserOrGroup, boolean createUser) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateAliasCallable:");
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
			Tracer.debug("CreateAliasCallable.call:begin");
		}

		// A new AliasCreator is built on each call, so nothing is kept between calls, and any
		// exception it throws propagates out of call.
		AliasCreator aliasCreator = new AliasCreator();
		aliasCreator.createAlias(suParentUserName, context, userOrGroupName,
				serializedUserOrGroup, createUser);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("CreateAliasCallable.call:end");
		}
		return null;
	}
}
