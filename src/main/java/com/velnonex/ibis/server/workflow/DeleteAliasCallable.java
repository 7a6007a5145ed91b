/*
 * Deletes an alias while the cluster lock is held, by passing the context and alias name to a new
 * AliasDeleter; call returns null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.utils.IBISTracer;

public class DeleteAliasCallable extends AbstractClusterLockCallable<Void> {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(DeleteAliasCallable.class);

	private final ModelChangeContext context;

	private final String alias;

	public DeleteAliasCallable(ModelChangeContext context, String alias) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("DeleteAliasCallable:");
		}

		this.context = context;
		this.alias = alias;
	}

	@Override
	protected Void call() throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("DeleteAliasCallable.call:begin");
		}

		AliasDeleter aliasDeleter = new AliasDeleter();
		// Any exception from the deleter propagates out of call, and the end trace is then
		// skipped.
		aliasDeleter.deleteAlias(context, alias);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("DeleteAliasCallable.call:end");
		}
		return null;
	}
}
