/*
 * Calls a Java method described by an element whose own name is the method name. The "object"
 * attribute selects the target: a "$"-prefixed name is looked up in the step's context and the
 * method is called on that instance, while any other value is loaded as a class and the method is
 * called with a null instance, as a static call. Parameter types and values come from "param"
 * children through a ParameterExtractor. The types select the method with Class.getMethod, so only
 * public methods with exactly those parameter types are found. When "result" is set, the return
 * value is stored in the context under that name.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.lang.reflect.Method;

import org.dom4j.Element;

public class MethodCallExecutionStep extends AbstractExecutionStep
{

	private static final IBISTracer TRACER = IBISTracer.getTracer(MethodCallExecutionStep.class);
	private final Element methodElement;

	public MethodCallExecutionStep(Element methodElement)
	{
		this.methodElement = methodElement;
	}

	@Override
	public void execute() throws VelnonexException
	{
		Object result = invokeMethod();
		if (TRACER.isDebugEnabled())
		{
			if (result == null)
			{
				TRACER.debug("execute(): method call result=null");
			}
			else
			{
				TRACER.debug("execute(): method call result=" + result.getClass().getCanonicalName()
						+ "(" + result.getClass().hashCode() + ")");
			}
		}
		String methodResultReferenceName = getReferenceName();
		// An empty "result" keeps the return value out of the context; a null return is not stored
		// either, because addReference drops nulls.
		if (StringUtil.isSet(methodResultReferenceName))
		{
			addReferenceToContext(methodResultReferenceName, result);
		}
	}

	/**
	 * @return the reference name of the object on which the method should be
	 *         invoked on. Or ONLY the full qualified class name in case a
	 *         STATIC method should be invoked.
	 */
	public String getInvocationObjectReference()
	{
		return this.methodElement.attributeValue("object", "");
	}

	private Method getMethod(Class<?> clazz, Class<?>[] parameterTypes) throws VelnonexException
	{
		if (clazz == null)
		{
			throw new VelnonexException("JRCErrorRetrievingMethodOnNullClass");
		}
		String methodName = getMethodName();
		try
		{
			if (TRACER.isDebugEnabled())
			{
				final String params = StringUtil.implode(", ", parameterTypes);
				TRACER.debug("getMethod(): try to find method=" + methodName + "(" + params + ")");
			}
			// Class.getMethod matches declared parameter types exactly and includes inherited
			// public methods; a param declared as java.lang.Object does not match a method taking
			// String.
			Method method = clazz.getMethod(methodName, parameterTypes);
			if (TRACER.isDebugEnabled())
			{
				TRACER.debug("getMethod(): method found=" + method);
			}
			return method;
		}
		catch (SecurityException | NoSuchMethodException e)
		{
			TRACER.error("getMethod()", e);
			throw new VelnonexException("JRCErrorMethodNotFound", methodName);
		}
	}

	public String getMethodName()
	{
		return this.methodElement.getQName().getName();
	}

	@Override
	public String getReferenceName()
	{
		// returns a empty string in case the method call result should not
		// be added to the reference context.
		return this.methodElement.attributeValue("result", "");
	}

	@Override
	public Element getResultElement()
	{
		return this.methodElement.createCopy();
	}

	private Object invokeMethod() throws VelnonexException
	{
		String classReferenceName = getInvocationObjectReference();
		Object instance = getObjectInstance(classReferenceName);
		Class<?> clazz = getObjectClass(classReferenceName, instance);

		// A copy is passed because the extractor detaches the param elements, leaving
		// methodElement whole for getResultElement.
		ParameterExtractor extractor = new ParameterExtractor(this.methodElement.createCopy())
		{
			@Override
			protected ExecutionStepContext getContext()
			{
				return MethodCallExecutionStep.this.getContext();
			}
		};
		// Types are resolved before values, and values only after the method is found; since value
		// extraction adds named params to the context, a failed lookup publishes no parameter
		// references.
		Method method = getMethod(clazz, extractor.getParameterTypeList());
		try
		{
			return ReflectionUtil.callMethod(instance, method, extractor.getParameterValueList());
		}
		catch (IllegalArgumentException e)
		{
			TRACER.error("invokeMethod()", e);
			throw new VelnonexException("JRCErrorReflectionFailed", e);
		}
	}

	private Object getObjectInstance(String classReferenceName) throws VelnonexException
	{
		// A "$" reference must resolve to an instance: an unknown name throws from the context
		// lookup, and a null result throws here.
		if (ExecutionStepContext.isReference(classReferenceName))
		{
			Object instance = getReferenceInstance(classReferenceName);
			if (instance == null)
			{
				throw new VelnonexException("JRCErrorObjectInstanceForReferenceNotFound", classReferenceName);
			}
			return instance;
		}
		// Non-reference targets get a null instance, which callMethod receives for a static call.
		return null;
	}

	private Class<?> getObjectClass(String classReferenceName, Object instance) throws VelnonexException
	{
		// its a normal method
		if (ExecutionStepContext.isReference(classReferenceName))
		{
			// invokeMethod calls getObjectInstance first, which throws on null, so instance is
			// non-null here; its runtime class, not any declared type, is searched.
			return instance.getClass();
		}
		try
		{
			// its a static method.
			return ReflectionUtil.getClass(classReferenceName, ReflectionServerUtil.getClassLoader());
		}
		catch (VelnonexException e)
		{
			// The original class-loading failure is only logged and replaced by an error carrying
			// the reference name.
			TRACER.error("getObjectClass()", e);
			throw new VelnonexException("JRCErrorClassToInvokeMethodOn", classReferenceName);
		}
	}

}
