package com.velnonex.ibis.plugins.reflection.executor;

import com.velnonex.ibis.plugins.reflection.executor.model.ReflectionExecutionModel;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.ExecutionStepContext;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.ResultExecutionStep;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.interfaces.IExecutionStep;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.LinkedList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reflection executor that executes a reflection execution model 
 * into a dom4j document.
 */
public class ReflectionExecutor {
	
	/**
	 * Executes a given reflection execution model, returning a document
	 * with the results of all steps
	 *
	 * @param document the reflection model as dom4j document
	 * @return a document containing the result of the reflection execution
	 * @throws VelnonexException if a step fails
	 */
	public static Document execute(Document document) throws VelnonexException {
		return execute(document, false);
	}
	
	/**
	 * Executes a given reflection execution model, returning a document
	 * with the step results
	 *
	 * @param document the reflection model as dom4j document
	 * @param resultsOnly only add the results of the result steps
	 * @return a document containing the result of the reflection execution
	 * @throws VelnonexException if a step fails
	 */
	public static Document execute(Document document, boolean resultsOnly) throws VelnonexException {
		return execute(new ReflectionExecutionModel(document), resultsOnly);
	}
	
	/**
	 * Executes a given reflection execution model, returning a document
	 * with the results of all steps
	 *
	 * @param model the reflection execution model
	 * @return a document containing the result of the reflection execution
	 * @throws VelnonexException if a step fails
	 */
	public static Document execute(ReflectionExecutionModel model) throws VelnonexException {
		return execute(model, false);
	}
	
	/**
	 * Executes a given reflection execution model, returning a document
	 * with the step results
	 *
	 * @param model the reflection execution model
	 * @param resultsOnly only add the results of the result steps
	 * @return a document containing the result of the reflection execution
	 * @throws VelnonexException if a step fails
	 */
	public static Document execute(ReflectionExecutionModel model, boolean resultsOnly) throws VelnonexException {
		
		// Collects step result elements in execution order. An empty step list yields an empty
		// reflection element.
		Element rootElement = DocumentHelper.createElement("reflection");
		IExecutionStep currentStep;
		// The first step receives a null context. Each later step gets the context left by the
		// step before it.
		ExecutionStepContext context = null;
		LinkedList<IExecutionStep> steps = model.getExecutionSteps();		
		// poll removes each step from the returned list and stops when it is empty.
		while((currentStep = steps.poll()) != null) {
			currentStep.addContext(context);
			// An exception here propagates, and no document is returned.
			currentStep.execute();
			
			context = currentStep.getContext();
			// With resultsOnly, every step still runs and passes on its context. Only
			// ResultExecutionStep results reach the output.
			if(resultsOnly) {
				if(currentStep instanceof ResultExecutionStep) {
					rootElement.add(currentStep.getResultElement());
				}
			} else {
				rootElement.add(currentStep.getResultElement());
			}			
		}
		return DocumentHelper.createDocument(rootElement);
	}
	
	
	
	/**
	 * hide constructor
	 */
	private ReflectionExecutor() {
		
	}

}
