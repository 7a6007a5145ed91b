/*
 * Reads the "param" children of a step element once, at construction, and turns them into a type
 * array and a value array in document order for reflective lookup and invocation. Subclasses
 * supply the context through getContext, which serves both to resolve referenced values and to
 * publish named parameter values. Construction detaches the param elements from the element passed
 * in, so callers hand over a copy.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public abstract class ParameterExtractor
{

	private static final IBISTracer TRACER = IBISTracer.getTracer(ParameterExtractor.class);

	private final List<ExecutionStepParameter> parameterList;

	public ParameterExtractor(Element element)
	{
		// Parsing calls no overridable method, so getContext is first used by
		// getParameterValueList.
		this.parameterList = parseElement(element);
	}

	protected abstract ExecutionStepContext getContext();

	private List<ExecutionStepParameter> parseElement(Element element)
	{
		// Only direct children named "param" are taken.
		List<Element> parameterElements = element.elements("param");
		if ((parameterElements == null) || parameterElements.isEmpty())
		{
			// With no params both arrays come back empty and hasNoParameters returns true.
			return Collections.emptyList();
		}
		List<ExecutionStepParameter> parameterList = new ArrayList<ExecutionStepParameter>(parameterElements.size());
		for (Element paramElement : parameterElements)
		{
			// Detaching removes each param from the element given, which is why callers pass a
			// copy.
			Element parameterElement = (Element) paramElement.detach();
			ExecutionStepParameter parameter = new ExecutionStepParameter(parameterElement);
			parameterList.add(parameter);
		}
		return parameterList;
	}

	public Class<?>[] getParameterTypeList() throws VelnonexException
	{
		List<Class<?>> paramTypeList = new ArrayList<Class<?>>(this.parameterList.size());
		for (ExecutionStepParameter parameter : this.parameterList)
		{
			Class<?> paramType = parameter.getType();
			if (paramType == null)
			{
				// A null type throws instead of leaving a gap that would misalign the types with
				// the values.
				throw new VelnonexException("JRCErrorRetrievinParameterTypeOnNullParameter");
			}
			paramTypeList.add(paramType);
		}
		// Index i of this array belongs to the same param as index i of getParameterValueList.
		return paramTypeList.toArray(new Class[paramTypeList.size()]);
	}

	/**
	 * Each call resolves the values again, so deserialized params become new objects every time.
	 */
	public Object[] getParameterValueList() throws VelnonexException
	{
		List<Object> paramValueList = new ArrayList<Object>(this.parameterList.size());
		for (ExecutionStepParameter parameter : this.parameterList)
		{
			String paramReferenceName = parameter.getReferenceName();
			// A named parameter is added to the context right after its value is resolved, so a
			// later param can use an earlier one: with a first param name="a" and a second
			// object="$a", both positions get the same object.
			Object instance = parameter.getObjectInstance(getContext());

			if (TRACER.isDebugEnabled())
			{
				if (instance == null)
				{
					TRACER.debug("getParameterValueList(): object instance=null");
				}
				else
				{
					TRACER.debug("getParameterValueList(): object instance=" + instance.getClass().getCanonicalName()
							+ "(" + instance.getClass().hashCode() + ")");
				}

			}
			paramValueList.add(instance);
			if (StringUtil.isSet(paramReferenceName))
			{
				addReferenceToContext(paramReferenceName, instance);
			}
		}

		Object[] paramValueArray = paramValueList.toArray(new Object[paramValueList.size()]);
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("getParameterValueList(): values=[" + StringUtil.implode(", ", paramValueArray) + "]");
		}
		return paramValueArray;
	}

	private void addReferenceToContext(String paramReferenceName, Object instance)
	{
		getContext().addReference(paramReferenceName, instance);
	}

	public boolean hasNoParameters()
	{
		return this.parameterList.isEmpty();
	}
}
