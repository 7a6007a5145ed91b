/*
 * Wraps one "param" element and derives its type and its value. The type comes from the "type"
 * attribute, loaded as a class or as an array class through the server class loader. The value
 * follows the "object" attribute: empty means build it from the first child's XML, or use a bare
 * Object when there is no child; the literal "null" means null; anything else is looked up in the
 * given context.
 */
package com.velnonex.ibis.plugins.reflection.executor.model.steps;

import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import org.dom4j.Element;

public class ExecutionStepParameter
{

	private static final IBISTracer TRACER = IBISTracer.getTracer(ExecutionStepParameter.class);

	private Element parameterElement = null;

	public ExecutionStepParameter(Element parameterElement)
	{
		this.parameterElement = parameterElement;
	}

	public Object getObjectInstance(ExecutionStepContext context) throws VelnonexException
	{
		String paramObjReferenceName = this.parameterElement.attributeValue("object", "");
		if (TRACER.isDebugEnabled())
		{
			TRACER.debug("getObjectInstance(): try to find instance of object: " + paramObjReferenceName);
		}

		// object reference attribute not set. Use parameter element structure
		// message
		// content.
		if (StringUtil.isNotSet(paramObjReferenceName))
		{
			List<Element> childElements = this.parameterElement.elements();
			// parameter has content, use xml structure to build it.
			if (childElements != null && !childElements.isEmpty())
			{
				if (TRACER.isDebugEnabled())
				{
					TRACER.debug("Deserialize object instance from message structure.");
				}
				return XStreamUtil.getDeserializedObject(childElements.get(0).asXML());
			}
			// parameter has no content. Use empty object.
			if (TRACER.isDebugEnabled())
			{
				TRACER.debug("Message structure is empty. Use empty object.");
			}
			// The placeholder is a plain java.lang.Object, not an instance of the declared
			// parameter type.
			return new Object();
		}

		// Reference is set to explicit null, so null is passed as object.
		if (paramObjReferenceName.equals("null"))
		{
			if (TRACER.isDebugEnabled())
			{
				TRACER.debug("Use explicit null as object.");
			}
			return null;
		}

		// use instance of reference.
		if (!context.referenceExists(paramObjReferenceName))
		{
			throw new VelnonexException("JCRErrorReferenceUnknown", paramObjReferenceName);
		}
		return context.getReferenceInstance(paramObjReferenceName);
	}

	/**
	 * An empty name means the resolved value is not published to the context by
	 * ParameterExtractor.
	 */
	public String getReferenceName()
	{
		return this.parameterElement.attributeValue("name", "");
	}

	public Class<?> getType() throws VelnonexException
	{
		String paramClass = this.parameterElement.attributeValue("type", "");
		// A missing "array" attribute defaults to false; with array="true" ReflectionUtil is asked
		// for the array class of the named type.
		boolean isArray = Boolean.parseBoolean(this.parameterElement.attributeValue("array", "false"));
		if (isArray)
		{
			return ReflectionUtil.getArrayClass(paramClass, ReflectionServerUtil.getClassLoader());
		}
		else
		{
			return ReflectionUtil.getClass(paramClass, ReflectionServerUtil.getClassLoader());
		}
	}
}
