/*
 * Defines one step of a reflective execution. A step holds an ExecutionStepContext that it can
 * read back, and it receives instances created by earlier steps under reference names. It runs
 * through execute, then exposes the element for its instance, which may be null, together with its
 * own reference name, so later steps can refer to it.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps.interfaces;

import com.velnonex.ibis.plugins.reflection.executor.model.steps.ExecutionStepContext;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

public interface IExecutionStep {
	
	/**
	 * context of the step which allows to modify the execution environment
	 * @param context
	 */
	public void addContext(ExecutionStepContext context);
	
	/**
	 * adds references to previously created class instances 
	 * @param referenceName - reference name
	 * @param instance - class instance
	 */
	public void addReferenceToContext(String referenceName, Object instance);
	
	/**
	 * returns the execution context of the step
	 * @return ExecutionStepContext
	 */
	public ExecutionStepContext getContext();
	
	/**
	 * executes the actual step
	 * @throws VelnonexException in case of execution errors 
	 */
	public void execute() throws VelnonexException;
	
	/**
	 * returns the element representing the class instance (may be NULL)
	 * @return Element the element containing the instance (may be NULL)
	 */
	public Element getResultElement();

	/**
	 * returns the name of the current instance
	 * @return String name of the current instance
	 */
	public String getReferenceName();
}
