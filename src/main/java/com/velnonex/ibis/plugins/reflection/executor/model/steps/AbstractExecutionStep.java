/*
 * Gives every execution step its own reference context, created in the constructor and never
 * replaced. References from other contexts reach it only by being copied in through addContext.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.plugins.reflection.executor.model.steps.interfaces.IExecutionStep;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AbstractExecutionStep implements IExecutionStep
{
	private final ExecutionStepContext context;

	public AbstractExecutionStep()
	{
		this.context = new ExecutionStepContext();
	}

	@Override
	public void addContext(ExecutionStepContext context)
	{
		// A null context is ignored and the current references stay unchanged.
		if (context == null)
		{
			return;
		}
		getContext().appendContext(context);
	}

	@Override
	public void addReferenceToContext(String referenceName, Object referenceInstance)
	{
		getContext().addReference(referenceName, referenceInstance);
	}

	@Override
	public ExecutionStepContext getContext()
	{
		return this.context;
	}

	protected Object getReferenceInstance(String referenceName) throws VelnonexException
	{
		return getContext().getReferenceInstance(referenceName);
	}

}
