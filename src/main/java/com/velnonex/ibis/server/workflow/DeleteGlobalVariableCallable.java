/*
 * Removes one global variable while the cluster lock is held. call wraps the stored name in a
 * GlobalVariableName and asks the registry's model data facade to remove it, returning null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * This class holds the logic for the deletion of a GlobalVariable
 * while holding the cluster lock.
 */
public class DeleteGlobalVariableCallable extends AbstractClusterLockCallable<Void>{

	private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteGlobalVariableCallable.class);

	private final ModelChangeContext context;
	
	private final String suParentUserName;

	private final String globalVariableNameToRemove;

	public DeleteGlobalVariableCallable(String suParentUserName, String globalVariableNameToRemove, ModelChangeContext context) {
		this.suParentUserName = suParentUserName;
		this.globalVariableNameToRemove = globalVariableNameToRemove;
		this.context = context;
	}

	@Override
	protected Void call() throws Exception {
		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance()
					.getDataFacade().getModelDataFacade();
		// The raw string is wrapped in a GlobalVariableName before removal; any exception from the
		// facade propagates out of call.
		modelDataFacade.removeGlobalVariableData(new GlobalVariableName(this.globalVariableNameToRemove));
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(DeleteGlobalVariableCallable.class.getSimpleName() + ".call:end");
		}
		return null;

	}

}
