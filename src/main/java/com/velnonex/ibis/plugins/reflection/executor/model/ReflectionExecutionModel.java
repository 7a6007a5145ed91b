/*
 * Turns a dom4j document whose root element is "reflection" into an ordered list of execution
 * steps, one per direct child of the root. The constructor validates the whole document first and
 * throws before any step is built, so a model never holds a partial list. Each child is mapped by
 * its element name: "object" becomes a class step, "result" becomes a result step, and any other
 * name is treated as a method call named after the element. Steps are kept in document order.
 */
package com.velnonex.ibis.plugins.reflection.executor.model;

import com.velnonex.ibis.plugins.reflection.executor.model.steps.ClassExecutionStep;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.MethodCallExecutionStep;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.ResultExecutionStep;
import com.velnonex.ibis.plugins.reflection.executor.model.steps.interfaces.IExecutionStep;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReflectionExecutionModel
{
	private final static IBISTracer Tracer = IBISTracer.getTracer(ReflectionExecutionModel.class);
	private final LinkedList<IExecutionStep> executionSteps = new LinkedList<IExecutionStep>();

	/**
	 * Throws VelnonexException "JRCErrorDocumentInvalid" for a null document, a wrong root name,
	 * an empty root or a child lacking its required attribute; the exact cause is only traced as a
	 * warning.
	 */
	public ReflectionExecutionModel(Document document) throws VelnonexException
	{
		if (!isValid(document))
		{
			throw new VelnonexException("JRCErrorDocumentInvalid");
		}
		parseDocument(document);
	}

	/**
	 * Uses the same three name cases as isValid, so a child that passed validation as a method
	 * element, and therefore has an "object" attribute, always becomes a MethodCallExecutionStep.
	 */
	private void createExecutionStep(Element element)
	{
		IExecutionStep step = null;
		String elementName = element.getQName().getName();
		if (elementName.equals("object"))
		{
			step = new ClassExecutionStep(element);
		}
		else if (elementName.equals("result"))
		{
			step = new ResultExecutionStep(element);
		}
		else
		{
			step = new MethodCallExecutionStep(element);
		}
		executionSteps.add(step);
	}

	/**
	 * Returns the field itself, so a caller that changes the list changes the model's steps.
	 */
	public LinkedList<IExecutionStep> getExecutionSteps()
	{
		return this.executionSteps;
	}

	/**
	 * Stops at the first problem and returns false rather than throwing, leaving the constructor
	 * to raise the error. For example, a "reflection" root whose only child is <toString/> without
	 * an "object" attribute fails here.
	 */
	protected boolean isValid(Document document)
	{
		if (document == null)
		{
			Tracer.warn("isValid(): document not set!");
			return false;
		}
		Element root = document.getRootElement();
		if (root == null)
		{
			Tracer.warn("isValid(): document root element not set!");
			return false;
		}
		if (!root.getName().equals("reflection"))
		{
			Tracer.warn("isValid(): root element [" + root.getName() + "] incorrect!");
			return false;
		}
		// check that any operation exists
		List<Element> elementList = root.elements();
		if ((elementList == null) || (elementList.isEmpty()))
		{
			Tracer.warn("isValid(): root does not contain any sub elements!");
			return false;
		}

		// Only direct children of the root are checked; nested elements such as "param" are not
		// validated here.
		for (Element element : elementList)
		{
			String elementName = element.getName();
			if (Tracer.isInfoEnabled())
			{
				Tracer.info("isValid(): element name=" + elementName);
			}
			if (elementName.equals("object"))
			{
				if (element.attribute("name") == null)
				{
					Tracer.warn("isValid(): attribute NAME on element CLASS missing!");
					return false;
				}
			}
			else if (elementName.equals("result"))
			{
				if (element.attribute("value-of") == null)
				{
					Tracer.warn("isValid(): attribute VALUE-OF on element RESULT missing!");
					return false;
				}
			}
			else
			{
				if (element.attribute("object") == null)
				{
					Tracer.warn("isValid(): attribute OBJECT missing on method element [" + elementName + "]!");
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Assumes isValid has already passed, so the root element is not checked for null again.
	 */
	protected void parseDocument(Document document)
	{
		Element root = document.getRootElement();
		List<Element> elementList = root.elements();
		for (Element element : elementList)
		{
			createExecutionStep(element);
		}
	}
}
